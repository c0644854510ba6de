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
        switch (sPath) {
            case "/journal/~event":
                SendXml(ex, Journal(q));
                return true;
            case "/Osc/~osc":
                return Osc(ex, q);
            case "/~svg":
                SendXml(ex, "<" + q.get("src").replace(".xml", "") + " serial=\"" + sSerial + "\" />");
                return true;
            default:
                return false;
        }
    }

    //************************************ журнал событий ************************************
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final int JOURNAL_STEP = 5;               // событие каждые 5 с
    static final String[] EVENT_NAMES = {"Включение питания", "Изменение уставок", "Синхронизация времени"};

    // время события с номером n: 20 событий до запуска заглушки, далее по мере хода часов
    LocalDateTime EventTime(long n) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(lStartMillis), ZoneId.systemDefault())
                .withNano(0).minusSeconds(20L * JOURNAL_STEP).plusSeconds(n * JOURNAL_STEP);
    }

    String Journal(Map<String, String> q) {
        int nRecords = Integer.parseInt(q.getOrDefault("records", "100"));
        long nLast = (System.currentTimeMillis() - lStartMillis) / 1000 / JOURNAL_STEP + 20;
        long nFirst = 1;
        if (q.containsKey("before")) {
            LocalDateTime tBefore = LocalDateTime.parse(q.get("before"), TS);
            while (nLast > 0 && EventTime(nLast).isAfter(tBefore))
                nLast--;
            nFirst = Math.max(1, nLast - nRecords + 1);
        } else {
            LocalDateTime tSince = LocalDateTime.parse(q.get("since"), TS);
            while (nFirst <= nLast && EventTime(nFirst).isBefore(tSince))
                nFirst++;
            nLast = Math.min(nLast, nFirst + nRecords - 1);
        }
        StringBuilder sb = new StringBuilder("<journal>\r\n<measuringtool serial=\"" + sSerial + "\">\r\n");
        for (long n = nFirst; n <= nLast; n++) {
            int nType = (int) (n % EVENT_NAMES.length);
            sb.append(" <event num=\"" + n + "\" type=\"" + (100 + nType) + "\" timestamp=\"" + EventTime(n).format(TS) + "\">"
                    + "<name>" + EVENT_NAMES[nType] + "</name><param name=\"src\">" + (n % 4) + "</param>"
                    + "<param name=\"val\">" + (n * 7 % 100) + "</param></event>\r\n");
        }
        return sb.append("</measuringtool>\r\n</journal>").toString();
    }

    //************************************ осциллограммы ************************************
    static final int OSC_COUNT = 3, OSC_RATE = 6400, OSC_SAMPLES = 1280;
    static final String[][] OSC_CHANNELS = {{"Ua", "A", "V"}, {"Ub", "B", "V"}, {"Uc", "C", "V"},
            {"Ia", "A", "A"}, {"Ib", "B", "A"}, {"Ic", "C", "A"}};
    static final double OSC_SCALE = 0.01;

    // начало осциллограммы n: каждые 6 часов назад от начала текущего часа
    long OscTimeStartNanos(int n) {
        long lHour = lStartMillis / 3600000L * 3600000L;
        return (lHour - (long) n * 6 * 3600000L + 123) * 1000000L;
    }

    // отсчет канала c (в единицах 0.01): синусоида 50 Гц, провал напряжения на второй четверти
    int OscSample(int n, int c, int s) {
        double dAmp = (c < 3) ? 5773.5 * Math.sqrt(2) : 200 * Math.sqrt(2);
        if (c < 3 && s >= OSC_SAMPLES / 4 && s < OSC_SAMPLES / 2)
            dAmp *= 0.6 - 0.1 * n;
        double dPhase = 2 * Math.PI * 50.0 * s / OSC_RATE - (c % 3) * 2 * Math.PI / 3;
        return (int) Math.round(dAmp * Math.sin(dPhase) / OSC_SCALE);
    }

    boolean Osc(HttpExchange ex, Map<String, String> q) throws IOException {
        if (q.containsKey("info")) {
            SendXml(ex, "<oscs><osc countMax=\"" + OSC_COUNT + "\" /></oscs>");
            return true;
        }
        int n = Integer.parseInt(q.get("file"));
        if (q.containsKey("data4")) {
            SendXml(ex, "<oscTm serial=\"" + sSerial + "\" count=\"" + OSC_COUNT + "\" />");
            return true;
        }
        if (n >= OSC_COUNT)
            return false;
        if (q.containsKey("data")) {
            StringBuilder sb = new StringBuilder("<osc>\r\n <TimeStart>" + OscTimeStartNanos(n) + "</TimeStart>\r\n"
                    + " <SampleRate>" + OSC_RATE + "</SampleRate>\r\n <Frequency>50</Frequency>\r\n");
            for (String[] ch : OSC_CHANNELS)
                sb.append(" <Channel name=\"" + ch[0] + "\" phase=\"" + ch[1] + "\" unit=\"" + ch[2] + "\" scale=\"" + OSC_SCALE + "\"/>\r\n");
            SendXml(ex, sb.append("</osc>").toString());
        } else if (q.containsKey("data2")) {
            ByteBuffer bb = ByteBuffer.allocate(OSC_SAMPLES * OSC_CHANNELS.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int s = 0; s < OSC_SAMPLES; s++)
                for (int c = 0; c < OSC_CHANNELS.length; c++)
                    bb.putInt(OscSample(n, c, s));
            SendBin(ex, bb.array());
        } else if (q.containsKey("data3")) {
            SendXml(ex, "<OscDb file=\"" + n + "\" samples=\"" + OSC_SAMPLES + "\" channels=\"" + OSC_CHANNELS.length + "\" />");
        } else
            return false;
        return true;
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
