/*
 * Turns a binary log of fixed 128-byte records into per-date lists of four strings (date, time,
 * event type, event text), then writes each date's list as a semicolon-separated CSV file and one
 * or more docx tables. GetLogChannelReports walks the records, decodes each with LogChannelReport,
 * filters by date, drops exact duplicates with DataExist and groups the rest by date string in the
 * caller's table. CreateLogChanReports then visits each date: CreateCsvFile writes the CSV, and
 * AddLogChannelTable is called repeatedly with a shared one-element cursor until every event has
 * gone into a document. For the current day, rows are regrouped by time through SortLogChan.
 */
package Reports;

import Accessory.DateTimeClass;

import Device.BinomRep;
import Device.FileToLog;

import OpenXml.DocFile;

import SybeRia.DocTable;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class LogChannel extends DocTable
{
    /**
     * Receives progress, status text and messages; used by every method that reports or writes
     * files.
     */
    private final BinomRep wnd;

    public LogChannel(BinomRep wn)
    {
        wnd = wn;
    }

    public void GetLogChannelReports(byte[] bFileData, Hashtable<Long, String> htLogChanList, Hashtable<String, Vector<String[]>> htLogChan,
                                     String sCurDate, boolean bAllDates, String sFirstDate, int nTimeZone)
    {
        if ((bFileData == null) || (bFileData.length == 0))
        {
            return;
        }

        // Record size; a trailing partial record is ignored, e.g. 300 bytes gives records at
        // offsets 0 and 128, and the last 44 bytes are skipped because 256 + 128 > 300.
        int nLength = 128;
        int nCurLength = 0;

        byte[] bData = new byte[nLength];

        while ((nCurLength + nLength) <= bFileData.length)
        {
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);

            // A new array is needed for each record because it is stored in the vector as is;
            // reusing one array would make every stored entry show the last record.
            String[] sText = new String[4];

            if (LogChannelReport(bData, sText, htLogChanList, nTimeZone))
            {
                // Plain string comparison: any record whose date string sorts at or before
                // sFirstDate, including one equal to it, is skipped.
                if ((!sFirstDate.isEmpty()) && (sFirstDate.compareTo(sText[0]) >= 0))
                {
                    nCurLength += nLength;
                    continue;
                }

                // Kept only when all dates are wanted or the date matches sCurDate exactly; an
                // empty sCurDate keeps nothing unless bAllDates is set.
                if ((bAllDates) || ((!sCurDate.isEmpty()) && (sCurDate.compareTo(sText[0]) == 0)))
                {
                    if (htLogChan.containsKey(sText[0]))
                    {
                        Vector<String[]> vLogChan = htLogChan.get(sText[0]);

                        // Linear scan of that date's list, so each new record costs time
                        // proportional to the list size.
                        if (!DataExist(vLogChan, sText))
                        {
                            vLogChan.add(sText);
                        }
                    }
                    else
                    {
                        Vector<String[]> vLogChan = new Vector<>();
                        vLogChan.add(sText);
                        htLogChan.put(sText[0], vLogChan);
                    }
                }
            }

            // Advances past rejected records too, so a record that fails to decode never stops the
            // walk.
            nCurLength += nLength;
        }
    }

    public void CreateLogChanReports(Hashtable<String, Vector<String[]>> htLogChan, String sPath, String sConnectionName, String sIpAdr)
    {
        // Nothing is written and progress is left untouched when there are no dates.
        if (htLogChan.isEmpty())
        {
            return;
        }

        int nNum = 0;

        wnd.SetCurDescription(sIpAdr, "Создание отчётов");

        Iterator<Map.Entry<String, Vector<String[]>>> iter = htLogChan.entrySet().iterator();

        while (iter.hasNext())
        {
            Map.Entry<String, Vector<String[]>> entry = iter.next();

            String sCreateDate = entry.getKey();

            Vector<String[]> vLogChan = entry.getValue();

            boolean bCurDay = DateTimeClass.IsCurDate(sCreateDate);

            String sFileName = "UserEvent_" + sConnectionName + "_" + sCreateDate;

            String sSvgRepName = sPath + "/" + sFileName + ".csv";

            CreateCsvFile(vLogChan, sSvgRepName, bCurDay);

            // One-element array so AddLogChannelTable can move the event cursor forward and this
            // loop sees where the next document must start.
            int[] nEventNum = new int[1];
            nEventNum[0] = 0;

            int nFileNum = 0;

            StringBuffer sXml = new StringBuffer();

            // Each pass writes one docx holding events from the cursor until the XML grows past
            // the size limit in AddLogChannelTable.
            while (nEventNum[0] < vLogChan.size())
            {
                AddLogChannelTable(sXml, vLogChan, bCurDay, nEventNum);

                String sDocFileName = sFileName;

                // The first document keeps the plain name; the counter rises only while events
                // remain. With three chunks: the names are plain, then _1, then _2.
                if ((nEventNum[0] > 0) && (nFileNum > 0))
                {
                    sDocFileName = sFileName + "_" + nFileNum;
                }

                String sRepName = sPath + "/" + sDocFileName + ".docx";

                if (nEventNum[0] < vLogChan.size())
                {
                    nFileNum++;
                }

                wnd.AddInformation("Создание отчёта: " + sRepName);

                DocFile df = new DocFile(wnd, sRepName);

                df.CreateDocFile2(sRepName, sXml);

                // Emptied so the next document starts with fresh XML.
                sXml.setLength(0);

                // In the current-day layout the cursor is not advanced, so this break is what ends
                // the loop after the single document.
                if (bCurDay)
                {
                    break;
                }
            }

            nNum++;

            // Integer percentage of dates done, e.g. 3 dates give 33, 66, then 100.
            wnd.SetCurProgress(sIpAdr, 100 * nNum / htLogChan.size());
        }

        // Status text and progress are reset once all dates are written.
        wnd.SetCurDescription(sIpAdr, "");
        wnd.SetCurProgress(sIpAdr, 0);
    }

    /***************************************************************************************************************
     *                                         СОЗДАНИЕ ТАБЛИЦЫ
     **************************************************************************************************************/

    private void AddLogChannelTable(StringBuffer str, Vector<String[]> vLogChan, boolean bCurDay, int[] nEventNum)
    {
        // Column widths; the same values go to the table properties and to every cell of the
        // header and data rows.
        String[] sWidth = new String[4];

        sWidth[0] = "1200";
        sWidth[1] = "1300";
        sWidth[2] = "1300";
        sWidth[3] = "6000";

        // Each table opens with a header row naming date, time, event type and event.
        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");
        str.append(SetRowHeigth("400"));

        str.append(AddFixedCell(AddCellFormat("Дата", "center"), sWidth[0], "", ""));
        str.append(AddFixedCell(AddCellFormat("Время", "center"), sWidth[1], "", ""));
        str.append(AddFixedCell(AddCellFormat("Тип события", "center"), sWidth[2], "", ""));
        str.append(AddFixedCell(AddCellFormat("Событие", "center"), sWidth[3], "", ""));

        str.append("</w:tr>");

        if (!bCurDay)
        {
            // Starts at the shared cursor and advances it once per row written, so a later call
            // resumes at the first unwritten event.
            for (int i = nEventNum[0]; i < vLogChan.size(); i++)
            {
                nEventNum[0]++;

                String[] sText = vLogChan.get(i);

                str.append("<w:tr>");
                str.append(SetRowHeigth("350"));

                for (int n = 0; n < 4; n++)
                {
                    if (n != 3)
                    {
                        str.append(AddFixedCell(AddCellFormat(sText[n], "center"), sWidth[n], "", ""));
                    }
                    else
                    {
                        str.append(AddFixedCell(AddCellFormat(sText[n], "left"), sWidth[3], "", ""));
                    }
                }

                // Once the buffer passes 5,000,000 characters the row is closed and the table
                // ends; that row was already counted, so it is not repeated in the next document.
                if (str.length() > 5000000)
                {
                    str.append("</w:tr>");
                    break;
                }

                str.append("</w:tr>");
            }

            str.append("</w:tblPr></w:tbl>");
        }
        else
        {
            // A TreeMap orders rows by time string; events that share a time keep their order in
            // the list.
            Map<String, Vector<Integer>> map = new TreeMap<>();

            SortLogChan(vLogChan, map);

            // Every row takes the date of the first entry; the list is never empty here, since
            // each list in the table is created with one element.
            String sData = vLogChan.get(0)[0];

            for (Map.Entry<String, Vector<Integer>> entry : map.entrySet())
            {
                String sTime = entry.getKey();
                Vector<Integer> vInd = entry.getValue();

                for (int n: vInd)
                {
                    str.append("<w:tr>");
                    str.append(SetRowHeigth("350"));

                    str.append(AddFixedCell(AddCellFormat(sData, "center"), sWidth[0], "", ""));
                    str.append(AddFixedCell(AddCellFormat(sTime, "center"), sWidth[1], "", ""));
                    str.append(AddFixedCell(AddCellFormat(vLogChan.get(n)[2], "center"), sWidth[2], "", ""));
                    str.append(AddFixedCell(AddCellFormat(vLogChan.get(n)[3], "left"), sWidth[3], "", ""));

                    str.append("</w:tr>");
                }
            }

            str.append("</w:tblPr></w:tbl>");
        }
    }

    private void CreateCsvFile(Vector<String[]> vLogChan, String sCsvPath, boolean bCurDay)
    {
        // A null list writes nothing.
        if (vLogChan == null)
        {
            return;
        }

        StringBuffer sCsv = new StringBuffer();

        // Each line is date;time;type;event ending in CRLF; for the current day, lines follow the
        // time order built by SortLogChan.
        if (!bCurDay)
        {
            for (String[] sText: vLogChan)
            {
                sCsv.append(sText[0]);
                sCsv.append(";");
                sCsv.append(sText[1]);
                sCsv.append(";");
                sCsv.append(sText[2]);
                sCsv.append(";");
                sCsv.append(sText[3]);
                sCsv.append("\r\n");
            }
        }
        else
        {
            Map<String, Vector<Integer>> map = new TreeMap<>();

            SortLogChan(vLogChan, map);

            String sData = vLogChan.get(0)[0];

            for (Map.Entry<String, Vector<Integer>> entry : map.entrySet())
            {
                String sTime = entry.getKey();
                Vector<Integer> vInd = entry.getValue();

                for (int n: vInd)
                {
                    sCsv.append(sData);
                    sCsv.append(";");
                    sCsv.append(sTime);
                    sCsv.append(";");
                    sCsv.append(vLogChan.get(n)[2]);
                    sCsv.append(";");
                    sCsv.append(vLogChan.get(n)[3]);
                    sCsv.append("\r\n");
                }
            }
        }

        // The file is written, and its creation reported, only when there is at least one line.
        if (sCsv.length() > 0)
        {
            new FileToLog(wnd, sCsvPath, sCsv);

            sCsv.setLength(0);

            wnd.AddInformation("Создан файл: " + sCsvPath);
        }
    }

    /**
     * Fills the given map with each time string and the indices of all events at that time, e.g.
     * two events at 10:00:00 at indices 0 and 3 give the entry 10:00:00 -> [0, 3].
     */
    private void SortLogChan(Vector<String[]> vLogChan, Map<String, Vector<Integer>> map)
    {
        for (int n = 0; n < vLogChan.size(); n++)
        {
            String[] sText = vLogChan.get(n);

            String sTime = sText[1];

            if (map.containsKey(sTime))
            {
                Vector<Integer> vInd = map.get(sTime);
                vInd.add(n);
            }
            else
            {
                Vector<Integer> vInd = new Vector<>();
                vInd.add(n);
                map.put(sTime, vInd);
            }
        }
    }
    /***************************************************************************************************************
     *                                    ОБРАБОТКА ИНФОРМАЦИИ
     **************************************************************************************************************/

    /***************************************************************************************************************
     *
     "30.06.2015", "00:10:57", "Информация", "Autofile: 'E:\\DataBinoms\\ZeroFiles\\C000200928\\ULZD24~1.ACR', t=1435610687(GMT), d=SetAlarm(\"ON\", 16)"
     sText[0] = yyyy.MM.dd
     sText[1] = HH:MM:SS (Время события)
     sText[2] = (Тип события)
     sText[3] = событие
     *
     **************************************************************************************************************/
    private boolean LogChannelReport(byte[] bt, String[] sText, Hashtable<Long, String> htLogChanList, int nTimeZone)
    {
        // Little-endian flag word; a record with bit 7 or bit 8 set is rejected, e.g. 0x80 is
        // rejected while 0x40 passes.
        int nQual = ByteBuffer.wrap(bt, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); // Offset 24

        if (((nQual & (1 << 7)) == (1 << 7)) || ((nQual & (1 << 8)) == (1 << 8)))
        {
            return false;
        }

        // The mask reads the 32-bit channel id as unsigned, so bytes FF FF FF FF give 4294967295
        // rather than -1.
        long lUid = ByteBuffer.wrap(bt, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0x00ffffffffL; // Offset 4

        long lTime = ByteBuffer.wrap(bt, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong(); // Offset 8

        // The record's 64-bit time; sText[0] and sText[1] are read later as date and time, so this
        // call must fill them.
        DateTimeClass.GetDateAndTimeStrFromNanos(lTime, sText);

        //вид канала
        if (htLogChanList != null && htLogChanList.containsKey(lUid))
        {
            // The event type comes from the id lookup; with no list or an unknown id it is left
            // empty.
            sText[2] = htLogChanList.get(lUid);
        }
        else
        {
            sText[2] = "";
        }

        //событие
        Vector<Byte> vData = new Vector<>();

        // The event text joins up to 8 bytes from offset 28 and up to 55 bytes from offset 72,
        // each part stopping at its first zero byte; 72 + 55 = 127 stays inside the 128-byte
        // record.
        for (int n = 0; n < 8; n++) // Offset 28
        {
            if (bt[28 + n] == 0)
            {
                break;
            }

            vData.add(bt[28 + n]);
        }

        for (int n = 0; n < 55; n++) // Offset 72
        {
            if (bt[72 + n] == 0)
            {
                break;
            }

            vData.add(bt[72 + n]);
        }

        byte[] bText = new byte[vData.size()];

        for (int n = 0; n < vData.size(); n++)
        {
            bText[n] = vData.get(n);
        }

        try
        {
            // The joined bytes are decoded as the windows-1251 charset.
            sText[3] = new String(bText, "windows-1251");

            if ((sText[3].contains("(GMT)")))
            {
                // For these event kinds the time is replaced by the one embedded in the text after
                // t=; if that conversion returns empty the whole record is rejected.
                if ((sText[3].contains("Провал")) || (sText[3].contains("Перенапряжение")) || (sText[3].contains("Прерывание")) ||
                        (sText[3].contains("выше уставки тока  КЗ")) || (sText[3].contains("выше уставки тока КЗ")))
                {
                    sText[1] = GetEventTime(sText[3], nTimeZone);

                    if (sText[1].isEmpty())
                    {
                        sText[3] = "";
                        return false;
                    }

                    return true;
                }
            }

            return true;
        }
        catch (UnsupportedEncodingException e)
        {
            wnd.AddInformation("LogChannelReport UnsupportedEncodingException");
            sText[3] = "";
            e.printStackTrace();
            wnd.PrintException("BinomRep, LogChannelReport", "UnsupportedEncodingException", e.getMessage());
            return false;
        }
    }

    //Sun Jun 28 00:51:35 2015 (Пробой изоляции. t=1435437096(GMT)). Параметры: U_A=0.29, U_B=42.18, U_C=42.54; I_A=8.74, I_B=6.68, I_C=9.31 Alarm.Количество: 1
    private String GetEventTime(String str, int nTimeZone)
    {
        // Takes the first t= and the first (GMT), e.g. "t=1435437096(GMT)" yields "1435437096",
        // which goes with the time zone to GetLocalTime; when either marker is missing the input
        // is returned unchanged.
        int nPos1 = str.indexOf("t=");
        int nPos2 = str.indexOf("(GMT)");

        if ((nPos1 != -1) && (nPos2 != -1))
        {
            str = str.substring(nPos1 + 2, nPos2);

            String s = DateTimeClass.GetLocalTime(str, nTimeZone);

            if (s.isEmpty())
            {
                wnd.AddInformation("Ошибка. GetEventTime: " + str);
            }

            str = s;
        }

        return str;
    }

    /**
     * A record counts as present only when all four fields are equal to a stored entry's.
     */
    private boolean DataExist(Vector<String[]> vLogChan, String[] sText)
    {
        for (String[] str: vLogChan)
        {
            if ((str[0].compareTo(sText[0]) == 0) && (str[1].compareTo(sText[1]) == 0) &&
                    (str[2].compareTo(sText[2]) == 0) && (str[3].compareTo(sText[3]) == 0))
            {
                return true;
            }
        }

        return false;
    }
}
