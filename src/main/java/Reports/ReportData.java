/*
 * Parses binary statistics files made of fixed 128-byte little-endian records into maps the caller
 * supplies. Quality and harmonic statistics become float rows, dip statistics become short rows,
 * and time marks become lists keyed by report date. Each public Find method walks the file record
 * by record and passes each record to a private parser, which checks the record's period through
 * DateTimeClass before storing it. The object also keeps state across calls: the last non-empty
 * report period text and the maximum duration from dip record 9. Both are read back through the
 * getters, and ClearReportPeriod resets the period between files.
 */
package Reports;

import Accessory.DateTimeClass;

import Device.BinomRep;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportData {
    private final BinomRep wnd;
    private final int nDevMainstype; //Тип счётчика
    /**
     * Each call builds a new array here before putting it into a map, because the map keeps the
     * reference. Reusing one array would make every map entry share the last row.
     */
    private float[] fRowVal; //Массив для чтения данных из файла
    private short[] wRowVal; //Массив для чтения данных из файла
    /**
     * Overwritten by every record whose period text is non-empty, so it holds the last such text.
     * It stays set until ClearReportPeriod is called.
     */
    String sReportPeriod; //Период отчёта, считанный из файла
    /**
     * Set only by a dip record with index 9 and never reset by this class, so it can carry over
     * from an earlier file. It is 0 until such a record is seen.
     */
    private float fMaxDuration;

    public ReportData(BinomRep wn, int nMainstype){
        wnd = wn;
        nDevMainstype = nMainstype;
        sReportPeriod = "";
        fMaxDuration = 0;
    }

    //Обработка данных по ПКЭ
    public boolean FindQualityData(HashMap<Integer, float[]> htValues, byte[] bDate, byte[] bFileData, String sReportName,
                                   String sMesPeriod, int nTimeZone, String sFileName, HashMap<Integer, String> hmSvgParams,
                                   boolean bLoaDuty, boolean bVtnParam){
        // bDate holds the year as an offset from 2000, then month, day and hour. The result is
        // true if at least one record was stored.
        boolean bRes = false;
        byte bFileYear = bDate[0];
        byte bFileMonth = bDate[1];
        byte bFileDate = bDate[2];
        byte bFileHour = bDate[3];
        int nLength = 128; //Число байтов, считываемых за одно чтение сообщения
        int nCurLength = 0; //Текущий байт в массиве считанных данных
        byte[] bData = new byte[nLength];
        // Walks whole 128-byte records; a trailing part shorter than 128 bytes is skipped. For
        // example, with 300 bytes the records at 0 and 128 are read, and then 256+128=384 exceeds
        // 300, so the last 44 bytes are skipped. Being a do-while, it copies once even from a
        // shorter array, and arraycopy then throws IndexOutOfBoundsException.
        do {
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);
            if (QualityReport(htValues, bData, sReportName, bFileYear, bFileMonth,
                    bFileDate, bFileHour, sMesPeriod, nTimeZone, hmSvgParams, bLoaDuty, bVtnParam))
                bRes = true;
            nCurLength += nLength;
        } while (nCurLength + nLength <= bFileData.length);
        if (bRes) wnd.AddInformation("Файл: " + sFileName + ". Есть данные за " + bFileDate + "." + bFileMonth + "." + (2000+bFileYear));
        else wnd.AddInformation("Файл: " + sFileName + ". Нет данных за " + bFileDate + "." + bFileMonth + "." + (2000+bFileYear));
        return bRes;
    }

    //Обработка записи ПКЭ
    private boolean QualityReport(HashMap<Integer, float[]> htValues, byte[] bt, String sType, byte bFileYear, byte bFileMonth, byte bFileDate,
                                  byte bFileHour, String sMesPeriod, int nTimeZone, HashMap<Integer, String> hmSvgParams,
                                  boolean bLoaDuty, boolean bVtnParam){
        // The index and UID are ints masked to their low 16 bits. Below, the remaining fields are
        // read at fixed offsets within the record.
        int nIndex = ByteBuffer.wrap(bt, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()&0xffff;
        int nUid = ByteBuffer.wrap(bt, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()&0xffff;
        float fBeyondWarn = ByteBuffer.wrap(bt, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float fBeyondLim = ByteBuffer.wrap(bt, 32, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float fUpperBound = ByteBuffer.wrap(bt, 72, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float fMax = ByteBuffer.wrap(bt, 76, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float fWarn = ByteBuffer.wrap(bt, 92, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        float fLim = ByteBuffer.wrap(bt, 96, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        SvgInfo si = new SvgInfo();
        float fTmax = 0; //Т max
        float fTmin = 0; //Т min
        int nTempValid = 0; //Температура в норме или нет
        // For the record whose UID matches the "UncertData" entry in hmSvgParams, offset 76 is
        // read as Tmax, the same bytes that were also read into fMax. Tmin is read at 80 and a
        // validity byte at 84. Other records keep zeros in these three values.
        if (bVtnParam) {
            int nUncertDataUid = si.GetUid(hmSvgParams, "UncertData");
            if (nUid == nUncertDataUid) {
                fTmax = ByteBuffer.wrap(bt, 76, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                fTmin = ByteBuffer.wrap(bt, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                nTempValid = bt[84] & 0xff;
            }
        }
        String str = DateTimeClass.GetPeriod(bt, bFileYear, bFileMonth, bFileDate, bFileHour, sMesPeriod, nTimeZone);
        // An empty period means the record is outside the requested period, so it is skipped
        // before it can change sReportPeriod or the map.
        if (str.isEmpty()) return false; //True - если данные есть и добавлены в HashMap
        sReportPeriod = str;
        // The SVG parameter table maps the UID to a report row. If no mapping exists (-1), the raw
        // index from the record is kept, and the record is still stored if that index falls in a
        // selected range.
        int nInd = si.GetIndex(hmSvgParams, nUid, sType);
        if (nInd != -1) nIndex = nInd;
        else
            System.out.println("Индекс не найден: " + sType + ", UID: " + nUid);
        boolean bRes = false;
        // The report type is matched ignoring case. Any other type stores nothing and returns
        // false.
        if (sType.compareToIgnoreCase("QualityStat") == 0)
            bRes = AddQualityStatData(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim, bLoaDuty,
                    fTmax, fTmin, nTempValid);
        else if (sType.compareToIgnoreCase("HarmonicStat") == 0)
            bRes = AddHarmonicStatData(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim);
        else if (sType.compareToIgnoreCase("InterHarmonicStat") == 0)
            bRes = AddInterHarmonicStatData(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim);
        return bRes;
    }

    //Данные по ПКЭ
    private boolean AddQualityStatData(HashMap<Integer, float[]> htValues, int nIndex, float fBeyondWarn, float fBeyondLim,
                                       float fUpperBound, float fMax, float fWarn, float fLim, boolean bLoaDuty, float fTmax,
                                       float fTmin, int nTempValid){
        boolean bRes = false;
        // The inner if/else on nDevMainstype pairs with itself, so the later else-if pairs with
        // this bLoaDuty test. With bLoaDuty false, type 3 keeps rows 0-1, 8-13 and 36-48, and
        // other types keep 0-7 and 36-48. With bLoaDuty true, type 3 keeps 0-1, 20-25 and 32-48,
        // and other types keep 0-7, 14-19, 26-31 and 38-48.
        if (!bLoaDuty)
        if (nDevMainstype == 3){ //КРУС: PqQualityStatIndex. Выборочный список
            if ((nIndex >= 0 && nIndex <= 1) || (nIndex >= 8 && nIndex <= 13) ||
                    (nIndex >= 36 && nIndex <= 48)){
                AddRowVal(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim, fTmax, fTmin, nTempValid);
                bRes = true;
            }
        }
        else { //ПКЭСК: PqQualityStatIndex. Выборочный список
            if ((nIndex >= 0 && nIndex <= 7) || (nIndex >= 36 && nIndex <= 48)) {
                AddRowVal(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim, fTmax, fTmin, nTempValid);
                bRes = true;
            }
        }
        else if (nDevMainstype == 3){ //КРУС: PqQualityStatIndex. Выборочный список
            if ((nIndex >= 0 && nIndex <= 1) || (nIndex >= 20 && nIndex <= 25) ||
                    (nIndex >= 32 && nIndex <= 48)){
                AddRowVal(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim, fTmax, fTmin, nTempValid);
                bRes = true;
            }
        }
        else { //ПКЭСК: PqQualityStatIndex. Выборочный список
            if ((nIndex >= 0 && nIndex <= 7) || (nIndex >= 14 && nIndex <= 19) || (nIndex >= 26 && nIndex <= 31) ||
                    (nIndex >= 38 && nIndex <= 48)) {
                AddRowVal(htValues, nIndex, fBeyondWarn, fBeyondLim, fUpperBound, fMax, fWarn, fLim, fTmax, fTmin, nTempValid);
                bRes = true;
            }
        }
        return bRes;
    }

    private void AddRowVal(HashMap<Integer, float[]> htValues, int nIndex, float fBeyondWarn, float fBeyondLim,
                           float fUpperBound, float fMax, float fWarn, float fLim, float fTmax, float fTmin, int nTempValid){
        // Row layout: upper bound, max, warn, limit, beyond-warn, beyond-limit, Tmax, Tmin, and
        // the validity byte stored as a float. A later record with the same index replaces the
        // whole row.
        fRowVal = new float[9];
        fRowVal[0] = fUpperBound;
        fRowVal[1] = fMax;
        fRowVal[2] = fWarn;
        fRowVal[3] = fLim;
        fRowVal[4] = fBeyondWarn;
        fRowVal[5] = fBeyondLim;
        fRowVal[6] = fTmax;
        fRowVal[7] = fTmin;
        fRowVal[8] = nTempValid;
        htValues.put(nIndex, fRowVal);
    }

    //Гармоники
    private boolean AddHarmonicStatData(HashMap<Integer, float[]> htIndHarmValues, int nIndex, float fBeyondWarn,
                                        float fBeyondLim, float fUpperBound, float fMax, float fWarn, float fLim){
        boolean bRes = false;
        // Indices are split into three blocks of 49 that fill column groups of one row. Indices
        // 0-48 create the row, 49-97 fill columns 4-7 of row index-49, and 98-146 fill columns
        // 8-11 of row index-98. For example, index 60 writes columns 4-7 of row 11. Indices 147
        // and above store nothing.
        int nMaxRow = 49; //Максимальное число строк в отчёте
        if (nIndex < nMaxRow){
            // A first-block record always creates a new array. If it arrives after a record from a
            // later block for the same row, the columns that record wrote come back as zeros.
            fRowVal = new float[14];
            fRowVal[0] = fUpperBound;
            fRowVal[1] = fMax;
            fRowVal[2] = fBeyondWarn;
            fRowVal[3] = fBeyondLim;
            fRowVal[12] = fWarn;
            fRowVal[13] = fLim;
            htIndHarmValues.put(nIndex, fRowVal);
            bRes = true;
        }
        else if (htIndHarmValues != null)
            if (nIndex >= nMaxRow && nIndex < nMaxRow*2){
                fRowVal = htIndHarmValues.get(nIndex - nMaxRow);
                // A later-block record can arrive before the first-block record for its row. Here
                // a zero-filled row is created so the later record's columns can still be written.
                if (fRowVal == null){ //Если такого вначале не было
                    fRowVal = new float[14];
                    htIndHarmValues.put(nIndex - nMaxRow, fRowVal);
                }
                fRowVal[4] = fUpperBound;
                fRowVal[5] = fMax;
                fRowVal[6] = fBeyondWarn;
                fRowVal[7] = fBeyondLim;
                bRes = true;
            }
            else if (nIndex >= nMaxRow*2 && nIndex < nMaxRow*3){
                fRowVal = htIndHarmValues.get(nIndex - nMaxRow*2);
                if (fRowVal == null){ //Если такого вначале не было
                    fRowVal = new float[14];
                    htIndHarmValues.put(nIndex - nMaxRow*2, fRowVal);
                }
                fRowVal[8] = fUpperBound;
                fRowVal[9] = fMax;
                fRowVal[10] = fBeyondWarn;
                fRowVal[11] = fBeyondLim;
                bRes = true;
            }
        return bRes;
    }

    //Интергармоники
    private boolean AddInterHarmonicStatData(HashMap<Integer, float[]> htIndInterHarmValues, int nIndex, float fBeyondWarn,
                                             float fBeyondLim, float fUpperBound, float fMax, float fWarn, float fLim){
        boolean bRes = false;
        int nMaxRow = 49; //Максимальное число строк в отчёте
        // Interharmonic rows keep only the max value, one column per 49-index block. Column 0
        // comes from indices 0-48, column 1 from 49-97 and column 2 from 98-146. For example,
        // index 100 sets column 2 of row 2.
        if (nIndex < nMaxRow){
            fRowVal = new float[3];
            fRowVal[0] = fMax;
            htIndInterHarmValues.put(nIndex, fRowVal);
            bRes = true;
        }
        else if (htIndInterHarmValues != null)
            if (nIndex >= nMaxRow && nIndex < nMaxRow*2){
                fRowVal = htIndInterHarmValues.get(nIndex - nMaxRow);
                // A new row starts with zeros in the columns of the blocks not yet seen. Java
                // float arrays are zero-filled anyway.
                if (fRowVal == null){ //Если такого вначале не было
                    fRowVal = new float[3];
                    fRowVal[0] = 0;
                    htIndInterHarmValues.put(nIndex - nMaxRow, fRowVal);
                    bRes = true;
                }
                if (fRowVal != null) {
                    fRowVal[1] = fMax;
                    bRes = true;
                }
            }
            else if (nIndex >= nMaxRow*2 && nIndex < nMaxRow*3){
                fRowVal = htIndInterHarmValues.get(nIndex - nMaxRow*2);
                if (fRowVal == null){ //Если такого вначале не было
                    fRowVal = new float[3];
                    fRowVal[0] = 0;
                    fRowVal[1] = 0;
                    htIndInterHarmValues.put(nIndex - nMaxRow*2, fRowVal);
                    bRes = true;
                }
                if (fRowVal != null) {
                    fRowVal[2] = fMax;
                    bRes = true;
                }
            }
        return bRes;
    }

    //Данные по просадкам и перенапряжениям
    public boolean FindDipStatData(HashMap<Integer, short[]> htValues, byte[] bDate, byte[] bFileData, String sReportName,
                                   String sMesPeriod, int nTimeZone, String sFileName, HashMap<Integer, String> hmSvgParams){
        // Uses the same 128-byte record walk as FindQualityData. It returns true if any record
        // matched the period, and it writes no information message.
        boolean bRes = false;
        byte bFileYear = bDate[0];
        byte bFileMonth = bDate[1];
        byte bFileDate = bDate[2];
        byte bFileHour = bDate[3];
        int nLength = 128; //Число байтов, считываемых за одно чтение сообщения
        int nCurLength = 0; //Текущий байт в массиве считанных данных
        byte[] bData = new byte[nLength];
        do {
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);
            if (DipStatData(htValues, bData, bFileYear, bFileMonth,
                    bFileDate, bFileHour, nTimeZone))
                bRes = true;
            nCurLength += nLength;
        } while (nCurLength + nLength <= bFileData.length);
        return bRes;
    }

    //Данные по просадкам и перенапряжениям
    private boolean DipStatData(HashMap<Integer, short[]> htIndShortValues, byte[] bt, byte bStYear, byte bStMonth,
                             byte bStDate, byte bStHour, int nTimeZone){
        // Here the index is a signed 16-bit value. A record whose period does not match is skipped
        // before anything is stored.
        int nIndex = ByteBuffer.wrap(bt, 0, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        if (!DateTimeClass.CheckDipStatPeriod(bt, bStYear, bStMonth, bStDate, bStHour, nTimeZone))
            return false; //False - не нужный период
        wRowVal = new short[7];
        // Seven consecutive little-endian shorts at offsets 76, 78 up to 88 form the row. A later
        // record with the same index replaces the whole row.
        for (int n = 0; n < 7; n++)
            wRowVal[n] = ByteBuffer.wrap(bt, (76+n*2), 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        htIndShortValues.put(nIndex, wRowVal);
        // Offset 124 holds the last four bytes of the 128-byte record. Only the record with index
        // 9 updates the maximum duration, and the last such record wins.
        if (nIndex == 9) fMaxDuration = ByteBuffer.wrap(bt, 124, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        return true;
    }

    //Метки времени
    public boolean FindMarkStatData(HashMap<String, List<MarkStatData>> hmValues, byte[] bDate, byte[] bFileData, String sReportName,
                                    String sMesPeriod, int nTimeZone, String sFileName, HashMap<Integer, String> hmSvgParams){
        // Here the whole bDate array is passed to the parser, which uses bytes 0-3 for the period
        // check and the log message.
        boolean bRes = false;
        int nLength = 128; //Число байтов, считываемых за одно чтение сообщения
        int nCurLength = 0; //Текущий байт в массиве считанных данных
        byte[] bData = new byte[nLength];
        do {
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);
            if (MarkStatData(hmValues, bData, bDate, nTimeZone, sMesPeriod))
                bRes = true;
            nCurLength += nLength;
        } while (nCurLength + nLength <= bFileData.length);
        return bRes;
    }

    //Метки времени
    private boolean MarkStatData(HashMap<String, List<MarkStatData>> hmValues, byte[] bt, byte[] bDate, int nTimeZone, String sMesPeriod){
        //Считывание данных из файла
        int nQuality = bt[24] & 0xff;
        // A quality byte of 0x80 skips the record without checking its period.
        if (nQuality == 0x80)
            return false;
        byte[] bFileStart = new byte[4];
        bFileStart[0] = bt[28];
        bFileStart[1] = bt[29];
        bFileStart[2] = bt[30];
        bFileStart[3] = bt[31];
        // The end stamp is assembled from bytes 33, 34, 35 and 72 rather than from four contiguous
        // bytes.
        byte[] bFileEnd = new byte[4];
        bFileEnd[0] = bt[33];
        bFileEnd[1] = bt[34];
        bFileEnd[2] = bt[35];
        bFileEnd[3] = bt[72];
        //Проверка в соответствии с периодом отчёта
        if (DateTimeClass.CheckMarkStatPeriod(bDate, bFileStart, bFileEnd, nTimeZone, sMesPeriod)){
            //Считывание для добавления в HashMap
            long lTime = DateTimeClass.GetMarkStatTime(bFileStart, nTimeZone);
            String sStart = DateTimeClass.GetDateTimeStrFromMillis(lTime);
            lTime = DateTimeClass.GetMarkStatTime(bFileEnd, nTimeZone);
            String sEnd = DateTimeClass.GetDateTimeStrFromMillis(lTime);
            // The map key is the report date formatted as four-digit year (2000 plus bDate[0]),
            // then two-digit month and day separated by dots. All records for one report date
            // share a list.
            String sReportEnd = String.format("%04d.%02d.%02d", 2000+bDate[0],bDate[1],bDate[2]);
            // Phase voltages, line voltages and frequency are consecutive little-endian floats
            // from offset 76 to 100.
            float fUa = ByteBuffer.wrap(bt, 76, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fUb = ByteBuffer.wrap(bt, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fUc = ByteBuffer.wrap(bt, 84, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fUab = ByteBuffer.wrap(bt, 88, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fUbc = ByteBuffer.wrap(bt, 92, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fUca = ByteBuffer.wrap(bt, 96, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            float fFreq = ByteBuffer.wrap(bt, 100, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            MarkStatData data = new MarkStatData(sStart, sEnd, fUa, fUb, fUc, fUab, fUbc, fUca, fFreq);
            // For a "day" period (case ignored), only the first mark per report date is kept.
            // Other periods collect every mark that passes.
            if (sMesPeriod.compareToIgnoreCase("day") == 0)
                AddMarkStatData(hmValues, data, sReportEnd, true);
            else
                AddMarkStatData(hmValues, data, sReportEnd, false);
            return true;
        }
        else
            System.out.println(String.format("Дата отчёта %02d.%02d.%04d %02d не найдена в файле",
                    bDate[2],bDate[1],2000+bDate[0],bDate[3]));
        return false;
    }

    private void AddMarkStatData(HashMap<String, List<MarkStatData>> hmValues, MarkStatData data, String sReportEnd, boolean bDay){
        // The empty-map case and the missing-key case both start a new one-element list under the
        // key.
        if (hmValues.isEmpty()){
            List<MarkStatData> lst = new ArrayList<>();
            lst.add(data);
            hmValues.put(sReportEnd, lst);
        }
        else if (hmValues.containsKey(sReportEnd)){
            //Если отчёт дневной, в списке уже по 1 варианту:
            if (bDay) return;
            List<MarkStatData> lst = hmValues.get(sReportEnd);
            lst.add(data);
        }
        else {
            List<MarkStatData> lst = new ArrayList<>();
            lst.add(data);
            hmValues.put(sReportEnd, lst);
        }
    }

    //Максимальная длительность из записи с индексом 9
    public float GetMaxDuration(){
        return fMaxDuration;
    }

    /**
     * Returns "" until some quality record with a non-empty period has been parsed, or after
     * ClearReportPeriod.
     */
    public String GetReportPeriod(){
        return sReportPeriod;
    }

    /**
     * Call before parsing another file so that a period left over from the previous file is not
     * reported for it.
     */
    public void ClearReportPeriod(){
        sReportPeriod = "";
    }
}
