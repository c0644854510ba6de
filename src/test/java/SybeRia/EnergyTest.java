/*
 * Polls one meter for energy data into a temporary folder and checks its energy folder: day and
 * month readings, half-hour profile XML, and the load profile and consumption reports built from
 * them. The main case cross-checks numbers between files, a day total against the sum of its
 * half-hours and a month total against the difference of two +Wa readings. It then polls again
 * after deleting a reading and a report, checking that both reports agree once more and that a
 * saved profile is not fetched again. A second case filters a profile XML fetched over HTTP down
 * to chosen channels.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Accessory.DateTimeClass;
import Accessory.XmlParser;

import Device.Device;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Vector;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Учет энергии: показания, профили нагрузки и отчеты по ним. */
public class EnergyTest extends MeterTestBase {
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    /**
     * Requests 60 days of energy data on channels 1 to 8 and returns the device's energy folder.
     */
    static Path Poll(Path dir) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<EnergyQueryDepth>60</EnergyQueryDepth>"
                + "<Measuringchannels>1;2;3;4;5;6;7;8</Measuringchannels>",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetEnergy>Yes</GetEnergy>")).get(0);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        return dir.resolve("10 кВ/Ввод 1 (1234)/Энергия");
    }

    // тексты ячеек документа по порядку
    static List<String> Cells(File fl) throws Exception {
        // Collects the text of every w:t run in document order, matched by the given pattern.
        return Find(JournalOscTest.DocText(fl), "<w:t(?: [^>]*)?>([^<]*)</w:t>");
    }

    /**
     * Finds the first occurrence of sCell and returns the entry nShift places after it; a missing
     * cell fails with the whole list in the message.
     */
    static String Next(List<String> lst, String sCell, int nShift) {
        assertTrue(lst.contains(sCell), sCell + " " + lst);
        return lst.get(lst.indexOf(sCell) + nShift);
    }

    static File Consumption(Path en) {
        return en.resolve("Отчет об электропотреблении Ввод 1 за " + DateTimeClass.GetPeriod(1) + "docx").toFile();
    }

    /**
     * Profile(en, 1) is the report holding last month's days and Profile(en, 0) the one holding
     * this month's, as the checks below rely on.
     */
    static File Profile(Path en, int nMonthsBefore) {
        return en.resolve("Профиль нагрузки за " + DateTimeClass.GetPeriod(nMonthsBefore) + "docx").toFile();
    }

    /**
     * Returns the first +Wa value of the readings file for date d, named in yyyyMMdd form.
     */
    static double ReadingWa(Path en, LocalDate d) throws Exception {
        String sXml = Files.readString(en.resolve("MeterReadings_" + d.format(DAY) + ".xml"), CP1251);
        return Double.parseDouble(Find(sXml, "desc=\"\\+Wa\"><value>([0-9.]+)<").get(0));
    }

    @Test
    void PollsWriteLoadProfileAndConsumptionReports(@TempDir Path dir) throws Exception {
        Path en = Poll(dir);
        // dCur is the first day of this month, dPrev the first day of last month, and dLast the
        // last day of last month.
        LocalDate dCur = LocalDate.now().withDayOfMonth(1), dPrev = dCur.minusMonths(1), dLast = dCur.minusDays(1);
        assertTrue(Files.exists(en.resolve("MeterReadingsDay_" + dCur.format(DAY) + ".xml")));
        assertTrue(Files.exists(en.resolve("MeterReadingsMonth_" + dCur.minusYears(3).format(DAY) + ".xml")));
        // With a query depth of 60 days, the oldest _3 file lies 59 days before today.
        assertTrue(Files.exists(en.resolve("80020_7700001234_" + LocalDate.now().minusDays(59).format(DAY) + "_3.xml")));

        // сумма суток в отчете - сумма получасовок +Wa из профиля счетчика
        String sProfile = Files.readString(en.resolve("80020_7700001234_" + dLast.format(DAY) + "_30.xml"), CP1251);
        // Only the first measuringchannel block is summed, which holds one day's 48 half-hour
        // values.
        List<String> lstWa = Find(sProfile.substring(0, sProfile.indexOf("</measuringchannel>")), "<value>([0-9.]+)<");
        assertEquals(48, lstWa.size());
        double dDay = lstWa.stream().mapToDouble(Double::parseDouble).sum();
        List<String> lstPrev = Cells(Profile(en, 1));
        // In the profile table the date cell is followed by 48 half-hour cells, so the day total
        // sits 49 entries after it.
        assertEquals(String.format("%.3f", dDay), Next(lstPrev, dLast.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), 49));

        // сетка таблицы профиля - колонка даты, 48 получасовок и итог суток, как в самой широкой строке
        String sDoc = JournalOscTest.DocText(Profile(en, 1));
        // Searches back from the month total to the nearest table start, so only the profile table
        // is measured.
        String sTable = sDoc.substring(sDoc.lastIndexOf("<w:tbl>", sDoc.indexOf("ВСЕГО за месяц")));
        sTable = sTable.substring(0, sTable.indexOf("</w:tbl>"));
        int nWidest = 0;
        // A row's width is its cell count plus gridSpan minus one for each merged cell: two cells,
        // one spanning 49, count 2 + 48 = 50.
        for (String sRow : sTable.split("<w:tr>"))
            nWidest = Math.max(nWidest, Find(sRow, "(<w:tc>)").size()
                    + Find(sRow, "<w:gridSpan w:val=\"(\\d+)\"").stream().mapToInt(sSpan -> Integer.parseInt(sSpan) - 1).sum());
        assertEquals(50, nWidest);
        // The grid must declare exactly as many columns as the widest row uses.
        assertEquals(nWidest, Find(sTable, "(<w:gridCol )").size());

        // итог месяца по профилю равен разности показаний +Wa в отчете об электропотреблении
        double dDiff = ReadingWa(en, dCur) - ReadingWa(en, dPrev);
        assertEquals(String.format("%.3f", dDiff), Next(lstPrev, "ВСЕГО за месяц", 1));
        // In the consumption report the +Wa difference sits three entries after the +Wa label.
        assertEquals(String.format("%.3f", dDiff), Next(Cells(Consumption(en)), "+Wa", 3));
        assertTrue(Cells(Profile(en, 0)).contains(dCur.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));

        // второй опрос, как первый в новом месяце: показаний на его начало и отчета за прошлый месяц нет;
        // сохраненные файлы не загружаются повторно, отчеты строятся и по ним
        Path prevProfile = en.resolve("80020_7700001234_" + dLast.format(DAY) + "_30.xml");
        long lSaved = Files.getLastModifiedTime(prevProfile).toMillis();
        Files.delete(en.resolve("MeterReadings_" + dCur.format(DAY) + ".xml"));
        Files.delete(Consumption(en).toPath());
        // Sleeping past one second lets any rewrite of the saved profile change its modification
        // time, even where times are kept to the second.
        Thread.sleep(1100);
        Poll(dir);
        // An unchanged time shows the saved profile was not downloaded again.
        assertEquals(lSaved, Files.getLastModifiedTime(prevProfile).toMillis());
        assertEquals(String.format("%.3f", dDiff), Next(Cells(Profile(en, 1)), "ВСЕГО за месяц", 1));
        assertEquals(String.format("%.3f", dDiff), Next(Cells(Consumption(en)), "+Wa", 3));
    }

    @Test
    void ModifyEnergyXmlKeepsOnlyTheConfiguredChannels() throws Exception {
        String sDay = LocalDate.now().minusDays(1).format(DAY);
        // Fetches yesterday's profile for type 1 and tariff 1 from the meter's HTTP interface,
        // decoded as CP1251.
        String sXml = new String(new URL("http://" + meter.Address() + "/askue/~profile?day=" + sDay + "&type=1&tariff=1")
                .openStream().readAllBytes(), CP1251);
        // One-element array used as an out parameter; ModifyEnergyXml stores in sInn[0] the number
        // checked below.
        String[] sInn = new String[1];
        String sOut = new XmlParser(null).ModifyEnergyXml(sXml, new Vector<>(List.of(1, 3)), sInn);
        assertEquals("7700001234", sInn[0]);
        assertEquals(List.of("1", "3"), Find(sOut, "<measuringchannel code=\"(\\d+)\""));
        // 96 periods remain: 48 half-hours for each of the two kept channels.
        assertEquals(96, Find(sOut, "(<period )").size());
        assertFalse(sOut.contains("tariff=") || sOut.contains("length="), sOut);
    }
}
