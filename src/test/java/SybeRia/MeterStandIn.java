/*
 * Runs MeterStub as a separate JVM on a free local port and drives a single poll of one device as
 * the program does. The constructor picks a port, starts the stub from its source file and waits
 * until the port accepts connections; close destroys the process. ReadDevices writes Report.xml in
 * windows-1251 and parses it back into Device objects, Meter builds one ReportParam body for it,
 * and Poll runs a BinomRep thread with a one-row JTable for the result.
 */
package SybeRia;

import Accessory.XmlParser;

import Device.BinomRep;
import Device.Device;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

/**
 * Помощник тестов: запускает заглушку счетчика stubs/MeterStub.java отдельным процессом и
 * опрашивает ее через BinomRep, как это делает программа.
 */
public class MeterStandIn implements AutoCloseable {
    /**
     * Chosen by the OS in the constructor; Address and the tests' log file names use it.
     */
    public final int nPort;
    private final Process proc;

    /** sProps - свойства заглушки, например -DsessionRequests=2 */
    public MeterStandIn(String sUser, String sPassword, String... sProps) throws Exception {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the stub can
        // bind it.
        try (ServerSocket ss = new ServerSocket(0)) {
            nPort = ss.getLocalPort();
        }
        // Uses the JDK running the tests; the stub is passed as a .java file, which the java
        // launcher compiles and runs directly.
        List<String> lstCmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8"));
        // System properties must come before the source file, since every argument after it goes
        // to the stub's main.
        lstCmd.addAll(List.of(sProps));
        // The path stubs/MeterStub.java is relative, so tests must run from the project folder.
        lstCmd.addAll(List.of("stubs/MeterStub.java", Integer.toString(nPort), sUser, sPassword));
        // Stub output and errors go to target/stub-<port>.log.
        proc = new ProcessBuilder(lstCmd).redirectErrorStream(true)
                .redirectOutput(new File("target/stub-" + nPort + ".log")).start();
        // 300 tries 100 ms apart give the stub about 30 s to start listening.
        for (int n = 0; n < 300; n++) {
            try (Socket s = new Socket("127.0.0.1", nPort)) {
                // An accepted connection means the server is up, so the constructor returns.
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("заглушка счетчика не запустилась");
    }

    public String Address() {
        return "127.0.0.1:" + nPort;
    }

    @Override
    public void close() {
        proc.destroy();
    }

    /** Пишет Report.xml в папку и читает его XmlParser.ReadReportXml, как SybeRiaUI. */
    public static Vector<Device> ReadDevices(File dir, String sGlobal, String... sParams) throws Exception {
        // Timer 0 and Log Yes are always written; sGlobal is inserted verbatim after them.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<Report>\n"
                + "<Timer>0</Timer>\n<Log>Yes</Log>\n" + sGlobal);
        for (String sParam : sParams)
            sb.append("<ReportParam>").append(sParam).append("<DownloadFiles>Yes</DownloadFiles></ReportParam>\n");
        sb.append("</Report>\n");
        File fl = new File(dir, "Report.xml");
        Files.write(fl.toPath(), sb.toString().getBytes(Charset.forName("windows-1251")));
        Vector<Device> vDevices = new Vector<>();
        // The remaining arguments are output containers that this helper drops.
        new XmlParser(null).ReadReportXml(vDevices, new Vector<>(), fl.getPath(), new int[2], new boolean[1], new ArrayList<>());
        return vDevices;
    }

    public static String Meter(String sAddress, String sPassword, String sFlags) {
        // The user name is always admin and only the password varies, which lets SessionTest send
        // a wrong one.
        return "<IpAddress>" + sAddress + "</IpAddress><UserName>admin</UserName><Password>" + sPassword
                + "</Password><RetriesCount>1</RetriesCount>" + sFlags;
    }

    public static JTable Table(List<Device> lst) {
        // Tests read the outcome from column 1, Текущая задача.
        DefaultTableModel model = new DefaultTableModel(new Object[] {"IP-адрес", "Текущая задача", "Выполнение"}, 0);
        for (Device dev : lst)
            model.addRow(new Object[] {dev.GetIpAddr(false), "", ""});
        return new JTable(model);
    }

    /** Один опрос счетчика в папке dir, как MyDevThread программы. */
    public static JTable Poll(File dir, Device dev, JTextArea jta) throws Exception {
        // user.dir changes for the whole JVM; each call points it at the current test folder,
        // where the tests then find the program's files.
        System.setProperty("user.dir", dir.getAbsolutePath());
        JTable tbl = Table(List.of(dev));
        BinomRep rep = new BinomRep(new java.util.concurrent.CountDownLatch(1), dev, jta, tbl);
        rep.SetTimer(false);
        rep.start();
        // Waits at most 120 s; callers judge the outcome from the table and the files.
        rep.join(120000);
        return tbl;
    }
}
