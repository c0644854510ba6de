/*
 * Downloads a device's configuration, current database values and stored archive files over HTTP
 * through a BinomSession, and saves them under the per-device archive folder. GetArchives walks
 * its name vectors by index. Ordinary archives have expired local files pruned, new files listed
 * and saved, and arc.XML fetched. Names containing "logChannel" go through GetLogChannel instead,
 * which also decodes the data into per-channel tables and hands them to LogChannel to build
 * reports. nTimeZone stays -1 until GetConfigXml has run, and every log-channel decode receives
 * it.
 */
package Reports;

import Accessory.DateTimeClass;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.BinomSession;
import Device.FileToLog;

import SybeRia.ReportCreator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Status messages, progress, XML requests and file saving come from the inherited Reports methods.
 */
public class Archives extends Reports
{
    private final BinomRep wnd;
    private final LogChannel lc;
    /**
     * Holds -1 until GetConfigXml stores the value from ReadConfigXml; passed to each
     * GetLogChannelReports call.
     */
    private int nTimeZone;

    public Archives(BinomRep wn, ReportCreator rc)
    {
        super(wn);
        this.wnd = wn;
        // The LogChannel shares the window and does both the log-channel decoding and the report
        // output.
        lc = new LogChannel(wn);
        nTimeZone = -1;
    }

    /*
    Получаем с бинома файл config.xml и заполняем списки архивов
    */
    public boolean GetConfigXml(BinomSession ses, Vector<String> vArchNames, Vector<String> vArchiv,
                                Vector<String> vArcNames, String sDevSerial, String sStationVoltage,
                                String sConnectionName, boolean[] bVtnPar, int[] nTmZone) throws IOException
    {
        boolean bLoaDuty = false;
        // Reset before the request, so callers read false when the device returns nothing; nTmZone
        // is left untouched in that case.
        bVtnPar[0] = false;
        AddInformation(ses, "Загрузка config.xml");
        String sParam = "http://" + ses.GetIpAddress(false) + "//~cfg_ask_xml?type=cfg";
        String sCfg = ses.GetPostReq(sParam);
        if(!sCfg.isEmpty())
        {
            // The empty subfolder puts config.xml at the root of this device's archive folder.
            String sCfgPath = Folders.CreateArchiveDir(sDevSerial, sStationVoltage, sConnectionName, "")+"/config.xml";
            SaveConfigXml(sCfgPath, sCfg);
            XmlParser xpr = new XmlParser(wnd);
            // ReadConfigXml fills both slots: slot 0 becomes the return value and slot 1 goes back
            // through bVtnPar.
            boolean[] bLd = new boolean[2];
            nTimeZone = xpr.ReadConfigXml(vArchNames, vArchiv, vArcNames, sCfg, bLd);
            bLoaDuty = bLd[0];
            bVtnPar[0] = bLd[1];
            nTmZone[0] = nTimeZone;
        }
        return bLoaDuty;
    }

    private void SaveConfigXml(String sCfgPath, String sXml)
    {
        File file = new File(sCfgPath);
        // An existing config.xml is never replaced, so a later change on the device is not written
        // to disk.
        if(!file.exists())
            new FileToLog(wnd, sCfgPath, sXml, false);
    }

    public void GetTodayArchives(BinomSession ses, String sPath, Vector<String> vNames) throws IOException
    {
        AddInformation(ses, "Загрузка текущих значений архивов");
        String sSvgInfo = "";
        for(String sArcName : vNames)
        {
            // The trailing CRLF keeps each archive's info on its own line of svginfo.cfg, so the
            // file is written whenever vNames has at least one entry.
            String str = GetSvgReportInfo(ses, sArcName, false) + "\r\n";
            sSvgInfo += str;
            SvgInfo si = new SvgInfo();
            List<SvgInfoArch> lParams = new ArrayList<>();
            si.ParseSvgInfo(str, lParams);
            // GetSvgData fills the parsed parameters with values in place before writing them as
            // text.
            GetSvgData(ses, sPath, sArcName, lParams);
            lParams.clear();
        }
        if(!sSvgInfo.isEmpty())
        {
            sPath += "/svginfo.cfg";
            SaveXml(sPath, sSvgInfo);
        }
    }

    private void ParseBinData(byte[] bFileData, List<SvgInfoArch> lParams)
    {
        // The data is read as fixed 64-byte records. A trailing part shorter than a record is
        // ignored, so 200 bytes yield records at 0, 64 and 128, and bytes 192 to 199 are skipped.
        int nLength = 64;
        int nCurLength = 0;
        byte[] bData = new byte[nLength];
        while(nCurLength+nLength<=bFileData.length)
        {
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);
            ReadBinData(bData, lParams);
            nCurLength+=nLength;
        }
    }

    private void ReadBinData(byte[] bData, List<SvgInfoArch> lParams)
    {
        // The record layout is little-endian, and the fields are read from offsets 0, 4, 8, 24 and
        // 28. The 0xffff mask keeps only the low 16 bits, so a uid stored as 0x00010005 matches 5.
        int nIndex = ByteBuffer.wrap(bData, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffff;
        int nUid = ByteBuffer.wrap(bData, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffff;
        int nFlag = ByteBuffer.wrap(bData, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffff;
        long lTime = ByteBuffer.wrap(bData, 8, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        String sDateTime = DateTimeClass.GetDateTimeStrFromNanos1(lTime);
        double dVal = ByteBuffer.wrap(bData, 28, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
        // Every parameter with this uid is updated. A later record with the same uid overwrites an
        // earlier one.
        for(SvgInfoArch sia : lParams)
        {
            if(sia.nUid == nUid)
            {
                sia.dValue = dVal;
                sia.sTime = sDateTime;
            }
        }
    }

    private void GetSvgData(BinomSession ses, String sPath, String sArcName, List<SvgInfoArch> lParams) throws IOException
    {
        String sParam = "http://"+ses.GetIpAddress(false)+"/~svgdata?name=db:"+sArcName;
        byte[] bData = ses.GetBinData(sParam);
        // With no data, nothing is written, but the close request below is still sent.
        if(bData!=null)
        {
            sPath += "/" + sArcName;
            File directory = new File(sPath);
            // Creates the per-archive subfolder that holds the .bin dump and its .txt rendering.
            directory.mkdirs();
            SaveFileData(sPath+"/"+sArcName+".bin", bData);
            ParseBinData(bData, lParams);
            SaveTextFile(sPath+"/"+sArcName+".txt", lParams);
        }
        sParam = "http://"+ses.GetIpAddress(false)+"/~svgclose?name=db:"+sArcName;
        GetXml(ses, sParam);
    }

    private void SaveTextFile(String sPath, List<SvgInfoArch> lParams)
    {
        if(lParams==null || lParams.isEmpty())
            return;
        StringBuffer sXml = new StringBuffer();
        // Writes one line per parameter. %f prints six decimals using the default locale, so 220.5
        // becomes 220.500000. Parameters that no record matched keep their initial values.
        for(SvgInfoArch sia : lParams)
            sXml.append(String.format("%s %s=%f %s\r\n", sia.sTime, sia.sName, sia.dValue, sia.sUnit));
        new FileToLog(wnd, sPath, sXml);
    }

    /*
    Получаем архивы, устанавливая время начала и конца
    */
    public void GetArchives(BinomSession ses, String sDevSerial, String sStationVoltage, String sConnectionName, int nQueryDepth,
                            int nSaveDepth, Vector<String> vArchNames, Vector<String> vArchiv, Vector<String> vArcNames) throws IOException
    {
        String sSvgInfo = "";
        // vArchiv is indexed with the same n, so it must be at least as long as vArcNames.
        for(int n=0; n<vArcNames.size(); n++)
        {
            // Recomputed for each archive, so lEnd follows the current time as downloads proceed.
            // Both values are scaled by 1,000,000 before they go into the start and end query
            // parameters.
            long lStart = 1000000L*DateTimeClass.GetDepthTimestamp(nQueryDepth), lEnd = 1000000L*DateTimeClass.GetCurTimestamp(false);
            AddInformation(ses, "Загрузка файлов архива: '" + vArchiv.get(n) + "' c "+DateTimeClass.GetDateTimeStrFromNanos(lStart)+
                                    " по " + DateTimeClass.GetDateTimeStrFromNanos(lEnd));
            String sPath = Folders.CreateArchiveDir(sDevSerial, sStationVoltage, sConnectionName, "/" + vArchiv.get(n));
            String sArcName = vArcNames.get(n);
            // The match is case-sensitive.
            if(!sArcName.contains("logChannel"))
            {
                Vector<String> vSavedList = new Vector<>();
                // Deletes expired files and collects the names of the .bin files that are kept,
                // oldest first.
                GetArchivesList(ses, sPath, nSaveDepth, vSavedList);
                String sFilesList = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/~svgfilelist?name=arch:" + sArcName +
                                                            "&start=" + lStart + "&end=" + lEnd);
                Vector<String> vFileNames = new Vector<>();
                GetFileNames(sFilesList, vFileNames, vSavedList);
                // The uid table is null here because only log-channel archives use it.
                GetArchFiles(ses, vFileNames, vSavedList, sPath, sArcName, null, sConnectionName, nQueryDepth);
                GetArchXml(ses, sArcName, sPath);
                vFileNames.clear();
                vSavedList.clear();
            }
            else
            {
                GetLogChannel(ses, sDevSerial, sStationVoltage, sConnectionName, nQueryDepth, nSaveDepth,
                              vArchiv, vArcNames, sArcName, lStart, lEnd);
            }

            // The arch: svginfo is collected for every archive, including log-channel ones.
            sSvgInfo += (GetSvgReportInfo(ses, sArcName, true) + "\r\n");
            SetCurOperation(ses, "", 0);
        }

        if(!sSvgInfo.isEmpty())
        {
            String sPath = Folders.CreateArchiveDir(sDevSerial, sStationVoltage, sConnectionName, "");
            sPath += "/svginfo.cfg";
            SaveXml(sPath, sSvgInfo);
        }
    }

    /*
    Получаем список сохранённых ранее файлов архивов, удаляя устаревшие
    */
    private void GetArchivesList(BinomSession ses, String sPath, int nDepth, Vector<String> vSavedList)
    {
        File flDir = new File(sPath);
        File[] fBinList = flDir.listFiles();
        // A missing folder gives null here, so on a first run nothing is deleted and the saved
        // list stays empty.
        if(fBinList==null) return;
        Arrays.sort(fBinList); // по возрастанию имён: последним в списке идёт файл текущих суток
        for(int j=0; j<fBinList.length; j++)
        {
            if (fBinList[j].isFile())
            {
                String sName = fBinList[j].getName();
                // The check uses contains, not endsWith. The substring below assumes that the name
                // ends in the four characters ".bin".
                if(sName.contains(".bin"))
                {
                    String sFileName = sName.substring(0, sName.length()-4);
                    String sArchDate = DateTimeClass.GetReportTime(sFileName);
                    // A true result means the file is older than nDepth, so it is deleted. If
                    // deletion fails, the file stays on disk but is not listed as saved.
                    if(DateTimeClass.CompareDate(sArchDate, nDepth))
                    {
                        File flCur = new File(fBinList[j].getPath());
                        if(flCur.delete())
                            AddInformation(ses, "Удалён файл "+sName+" ("+sArchDate+")");
                    }
                    else vSavedList.add(sName);
                }
                else if(sName.contains(".csv") || sName.contains(".docx"))
                {
                    if(DeleteOldUserEvent(sName, nDepth, fBinList[j]))
                        AddInformation(ses, "Удалён файл "+sName);
                }
            }
        }
    }

    /*
    Удаляем файлы пользовательских событий старше заданной глубины хранения
    */
    private boolean DeleteOldUserEvent(String sName, int nDepth, File fl)
    {
        // The date is the text after the last underscore with the extension removed, so "a_b.csv"
        // gives "b". A name starting with its only underscore is skipped.
        int nPos = sName.lastIndexOf("_");
        if(nPos>0)
        {
            String sFileDate = sName.substring(nPos+1, sName.length());
            if(sFileDate.contains(".csv")) sFileDate = sFileDate.substring(0, sFileDate.length()-4);
            else sFileDate = sFileDate.substring(0, sFileDate.length()-5);
            if(DateTimeClass.CompareDate(sFileDate, nDepth))
            {
                File flCur = new File(fl.getPath());
                // Returns true only when the file was actually deleted.
                if(flCur.delete())
                    return true;
            }
        }
        return false;
    }

    /*
    Получаем файлы архива и вызываем функцию по обработке списка сохранённых архивов
    */
    private void GetArchFiles(BinomSession ses, Vector<String> vFileNames, Vector<String> vSavedList,
                              String sPath, String sArcName, Hashtable<Long, String> htLogChanList,
                              String sConnectionName, int nQueryDepth) throws IOException
    {
        // With no files, even the log-channel cache and reports are skipped.
        if(vFileNames.size()<=0) return;
        AddInformation(ses, "Количество файлов: "+vFileNames.size());
        // One table collects rows decoded from every file in this call, so the reports cover all
        // of them.
        Hashtable<String, Vector<String[]>> htLogChan = new Hashtable<>();
        // Files listed by the device are always written to disk. Only SaveListFile re-reads stored
        // files without rewriting them.
        boolean bSaveFile = true;
        String sCurDate="";
        if(vFileNames.size()==1)
        {
            sCurDate = DateTimeClass.GetCurFormattedDate(0);
            // With a single new file, up to three previously saved files are decoded first, oldest
            // to newest, so the tables also include earlier data.
            SaveListFile(ses, vSavedList, sPath, sArcName, htLogChanList, htLogChan, 3);
            SaveListFile(ses, vSavedList, sPath, sArcName, htLogChanList, htLogChan, 2);
            SaveListFile(ses, vSavedList, sPath, sArcName, htLogChanList, htLogChan, 1);
            String sFileName = vFileNames.get(0);
            SaveFile(ses, sFileName, sPath, sArcName, htLogChanList, htLogChan, bSaveFile, false, "");
            SetCurOperation(ses, "Загрузка архива "+sArcName, 100);
        }
        else
        {
            for(int i=0; i<vFileNames.size(); i++)
            {
                String sFileName = vFileNames.get(i);
                // sCurDate is set on the last pass and is used only by the cache step below.
                if(i==vFileNames.size()-1) sCurDate = DateTimeClass.GetCurFormattedDate(0);
                String sFirstDate = DateTimeClass.GetCurFormattedDate(nQueryDepth);
                SaveFile(ses, sFileName, sPath, sArcName, htLogChanList, htLogChan, bSaveFile, true, sFirstDate);
                // Progress is a percentage of files started, so i=3 of 4 gives 75.
                SetCurOperation(ses, "Загрузка архива "+sArcName, 100*i / vFileNames.size());
            }
        }

        if(sArcName.contains("logChannel"))
        {
            String sFileName = vFileNames.get(vFileNames.size()-1);
            // Data after the last file's time, and the latest events, are added before the reports
            // are built.
            GetLogChanCache(ses, sArcName, sFileName, htLogChanList, htLogChan, sCurDate);
            lc.CreateLogChanReports(htLogChan, sPath, sConnectionName, ses.GetIpAddress(false));
        }
    }

    private void SaveFile(BinomSession ses, String sFileName, String sPath, String sArcName, Hashtable<Long, String> htLogChanList,
                          Hashtable<String, Vector<String[]>> htLogChan, boolean bSaveFile,
                          boolean bAllDates, String sFirstDate) throws IOException
    {
        String sParam = "http://"+ses.GetIpAddress(false)+"//~svgfile?name=arch:"+sArcName+"&file="+sFileName;
        byte[] bData = ses.GetBinData(sParam);

        if(bData!=null)  //запрос вернул данные
        {
            String sCurDate="";
            // When called from SaveListFile, the file is not rewritten and today's date is passed
            // to the decoder. Otherwise sCurDate stays empty.
            if(bSaveFile) SaveFileData(sPath +"/"+sFileName+".bin", bData);
            else sCurDate = DateTimeClass.GetCurFormattedDate(0);
            if(sArcName.contains("logChannel"))
                lc.GetLogChannelReports(bData, htLogChanList, htLogChan, sCurDate, bAllDates, sFirstDate, nTimeZone);
        }
        else AddInformation(ses, "Не удалось сохранить файл: " + sPath + "/" + sFileName + ".bin");
    }

    /*
    Получаем файл архива с расширением .XML
    */
    private void GetArchXml(BinomSession ses, String sName, String sPath)
    {
        AddInformation(ses, "Загрузка файла "+sName+".arc.XML");
        String sParam = "http://"+ses.GetIpAddress(false)+"/Archiv/~gist_bc1?readFile=1&nameArc="+sName+"&nameFile=arc.XML";
        String sXml = ses.GetPostReq(sParam);
        String sFilePath = sPath + "/" + sName+".arc.XML";
        SaveXml(sFilePath, sXml);
        // The same text is also stored under the generic name arc.XML in the archive folder.
        sFilePath = sPath + "/" + "arc.XML";
        SaveXml(sFilePath, sXml);
    }

    /*
    Получаем сохранённые данные с регистратора пользовательских событий
    */
    private void GetLogChannel(BinomSession ses, String sDevSerial, String sStationVoltage, String sConnectionName,
                               int nQueryDepth, int nSaveDepth, Vector<String> vArchiv, Vector<String> vArcNames,
                               String sName, long lStart, long lEnd) throws IOException
    {
        // Maps channel uid to a display name, taken from the arch: svginfo.
        Hashtable<Long, String> htLogChanList = new Hashtable<>();
        String sSvg = GetSvgReportInfo(ses, sName, true);
        ParseSvg(sName, sSvg, htLogChanList);

        String sFilesList = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/~svgfilelist?name=arch:" +
                                                 sName + "&start=" + lStart + "&end=" + lEnd);

        // Returns before any folder is touched; the notice uses the two-argument AddInformation
        // form.
        if(sFilesList.isEmpty()) //файлы не возвращены
        {
            AddInformation(sName + ": нет новых файлов.", ses.GetIpAddress(false));
            return;
        }
        Vector<String> vFileNames = new Vector<>();
        Vector<String> vSavedList = new Vector<>();
        String sRusName = GetArchName(sName, vArchiv, vArcNames);
        String sPath = Folders.GetArchiveDir(sDevSerial, sStationVoltage, sConnectionName) + "/" + sRusName;
        GetArchivesList(ses, sPath, nSaveDepth, vSavedList);

        // The returned name is used as the start point of the cache query when nothing new needs
        // downloading.
        String sLastName = GetFileNames(sFilesList, vFileNames, vSavedList);
        if(vFileNames.isEmpty()) //новых файлов нет, проверяем новые данные в кэше
        {
            AddInformation(ses, sRusName + ": нет файлов.");
            Hashtable<String, Vector<String[]>> htLogChan = new Hashtable<>();
            String sCurDate = DateTimeClass.GetCurFormattedDate(0);
            GetLogChanCache(ses, sName, sLastName, htLogChanList, htLogChan, sCurDate);
            lc.CreateLogChanReports(htLogChan, sPath, sConnectionName, ses.GetIpAddress(false));
            return;
        }

        File directory = new File(sPath);
        directory.mkdirs();
        GetArchFiles(ses, vFileNames, vSavedList, sPath, sName, htLogChanList, sConnectionName, nQueryDepth);
    }

    /*
    Получение русского названия архивов
    */
    private String GetArchName(String sName, Vector<String> vArchiv, Vector<String> vArcNames)
    {
        // The match ignores case. An unknown name is returned unchanged and becomes the folder
        // name.
        for(int n=0; n<vArcNames.size(); n++)
        {
            String sArcName = vArcNames.get(n);
            if(sArcName.compareToIgnoreCase(sName)==0)
                return vArchiv.get(n);
        }
        return sName;
    }

    private String GetSvgReportInfo(BinomSession ses, String sReportName, boolean bArch) throws IOException
    {
        String sParam = "http://"+ses.GetIpAddress(false)+"/~svginfo?name=db:"+sReportName;
        if(bArch) sParam = "http://"+ses.GetIpAddress(false)+"/~svginfo?name=arch:"+sReportName;
        // Prefixing the name with "=" lets ParseSvg strip it later. bArch switches the query from
        // the db: to the arch: namespace.
        return sReportName + "=" + GetXml(ses, sParam);
    }

    private void SaveListFile(BinomSession ses, Vector<String> vSavedList, String sPath, String sArcName,
                              Hashtable<Long, String> htLogChanList, Hashtable<String, Vector<String[]>> htLogChan,
                              int nDepth) throws IOException
    {
        // The size check is strict, so with 3 saved files depth 3 is skipped. With saved files
        // [a,b,c,d], depth 3 selects b and depth 1 selects d.
        if(vSavedList.size()>nDepth)
        {
            String sFileName = vSavedList.get(vSavedList.size() - nDepth);
            int nPos = sFileName.indexOf(".bin");
            if(nPos!=-1) sFileName = sFileName.substring(0, nPos);
            SaveFile(ses, sFileName, sPath, sArcName, htLogChanList, htLogChan, false, false, "");
            // Depths 3, 2 and 1 show 25, 50 and 75.
            SetCurOperation(ses, "SaveListFile", 100-25*nDepth);
        }
        // Progress is reset at the end of every call, even when no file was read.
        SetCurOperation(ses, "", 0);
    }

    private void GetLogChanCache(BinomSession ses, String sArcName, String sFileName,
                                 Hashtable<Long, String> htLogChanList,
                                 Hashtable<String, Vector<String[]>> htLogChan,
                                 String sCurDate) throws IOException
    {
        // The range runs from the time taken from the file name to now. Both requests feed the
        // same table.
        long lStart = DateTimeClass.GetFileTime(sFileName, true);
        long lEnd = 1000000L*DateTimeClass.GetCurTimestamp1();

        String sParam = "http://"+ses.GetIpAddress(false)+"/~svgdata?name=arch:"+sArcName+
                "&time_start="+lStart+"&time_end="+lEnd;
        byte[] bData = ses.GetBinData(sParam);
        if(bData!=null)
            lc.GetLogChannelReports(bData, htLogChanList, htLogChan, sCurDate, false, "", nTimeZone);

        sParam = "http://"+ses.GetIpAddress(false)+"/~svgevent?name=arch:"+sArcName+
                "&max_event=5000"; //получаем 5000 последних событий
        bData = ses.GetBinData(sParam);
        if(bData!=null)
            lc.GetLogChannelReports(bData, htLogChanList, htLogChan, sCurDate, false, "", nTimeZone);
    }

    private void ParseSvg(String sArchName, String sSvg, Hashtable<Long, String> htLogChanList)
    {
        // replace removes every occurrence of the prefix, not just the leading one.
        sSvg = sSvg.replace(sArchName+"=", "");
        int nPos = 0;
        // Entries end with ';', so any text after the last ';' is ignored.
        while((nPos=sSvg.indexOf(";"))!=-1)
        {
            GetSvgValues(sSvg.substring(0, nPos), htLogChanList);
            sSvg = sSvg.substring(nPos+1, sSvg.length());
        }
    }

    private void GetSvgValues(String sText, Hashtable<Long, String> htLogChanList)
    {
        int nPos = sText.indexOf(",");
        if(nPos == -1) return;
        // A non-numeric uid throws NumberFormatException, which propagates out of GetArchives. An
        // entry needs at least two commas.
        long lUid = Long.parseLong(sText.substring(0, nPos));
        sText = sText.substring(nPos+1, sText.length());

        nPos = sText.indexOf(",");
        if(nPos == -1) return;
        String sName = sText.substring(0, nPos);

        // Known channel codes get display names, and any other code is kept as is. A repeated uid
        // keeps the last name.
        if(sName.compareToIgnoreCase("log_qual")==0)
            sName = "Качество";
        else if(sName.compareToIgnoreCase("log_ts")==0)
            sName = "ТС";
        else if(sName.compareToIgnoreCase("log_sys")==0)
            sName = "Система";
        else if(sName.compareToIgnoreCase("log_cps")==0)
            sName = "СКЗ";
        else if(sName.compareToIgnoreCase("log_viol")==0)
            sName = "Нарушения";
        htLogChanList.put(lUid, sName);
    }
}
