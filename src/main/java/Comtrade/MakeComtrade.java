package Comtrade;

import Device.BinomRep;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Формирование файлов COMTRADE (IEEE C37.111-1999, ASCII: .cfg и .dat) из
 * осциллограммы, сохраненной в папке.
 * 
 * Данные осциллограммы счетчика:
 * NNN.OSC - описание (XML, windows-1251):
 *   <osc>
 *     <TimeStart>время первого отсчета, нс от 01.01.1970 UTC</TimeStart>
 *     <SampleRate>частота дискретизации, Гц</SampleRate>
 *     <Frequency>частота сети, Гц</Frequency>
 *     <Channel name="Ua" phase="A" unit="V" scale="0.01"/>   по элементу на канал
 *   </osc>
 * NNN.BIN - отсчеты подряд: на каждый отсчет по int32 (little-endian) на каждый
 *   канал в порядке элементов Channel; значение = отсчет * scale.
 */
public class MakeComtrade {
    private final BinomRep wnd;
    private final String sIpAddress;
    private final String sPath;
    private final String sBinName;
    private final String sFileName;

    public MakeComtrade(BinomRep wn, String sIp, String sDir, String sBin, String sName) {
        wnd = wn;
        sIpAddress = sIp;
        sPath = sDir;
        sBinName = sBin;
        sFileName = sName;
    }

    private static String GetValue(String sXml, String sTag) {
        Matcher m = Pattern.compile("<" + sTag + ">([^<]*)</" + sTag + ">").matcher(sXml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String GetAttr(String sElement, String sName) {
        Matcher m = Pattern.compile("\\b" + sName + "=\"([^\"]*)\"").matcher(sElement);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Создает файлы .cfg и .dat; возвращает false, если данных нет.
     */
    public boolean CreateComtrade() {
        try {
            String sOscName = sBinName.substring(0, sBinName.lastIndexOf('.')) + ".OSC";
            String sXml = new String(Files.readAllBytes(new File(sPath, sOscName).toPath()), Charset.forName("windows-1251"));
            byte[] bData = Files.readAllBytes(new File(sPath, sBinName).toPath());

            List<String[]> lstChannels = new ArrayList<>(); // имя, фаза, единица, масштаб
            Matcher m = Pattern.compile("<Channel\\b[^>]*>").matcher(sXml);
            while (m.find()) {
                String sElm = m.group();
                lstChannels.add(new String[] {GetAttr(sElm, "name"), GetAttr(sElm, "phase"),
                        GetAttr(sElm, "unit"), GetAttr(sElm, "scale")});
            }
            int nChannels = lstChannels.size();
            if (nChannels == 0) {
                wnd.AddInformation("Comtrade: в описании " + sOscName + " нет каналов");
                return false;
            }
            long lTimeStart = Long.parseLong(GetValue(sXml, "TimeStart"));
            double dRate = Double.parseDouble(GetValue(sXml, "SampleRate"));
            String sFreq = GetValue(sXml, "Frequency");
            int nSamples = bData.length / (4 * nChannels);

            ByteBuffer bb = ByteBuffer.wrap(bData).order(ByteOrder.LITTLE_ENDIAN);
            int[][] nValues = new int[nSamples][nChannels];
            int[] nMin = new int[nChannels];
            int[] nMax = new int[nChannels];
            for (int s = 0; s < nSamples; s++) {
                for (int c = 0; c < nChannels; c++) {
                    int nVal = bb.getInt();
                    nValues[s][c] = nVal;
                    nMin[c] = (s == 0) ? nVal : Math.min(nMin[c], nVal);
                    nMax[c] = (s == 0) ? nVal : Math.max(nMax[c], nVal);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy,HH:mm:ss.SSS", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String sStart = sdf.format(new Date(lTimeStart / 1000000)) + String.format("%03d", (lTimeStart / 1000) % 1000);

            try (PrintWriter pw = new PrintWriter(new File(sPath, sFileName + ".cfg"), "US-ASCII")) {
                pw.print(sIpAddress + "," + sFileName + ",1999\r\n");
                pw.print(nChannels + "," + nChannels + "A,0D\r\n");
                for (int c = 0; c < nChannels; c++) {
                    String[] sCh = lstChannels.get(c);
                    pw.print((c + 1) + "," + sCh[0] + "," + sCh[1] + ",," + sCh[2] + "," + sCh[3] + ",0,0,"
                            + nMin[c] + "," + nMax[c] + ",1,1,P\r\n");
                }
                pw.print((sFreq.isEmpty() ? "50" : sFreq) + "\r\n");
                pw.print("1\r\n");
                pw.print(String.format(Locale.US, "%s,%d\r\n", FormatRate(dRate), nSamples));
                pw.print(sStart + "\r\n");
                pw.print(sStart + "\r\n");
                pw.print("ASCII\r\n");
                pw.print("1\r\n");
            }
            try (PrintWriter pw = new PrintWriter(new File(sPath, sFileName + ".dat"), "US-ASCII")) {
                for (int s = 0; s < nSamples; s++) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(s + 1).append(',').append(Math.round(s * 1000000.0 / dRate));
                    for (int c = 0; c < nChannels; c++)
                        sb.append(',').append(nValues[s][c]);
                    pw.print(sb + "\r\n");
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            wnd.AddInformation("Ошибка создания Comtrade: " + sFileName + " " + e.getMessage());
            return false;
        }
    }

    private static String FormatRate(double dRate) {
        return (dRate == Math.rint(dRate)) ? Long.toString((long) dRate) : Double.toString(dRate);
    }
}
