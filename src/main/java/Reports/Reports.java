package Reports;

import Accessory.DateTimeClass;
import Accessory.ProgramFolders;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.BinomSession;
import Device.FileToLog;

import SybeRia.ReportCreator;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class Reports {
    private final BinomRep wnd;
    // Список файлов для загрузки, ключ - формат YYMMDD, значение - весь список файлов на дату и имя списка
    protected Hashtable<String, Vector<String>> htRepList;
    protected final ProgramFolders Folders;
    boolean bCopysavedFiles;


    public Reports(BinomRep wn)
    {
        wnd = wn;
        htRepList = new Hashtable<>();
        Folders = new ProgramFolders();
        bCopysavedFiles = false;
    }

    protected String GetXml(BinomSession ses, String sParam) throws IOException {
        return ses.GetHtmlData(sParam);
    }

    protected void AddInformation(String sText, String sRemoteAddr)
    {wnd.AddInformation(sText);
    }

    protected void AddInformation(BinomSession ses, String sText)
    {if (wnd != null)
        wnd.AddInformation(sText);
    ses.AddToLog(sText);
    }

    protected void AddLogInformation(BinomSession ses, String sText)
    {ses.AddToLog(sText);
    }

    protected void SetCurOperation(BinomSession ses, String sText, int nProgress)
    {if (wnd != null) {
        wnd.SetCurDescription(ses.GetIpAddress(false), sText);
        wnd.SetCurProgress(ses.GetIpAddress(false), nProgress);
    }
    }

    protected void SaveFileData(String sFullPath, byte [] bData)
    {FileToLog fl = new FileToLog(wnd, sFullPath, "", true);
        fl.WriteBinaryData(bData);
        fl.CloseBinaryFile();
    }

    protected void SaveXml(String sFullPath, String sXml)
    {new FileToLog(wnd, sFullPath, sXml,false);
    }

    protected void SaveXml(String sFullPath, StringBuffer sXml)
    {new FileToLog(wnd, sFullPath, sXml);
    }

    // Начало приема постоянных отчетов от ДЗТ
    protected boolean GetReportsList(BinomSession ses, String sReportName, int nReportQueryDepth, boolean bTimer) throws IOException {
        String sParam, sFileNames;
        String sStart = "";
        sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?name=arch:" + sReportName;
        if (bTimer) {
            // Получение значения времени последнего запроса
            int nLastSvgRequest = GetLastFile(sReportName);
            if (nLastSvgRequest != 0)
            {long lStart = 1000000L * nLastSvgRequest;
                long lEnd = 1000000L * DateTimeClass.GetCurTimestamp(true);
                AddInformation(ses, sReportName + ", запрос отчётов по таймеру c " +
                        DateTimeClass.GetDateTimeStrFromNanos(lStart) + " по " + DateTimeClass.GetDateTimeStrFromNanos(lEnd));
                sStart = DateTimeClass.GetFileNameFromNanos(lStart);
                sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?name=arch:" + sReportName + "&start=" +
                        String.valueOf(lStart) + "&end=" + String.valueOf(lEnd);
            }
        }
        else {
            // Время в наносекундах
            long lStart = 1000000L * DateTimeClass.GetDateBefore(nReportQueryDepth);
            long lEnd = 1000000L * DateTimeClass.GetCurDayBeginTimestamp();
            AddInformation(ses, sReportName + ", запрос отчётов c " + DateTimeClass.GetDateTimeStrFromNanos(lStart) + " по " + DateTimeClass.GetDateTimeStrFromNanos(lEnd));
            sStart = DateTimeClass.GetFileNameFromNanos(lStart);
            sParam = "http://" + ses.GetIpAddress(false) + "/~svgfilelist?name=arch:" + sReportName + "&start=" +
                    String.valueOf(lStart) + "&end=" + String.valueOf(lEnd);
        }
        sFileNames =  GetXml(ses, sParam);
        return FillNames(sReportName, sFileNames, sStart);
    }

    private boolean FillNames(String sRepName, String sNames, String sStart) {
        if (sStart.isEmpty())
            return false;
        boolean bNewFile = false;
        int nPos;
        String sCurName;

        // Строка с XML вида Data="9F2F6112;9F2F6A776;9F2F721BE;"
        nPos = sNames.indexOf(";");
        while (nPos != -1) {
            sCurName = sNames.substring(0, nPos);
            bNewFile |= AddReportName(sRepName, sCurName, sStart);

            sNames = sNames.substring(nPos + 1);
            nPos = sNames.indexOf(";");
        }
        if (!sNames.isEmpty()) {
            bNewFile |= AddReportName(sRepName, sNames, sStart);
        }
        return bNewFile;
    }

    private boolean AddReportName(String sRepName, String sCurName, String sStart) {
        boolean bNewFile = false;
        int nCurDate = Integer.parseInt(sCurName, 16);
        int nStartDate = Integer.parseInt(sStart, 16);
        if ((nCurDate >= nStartDate) && !AddFileName(sRepName, sCurName))
            bNewFile = true;
        return bNewFile;
    }

    /*!
    @fn boolean AddFileName(String sRepName, String sFileName)
    @brief Добавление имени файла в список (с конвертацией в дату)

    @param [in]sRepName  Тип отчета
    @param [in]sFileName Имя начального значения файла
    @return false - имя файла было добавлено в список, true - имя уже было в списке
*/
    private boolean AddFileName(String sRepName, String sFileName) {
        boolean bFileExist = true;
        String sDate = DateTimeClass.GetReportTime(sFileName);
        if (!sDate.isEmpty()) { // Если имя файла распознано как дата
            if (!htRepList.containsKey(sDate)) // Если дата еще не добавлялась
            {
                Vector<String> vFiles = new Vector<>();
                vFiles.add(sFileName + "_" + sRepName);
                htRepList.put(sDate, vFiles);
                bFileExist = false;
            } else {
                Vector<String> vFiles = htRepList.get(sDate);
                if (!vFiles.contains(sFileName + "_" + sRepName)) {
                    vFiles.add(sFileName + "_" + sRepName);
                    htRepList.put(sDate, vFiles);
                    bFileExist = false;
                }
                // Если в списке найден file1_, а передан для добавления file2_ в который входит file1_ - удаляем его из списка, сохраняем file2_
                if (!CheckFileExist(vFiles, sRepName, sFileName) && !vFiles.contains(sFileName + "_" + sRepName))
                {
                    vFiles.add(sFileName + "_" + sRepName);
                }
            }
        }
        return bFileExist;
    }

    private int GetLastFile(String sReportName) {
        // Если файл отчета ни разу не скачивался
        if (htRepList.isEmpty())
            return 0;
        else // В списке полученных и запрошенных файлов
        {
            int nMaxDate = 0, nDate;
            String sDate, sHexDate;

            Iterator<String> iter = htRepList.keySet().iterator();
            while (iter.hasNext()) {
                sDate = iter.next();
                sHexDate = DateTimeClass.GetFileName(sDate);
                nDate = Integer.parseInt(sHexDate, 16);
                if (nDate > nMaxDate) {
                    nMaxDate = nDate;
                }
            }
            Vector<Integer> vCurReps = new Vector<>();
            sDate = DateTimeClass.GetFileTime(String.format("%X", nMaxDate), "day");
            Vector<String> vReports = htRepList.get(sDate);
            if (vReports != null) {
                for (int n = 0; n < vReports.size(); n++) {
                    String sName = vReports.get(n);
                    if (sName.contains("_" + sReportName)) {
                        int nPos = sName.indexOf("_");
                        if (nPos != -1) {
                            sName = sName.substring(0, nPos);
                            vCurReps.add(Integer.parseInt(sName, 16));
                        }
                    }
                }
            }
            if (vCurReps.size() == 1)
                return vCurReps.get(0);
            else if (vCurReps.size() > 1) {
                nMaxDate = 0;
                for (int n = 0; n < vCurReps.size(); n++) {
                    if (vCurReps.get(n) > nMaxDate)
                        nMaxDate = vCurReps.get(n);
                }
                return nMaxDate;
            } else
                return 0;
        }
    }

    private boolean CheckFileExist(Vector<String> vFiles, String sRepName, String sFileName) {
        String sCurRep, sCurDate;
        int nPos;
        for (int n = 0; n < vFiles.size(); n++) {
            sCurRep = vFiles.get(n);
            if (sCurRep.contains(sRepName)) {
                nPos = sCurRep.indexOf("_");
                // Если в списке найден файл с более поздним именем - удаляем его из списка
                if (nPos != -1) {
                    sCurDate = sCurRep.substring(0, nPos);
                    long lCurDate = Long.parseLong(sCurDate, 16);
                    long lFileDate = Long.parseLong(sFileName, 16);
                    if (lCurDate > lFileDate) {
                        vFiles.remove(n);
                        return false;
                    } else
                        return true;
                }
            }
        }
        return false;
    }

    /*!
    @fn void SaveBinFile(String sDevSerial, String sCreateDate, String sStationVoltage, String sConnectionName, String sFileName, byte [] bData, boolean bSumRep)
    @brief Сохранение бинарного файла

    @param [in]sDevSerial - входное значение серийного номера прибора
    @param [in]sCreateDate - входное значение даты файла
    @param [in]sStationVoltage - входное значение напряжения
    @param [in]sConnectionName - входное значение в Name для соединения с прибором
    @param [in]sFileName - входное значение в имени файла
    @param [in]bData - входное значение данных файла
    @param [in]bSumRep - признак суммарных отчетов (сохраняются в отдельную папку)
 */
    protected void SaveBinFile(String sDevSerial, String sCreateDate, String sStationVoltage, String sConnectionName,
                               String sFileName, byte [] bData, boolean bSumRep) {
        String sPath = Folders.GetReportsDir(sDevSerial, sStationVoltage, sConnectionName) + "/" + RemoveTime(sCreateDate); // Постоянные отчеты
        if (bSumRep)
            sPath = Folders.GetSumRepDir(sDevSerial, sStationVoltage, sConnectionName) + "/" + RemoveTime(sCreateDate); // Сумморегистры
        File directory = new File(sPath);
        directory.mkdirs();
        SaveFileData(sPath + "/" + sFileName + ".bin", bData);
        wnd.AddInformation(sCreateDate + " Получен отчёт " + sFileName);
        // Если необходимо сохранять файлы - сохранение и в основную папку
        if (bCopysavedFiles) {
            sPath = Folders.GetReportsDir(sDevSerial, sStationVoltage, sConnectionName);
            SaveFileData(sPath + "/" + sFileName + ".bin", bData);
        }
    }

    /*!
    @fn String RemoveTime(String sDate)
    @brief Удаление времени файла

    @param [in]sDate - входное значение даты файла
    @return Дата без времени файла
*/
    protected String RemoveTime(String sDate) {
        if (sDate.contains(" ") && sDate.contains("-"))
        {int nPos = sDate.indexOf(" ");
            sDate = sDate.substring(0, nPos);
        }
        return sDate;
    }

    protected String GetReportFileName(String sName)
    {int nPos = sName.indexOf("_");
        if (nPos > 0)
            sName = sName.substring(0, nPos);
        return sName;
    }

    protected void AddBinData(Hashtable<String, Hashtable<String, byte []> > htBinaryData, String sDate, String sFileName, byte [] bData)
    {Hashtable<String, byte []> htCurDate = htBinaryData.get(sDate);
        if (htCurDate == null){
            htCurDate = new Hashtable<>();
            htCurDate.put(sFileName, bData);
            htBinaryData.put(sDate, htCurDate);
        }
        else
        {htCurDate.put(sFileName, bData);
        }
    }

    public void GetJournal(BinomSession ses, ReportCreator repCreator, String sPath, String sDevSerial, String sStationVoltage, String sConnectionName) throws IOException {
        String sParam;
        String sJournal;
        wnd.AddInformation("Получение журнала событий");
        XmlParser xp = new XmlParser(wnd);
        // Заполняем максимальное время
        String[] sMaxTime = new String[1];
        xp.GetMaxTimeFromFile(sPath, sMaxTime);
        // Если в основной папке журнал есть - запрашиваем все события, новее указанных
        if (sMaxTime[0] != null)
        {sParam = "http://" + ses.GetIpAddress(false) + "/journal/~event?since=" + sMaxTime[0] + "&records=500";
            sJournal = GetXml(ses, sParam);
            // Проверка и заполнение нового журнала
            xp.AddNewEvents(sPath, sJournal);
            // Генерация отчёта
            Vector<String []> vJournalData = new Vector<>();
            xp.ParseJournal(vJournalData, sJournal, Folders.GetEventsJournalDir(sDevSerial, sStationVoltage, sConnectionName) + "/EventsJournal.xml");
            repCreator.CreateJournalXml(vJournalData, Folders.GetEventsJournalDir(sDevSerial, sStationVoltage, sConnectionName) + "/EventsJournal.docx");
            vJournalData.clear();
        }
        else
        {
            // Текущее время
            String sCurDate = DateTimeClass.GetCurDateTime1();
            Vector<String []> vAllJournal = new Vector<>();
            // Запрос не позднее текущего времени (для получения времени последнего события в ДЗТ)
            sParam = "http://" + ses.GetIpAddress(false) + "/journal/~event?before=" + sCurDate + "&records=150";
            sJournal = GetXml(ses, sParam);

            int nCount = xp.GetMaxTimeFromXml(sJournal, sMaxTime);
            if (nCount > 0) { // Если в журнале ДЗТ что-нибудь есть
                // Если в основной папке и базе ничего нет
                if (vAllJournal.isEmpty())
                    xp.CreateOldEventsDoc(sJournal); // Создание файла журнала
                else
                    xp.AddOldEvents(sJournal); // Если журнал существует - добавление событий
                // Разбор полученных событий
                xp.ParseJournal(vAllJournal, sJournal, "");
            }
            if (vAllJournal.size() > 0)
            {File directory = new File(Folders.GetEventsJournalDir(sDevSerial, sStationVoltage, sConnectionName));
                directory.mkdirs();

                xp.SaveOldEventsDoc(sPath);
                // Генерация отчёта
                Vector<String []> vJournalData = new Vector<>();
                xp.ParseJournal(vJournalData, "", Folders.GetEventsJournalDir(sDevSerial, sStationVoltage, sConnectionName) + "/EventsJournal.xml");
                repCreator.CreateJournalXml(vJournalData, Folders.GetEventsJournalDir(sDevSerial, sStationVoltage, sConnectionName) + "/EventsJournal.docx");
                vJournalData.clear();
            }
        }
    }

    protected String GetFileNames(String sNames, Vector<String> vFileNames, Vector<String> vSavedList)
    {int nPos;
        String sCurName;
        // Строка с XML вида Data="9F2F6112;9F2F6A776;9F2F721BE;"
        nPos = sNames.indexOf(";");
        while (nPos != -1) {
            sCurName = sNames.substring(0, nPos);
            sNames = sNames.substring(nPos + 1);
            AddName(vFileNames, vSavedList, sCurName); // Проверка имени
            nPos = sNames.indexOf(";");
        }
        if (!sNames.isEmpty()) {
            AddName(vFileNames, vSavedList, sNames); // Проверка имени
        }
        return sNames;
    }

    private void AddName(Vector<String> vFileNames, Vector<String> vSavedList, String sCurName) {
        // Если файл есть в списке, но является последним - скачиваем повторно
        int nIndex = vSavedList.indexOf(sCurName + ".bin");
        if ((nIndex != -1) && (nIndex == vSavedList.size() - 1))
        {vFileNames.add(sCurName);
        }
        // Если файла нет в списке и он еще не добавлен
        if (!vSavedList.contains(sCurName + ".bin") && !vFileNames.contains(sCurName))
            vFileNames.add(sCurName);
    }

}
