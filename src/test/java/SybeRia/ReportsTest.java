/*
 * Checks ПИ ПКЭ protocols and the summary workbook made from MeterStub's statistics, comparing the
 * documents with numbers worked out from the stub's formulas. Poll writes Report.xml with
 * ReportQueryDepth 3 and the given SaveAllReports flag and polls once; Protocol gives the path of
 * a day's protocol; FailingDay finds the latest day whose epoch-day number is divisible by 3, the
 * day the stub puts phase A voltage outside the norm. Document text comes from
 * JournalOscTest.DocText.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Accessory.DateTimeClass;

import Device.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Протоколы ПИ ПКЭ по статистике счетчика. */
public class ReportsTest extends MeterTestBase {

    /**
     * The folder comes from the stub's default station voltage, connection name and serial; the
     * file is named by the day as yyyy.MM.dd.
     */
    static File Protocol(Path dir, LocalDate d) {
        return dir.resolve("10 кВ/Ввод 1 (1234)/ПИ ПКЭ/ПИ ПКЭ_Ввод 1_"
                + d.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + ".docx").toFile();
    }

    static LocalDate FailingDay() {
        LocalDate d = LocalDate.now();
        // Steps back at most two days: today at epoch day 20000 (remainder 2) gives 19998.
        while (d.toEpochDay() % 3 != 0)
            d = d.minusDays(1);
        return d;
    }

    static Device Poll(Path dir, String sSaveAll) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<ReportQueryDepth>3</ReportQueryDepth><SaveAllReports>"
                + sSaveAll + "</SaveAllReports>", MeterStandIn.Meter(meter.Address(), "admin",
                "<GetReports>Yes</GetReports><SaveBin>Yes</SaveBin>")).get(0);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        return dev;
    }

    @Test
    void PollWritesProtocolsWithTheMetersFigures(@TempDir Path dir) throws Exception {
        // Yes keeps every protocol, so each of the last three days must have one.
        Poll(dir, "Yes");
        for (int n = 0; n < 3; n++) {
            LocalDate d = LocalDate.now().minusDays(n);
            assertTrue(Protocol(dir, d).isFile(), d.toString());
            // The stub gives failing days fixed values, so the formula below does not apply to
            // them.
            if (d.toEpochDay() % 3 == 0)
                continue;
            // наибольшее отклонение напряжения, рассчитанное заглушкой за сутки
            float fUpper = 3f + (float) (0.1 * (d.toEpochDay() % 5)) * 5;
            String sDoc = JournalOscTest.DocText(Protocol(dir, d));
            // The stub's maximum is min(fUpper · 1.3, 10 · 0.95): 4.0 gives 5.2, written with
            // three decimals.
            assertTrue(sDoc.contains(String.format("%.3f", Math.min(fUpper * 1.3f, 9.5f))), d.toString());
            // последняя запись статистики провалов (прерывания) прочитана
            assertTrue(sDoc.contains("Таблица 10 - Результаты измерений количества прерываний"), d.toString());
            LocalDate dPrev = d.minusDays(1);
            // The stub's records for day d run from midnight of d − 1 to midnight of d, so the
            // period starts at d − 1 00:00, written dd-MM-yyyy.
            assertTrue(sDoc.contains(String.format("с %02d-%02d-%d 00:00", dPrev.getDayOfMonth(), dPrev.getMonthValue(),
                    dPrev.getYear())), sDoc.substring(0, 3000));
        }
    }

    @Test
    void MarkStatTimeIsTheWholeHour() {
        byte[] bDate = {26, 12, 18, 5};
        // A remainder of zero modulo 60000 ms means the time falls on a whole minute.
        assertEquals(0, DateTimeClass.GetMarkStatTime(bDate, -1) % 60000);
        assertEquals(DateTimeClass.GetMarkStatTime(bDate, 2), DateTimeClass.GetMarkStatTime(new byte[] {26, 12, 18, 7}, -1));
    }

    @Test
    void OnlyProtocolsFailingANormAreKept(@TempDir Path dir) throws Exception {
        // No keeps only the protocols that break a norm.
        Poll(dir, "No");
        LocalDate dFail = FailingDay();
        String sDoc = JournalOscTest.DocText(Protocol(dir, dFail));
        // 11.200 is the maximum the stub forces for dUa+ on failing days.
        assertTrue(sDoc.contains("11.200"));
        // &#215; is the XML reference for the multiplication sign.
        assertTrue(sDoc.contains("&#215;   по отрицательному"));
        // Quality.txt lies in a folder named after the day and is read as windows-1251.
        String sQuality = Files.readString(dir.resolve("10 кВ/Ввод 1 (1234)/ПИ ПКЭ/"
                + dFail.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + "/Quality.txt"), CP1251);
        assertTrue(sQuality.startsWith("IsVoltDev=false"), sQuality);
        // The neighbouring days are not divisible by 3, pass the norms and leave no protocol.
        assertEquals(false, Protocol(dir, dFail.plusDays(1)).exists());
        assertEquals(false, Protocol(dir, dFail.minusDays(1)).exists());
    }

    @Test
    void SummaryWorkbookHoldsTheMetersValues(@TempDir Path dir) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<ReportQueryDepth>2</ReportQueryDepth><SumRepQueryDepth>2</SumRepQueryDepth>",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetSumReports>Yes</GetSumReports>")).get(0);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        // Yesterday has all 24 hourly records, since the stub stops at the current time only
        // within today.
        LocalDate d = LocalDate.now().minusDays(1);
        File fl = dir.resolve("10 кВ/Ввод 1 (1234)/Суммарные показатели/Суммарные показатели "
                + d.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + ".xlsx").toFile();
        String sSheet;
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(fl)) {
            sSheet = new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), "UTF-8");
        }
        // 24 часовые записи с 10 строки; ток фазы (uid 72) в 0 ч: 150 А * 1 + 3
        assertTrue(sSheet.contains("<row r=\"33\"") && !sSheet.contains("<row r=\"34\""));
        // (?s) lets .* cross line breaks, and the optional group accepts 153 written as an integer
        // or with decimals.
        assertTrue(sSheet.matches("(?s).*<c r=\"D10\"[^>]*><v>153(\\.0+)?</v>.*"), sSheet.substring(0, 1500));
    }
}
