/*
 * Tests group polling and the NotLogErrors filter with two MeterStub processes of its own instead
 * of MeterTestBase's single one. The group test parses ReceiveGroups from Report.xml and runs one
 * BinomRep over both devices, each with its own text area. ErrorLog polls meter1 for oscillograms
 * with a given NotLogErrors list and returns that meter's error log. StopMeters also resets the
 * static common parameters that ErrorLog changes.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Accessory.XmlParser;

import Device.BinomRep;
import Device.Device;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Режимы опроса и журналы ошибок. */
public class PollModesTest {
    static MeterStandIn meter1, meter2;

    @BeforeAll
    static void StartMeters() throws Exception {
        meter1 = new MeterStandIn("admin", "admin");
        meter2 = new MeterStandIn("admin", "admin");
    }

    @AfterAll
    static void StopMeters() {
        meter1.close();
        meter2.close();
        BinomRep.SetCommonParams(new int[] {10, 10}, new Vector<>(), null);
    }

    @Test
    void GroupPollsItsMetersInTurn(@TempDir Path dir) throws Exception {
        // Only the written Report.xml is used here; it is parsed again below so that the group
        // list is filled as well.
        MeterStandIn.ReadDevices(dir.toFile(), "<ReceiveGroups>\n<Group>" + meter1.Address() + ";" + meter2.Address()
                + "</Group>\n</ReceiveGroups>", MeterStandIn.Meter(meter1.Address(), "admin", ""),
                MeterStandIn.Meter(meter2.Address(), "admin", ""));
        Vector<Device> vDevices = new Vector<>();
        List<List<String>> lstGroups = new ArrayList<>();
        new XmlParser(null).ReadReportXml(vDevices, new Vector<>(), dir.resolve("Report.xml").toString(), new int[2],
                new boolean[1], lstGroups);
        // The group text is split on ";" into addresses kept in their given order.
        assertEquals(List.of(meter1.Address(), meter2.Address()), lstGroups.get(0));
        // Poll is not used here, so the working folder is set by hand.
        System.setProperty("user.dir", dir.toString());
        JTable tbl = MeterStandIn.Table(vDevices);
        List<JTextArea> lstAreas = List.of(new JTextArea(), new JTextArea());
        // This constructor takes every device and one text area per device.
        BinomRep rep = new BinomRep(vDevices, lstAreas, tbl);
        rep.start();
        rep.join(60000);
        for (int n = 0; n < 2; n++) {
            // Row n of column 1 holds device n's final status.
            assertEquals("Выполнено.", tbl.getValueAt(n, 1));
            String sLog = lstAreas.get(n).getText();
            assertTrue(sLog.contains("Новая сессия: " + vDevices.get(n).GetIpAddr(false)) && sLog.contains("Выполнено."), sLog);
        }
        // Each device writes its own session log named by IP and port.
        File fl1 = dir.resolve("SybeRia_127.0.0.1_" + meter1.nPort + ".log").toFile();
        File fl2 = dir.resolve("SybeRia_127.0.0.1_" + meter2.nPort + ".log").toFile();
        // meter1's log must not be newer than meter2's, as the listed order implies.
        assertTrue(fl1.lastModified() <= fl2.lastModified());
    }

    static String ErrorLog(Path dir, String sNotLogErrors) throws Exception {
        // Asking for oscillograms produces a 404: the stub announces four slots but answers 404 to
        // data requests for the fourth.
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<NotLogErrors>" + sNotLogErrors + "</NotLogErrors>",
                MeterStandIn.Meter(meter1.Address(), "admin", "<GetWaveform>Yes</GetWaveform>")).get(0);
        // как SybeRiaUI.ReadDevXml: настройки Report.xml передаются BinomRep
        Vector<Integer> vNotLogErrors = new Vector<>();
        int[] nSize = new int[2];
        // Parsed again to get the NotLogErrors codes and sizes exactly as the program reads them.
        new XmlParser(null).ReadReportXml(new Vector<>(), vNotLogErrors, dir.resolve("Report.xml").toString(), nSize,
                new boolean[1], new ArrayList<>());
        // Static state shared by later polls; StopMeters resets it.
        BinomRep.SetCommonParams(nSize, vNotLogErrors, null);
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        // The file may not exist when nothing was logged; that case gives "".
        File fl = dir.resolve("ReportReceiverErrorsMt_" + meter1.Address() + ".log").toFile();
        return fl.exists() ? Files.readString(fl.toPath(), Charset.forName("windows-1251")) : "";
    }

    @Test
    void NotLogErrorsKeepsListedCodesOutOfTheErrorLog(@TempDir Path dir1, @TempDir Path dir2) throws Exception {
        // With only 500 listed, the 404 is logged.
        assertTrue(ErrorLog(dir1, "500").contains("StatusCode: 404"));
        // Codes are separated by ";"; listing 404 keeps it out entirely. Each call gets its own
        // folder so the logs don't mix.
        assertFalse(ErrorLog(dir2, "500;404").contains("404"));
    }
}
