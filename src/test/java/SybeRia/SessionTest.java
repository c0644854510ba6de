/*
 * Covers the sample Report.xml, one full session with the shared MeterStub, a new login after the
 * stub ends a session, reading the time zone from config XML, and a refused password. Polling
 * tests go through MeterStandIn.Poll and then check the table's status column, the Device fields
 * filled from the stub's answers and the log files in the temporary folder.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Accessory.XmlParser;

import Device.Device;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Запуск программы и сессия со счетчиком. */
public class SessionTest extends MeterTestBase {

    @Test
    void ExampleReportXmlGivesTheMeter() throws Exception {
        Vector<Device> vDevices = new Vector<>();
        Vector<Integer> vNotLogErrors = new Vector<>();
        int[] nSize = new int[2];
        // The path is relative to the working folder; an empty result string means the file was
        // read without error.
        String sRet = new Accessory.XmlParser(null).ReadReportXml(vDevices, vNotLogErrors, "example/Report.xml",
                nSize, new boolean[1], new java.util.ArrayList<>());
        assertEquals("", sRet);
        assertEquals(1, vDevices.size());
        Device dev = vDevices.get(0);
        assertEquals("127.0.0.1:8081", dev.GetIpAddr(false));
        assertEquals("admin", dev.GetLogin());
        assertEquals("0", dev.GetTimer());
        assertEquals("60", dev.GetEnergyQueryDepth());
        assertTrue(dev.GetDownloadFiles());
        assertEquals(404, vNotLogErrors.get(0));
    }

    @Test
    void SessionReadsTheMeterAndRecordsIt(@TempDir Path dir) throws Exception {
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "",
                MeterStandIn.Meter(meter.Address(), "admin", "")).get(0);
        JTextArea jta = new JTextArea();
        JTable tbl = MeterStandIn.Poll(dir.toFile(), dev, jta);
        assertEquals("Выполнено.", tbl.getValueAt(0, 1));
        // Serial and connection name are the stub's defaults, taken from its device variables and
        // passport answers.
        assertEquals("1234", dev.m_sDevSerial);
        assertEquals("Ввод 1", dev.m_sConnectionName);
        // FilesList.xml and the session log are written into the folder Poll set, both in
        // windows-1251.
        String sList = Files.readString(dir.resolve("FilesList.xml"), CP1251);
        assertTrue(sList.contains("1234"), sList);
        String sLog = Files.readString(dir.resolve("SybeRia_127.0.0.1_" + meter.nPort + ".log"), CP1251);
        assertTrue(sLog.contains("Закрытие сессии"), sLog);
    }

    @Test
    void ExpiredSessionLogsInAgainAndGetsTheData(@TempDir Path dir) throws Exception {
        // sessionRequests=2 makes the stub serve two requests per login and answer 401 after that;
        // the try block stops this extra process.
        try (MeterStandIn m = new MeterStandIn("admin", "admin", "-DsessionRequests=2")) {
            Device dev = MeterStandIn.ReadDevices(dir.toFile(), "",
                    MeterStandIn.Meter(m.Address(), "admin", "<GetJournal>Yes</GetJournal>")).get(0);
            MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
            String sLog = Files.readString(dir.resolve("SybeRia_127.0.0.1_" + m.nPort + ".log"), CP1251);
            // The program must notice the 401, log in again and carry on.
            assertTrue(sLog.contains("Повторная авторизация"), sLog);
            // The journal file shows the data still arrived after the new login.
            assertTrue(dir.resolve("10 кВ/Ввод 1 (1234)/Журнал событий/EventsJournal.xml").toFile().isFile(), sLog);
        }
    }

    @Test
    void ConfigWithoutRealTimePassportOrLoadDutyGivesNoTimeZone() {
        // ReadConfigXml fills bLd; the starting values show which entries each call overwrites.
        boolean[] bLd = {true, false};
        String sHead = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>";
        XmlParser xp = new XmlParser(null);
        // This config has LoadDutySchedule off="0" but no RealTime or Passport; the expected
        // result is -1, with bLd[0] turned false.
        assertEquals(-1, xp.ReadConfigXml(null, null, null, sHead + "<Config><LoadDutySchedule off=\"0\"/></Config>", bLd));
        assertEquals(false, bLd[0]);
        // With RealTime and Passport present the TimeZone value 3 is returned, and bLd[1] turns
        // true although this config has no LoadDutySchedule.
        assertEquals(3, xp.ReadConfigXml(null, null, null, sHead + "<Config><RealTime><TimeZone>3</TimeZone></RealTime>"
                + "<Passport>\n<VTNParams/></Passport></Config>", bLd));
        assertEquals(true, bLd[1]);
    }

    @Test
    void WrongPasswordIsRefused(@TempDir Path dir) throws Exception {
        // The stub refuses any password but admin with 403 at login.
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "",
                MeterStandIn.Meter(meter.Address(), "wrong", "")).get(0);
        JTable tbl = MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        // Both the status column and the error log must show the failed login.
        assertEquals("Неудачная авторизация", tbl.getValueAt(0, 1));
        String sErr = Files.readString(new File(dir.toFile(), "ReportReceiverErrorsMt_" + meter.Address() + ".log").toPath(),
                CP1251);
        assertTrue(sErr.contains("Неудачная авторизация"), sErr);
    }
}
