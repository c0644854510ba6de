/*
 * Downloads oscillograms from a device over HTTP and packs each one into an archive in a dated
 * local folder. GetOsc asks the device how many oscillograms it holds and collects the timestamps
 * of archives already on disk. For each index in range it fetches the OSC XML and skips the index
 * when the start date is out of range or already stored. Otherwise it saves the OSC, BIN and DB
 * files and, only if BIN and DB both arrived, MakeOscView zips them with extra device files into
 * an .oscx, optionally builds Comtrade, then deletes the loose files. The inherited
 * bCopysavedFiles flag decides whether each saved file is also copied into the Waveform folder.
 */
package Reports;

import Accessory.DateTimeClass;
import Accessory.XmlParser;

import Comtrade.MakeComtrade;

import Device.BinomRep;
import Device.BinomSession;

import OpenXml.ZipFile;

import SybeRia.FilesList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Osc extends Reports {
    private final FilesList flList;
    private final BinomRep wnd;

    public Osc(BinomRep wn, FilesList fl)
    {
        super(wn);
        wnd = wn;
        flList = fl;
    }

    /**
     * Returns the timestamp part of an archive name: it drops the last five characters (the
     * ".oscx" suffix) and takes everything after "_osc_", so "SN_osc_ABC.oscx" gives "ABC". It
     * returns an empty string when the marker is missing. The only caller passes names containing
     * ".oscx", so the name always has at least five characters.
     */
    private String GetOscDateTime(String sName)
    {
        String sDateTime = "";
        String sFileName = sName.substring(0, sName.length() - 5);
        int nPos = sFileName.indexOf("_osc_");

        if(nPos!=-1)
            sDateTime = sFileName.substring(nPos + 5, sFileName.length());

        return sDateTime;
    }

    /**
     * Looks one directory level below sPath/Осциллограммы and adds each distinct archive timestamp
     * to lstDates. If either folder cannot be listed, it is skipped, and a missing root leaves the
     * list empty.
     */
    private void ReadFilesList(String sPath, List lstDates)
    {
        File flDir = new File(sPath + "/Осциллограммы");
        File[] fDatesList = flDir.listFiles();
        if(fDatesList == null) return;

        for (File fdir: fDatesList)
        {
            if(fdir.isDirectory())
            {
                File fDate = new File(sPath + "/Осциллограммы/" + fdir.getName());
                File[] fOscList = fDate.listFiles();
                if(fOscList == null) continue;

                for (File fl: fOscList)
                {
                    if(fl.isFile())
                    {
                        String sName = fl.getName();
                        if(sName.contains(".oscx"))
                        {
                            String sDateTime = GetOscDateTime(sName);
                            if(!sDateTime.isEmpty() && !lstDates.contains(sDateTime))
                                lstDates.add(sDateTime);
                        }
                    }
                }
            }
        }
    }

    public void GetOsc(final BinomSession ses, final String sPath, final String sDevSerial,
                            int nQueryDepth, boolean bMakeComtrade, int nTimeZone) throws IOException {
        // All progress and messages go through the session, so calls for several devices stay
        // separate.
        AddInformation(ses, "Получение осциллограмм");

        String sParam = "http://" + ses.GetIpAddress(false) + "/Osc/~osc?info=1";
        String sOscInfo = GetXml(ses, sParam);
        // An empty info response ends the download before anything is written.
        if(sOscInfo.isEmpty()) return;

        // создаем список имеющихся файлов осциллограмм для сравнения с приходящими;
        // если имя в приходящем пакете уже имеется в списке, то этот файл уже получен и дальше его обрабатывать не надо
        List lstDates = new ArrayList();
        ReadFilesList(sPath, lstDates);

        String sBinName = "";

        XmlParser xp = new XmlParser(wnd);
        String[] sCountMax = new String[1];
        // GetCountMax fills the one-element array; parseInt throws if the device returns a count
        // that is not numeric.
        xp.GetCountMax(sOscInfo, sCountMax);
        int nCount = Integer.parseInt(sCountMax[0]);

        for(int n=0; n<nCount; n++) {
            // Integer percent, multiplied before dividing so it does not truncate to zero: n=3 of
            // nCount=10 gives 30.
            SetCurOperation(ses, "Получение осциллограмм", 100 * n / nCount);

            boolean bFilesReceived = false;
            sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data=1&t=%d", ses.GetIpAddress(false),
                    n, DateTimeClass.GetCurLocalTimestamp());
            sOscInfo = GetXml(ses, sParam);
            if(sOscInfo.isEmpty()) {
                AddInformation(ses, "В файле: " + n + " нет данных.");
                continue;
            }

            String []sOscViewDateTime = new String[2];
            // GetTimeBegin fills two forms of the start time: index 0 is compared with lstDates
            // and builds file names, and index 1 is shown in messages. Nothing is saved when the
            // returned date is empty or when CompareDate with nQueryDepth returns true.
            String sDateBegin = xp.GetTimeBegin(sOscInfo, "TimeStart", sOscViewDateTime, nTimeZone);
            if(!sDateBegin.isEmpty() && !DateTimeClass.CompareDate(sDateBegin, nQueryDepth)) {
                if(lstDates.contains(sOscViewDateTime[0])) {
                    AddInformation(ses, "Осциллограмма: " + sOscViewDateTime[1] + " уже загружена");
                    continue;
                }

                // папка для даты начала осциллограммы
                String sFullPath = Folders.CreateWaveformDir(sPath, sDateBegin);
                // Used only when bCopysavedFiles is set.
                String sWaveformPath = String.format("%s/Waveform", sPath);

                SaveOscFile(sOscInfo, n, sFullPath, sPath, sDevSerial, sOscViewDateTime[1],
                            sOscViewDateTime[0]);

                // запрашиваем файл BIN
                String sCurFile = String.format("%03d.BIN", n);
                sBinName = sCurFile;
                // This result is only carried into GetOscFile, which can keep it or clear it, so
                // the final flag is true only when both BIN and DB were received.
                bFilesReceived = GetBinFile(ses, sDevSerial, sCurFile, xp, n, sFullPath, sWaveformPath, sOscViewDateTime[1]);

                // запрашиваем файл DB
                bFilesReceived = GetOscFile(ses, sDevSerial, xp, sFullPath, sWaveformPath, n, sOscViewDateTime[1], bFilesReceived);

                if(bFilesReceived)
                    MakeOscView(ses, sFullPath, sDevSerial, n, sBinName, sOscViewDateTime[0], bMakeComtrade);
            }
        }
        // Clears the progress display once all indices are done.
        SetCurOperation(ses, "", 0);
    }

    /**
     * Writes the same XML twice in the dated folder: as NNN.OSC, which goes into the archive, and
     * as serial_osc_timestamp.osc, which is not in the delete list and so stays on disk. A third
     * copy goes to Waveform when bCopysavedFiles is set.
     */
    private void SaveOscFile(String sOscInfo, int nNum, String sFullPath, String sPath, String sDevSerial, String sDateTime, String sOscViewDateTime)
    {
        String sFilePath = String.format("%s/%03d.OSC", sFullPath, nNum);
        SaveXml(sFilePath, sOscInfo);

        sFilePath = sFullPath +"/"+ sDevSerial +"_osc_"+ sOscViewDateTime +".osc";
        SaveXml(sFilePath, sOscInfo);

        String sWaveformPath = String.format("%s/Waveform", sPath);
        if(bCopysavedFiles) {
            sFilePath = String.format("%s/%03d.OSC", sWaveformPath, nNum);
            SaveXml(sFilePath, sOscInfo);
        }
    }

    /**
     * vFilesList serves as the list of archive members and then as the list of files to delete, so
     * the order of the steps below matters.
     */
    private void MakeOscView(BinomSession ses, String sFullPath, String sDevSerial,
                                    int nFileNum, String sBinName, String sOscViewDateTime,
                                    boolean bMakeComtrade) throws IOException {
        AddInformation(ses, "Создание OSCView для: " + sBinName);

        Vector <String> vFilesList = new Vector();
        vFilesList.add(String.format("%03d.BIN", nFileNum));
        vFilesList.add(String.format("%03d.OSC", nFileNum));
        // Appends corresp.xml, InfoModel.xml, osc.tm and the .sn file to the member list.
        GetOscViewFiles(ses, vFilesList, sFullPath, sDevSerial);

        String sFileName = sDevSerial +"_osc_"+ sOscViewDateTime;
        ZipFile.MakeOscView(wnd, vFilesList, sFullPath, sFileName + ".oscx");

        // Comtrade is built from the same folder before the delete step runs, while the downloaded
        // files are still present.
        if(bMakeComtrade) {
            AddInformation(ses, "Создание Comtrade для: " + sBinName);
            MakeComtrade mc = new MakeComtrade(wnd, ses.GetIpAddress(false),
                                    sFullPath, sBinName, sFileName);
            mc.CreateComtrade();
        }

        // удалить файлы из папки перед выходом
        vFilesList.add(String.format("%03d.DB", nFileNum));
        DeleteOscFiles(vFilesList, sFullPath);
    }

    private void GetOscViewFiles(BinomSession ses, Vector <String> vFilesList,
                                        String sFullPath, String sDevSerial) throws IOException {
        // получаем от устройства corresp.xml и InfoModel.xml и добавляем имена в вектор
        DownloadXml(ses, vFilesList, sFullPath, "corresp.xml");
        DownloadXml(ses, vFilesList, sFullPath, "InfoModel.xml");

        // This request always uses the fixed index 025 with data4, whatever oscillogram is being
        // packed.
        String sParam = "http://" + ses.GetIpAddress(false) + "/Osc/~osc?file=025&name=OSC&data4=1";
        String sXml = GetXml(ses, sParam);
        SaveXml(sFullPath + "/osc.tm", sXml);
        vFilesList.add("osc.tm");

        // пустой файл с серийным номером устройства в имени
        SaveXml(sFullPath + "/" + sDevSerial +".sn", "");
        vFilesList.add(sDevSerial + ".sn");
    }

    private void DownloadXml(BinomSession ses, Vector <String> vFilesList,
                                String sFullPath, String sFileName) throws IOException {
        // Fetches the file through the ~svg endpoint and stores it under its own name, so the name
        // appended to the list matches the file on disk.
        String sParam = "http://" + ses.GetIpAddress(false) + "/~svg?src=" + sFileName;
        String sXml = GetXml(ses, sParam);
        SaveXml(sFullPath + "/" + sFileName, sXml);
        vFilesList.add(sFileName);
    }

    private void DeleteOscFiles(Vector <String> vFilesList, String sPath)
    {
        // Each delete result is ignored, so a missing or locked file is skipped without any
        // message.
        for(int n=0; n<vFilesList.size(); n++)
        {
            String sFileName = vFilesList.get(n);
            File fl = new File(sPath +"/"+ sFileName);
            fl.delete();
        }
    }

    private boolean GetBinFile(BinomSession ses, String sDevSerial, String sCurFile, XmlParser xp,
                                int nFileNum, String sFullPath, String sWaveformPath,
                                String sOscViewDateTime) throws IOException {
        AddInformation(ses, "Получение файла: " + sCurFile);
        boolean bFilesReceived = false;
        String sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data2=1", ses.GetIpAddress(false), nFileNum);
        // A null result from GetBinData is the only failure signal; the binary is saved, and
        // mirrored if the flag is set, only when data came back.
        byte []bData = ses.GetBinData(sParam);
        if(bData != null) {
            String sFilePath = sFullPath +"/"+ sCurFile;
            SaveBinFile(sFilePath, bData, sWaveformPath, sCurFile);
            bFilesReceived = true;
        }
        else {
            AddInformation(ses, "Не удалось получить файл: ");
            bFilesReceived = false;
        }
        return bFilesReceived;
    }

    private boolean GetOscFile(BinomSession ses, String sDevSerial, XmlParser xp,
                            String sFullPath, String sWaveformPath, int nFileNum,
                            String sOscViewDateTime, boolean bFilesReceived) throws IOException {
        String sCurFile = String.format("%03d.DB", nFileNum);
        AddInformation(ses, "Получение файла: " + sCurFile);

        String sParam = String.format("http://%s/Osc/~osc?file=%03d&name=OSC&data3=1", ses.GetIpAddress(false), nFileNum);
        String sOscInfo = GetXml(ses, sParam);

        // Failure is detected by finding the text "Error 404" in the response; any other reply is
        // saved as the DB file.
        if(!sOscInfo.contains("Error 404")) {
            String sFilePath = sFullPath + "/" + sCurFile;
            SaveDbFile(sFilePath, sOscInfo, sWaveformPath, sCurFile);

            // On success the incoming BIN flag is returned unchanged, and on failure false is
            // returned, which makes the result a logical AND of both downloads.
            if(bFilesReceived)
                bFilesReceived = true;
        }
        else
        {
            AddInformation(ses, "Не удалось получить файл: " + sCurFile);
            bFilesReceived = false;
        }
        return bFilesReceived;
    }

    private void SaveBinFile(String sFilePath, byte []bData, String sWaveformPath, String sCurFile)
    {
        SaveFileData(sFilePath, bData);

        // The mirror copy reuses the same bytes under the Waveform folder with the same file name.
        if(bCopysavedFiles)
        {
            sFilePath = sWaveformPath + "/" + sCurFile;
            SaveFileData(sFilePath, bData);
        }
    }

    private void SaveDbFile(String sFilePath, String sOscInfo, String sWaveformPath, String sCurFile)
    {
        SaveXml(sFilePath, sOscInfo);

        // The DB file follows the same optional mirroring as the BIN and OSC files.
        if (bCopysavedFiles) {
            sFilePath = sWaveformPath + "/" + sCurFile;
            SaveXml(sFilePath, sOscInfo);
        }
    }
}
