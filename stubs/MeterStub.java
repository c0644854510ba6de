/*
 * Stand-in for the power-quality meter (a device, not rebuilt here): a plain HTTP server on the
 * JDK alone (com.sun.net.httpserver) that answers what the program asks, in the forms its parsers
 * read. Everything it sends is computed from its settings and its clock; no canned files.
 *
 * Start: java stubs/MeterStub.java <port> <user> <password> [serial] [stationVoltage] [connectionName]
 * With -DsessionRequests=N the session ends after N requests: later ones get 401 until the next login.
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
    final int nSessionRequests = Integer.getInteger("sessionRequests", 0);
    int nSessionLeft;                             // запросов до конца сессии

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
            if (nSessionRequests > 0 && !sPath.equals("/~login") && nSessionLeft-- <= 0) {
                Send(ex, 401, "text/html; charset=windows-1251", "Unauthorized".getBytes(CP1251));
                return;
            }
            switch (sPath) {
                case "/~login": {
                    Map<String, String> form = new HashMap<>();
                    for (String sPair : new String(bBody, StandardCharsets.UTF_8).split("&")) {
                        int n = sPair.indexOf('=');
                        if (n > 0)
                            form.put(sPair.substring(0, n), URLDecoder.decode(sPair.substring(n + 1), StandardCharsets.UTF_8));
                    }
                    if (sUser.equals(form.get("login")) && sPassword.equals(form.get("password"))) {
                        nSessionLeft = nSessionRequests;
                        Send(ex, 200, "text/html; charset=windows-1251", "OK".getBytes(CP1251));
                    } else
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
            case "/~svginfo":
                SendText(ex, "text/html; charset=windows-1251", SvgInfo(q.get("name")));
                return true;
            case "/~svgclose":
                SendText(ex, "text/html; charset=windows-1251", "OK");
                return true;
            case "/~svgfilelist":
                SendText(ex, "text/html; charset=windows-1251", FileList(q));
                return true;
            case "/~svgfile":
            case "/~svgdata":
                return SvgData(ex, q);
            case "/~svgevent":
                SendBin(ex, LogRecords(0, Long.MAX_VALUE, Integer.parseInt(q.get("max_event"))));
                return true;
            case "/askue/~energy":
                SendXml(ex, Readings(q));
                return true;
            case "/askue/~profile":
                SendXml(ex, Profile(q));
                return true;
            case "/Archiv/~gist_bc1":
                if (ArchParams(q.get("nameArc")).isEmpty())
                    return false;
                SendXml(ex, ArcXml(q.get("nameArc")));
                return true;
            default:
                return false;
        }
    }

    //************************************ статистика ПКЭ ************************************
    static final String[] QUALITY_NAMES = {"dF+Stat", "dF-Stat", "dUa+Stat", "dUa-Stat", "dUb+Stat", "dUb-Stat",
            "dUc+Stat", "dUc-Stat", "dUab+Stat", "dUab-Stat", "dUbc+Stat", "dUbc-Stat", "dUca+Stat", "dUca-Stat",
            "dUa+max_Stat", "dUa-max_Stat", "dUb+max_Stat", "dUb-max_Stat", "dUc+max_Stat", "dUc-max_Stat",
            "dUab+max_Stat", "dUab-max_Stat", "dUbc+max_Stat", "dUbc-max_Stat", "dUca+max_Stat", "dUca-max_Stat",
            "dUa+min_Stat", "dUa-min_Stat", "dUb+min_Stat", "dUb-min_Stat", "dUc+min_Stat", "dUc-min_Stat",
            "dUab+min_Stat", "dUab-min_Stat", "dUbc+min_Stat", "dUbc-min_Stat", "dUca+min_Stat", "dUca-min_Stat",
            "K0_Stat", "K2_Stat", "kUha_Stat", "kUhb_Stat", "kUhc_Stat", "UncertData"};
    static final String[] DIP_NAMES = {"Dip8590", "Dip7085", "Dip4070", "Dip1040", "Dip0010", "Swell1112", "Swell1214",
            "Swell1416", "Swell1618", "Intr0005"};
    static final String[] STATISTICS = {"QualityStat", "HarmonicStat", "InterHarmonicStat", "DipStat", "MarkStat"};

    // имена параметров статистики; uid = 1000 * (номер статистики + 1) + индекс
    static String[] StatNames(String sStat) {
        switch (sStat) {
            case "QualityStat": return QUALITY_NAMES;
            case "DipStat": return DIP_NAMES;
            case "HarmonicStat":
            case "InterHarmonicStat": {
                String[] sNames = new String[147];
                String sPrefix = sStat.equals("HarmonicStat") ? "kUh" : "kUi";
                for (int i = 0; i < 147; i++)
                    sNames[i] = sPrefix + "abc".charAt(i / 49) + (i % 49 + 2) + "_Stat";
                return sNames;
            }
            default: return new String[] {"Mark"};
        }
    }

    static int StatNum(String sStat) {
        return java.util.Arrays.asList(STATISTICS).indexOf(sStat);
    }

    String SvgInfo(String sName) {
        String sStat = sName.substring(sName.indexOf(':') + 1);
        StringBuilder sb = new StringBuilder();
        if (sStat.equals(LOG_ARCHIVE))
            for (int i = 0; i < LOG_KINDS.length; i++)
                sb.append(i + 1).append(',').append(LOG_KINDS[i]).append(",0,,0;");
        for (String[] sParam : ArchParams(sStat))
            sb.append(sParam[0]).append(',').append(sParam[1]).append(",0,").append(sParam[2]).append(",1;");
        if (StatNum(sStat) < 0)
            return sb.toString();
        String[] sNames = StatNames(sStat);
        for (int i = 0; i < sNames.length; i++)
            sb.append(1000 * (StatNum(sStat) + 1) + i).append(',').append(sNames[i]).append(",0,%,1;");
        return sb.toString();
    }

    // сутки отчета D (местная дата счетчика): файл с именем - секунды начала D в шестнадцатеричном виде
    static LocalDate DayOfFile(String sHex) {
        return LocalDateTime.ofEpochSecond(Long.parseLong(sHex, 16), 0,
                ZoneId.systemDefault().getRules().getOffset(java.time.Instant.ofEpochSecond(Long.parseLong(sHex, 16))))
                .toLocalDate();
    }

    static String FileOfDay(LocalDate d) {
        return Long.toHexString(d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond()).toUpperCase();
    }

    String FileList(Map<String, String> q) {
        long lStart = Long.parseLong(q.getOrDefault("start", "0")) / 1000000000L;
        long lEnd = Long.parseLong(q.getOrDefault("end", Long.toString(System.currentTimeMillis() * 1000000L))) / 1000000000L;
        java.util.List<String> lst = new java.util.ArrayList<>();
        for (int n = 30; n >= 0; n--) {
            LocalDate d = LocalDate.now().minusDays(n);
            long lDay = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            if (lDay >= lStart && lDay <= lEnd)
                lst.add(FileOfDay(d));
        }
        return String.join(";", lst);
    }

    boolean SvgData(HttpExchange ex, Map<String, String> q) throws IOException {
        String sName = q.get("name");
        String sStat = sName.substring(sName.indexOf(':') + 1);
        LocalDate d = q.containsKey("file") ? DayOfFile(q.get("file")) : LocalDate.now();
        if (sStat.equals("sumrep")) {
            SendBin(ex, SumRepRecords(d));
            return true;
        }
        if (sStat.equals(LOG_ARCHIVE)) {
            long lFrom = q.containsKey("file") ? Nanos(d.atStartOfDay()) : Long.parseLong(q.get("time_start"));
            long lTo = q.containsKey("file") ? Nanos(d.plusDays(1).atStartOfDay()) : Long.parseLong(q.get("time_end"));
            SendBin(ex, LogRecords(lFrom, lTo, Integer.MAX_VALUE));
            return true;
        }
        if (!ArchParams(sStat).isEmpty()) {
            SendBin(ex, ArchRecords(sStat, d, q.containsKey("file")));
            return true;
        }
        if (StatNum(sStat) < 0)
            return false;
        SendBin(ex, StatRecords(sStat, d));
        return true;
    }

    // дата и время в байтах записи: год - 2000, месяц, день, час, минута (время UTC = местное счетчика - nTimeZone)
    void PutDateTime(byte[] bt, int nPos, LocalDateTime t) {
        LocalDateTime u = t.minusHours(nTimeZone);
        bt[nPos] = (byte) (u.getYear() - 2000);
        bt[nPos + 1] = (byte) u.getMonthValue();
        bt[nPos + 2] = (byte) u.getDayOfMonth();
        bt[nPos + 3] = (byte) u.getHour();
        bt[nPos + 4] = (byte) u.getMinute();
    }

    // записи по 128 байт за сутки, закончившиеся в начале дня d; в каждые третьи сутки
    // отклонение напряжения фазы A выходит за норму
    byte[] StatRecords(String sStat, LocalDate d) {
        String[] sNames = StatNames(sStat);
        int nStat = StatNum(sStat);
        long lDay = d.toEpochDay();
        boolean bFail = lDay % 3 == 0;
        LocalDateTime tEnd = d.atStartOfDay(), tStart = tEnd.minusDays(1);
        ByteBuffer bb = ByteBuffer.allocate(128 * sNames.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < sNames.length; i++) {
            byte[] bt = new byte[128];
            ByteBuffer rec = ByteBuffer.wrap(bt).order(ByteOrder.LITTLE_ENDIAN);
            rec.putInt(0, i);
            rec.putInt(4, 1000 * (nStat + 1) + i);
            if (sStat.equals("DipStat")) {
                byte[] bEnd = new byte[5];
                PutDateTime(bEnd, 0, tEnd);
                bt[33] = bEnd[0]; bt[34] = bEnd[1]; bt[35] = bEnd[2]; bt[72] = bEnd[3]; bt[73] = bEnd[4];
                for (int n = 0; n < 7; n++)
                    rec.putShort(76 + n * 2, (short) ((lDay + i + n) % 3 == 0 ? (i % 4) + 1 : 0));
                rec.putFloat(124, 1.5f + (lDay % 5));
            } else if (sStat.equals("MarkStat")) {
                byte[] bDt = new byte[5];
                PutDateTime(bDt, 0, tStart);
                System.arraycopy(bDt, 0, bt, 28, 4);
                PutDateTime(bDt, 0, tEnd);
                bt[33] = bDt[0]; bt[34] = bDt[1]; bt[35] = bDt[2]; bt[72] = bDt[3];
                for (int n = 0; n < 7; n++)
                    rec.putFloat(76 + n * 4, (float) (0.5 * n + (lDay % 7) * 0.1));
            } else {
                float[] f = StatValues(sStat, i, lDay, bFail);   // 95%, наибольшее, норма 95%, норма 100%, T1, T2
                rec.putFloat(72, f[0]);
                rec.putFloat(76, f[1]);
                rec.putFloat(92, f[2]);
                rec.putFloat(96, f[3]);
                rec.putFloat(28, f[4]);
                rec.putFloat(32, f[5]);
                PutDateTime(bt, 81, tStart);
                PutDateTime(bt, 86, tEnd);
            }
            bb.put(bt);
        }
        return bb.array();
    }

    //************************************ суммарные показатели ************************************
    // записи по 64 байта: uid, время (нс), качество, значение (double); каждый час суток d до текущего времени
    byte[] SumRepRecords(LocalDate d) {
        ByteBuffer bb = ByteBuffer.allocate(64 * 24 * 43).order(ByteOrder.LITTLE_ENDIAN);
        for (int h = 0; h < 24; h++) {
            java.time.Instant t = d.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant();
            if (t.toEpochMilli() > System.currentTimeMillis())
                break;
            for (int nUid = 69; nUid <= 111; nUid++)
                bb.put(Record64(0, nUid, t.getEpochSecond() * 1000000000L, SumRepValue(nUid, h)));
        }
        return java.util.Arrays.copyOf(bb.array(), bb.position());
    }

    // запись 64 байта: номер, uid, время (нс), качество 0, значение (double)
    static byte[] Record64(int nIndex, int nUid, long lNanos, double dVal) {
        byte[] bt = new byte[64];
        ByteBuffer rec = ByteBuffer.wrap(bt).order(ByteOrder.LITTLE_ENDIAN);
        rec.putInt(0, nIndex);
        rec.putInt(4, nUid);
        rec.putLong(8, lNanos);
        rec.putDouble(28, dVal);
        return bt;
    }

    static long Nanos(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000000000L;
    }

    //************************************ текущие значения и архив ************************************
    // группы текущих значений (имена GetCurDataNames), параметры {имя, единица}; uid = 100 * (номер группы + 1) + индекс
    static final String[] CUR_GROUPS = {"U", "I", "P", "F"};
    static final String[][][] CUR_PARAMS = {{{"Ua", "В"}, {"Ub", "В"}, {"Uc", "В"}}, {{"Ia", "А"}, {"Ib", "А"}, {"Ic", "А"}},
            {{"Pa", "кВт"}, {"Pb", "кВт"}, {"Pc", "кВт"}}, {{"F", "Гц"}}};
    static final String MAIN_ARCHIVE = "arch_main", LOG_ARCHIVE = "logChannel";

    // параметры группы или основного архива (все группы): {uid, имя, единица}
    static java.util.List<String[]> ArchParams(String sName) {
        java.util.List<String[]> lst = new java.util.ArrayList<>();
        for (int g = 0; g < CUR_GROUPS.length; g++)
            if (sName.equals(CUR_GROUPS[g]) || sName.equals(MAIN_ARCHIVE))
                for (int i = 0; i < CUR_PARAMS[g].length; i++)
                    lst.add(new String[] {Integer.toString(100 * (g + 1) + i), CUR_PARAMS[g][i][0], CUR_PARAMS[g][i][1]});
        return lst;
    }

    // значение параметра uid в момент lSec (с): суточный ход нагрузки; фазы отличаются на 10 В и 1 А
    static double ArchValue(int nUid, long lSec) {
        double dLoad = 1 + 0.3 * Math.sin(2 * Math.PI * (lSec % 86400) / 86400.0);
        int i = nUid % 100;
        double dU = 5773.5 + 10 * i - 20 * dLoad, dI = 150 * dLoad + i;
        switch (nUid / 100) {
            case 1: return dU;
            case 2: return dI;
            case 3: return dU * dI / 1000;
            default: return 50.0 + 0.01 * (lSec / 60 % 3);
        }
    }

    // текущие значения (одна запись на параметр) или файл архива за сутки d (записи каждый час до текущего времени)
    static byte[] ArchRecords(String sName, LocalDate d, boolean bFile) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        long lNow = System.currentTimeMillis() / 1000;
        for (int h = 0; h < 24; h++) {
            long lSec = bFile ? Nanos(d.atTime(h, 0)) / 1000000000L : lNow;
            if (lSec > lNow)
                break;
            for (String[] sParam : ArchParams(sName))
                os.writeBytes(Record64(os.size() / 64, Integer.parseInt(sParam[0]), lSec * 1000000000L,
                        ArchValue(Integer.parseInt(sParam[0]), lSec)));
            if (!bFile)
                break;
        }
        return os.toByteArray();
    }

    String ArcXml(String sName) {
        StringBuilder sb = new StringBuilder("<Archive name=\"" + sName + "\" period=\"3600\">\r\n");
        for (String[] sParam : ArchParams(sName))
            sb.append(" <Param uid=\"" + sParam[0] + "\" name=\"" + sParam[1] + "\" unit=\"" + sParam[2] + "\" />\r\n");
        return sb.append("</Archive>").toString();
    }

    //************************************ пользовательские события ************************************
    // виды событий (uid 1..5); событие в 10 минут каждого нечетного часа, виды по очереди;
    // провал записан с временем t по Гринвичу, за 1.52 с до записи события
    static final String[] LOG_KINDS = {"log_qual", "log_ts", "log_sys", "log_cps", "log_viol"};
    static final String[] LOG_TEXTS = {"Провал напряжения", "ТС1: замыкание", "Синхронизация времени", "СКЗ: норма",
            "Превышение уставки U_A"};

    // события в [lFrom, lTo) нс за последние 31 сутки до текущего времени, последние nMax, записи по 128 байт
    byte[] LogRecords(long lFrom, long lTo, int nMax) {
        java.util.List<LocalDateTime> lst = new java.util.ArrayList<>();
        for (int n = 30; n >= 0; n--)
            for (int h = 1; h < 24; h += 2) {
                LocalDateTime t = LocalDate.now().minusDays(n).atTime(h, 10);
                if (Nanos(t) >= lFrom && Nanos(t) < lTo && Nanos(t) <= System.currentTimeMillis() * 1000000L)
                    lst.add(t);
            }
        lst = lst.subList(Math.max(0, lst.size() - nMax), lst.size());
        ByteBuffer bb = ByteBuffer.allocate(128 * lst.size());
        for (LocalDateTime t : lst) {
            int nKind = t.getHour() / 2 % LOG_KINDS.length;
            String sText = LOG_TEXTS[nKind];
            if (nKind == 0)
                sText += " t=" + t.minusHours(nTimeZone).minusNanos(1520000000L).format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + "(GMT)";
            byte[] bText = sText.getBytes(CP1251), bt = new byte[128];
            ByteBuffer rec = ByteBuffer.wrap(bt).order(ByteOrder.LITTLE_ENDIAN);
            rec.putInt(0, bb.position() / 128);
            rec.putInt(4, nKind + 1);
            rec.putLong(8, Nanos(t));
            System.arraycopy(bText, 0, bt, 28, Math.min(8, bText.length));     // текст: 8 байт с 28, далее с 72
            if (bText.length > 8)
                System.arraycopy(bText, 8, bt, 72, Math.min(55, bText.length - 8));
            bb.put(bt);
        }
        return bb.array();
    }

    // значение суммарного показателя uid в час h: токи, напряжения, мощности, коэффициенты мощности, частота
    static double SumRepValue(int nUid, int h) {
        double dLoad = 1 + 0.3 * Math.sin(Math.PI * h / 12);
        if (nUid >= 69 && nUid <= 74) return 150 * dLoad + (nUid - 69);              // токи фаз, А
        if (nUid >= 75 && nUid <= 80) return 5773.5 + 10 * (nUid - 75) - 20 * dLoad;  // напряжения, В
        if (nUid >= 84 && nUid <= 91) return 0.85 + 0.01 * (nUid - 84);                // коэффициенты мощности
        if (nUid >= 92 && nUid <= 97) return 850 * dLoad + 10 * (nUid - 92);           // мощности, кВт
        if (nUid == 105) return 50.0 + 0.01 * (h % 3);                                   // частота, Гц
        return 1.5 + 0.1 * (nUid - 101);                                                 // коэффициенты гармоник, %
    }

    // значения показателя: базовое значение с суточным изменением
    static float[] StatValues(String sStat, int i, long lDay, boolean bFail) {
        float fDay = (float) (0.1 * (lDay % 5));
        float fWarn, fLim, fUpper;
        if (sStat.equals("QualityStat")) {
            if (i <= 1) { fWarn = 0.2f; fLim = 0.4f; fUpper = 0.05f + fDay / 10; }
            else if (i <= 37) { fWarn = 10f; fLim = 10f; fUpper = 3f + fDay * 5; }
            else if (i <= 39) { fWarn = 2f; fLim = 4f; fUpper = 0.6f + fDay; }
            else { fWarn = 8f; fLim = 12f; fUpper = 2f + fDay * 3; }
        } else {
            int nOrder = i % 49 + 2;
            fWarn = Math.max(0.2f, 6f / nOrder);
            fLim = fWarn * 1.5f;
            fUpper = fWarn * (0.3f + fDay);
        }
        float fMax = Math.min(fUpper * 1.3f, fLim * 0.95f);
        float fT1 = 0, fT2 = 0;
        if (bFail && sStat.equals("QualityStat") && i == 2) {
            fUpper = 10.4f; fMax = 11.2f; fT1 = 6.5f; fT2 = 0.7f;
        }
        return new float[] {fUpper, fMax, fWarn, fLim, fT1, fT2};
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
    // места для OSC_COUNT + 1 осциллограмм, последнее пустое (ответ 404)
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
            SendXml(ex, "<oscs><osc countMax=\"" + (OSC_COUNT + 1) + "\" /></oscs>");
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

    //************************************ учет энергии ************************************
    // каналы учета (код = индекс + 1) и их доля от активной энергии приема, %; "п" - потери
    static final String[] ENERGY_DESC = {"+Wa", "-Wa", "+Wr", "-Wr", "+Waп", "-Waп", "+Wrп", "-Wrп"};
    static final int[] ENERGY_SHARE = {100, 5, 40, 3, 2, 1, 1, 1};
    static final LocalDate ENERGY_START = LocalDate.of(2023, 1, 1);   // начало учета
    static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE, HHMM = DateTimeFormatter.ofPattern("HHmm");

    // активная энергия приема за получасовку k суток d, кВт*ч (целое): наибольшая нагрузка в полдень
    static int HalfHourKWh(LocalDate d, int k) {
        return 5 + (int) Math.round(4 * Math.sin(Math.PI * k / 48)) + (int) (d.toEpochDay() % 3);
    }

    // энергия канала c за 3 минуты с момента t, Вт*ч (десятая часть получасовки)
    static long ThreeMinWh(int c, LocalDateTime t) {
        return (long) HalfHourKWh(t.toLocalDate(), (t.getHour() * 60 + t.getMinute()) / 30) * ENERGY_SHARE[c];
    }

    // показания канала c на начало суток d, Вт*ч: 10000 кВт*ч и энергия с начала учета
    static long ReadingWh(int c, LocalDate d) {
        long lWh = 10000000L;
        for (LocalDate dd = ENERGY_START; dd.isBefore(d); dd = dd.plusDays(1))
            for (int k = 0; k < 48; k++)
                lWh += HalfHourKWh(dd, k) * ENERGY_SHARE[c] * 10L;
        return lWh;
    }

    // индексы каналов из ch=1,2,..; без ch - все
    static java.util.List<Integer> Channels(Map<String, String> q) {
        java.util.List<Integer> lst = new java.util.ArrayList<>();
        for (String sCh : q.getOrDefault("ch", "1,2,3,4,5,6,7,8").split(","))
            if (Integer.parseInt(sCh) >= 1 && Integer.parseInt(sCh) <= ENERGY_DESC.length)
                lst.add(Integer.parseInt(sCh) - 1);
        return lst;
    }

    // показания на начало суток date (type d - суточные, t - нарастающим итогом, m - месячные)
    String Readings(Map<String, String> q) {
        LocalDate d = LocalDate.parse(q.get("date"), DAY);
        StringBuilder sb = new StringBuilder("<readings serial=\"" + sSerial + "\" type=\"" + q.get("type") + "\">\r\n<date>"
                + q.get("date") + "</date>\r\n");
        for (int c : Channels(q))
            sb.append(String.format(Locale.US, "<measuringchannel code=\"%d\" desc=\"%s\"><value>%.3f</value></measuringchannel>\r\n",
                    c + 1, ENERGY_DESC[c], ReadingWh(c, d) / 1000.0));
        return sb.append("</readings>").toString();
    }

    // профиль нагрузки за сутки day в виде 80020: type 1 - получасовки, 2 - по 3 минуты;
    // энергия еще не наступивших интервалов - 0, время создания - текущее
    String Profile(Map<String, String> q) {
        LocalDate d = LocalDate.parse(q.get("day"), DAY);
        int nStep = "2".equals(q.get("type")) ? 3 : 30;
        LocalDateTime tNow = LocalDateTime.now();
        String sInn = "77" + String.format("%08d", Long.parseLong(sSerial));
        StringBuilder sb = new StringBuilder("<message class=\"80020\" version=\"2\" number=\"1\" length=\"" + (1440 / nStep)
                + "\">\r\n<datetime><timestamp>" + tNow.format(TS) + "</timestamp><daylightsavingtime>0</daylightsavingtime><day>"
                + q.get("day") + "</day></datetime>\r\n<sender><inn>" + sInn + "</inn><name>" + sSerial + "</name></sender>\r\n<area><inn>"
                + sInn + "</inn><name>" + sStationVoltage + "</name>\r\n<measuringpoint code=\"" + sSerial + "\" name=\"" + sConnectionName + "\">\r\n");
        for (int c : Channels(q)) {
            sb.append("<measuringchannel code=\"" + (c + 1) + "\" desc=\"" + ENERGY_DESC[c] + "\">");
            for (LocalDateTime t = d.atStartOfDay(); t.isBefore(d.plusDays(1).atStartOfDay()); t = t.plusMinutes(nStep)) {
                long lWh = 0;
                for (LocalDateTime s = t; s.isBefore(t.plusMinutes(nStep)); s = s.plusMinutes(3))
                    if (!s.plusMinutes(3).isAfter(tNow))
                        lWh += ThreeMinWh(c, s);
                sb.append(String.format(Locale.US, "<period start=\"%s\" end=\"%s\" tariff=\"1\"><value>%.3f</value></period>\r\n",
                        t.format(HHMM), t.plusMinutes(nStep).format(HHMM), lWh / 1000.0));
            }
            sb.append("</measuringchannel>\r\n");
        }
        return sb.append("</measuringpoint>\r\n</area>\r\n</message>").toString();
    }

    String ConfigXml() {
        return "<Config>\r\n"
                + " <DbModify dur=\"day\" />\r\n"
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
