/*
 * Tests that polling MeterStub saves the event journal incrementally and turns its oscillograms
 * into COMTRADE and .oscx files. Each test writes Report.xml through MeterStandIn.ReadDevices for
 * the shared class-level stub, runs one or two MeterStandIn.Poll calls into a temporary folder and
 * then reads the files produced there. DocText pulls the body XML out of a .docx, and Nums
 * collects event numbers with MeterTestBase.Find; ReportsTest reuses DocText.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Журнал событий и осциллограммы. */
public class JournalOscTest extends MeterTestBase {

    /**
     * A .docx is a zip whose main text lives in word/document.xml; it is read here as UTF-8 and
     * the zip is closed afterwards.
     */
    static String DocText(File fl) throws Exception {
        try (ZipFile zip = new ZipFile(fl)) {
            return new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static List<String> Nums(String sXml) {
        // Captures the num attribute of every event element in document order, so the assertions
        // can check order, prefixes and duplicates.
        return Find(sXml, "<event[^>]* num=\"(\\d+)\"");
    }

    @Test
    void SecondPollAddsOnlyNewEvents(@TempDir Path dir) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetJournal>Yes</GetJournal>")).get(0);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        // The folder names come from the stub's default station voltage, connection name and
        // serial 1234.
        Path jdir = dir.resolve("10 кВ/Ввод 1 (1234)/Журнал событий");
        // ISO-8859-1 decodes any byte, so the ASCII numbers are found whatever encoding the
        // journal file uses.
        List<String> lstFirst = Nums(Files.readString(jdir.resolve("EventsJournal.xml"), StandardCharsets.ISO_8859_1));
        // The stub dates 20 events before its own start, one every 5 s, so even the first poll
        // sees at least 20.
        assertTrue(lstFirst.size() >= 20, lstFirst.toString());
        // Over 11 s the stub adds at least two events (11 / 5 = 2.2), which the size check below
        // relies on.
        Thread.sleep(11000);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        List<String> lstSecond = Nums(Files.readString(jdir.resolve("EventsJournal.xml"), StandardCharsets.ISO_8859_1));
        // The first poll's numbers must be an unchanged prefix: old events are kept in order and
        // new ones appended.
        assertEquals(lstFirst, lstSecond.subList(0, lstFirst.size()));
        assertTrue(lstSecond.size() >= lstFirst.size() + 2, lstSecond.toString());
        assertEquals(lstSecond.size(), new java.util.HashSet<>(lstSecond).size());
        String sDoc = DocText(jdir.resolve("EventsJournal.docx").toFile());
        // Splitting on the row tag gives one more piece than there are rows, so this expects one
        // row per event plus one more.
        assertEquals(lstSecond.size() + 1, sDoc.split("<w:tr>").length - 1);
        // Every third event in the stub has this name, so it appears in any journal of this
        // length.
        assertTrue(sDoc.contains("Синхронизация времени"));
    }

    @Test
    void OscillogramGivesOscViewAndComtrade(@TempDir Path dir) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<MakeComtrade>Yes</MakeComtrade>",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetWaveform>Yes</GetWaveform>")).get(0);
        JTextArea jta = new JTextArea();
        MeterStandIn.Poll(dir.toFile(), dev, jta);
        List<Path> lstCfg = new ArrayList<>();
        // Walks the whole temporary folder, since the .cfg files may sit in any subfolder.
        try (var st = Files.walk(dir)) {
            st.filter(p -> p.toString().endsWith(".cfg")).forEach(lstCfg::add);
        }
        // The stub holds three oscillograms and answers 404 for the fourth slot it announces; the
        // log text is shown on failure.
        assertEquals(3, lstCfg.size(), jta.getText());
        // Any of the files works: the stub gives all three the same channels, and its voltage dip
        // touches only samples 320 to 639.
        Path cfg = lstCfg.get(0);
        String sBase = cfg.toString().substring(0, cfg.toString().length() - 4);
        List<String> lstCfgLines = Files.readAllLines(cfg);
        // Second COMTRADE line: 6 channels in total, 6 analog, 0 digital.
        assertEquals("6,6A,0D", lstCfgLines.get(1));
        assertTrue(lstCfgLines.get(2).startsWith("1,Ua,A,,V,0.01,"), lstCfgLines.get(2));
        // With six channel lines at indexes 2 to 7, index 8 holds the line frequency, 9 the number
        // of rates, and 10 the rate 6400 Hz up to sample 1280.
        assertEquals("6400,1280", lstCfgLines.get(10));
        List<String> lstDat = Files.readAllLines(Path.of(sBase + ".dat"));
        assertEquals(1280, lstDat.size());
        // отсчет 32 (четверть периода 50 Гц): Ua в максимуме, 5773.5*sqrt(2) В в единицах 0.01
        String[] sRow = lstDat.get(32).split(",");
        // Sample numbers start at 1, so row index 32 is sample 33.
        assertEquals("33", sRow[0]);
        // Time offset in microseconds: 32 / 6400 Hz = 5 ms = 5000.
        assertEquals("5000", sRow[1]);
        // The tolerance of 1 allows for rounding in the scaling.
        assertEquals(816496, Integer.parseInt(sRow[2]), 1);
        try (ZipFile zip = new ZipFile(sBase + ".oscx")) {
            assertTrue(zip.getEntry("osc.tm") != null && zip.getEntry("corresp.xml") != null);
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".BIN")));
        }
        jta.setText("");
        MeterStandIn.Poll(dir.toFile(), dev, jta);
        // An oscillogram already on disk is reported as already loaded instead of being fetched
        // again.
        assertTrue(jta.getText().contains("уже загружена"), jta.getText());
    }
}
