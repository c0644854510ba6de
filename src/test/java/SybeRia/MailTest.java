/*
 * Tests mailing of ПИ ПКЭ protocols through a local GreenMail server on its test ports, SMTP 3025
 * and POP3 3110, which Settings writes into Report.xml. Settings loads the mail parameters into a
 * Mail object with XmlParser.ReadMailXml and registers it through the static
 * BinomRep.SetCommonParams, so later polls in the same JVM see it until ResetMail replaces it
 * after the class. Each test starts the server only when it needs one, and StopMail stops it after
 * each test.
 */
package SybeRia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Accessory.XmlParser;

import Device.BinomRep;
import Device.Device;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Отправка протоколов ПИ ПКЭ по почте. */
public class MailTest extends MeterTestBase {
    /**
     * Stays null in tests that never call StartMail, hence the null check in StopMail.
     */
    GreenMail mail;

    @AfterAll
    static void ResetMail() {
        // Passes null in place of the Mail object, the same reset call PollModesTest makes.
        BinomRep.SetCommonParams(new int[] {10, 10}, new Vector<>(), null);
    }

    @AfterEach
    void StopMail() {
        if (mail != null)
            mail.stop();
    }

    void StartMail() {
        mail = new GreenMail(ServerSetupTest.SMTP_POP3);
        mail.start();
        // The mailbox and login match MailAddress, Username and Password in Settings, so POP3
        // reads of that box succeed.
        mail.setUser("to@localhost", "user", "pw");
    }

    // Report.xml с почтой, прочитанный как в SybeRiaUI
    static Device Settings(Path dir, Mail eMail) throws Exception {
        // SaveAllReports Yes keeps every protocol whatever the norms, so the poll has a file to
        // send; SendEmail is set both globally and for the meter.
        Device dev = MeterStandIn.ReadDevices(dir.toFile(), "<ReportQueryDepth>1</ReportQueryDepth><SaveAllReports>Yes</SaveAllReports>"
                + "<SendEmail>Yes</SendEmail><SendQualityStat>Yes</SendQualityStat><MailParam><SmtpHost>127.0.0.1</SmtpHost>"
                + "<SmtpPort>3025</SmtpPort><Pop3Host>127.0.0.1</Pop3Host><Pop3Port>3110</Pop3Port><Username>user</Username>"
                + "<Password>pw</Password><FromAdr>from@localhost</FromAdr><MailAddress>to@localhost</MailAddress></MailParam>",
                MeterStandIn.Meter(meter.Address(), "admin", "<GetReports>Yes</GetReports><SendEmail>Yes</SendEmail>")).get(0);
        // Reads the same Report.xml the poll uses, so the Mail object and the device share one
        // configuration.
        new XmlParser(null).ReadMailXml(eMail, dir.resolve("Report.xml").toString());
        BinomRep.SetCommonParams(new int[] {10, 10}, new Vector<>(), eMail);
        return dev;
    }

    static String ZipEntryName(MimeMessage msg) throws Exception {
        // ISO-8859-1 turns each character of the body back into one byte, and base64 decoding of
        // those bytes gives the zip.
        byte[] bZip = GreenMailUtil.getBody(msg).getBytes("ISO-8859-1");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                javax.mail.internet.MimeUtility.decode(new ByteArrayInputStream(bZip), "base64").readAllBytes()))) {
            // Only the first entry's name is returned.
            return zip.getNextEntry().getName();
        }
    }

    @Test
    void ProtocolIsMailedAsZip(@TempDir Path dir) throws Exception {
        StartMail();
        Device dev = Settings(dir, new Mail());
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        MimeMessage[] msgs = mail.getReceivedMessages();
        assertTrue(msgs.length >= 1);
        assertEquals("from@localhost", msgs[0].getFrom()[0].toString());
        assertEquals("to@localhost", msgs[0].getAllRecipients()[0].toString());
        // The entry is a protocol file named like the ones ReportsTest checks.
        assertTrue(ZipEntryName(msgs[0]).startsWith("ПИ ПКЭ_Ввод 1_"), ZipEntryName(msgs[0]));
        AssertZipName(msgs[0]);
    }

    // вложение "Отчёты за <дата>.zip"
    static void AssertZipName(MimeMessage msg) throws Exception {
        // decodeText undoes MIME encoded-word encoding of the non-ASCII attachment name.
        String sName = javax.mail.internet.MimeUtility.decodeText(msg.getFileName());
        assertTrue(sName.matches("Отчёты за \\d{4}\\.\\d{2}\\.\\d{2}\\.zip"), sName);
    }

    @Test
    void FailedMailIsResentAtTheNextPoll(@TempDir Path dir) throws Exception {
        // No server is started yet, so sending at the first poll fails.
        Device dev = Settings(dir, new Mail());
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        // The failed send is recorded in MailFiles.txt in the working folder: recipient first,
        // then the protocol file name.
        Path pList = dir.resolve("MailFiles.txt");
        String sList = Files.readString(pList, CP1251);
        assertTrue(sList.startsWith("to@localhost") && sList.contains("ПИ ПКЭ_Ввод 1_"), sList);
        StartMail();
        // The second poll runs with the server up and sends the recorded files.
        MeterStandIn.Poll(dir.toFile(), dev, new JTextArea());
        assertTrue(mail.getReceivedMessages().length >= 1);
        AssertZipName(mail.getReceivedMessages()[0]);
        // Only emptiness is checked, so the default charset of readString is enough here.
        assertEquals("", Files.readString(pList).trim());
    }

    @Test
    void GetEmailReadsXmlFromPop3(@TempDir Path dir) throws Exception {
        StartMail();
        Mail eMail = new Mail();
        Settings(dir, eMail);
        // Two XML bodies sent by SMTP in order land in the mailbox that GetEmail then reads over
        // POP3.
        for (String sText : new String[] {"<message><a>1</a></message>", "<message><a>2</a></message>"})
            GreenMailUtil.sendMessageBody("to@localhost", "from@localhost", "xml", sText, "text/xml", ServerSetupTest.SMTP);
        Vector<String> vMessages = new Vector<>();
        eMail.GetEmail(vMessages);
        // The bodies must come back in sending order and without the message headers.
        assertEquals(List.of("<message><a>1</a></message>", "<message><a>2</a></message>"), vMessages);
    }

    @Test
    void UnreadableFileInAChunkSendsNothing(@TempDir Path dir) throws Exception {
        // No server is started and neither listed file exists in the temporary folder; with
        // nMaxFilesCount 1 the test expects SendFiles to report failure.
        Mail eMail = new Mail();
        Settings(dir, eMail);
        eMail.nMaxFilesCount = 1;
        Vector<String> vFiles = new Vector<>(List.of(dir.resolve("нет_1.docx").toString(), dir.resolve("нет_2.docx").toString()));
        assertFalse(eMail.SendFiles(vFiles, null, "Ввод 1", "2026.12.18.", "", "127.0.0.1"));
    }
}
