/*
 * Polls one configured meter into a temporary folder and checks what lands on disk: the main
 * archive's day files and description, the archive info file, the current voltage text and the
 * day's user event CSV and document. A second case seeds old day files first, then checks that the
 * poll keeps saved days, rewrites the current one and deletes files past the save depth. Poll
 * builds the device settings, takes the first device read and polls it, while FileOfDay gives the
 * day file names both cases look for.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Device.Device;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Архивы, текущие значения и пользовательские события. */
public class ArchivesTest extends MeterTestBase {
    /**
     * The name is the upper-case hexadecimal epoch seconds of the day's local midnight, so
     * 1700000000 seconds would give 6553F100.
     */
    static String FileOfDay(LocalDate d) {
        return Long.toHexString(d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()).toUpperCase();
    }

    /**
     * The depths go into the settings as ArchivesQueryDepth and ArchivesSaveDepth, alongside the
     * archives arch_main and logChannel and the current value U.
     */
    static void Poll(Path dir, int nQueryDepth, int nSaveDepth) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<ArchivesQueryDepth>" + nQueryDepth + "</ArchivesQueryDepth>"
                + "<ArchivesSaveDepth>" + nSaveDepth + "</ArchivesSaveDepth>\n<GetArhiveNames>\n<Name>arch_main</Name>\n"
                + "<Name>logChannel</Name>\n</GetArhiveNames>\n<GetCurDataNames>\n<Name>U</Name>\n</GetCurDataNames>\n",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetArchives>Yes</GetArchives>")).get(0);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
    }

    /**
     * Reads a value written as name=number followed by a space and В, with a comma or a dot as
     * separator, so Ua=5753,2 В gives 5753.2; sName is used as a regex unescaped, and a missing
     * value fails with the whole text as message.
     */
    static double Value(String sText, String sName) {
        Matcher m = Pattern.compile(sName + "=([0-9.,]+) В").matcher(sText);
        assertTrue(m.find(), sText);
        return Double.parseDouble(m.group(1).replace(',', '.'));
    }

    @Test
    void PollWritesArchiveCurrentValuesAndUserEvents(@TempDir Path dir) throws Exception {
        Poll(dir, 3, 30);
        Path arch = dir.resolve("10 кВ/Ввод 1 (1234)/Архивы");
        // Yesterday is the last complete day, so its main archive file must hold all 24 hours: 24
        // × 10 × 64 = 15360 bytes.
        LocalDate dPrev = LocalDate.now().minusDays(1);
        // сутки основного архива: 24 часа по 10 параметров в записях по 64 байта
        assertEquals(24 * 10 * 64, Files.size(arch.resolve("Основной архив/" + FileOfDay(dPrev) + ".bin")));
        assertTrue(Files.readString(arch.resolve("Основной архив/arc.XML"), CP1251).contains("name=\"Pa\" unit=\"кВт\""));
        assertTrue(Files.readString(arch.resolve("svginfo.cfg"), CP1251).contains("logChannel=1,log_qual,"));

        String sCur = Files.readString(dir.resolve("10 кВ/Ввод 1 (1234)/Текущие значения/U/U.txt"), CP1251);
        assertEquals(3, sCur.split("\r\n").length, sCur);
        double dUa = Value(sCur, "Ua");
        assertTrue(dUa > 5747 && dUa < 5760, sCur);
        assertEquals(10.0, Value(sCur, "Ub") - dUa, 1e-5, sCur);

        String sDate = dPrev.format(DateTimeFormatter.ofPattern("yyyy.MM.dd"));
        Path csv = arch.resolve("Пользовательские события/UserEvent_Ввод 1_" + sDate + ".csv");
        String sEvents = Files.readString(csv, CP1251);
        // In the first event the three-hour shift shows up as 22:09:58.480 GMT of the day before
        // becoming 01:09:58.480 on the file's own day.
        assertEquals(12, sEvents.split("\r\n").length, sEvents);
        // провал: время t по Гринвичу переведено в местное по часовому поясу счетчика
        assertTrue(sEvents.startsWith(sDate + ";01:09:58.480;Качество;Провал напряжения t=22:09:58.480(GMT)\r\n"
                + sDate + ";03:10:00.000;ТС;ТС1: замыкание\r\n"), sEvents);
        assertTrue(JournalOscTest.DocText(arch.resolve("Пользовательские события/UserEvent_Ввод 1_" + sDate + ".docx").toFile())
                .contains("Превышение уставки U_A"));
    }

    @Test
    void SecondPollRefreshesTodayAndDeletesFilesPastSaveDepth(@TempDir Path dir) throws Exception {
        Path main = dir.resolve("10 кВ/Ввод 1 (1234)/Архивы/Основной архив");
        Path events = dir.resolve("10 кВ/Ввод 1 (1234)/Архивы/Пользовательские события");
        Files.createDirectories(main);
        Files.createDirectories(events);
        LocalDate d = LocalDate.now();
        // One-byte day files are seeded 10, 4, 1 and 0 days back; with save depth 5 and query
        // depth 2 only the 10-day file is past the save depth.
        for (int n : new int[] {10, 4, 1, 0})
            Files.write(main.resolve(FileOfDay(d.minusDays(n)) + ".bin"), new byte[] {1});
        Path oldCsv = events.resolve("UserEvent_Ввод 1_" + d.minusDays(10).format(DateTimeFormatter.ofPattern("yyyy.MM.dd")) + ".csv");
        Files.writeString(oldCsv, "x");

        Poll(dir, 2, 5);

        // Both the day file and the CSV from 10 days back are past the save depth of 5, so both
        // are removed.
        assertFalse(Files.exists(main.resolve(FileOfDay(d.minusDays(10)) + ".bin")));
        assertFalse(Files.exists(oldCsv));
        // Day 4 is inside the save depth but beyond the query depth of 2, so it keeps its seeded
        // single byte.
        assertEquals(1, Files.size(main.resolve(FileOfDay(d.minusDays(4)) + ".bin")));
        // сохраненные сутки не загружаются повторно, последние (текущие) обновляются
        assertEquals(1, Files.size(main.resolve(FileOfDay(d.minusDays(1)) + ".bin")));
        // Today's file is rewritten in whole hours of 10 × 64 = 640 bytes, so the seeded single
        // byte would fail this check.
        assertEquals(0, Files.size(main.resolve(FileOfDay(d) + ".bin")) % 640);
    }
}
