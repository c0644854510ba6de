/*
 * Stand-in for the power-quality meter (a device, not rebuilt here): a plain HTTP server on the
 * JDK alone (com.sun.net.httpserver) that answers what the program asks, in the forms its parsers
 * read. Everything it sends is computed from its settings and its clock; no canned files.
 *
 * Start: java stubs/MeterStub.java <port> <user> <password> [serial] [stationVoltage] [connectionName]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MeterStub {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n";

    final String sUser, sPassword, sSerial, sStationVoltage, sConnectionName;
    final int nTimeZone = 3;                      // часовой пояс счетчика, ч
    final float fVoltage = 10.0f, fCurrency = 200.0f;
    final long lStartMillis = System.currentTimeMillis();

    MeterStub(String sUser, String sPassword, String sSerial, String sStationVoltage, String sConnectionName) {
        this.sUser = sUser;
        this.sPassword = sPassword;
        this.sSerial = sSerial;
        this.sStationVoltage = sStationVoltage;
        this.sConnectionName = sConnectionName;
    }

    public static void main(String[] args) throws IOException {
        int nPort = Integer.parseInt(args[0]);
        MeterStub stub = new MeterStub(args[1], args[2], args.length > 3 ? args[3] : "1234",
                args.length > 4 ? args[4] : "10 кВ", args.length > 5 ? args[5] : "Ввод 1");
        stub.Start(nPort);
        System.out.println("Meter stand-in on 127.0.0.1:" + nPort + ", serial " + stub.sSerial);
    }

    HttpServer Start(int nPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        server.createContext("/", this::Handle);
        server.start();
        return server;
    }

    static Map<String, String> Query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String sQuery = ex.getRequestURI().getRawQuery();
        if (sQuery == null)
            return map;
        for (String sPair : sQuery.split("&")) {
            int n = sPair.indexOf('=');
            String sKey = n < 0 ? sPair : sPair.substring(0, n);
            String sVal = n < 0 ? "" : URLDecoder.decode(sPair.substring(n + 1), StandardCharsets.UTF_8);
            map.put(sKey, sVal);
        }
        return map;
    }

    void Handle(HttpExchange ex) throws IOException {
        try {
            String sPath = ex.getRequestURI().getPath().replaceAll("^/+", "/");
            Map<String, String> q = Query(ex);
            byte[] bBody = ex.getRequestBody().readAllBytes();
            switch (sPath) {
                case "/~login": {
                    Map<String, String> form = new HashMap<>();
                    for (String sPair : new String(bBody, StandardCharsets.UTF_8).split("&")) {
                        int n = sPair.indexOf('=');
                        if (n > 0)
                            form.put(sPair.substring(0, n), URLDecoder.decode(sPair.substring(n + 1), StandardCharsets.UTF_8));
                    }
                    if (sUser.equals(form.get("login")) && sPassword.equals(form.get("password")))
                        Send(ex, 200, "text/html; charset=windows-1251", "OK".getBytes(CP1251));
                    else
                        Send(ex, 403, "text/html; charset=windows-1251", "Forbidden".getBytes(CP1251));
                    return;
                }
                case "/~logout":
                    Send(ex, 200, "text/html; charset=windows-1251", "OK".getBytes(CP1251));
                    return;
                case "/utils/vars.sht":
                    SendText(ex, "text/html; charset=windows-1251", String.format(Locale.US,
                            "{ \"device\": \"BINOM3\", \"serial\": \"%s\", \"mainstype\": \"4\", \"voltage\": \"%.1f\", \"currency\": \"%.1f\" }",
                            sSerial, fVoltage, fCurrency));
                    return;
                case "/~passport":
                    SendXml(ex, "<Passport>\r\n <Item name=\"StationVoltage\" value=\"" + sStationVoltage + "\" />\r\n"
                            + " <Item name=\"ConnectionName\" value=\"" + sConnectionName + "\" />\r\n</Passport>");
                    return;
                case "/~cfg_ask_xml":
                    SendXml(ex, ConfigXml());
                    return;
                default:
                    if (!HandleJob(ex, sPath, q, bBody))
                        Send(ex, 404, "text/html; charset=windows-1251", "Error 404".getBytes(CP1251));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Send(ex, 500, "text/html; charset=windows-1251", ("Error 500 " + e).getBytes(CP1251));
        }
    }

    // запросы заданий (отчеты, архивы, энергия, осциллограммы, журнал)
    boolean HandleJob(HttpExchange ex, String sPath, Map<String, String> q, byte[] bBody) throws IOException {
        return false;
    }

    String ConfigXml() {
        return "<Config>\r\n"
                + " <DbModify dur=\"600\" />\r\n"
                + " <Archiv prm_desc=\"Основной архив\">\r\n  <ChannelData>arch_main</ChannelData>\r\n </Archiv>\r\n"
                + " <Archiv prm_desc=\"Пользовательские события\">\r\n  <ChannelData>logChannel</ChannelData>\r\n </Archiv>\r\n"
                + " <RealTime>\r\n  <TimeZone>" + nTimeZone + "</TimeZone>\r\n </RealTime>\r\n"
                + " <Passport>\r\n  <VTNParams>10000/100</VTNParams>\r\n </Passport>\r\n"
                + " <LoadDutySchedule off=\"1\" />\r\n"
                + "</Config>";
    }

    void SendXml(HttpExchange ex, String sXml) throws IOException {
        SendText(ex, "application/xml; charset=windows-1251", XML_HEAD + sXml);
    }

    void SendText(HttpExchange ex, String sType, String sText) throws IOException {
        Send(ex, 200, sType, sText.getBytes(CP1251));
    }

    void SendBin(HttpExchange ex, byte[] bData) throws IOException {
        Send(ex, 200, "application/octet-stream", bData);
    }

    static void Send(HttpExchange ex, int nCode, String sType, byte[] bData) throws IOException {
        ex.getResponseHeaders().set("Content-Type", sType);
        ex.sendResponseHeaders(nCode, bData.length == 0 ? -1 : bData.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bData);
        }
    }
}
