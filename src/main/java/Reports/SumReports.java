/*
 * Downloads a device's summary report files over HTTP, keeps their bytes in memory by creation
 * date, and turns them into one Excel workbook per date. GetSumReports is the entry point. After
 * the inherited report list is fetched, DownloadSumReports picks the files the FilesList does not
 * yet know, plus every report of the earliest pending date and of the day before it, and
 * DownloadFile stores each response in htBinaryData. FindSumReport then runs SaveNewSumReps to
 * parse values and save binaries, and AddExistingSumReps to merge already listed files. It then
 * writes the workbooks through SumRepCreator and XlsFile. htBinaryData and vDatesList are never
 * cleared in this class, so they build up across calls on one instance.
 */
package Reports;

import Accessory.DateTimeClass;
import Accessory.FilesListXml;

import Device.BinomRep;
import Device.BinomSession;
import Device.Device;

import OpenXml.XlsFile;

import SybeRia.FilesList;
import SybeRia.ReportCreator;
import SybeRia.SumRepCreator;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class SumReports extends Reports {

    private final Hashtable<String, Hashtable<String, byte[]>> htBinaryData;
    /**
     * Creation dates with at least one successful download, each listed once in insertion order.
     */
    private final Vector<String> vDatesList;
    private final FilesList flList;
    private final ReportCreator repCreator;
    private final SumRepCreator SunRepCreator;
    private final BinomRep wnd;

    public SumReports(BinomRep wn, FilesList fl, ReportCreator rc, boolean bCopy) {

        super(wn);
        wnd = wn;

        vDatesList = new Vector<>();
        htBinaryData = new Hashtable<>();

        flList = fl;
        repCreator = rc;

        SunRepCreator = new SumRepCreator();
    }

    /**
     * The report list is queried with GetReportQueryDepth, while the download and workbook steps
     * use GetSumRepQueryDepth.
     */
    public void GetSumReports(BinomSession ses, Device dev, String sPath, boolean bTimer) throws IOException {

        if (dev.GetSumReports()) {
            if (GetReportsList(ses, "sumrep", dev.GetReportQueryDepth(), bTimer)) {
                String sPrevDate = DownloadSumReports(ses, dev.m_sDevSerial, dev.GetSumRepQueryDepth());

                AddInformation(ses, "Создание суммарных отчётов");
                // The returned previous date reaches FindSumReport, which writes no workbook for
                // that date.
                FindSumReport(dev, sPrevDate);
            }
        }
    }

    private String DownloadSumReports(BinomSession ses, String sDevSerial, int nQueryDepth) throws IOException {

        // Stays empty when nothing needs downloading, so FindSumReport then excludes no date.
        String sPrevDate = "";

        TreeMap<String, Vector<String>> tmFiles = new TreeMap<>();
        GetDownloadFilesList(tmFiles, sDevSerial, nQueryDepth);
        if (tmFiles.size() > 0) {
            // TreeMap keys sort as strings, so firstKey is the lexically smallest date string.
            String sFirstDate = tmFiles.firstKey();
            sPrevDate = DateTimeClass.GetPrevDate(sFirstDate);
            // Both calls overwrite the entry with every report listed for that date, so those two
            // days are fetched in full even if already known.
            AddFilesToList(tmFiles, sFirstDate);
            AddFilesToList(tmFiles, sPrevDate);
        }

        FilesListXml flXml = new FilesListXml(wnd, Folders.GetFilesListPath());
        Iterator<Map.Entry<String, Vector<String>>> iter = tmFiles.entrySet().iterator();

        String sPrevRepName;
        String sCurFileName;
        String sCurName;
        String sCreateDate;

        int n = 0, nPercent;
        while (iter.hasNext()) {
            n++;

            Map.Entry<String, Vector<String>> entry = iter.next();
            sCreateDate = entry.getKey();

            // The window is one day wider than the query depth, the same width SaveNewSumReps gets
            // from FindSumReport.
            if (DateTimeClass.CompareDate(sCreateDate, nQueryDepth + 1)) {
                continue;
            }

            // n also counts skipped entries, so with 4 dates the third one reports 300 / 4 = 75
            // percent.
            nPercent = (100 * n) / tmFiles.size();
            SetCurOperation(ses, "Получение суммарных отчётов", nPercent);

            Vector<String> vList = entry.getValue();
            sPrevRepName = "";

            for (String sReportName : vList) {
                sCurFileName = GetReportFileName(sReportName);

                // Выводим сообщение в диалоговое окно только при изменении имени файла
                sCurName = DateTimeClass.GetReportTime(sCurFileName);
                if (sCurName.compareTo(sPrevRepName) != 0) {
                    AddInformation(ses, "Загрузка отчёта за " + RemoveTime(sCurName));
                    sPrevRepName = sCurName;
                }

                DownloadFile(ses, sDevSerial, flXml, "sumrep", sCurFileName, sCreateDate);
            }
        }

        // Resets the progress display once all dates are processed.
        SetCurOperation(ses, "", 0);
        return sPrevDate;
    }

    private boolean DownloadFile(BinomSession ses, String sDevSerial, FilesListXml flXml,
            String sReportName, String sCurFileName, String sCreateDate) throws IOException {

        boolean bFileSaved = false;

        // With file "A" this requests "/~svgfile?name=arch:sumrep&file=A" from the session's IP
        // address.
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svgfile?name=arch:" + sReportName + "&file=" + sCurFileName;
        byte[] bData = ses.GetBinData(sParam);
        
        // A null response only logs a message; nothing is stored or listed.
        if (bData != null) {
            AddBinData(htBinaryData, sCreateDate, sCurFileName + "_" + sReportName, bData);

            if (!vDatesList.contains(sCreateDate)) {
                vDatesList.add(sCreateDate);
            }

            flXml.AddFileToList(flList, sDevSerial, sCurFileName + "_" + sReportName, "");
            AddInformation(ses, "Файл сохранён: " + sCurFileName + "_" + sReportName);
            bFileSaved = true;
        } else {
            AddInformation(ses, "Файл не сохранён: " + sCurFileName + "_" + sReportName);
        }

        return bFileSaved;
    }
    
    /**
     * Parses the stored bytes into per-date values, then writes one workbook per date that falls
     * inside the query depth.
     */
    private void FindSumReport(Device dev, String sPrevDate) {

        TreeMap<String, Vector<Hashtable<Integer, Double>>> htSumRepValues = new TreeMap<>();
        Vector<String> vCreateDates = new Vector<>();

        int nQueryDepth = dev.GetSumRepQueryDepth();

        // Parsing uses depth + 1, so values from one day beyond the workbook window are still
        // collected.
        SaveNewSumReps(dev, nQueryDepth + 1, htSumRepValues, vCreateDates);

        // Already listed reports are merged only when at least one new report produced values.
        if (htSumRepValues.size() > 0) {
            for (String sCrDate : vCreateDates) {
                AddExistingSumReps(dev.m_sDevSerial, htSumRepValues, sCrDate);
            }
        }

        if (htSumRepValues.size() > 0) {
            String sXml;

            for (String sCrDate : vCreateDates) {
                // A workbook is written only when CompareDate returns false at the plain depth and
                // the date differs from sPrevDate.
                if ((!DateTimeClass.CompareDate(sCrDate, nQueryDepth)) 
                        && (sCrDate.compareTo(sPrevDate) != 0)) {

                    sXml = SunRepCreator.GetSumRep(htSumRepValues, dev.m_nDevMainstype, sCrDate);
                    // An empty XML result means no values were found for this date, so only a
                    // message is logged.
                    if (!sXml.isEmpty()) {
                        String sPath = Folders.CreateSumRepDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
                        String sFullPath = sPath + "/Суммарные показатели " + sCrDate + ".xlsx";

                        XlsFile xFile = new XlsFile(wnd, sFullPath);
                        xFile.CreateXlsFile(sFullPath, sXml, dev.m_fVoltage, dev.m_fCurrency);

                        sXml = "";
                    } else {
                        AddInformation("Не найдены суммарные отчёты за " + sCrDate, dev.GetIpAddr(false));
                    }
                }
            }

            htSumRepValues.clear();
        }
    }

    /**
     * Feeds values into htSumRepValues from the stored "sumrep" files of one date, but only for
     * files that AddBinFile refuses to add.
     */
    private void AddExistingSumReps(String sDevSerial, 
            TreeMap<String, Vector<Hashtable<Integer, Double>>> htSumRepValues, String sCreateDate) {

        String sFileName, sName;
        int nPos;

        if (htBinaryData.containsKey(sCreateDate)) {
            Hashtable<String, byte[]> ht = htBinaryData.get(sCreateDate);
            
            Iterator<Map.Entry<String, byte[]>> iFile = ht.entrySet().iterator();
            while (iFile.hasNext()) {
                Map.Entry<String, byte[]> eFile = iFile.next();

                sFileName = eFile.getKey();
                nPos = sFileName.indexOf("_");
                
                // Keys that start with "_" or have no "_" are skipped; "A_sumrep" gives the suffix
                // "sumrep".
                if (nPos > 0) {
                    sName = sFileName.substring(nPos + 1);

                    if (sName.compareToIgnoreCase("sumrep") == 0) {
                        if (!flList.AddBinFile(sDevSerial, sCreateDate, sFileName + ".bin")) {
                            // Файл уже содержится в списке
                            repCreator.GetSumRepValue(htSumRepValues, eFile.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses every stored "sumrep" file within the given depth, saves its binary when enabled,
     * registers it in flList and records its date in vCreateDates.
     */
    private void SaveNewSumReps(Device dev, int nQueryDepth,
            TreeMap<String, Vector<Hashtable<Integer, Double>>> htSumRepValues, Vector<String> vCreateDates) {

        boolean bTodayReport;
        String sFileName, sReportDir, sName, sCreateDate = "";
        int nPos;

        AddInformation("Сохранение файлов", dev.GetIpAddr(false));

        // Hashtable iteration order is unspecified, so vCreateDates, and with it the workbook
        // order, follows no date order.
        Iterator<Map.Entry<String, Hashtable<String, byte[]>>> iData = htBinaryData.entrySet().iterator();
        while (iData.hasNext()) {
            Map.Entry<String, Hashtable<String, byte[]>> eData = iData.next();

            sCreateDate = eData.getKey();

            if (DateTimeClass.CompareDate(sCreateDate, nQueryDepth)) {
                continue;
            }

            Hashtable<String, byte[]> ht = eData.getValue();
            
            Iterator<Map.Entry<String, byte[]>> iFile = ht.entrySet().iterator();
            while (iFile.hasNext()) {
                Map.Entry<String, byte[]> eFile = iFile.next();

                sFileName = eFile.getKey();
                nPos = sFileName.indexOf("_");
                
                if (nPos > 0) {
                    sName = sFileName.substring(nPos + 1);
                    bTodayReport = DateTimeClass.TodayReport(sFileName);

                    if (sName.compareToIgnoreCase("sumrep") == 0) {
                        repCreator.GetSumRepValue(htSumRepValues, eFile.getValue());

                        // Reports that TodayReport flags are parsed and listed but not saved as
                        // binaries.
                        if (dev.GetSaveBin() && !bTodayReport) {
                            SaveBinFile(dev.m_sDevSerial, sCreateDate, dev.m_sStationVoltage, 
                                    dev.m_sConnectionName, sFileName, eFile.getValue(), true);
                        }                        

                        // Registers the file before FindSumReport calls AddExistingSumReps, which
                        // checks the same list.
                        flList.AddBinFile(dev.m_sDevSerial, sCreateDate, sFileName + ".bin");

                        sReportDir = Folders.GetSumRepDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
                        // Rescans the summary report folder after each file is registered.
                        flList.GetFilesList(dev, sReportDir, false);

                        if (!vCreateDates.contains(sCreateDate)) {
                            vCreateDates.add(sCreateDate);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Groups, by creation date, the file names of listed reports within the query depth that
     * FileExist does not find, with each file name once per date.
     */
    private void GetDownloadFilesList(TreeMap<String, Vector<String>> tmFiles, String sDevSerial, int nQueryDepth) {

        String sName, sCreateDate;
        String sCurFileName;

        Iterator<Map.Entry<String, Vector<String>>> iter = htRepList.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Vector<String>> entry = iter.next();
            sCreateDate = entry.getKey();

            if (DateTimeClass.CompareDate(sCreateDate, nQueryDepth)) {
                continue;
            }

            Vector<String> vList = entry.getValue();

            for (String sReportName : vList) {
                // The ".bin" name is taken from the full report name before its file prefix is
                // removed.
                sName = sReportName + ".bin";

                // Получаем название файла отчёта
                sCurFileName = GetReportFileName(sReportName);
                // Убираем из имени отчёта префикс с названием файла
                sReportName = sReportName.replace(sCurFileName + "_", "");

                // FileExist receives both the stripped report name and the full ".bin" name.
                if (!flList.FileExist(sDevSerial, sCreateDate, sReportName, sCurFileName, sName)) {

                    if (!tmFiles.containsKey(sCreateDate)) {
                        Vector<String> vFiles = new Vector<>();

                        vFiles.add(sCurFileName);
                        tmFiles.put(sCreateDate, vFiles);
                    } else {
                        Vector<String> vFiles = tmFiles.get(sCreateDate);                        
                        if (!vFiles.contains(sCurFileName)) {
                            vFiles.add(sCurFileName);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Copies the full report list for a date into tmFiles, replacing any entry there; dates
     * missing from htRepList are left unchanged.
     */
    private void AddFilesToList(TreeMap<String, Vector<String>> tmFiles, String sDate) {

        if (htRepList.containsKey(sDate)) {
            // A fresh Vector keeps later changes to tmFiles from reaching htRepList.
            Vector<String> vFiles = new Vector<>();
            Vector<String> vList = htRepList.get(sDate);

            for (String sName : vList) {
                vFiles.add(sName);
            }

            tmFiles.put(sDate, vFiles);
        }
    }
}
