/*
 * Runs on its own thread and polls one device, or a list of devices in turn, over a BinomSession.
 * Each pass logs in, reads device parameters once to build a ReportCreator, then fetches archives,
 * energy, waveforms, the event journal, summary reports and reports as the device's flags request,
 * and logs out. Messages go to a text area and a per-device log file, while status text and
 * percentages go into a shared device table keyed by IP address in column 0. SetCommonParams must
 * run before construction because constructors copy the common settings. After each pass the loop
 * sleeps for the device timer and repeats, or ends when the timer is zero.
 */
package Device;

import Accessory.DateTimeClass;
import Accessory.FilesListXml;
import Accessory.ProgramFolders;
import Accessory.XmlParser;

import SybeRia.FilesList;
import SybeRia.Mail;
import SybeRia.ReportCreator;

import Reports.Archives;
import Reports.Energy;
import Reports.Osc;
import Reports.Reports;
import Reports.Reps;
import Reports.SumReports;
import Reports.SvgInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class BinomRep extends Thread
{
	/**
	 * dev, LogFile, ErLog and txtInformation hold the current device; in list mode run() reassigns
	 * them before each GetInfo, so AddInformation and GetSession always work for that device.
	 */
	private Device dev;
	private FileToLog LogFile;
	private FileToLog ErLog;
	private final ProgramFolders Folders;
	private final FilesList flList;
	/**
	 * Filled by flList.GetXmlFilesList and handed to Energy; it lives for the whole thread, across
	 * passes and devices.
	 */
	private final Hashtable <String, Vector<String>> htSavedXml;
	/**
	 * Holds its own copy of the common error-code list, taken at construction, so a later
	 * SetCommonParams call does not change it.
	 */
	private final Vector<Integer> vNotLogErrors;
	private final XmlParser xp;
	private final FilesListXml flXml;
	/**
	 * Reset at the start of the measurement-period step and only replaced by a parser result
	 * without an error.
	 */
	private String sMesPeriod;
	private JTextArea txtInformation;
	private JTable tblDevices;
	/**
	 * Stays -1 until a config.xml read supplies a time zone.
	 */
	private int nTimeZone;
	
	/**
	 * While null, GetInfo reads device parameters and creates it; list mode sets it back to null
	 * after each device so the next device is read afresh.
	 */
	private ReportCreator repCreator; // создание отчётов
	
	/**
	 * Set only by the latch constructor and counted down when run() returns after a single pass.
	 */
	public final CountDownLatch latch;
	
	/**
	 * When false on a pass, GetInfo loads the saved list of already-read files; it becomes true
	 * after the first sleep.
	 */
	private boolean bTimer;
	
	/**
	 * These four lists are non-null only in list mode and are parallel: index n gives the device,
	 * text area, log and error log of one device.
	 */
	private List<Device> lstDevices = null;
	private List<JTextArea> lstTextAreas = null;
	private List<FileToLog> lstLogFiles = null;
	private List<FileToLog> lstErLogs = null;
	
	// общие настройки из Report.xml: размеры логов, коды ошибок без записи в лог, почта
	private static int[] nLogSize = {10, 10};
	private static Vector<Integer> vNotLogErrorsCommon = new Vector<Integer>();
	private static Mail eMail = null;
	
	/**
	 * The array and vector are stored by reference; nSize needs at least two elements, since
	 * constructors read indices 0 and 1.
	 */
	public static void SetCommonParams(int[] nSize, Vector<Integer> vNotLogEr, Mail eml)
	{
		nLogSize = nSize;
		vNotLogErrorsCommon = vNotLogEr;
		eMail = eml;
	}
	
	/**
	 * Single-device mode with no latch; the first pass runs with bTimer false.
	 */
	public BinomRep(Device dv, JTextArea jta, JTable tbl)
	{
		latch = null;
		InitVars(dv, jta, tbl);
		
		Folders = new ProgramFolders(); // папки для логов
		flList = new FilesList(this);
		htSavedXml = new Hashtable <String, Vector<String>>();
		
		int nSize[] = new int[2];
		nSize[0] = nLogSize[0];
		nSize[1] = nLogSize[1];
		vNotLogErrors = new Vector<Integer>(vNotLogErrorsCommon);
		
		LogFile = new FileToLog(Folders.GetLogPath(dev.GetIpAddr(false)), nSize[ 0 ]);
		ErLog = new FileToLog(Folders.GetErrLogPath(dev.GetIpAddr(false)), nSize[ 1 ]);
		
		xp = new XmlParser(this);
		flXml = new FilesListXml(this, Folders.GetFilesListPath()); // сохранённый список прочитанного
		
		bTimer = false;
	}
	
	/**
	 * Single-device mode with a latch; bTimer starts true, so the first pass skips loading the
	 * saved files list.
	 */
	public BinomRep(CountDownLatch ltc, Device dv, JTextArea jta, JTable tbl)
	{
		latch = ltc;
		InitVars(dv, jta, tbl);
		
		Folders = new ProgramFolders(); // папки для логов
		flList = new FilesList(this);
		htSavedXml = new Hashtable <String, Vector<String>>();
		
		int nSize[] = new int[2];
		nSize[0] = nLogSize[0];
		nSize[1] = nLogSize[1];
		vNotLogErrors = new Vector<Integer>(vNotLogErrorsCommon);
		
		LogFile = new FileToLog(Folders.GetLogPath(dev.GetIpAddr(false)), nSize[ 0 ]);
		ErLog = new FileToLog(Folders.GetErrLogPath(dev.GetIpAddr(false)), nSize[ 1 ]);
		
		xp = new XmlParser(this); // парсинг xml
		flXml = new FilesListXml(this, Folders.GetFilesListPath()); // сохранённый список прочитанного
		
		bTimer = true;
	}
	
	/**
	 * List mode: lstTA must have at least as many entries as lst, because entry n of each is
	 * paired. dev and txtInformation stay null until run() assigns them.
	 */
	public BinomRep(List<Device> lst, List<JTextArea> lstTA, JTable tbl)
	{
		latch = null;
		InitVars(null, null, tbl);
		
		Folders = new ProgramFolders(); // папки для логов
		flList = new FilesList(this);
		htSavedXml = new Hashtable <String, Vector<String>>();
		
		vNotLogErrors = new Vector<Integer>(vNotLogErrorsCommon);
		
		xp = new XmlParser(this); // парсинг xml
		flXml = new FilesListXml(this, Folders.GetFilesListPath()); // сохранённый список прочитанного
		
		// списки по устройствам
		lstDevices = new ArrayList<Device>(lst.size());
		lstTextAreas = new ArrayList<JTextArea>(lst.size());
		lstLogFiles = new ArrayList<FileToLog>(lst.size());
		lstErLogs = new ArrayList<FileToLog>(lst.size());
		
		int nSize[] = new int[2];
		nSize[0] = nLogSize[0];
		nSize[1] = nLogSize[1];
		for( int n = 0; n < lst.size(); ++n )
		{
			Device device = lst.get(n);
			lstDevices.add(device);
			lstTextAreas.add(lstTA.get(n));
			
			// After the loop LogFile and ErLog point at the last device's logs; run() reassigns
			// them per device anyway.
			LogFile = new FileToLog(Folders.GetLogPath(device.GetIpAddr(false)), nSize[ 0 ]);
			lstLogFiles.add(LogFile);
			
			ErLog = new FileToLog(Folders.GetErrLogPath(device.GetIpAddr(false)), nSize[ 1 ]);
			lstErLogs.add(ErLog);
		}
		
		bTimer = false;
	}
	
	private void InitVars(Device dv, JTextArea jta, JTable tbl)
	{
		dev = dv;
		txtInformation = jta;
		tblDevices = tbl;
		sMesPeriod = "";
		nTimeZone = -1;
		repCreator = null;
	}
	
	/**
	 * The timer is read in seconds from the device, or from the first list entry for all devices;
	 * "60" gives 60000 ms, and an empty list gives 0, so run() makes one pass and returns.
	 */
	public void run()
	{
		int nRequestTime = 0;
		if( lstDevices == null ) // одно устройство
		{
			// Integer.parseInt throws NumberFormatException if the timer text is not a whole
			// number, which ends the thread.
			nRequestTime = 1000 * Integer.parseInt( dev.GetTimer() );
		}
		else
		{
			if( !lstDevices.isEmpty() )
			{
				nRequestTime = 1000 * Integer.parseInt( lstDevices.get( 0 ).GetTimer() );
			}
		}
		while( true )
		{
			if( lstDevices != null )
			{
				for( int n = 0; n < lstDevices.size(); ++n )
				{
					dev = lstDevices.get( n );
					txtInformation = lstTextAreas.get(n);
					LogFile = lstLogFiles.get(n);
					ErLog = lstErLogs.get(n);
					
					GetInfo(bTimer);
					
					repCreator = null; // для каждого нового счётчика	
				}
			}
			else
			{
				GetInfo(bTimer);
			}
			// A zero timer means a one-shot poll: release the latch if any and stop the thread.
			if( nRequestTime == 0 )
			{
				if( latch != null )
				{
					latch.countDown();
				}
				return;
			}
			
			AddInformation("Запуск таймера");
			
			Sleep(nRequestTime);
			bTimer = true;
		}
	}
	
	public void SetTimer( boolean bVal )
	{
		bTimer = bVal;
	}
	
	/**
	 * The parameter shadows the field, so a pass uses the value passed in even if SetTimer changes
	 * the field meanwhile.
	 */
	private void GetInfo(boolean bTimer)
	{
		BinomSession ses = GetSession(dev);
		if( ses == null )
			return;
		if(bTimer)
			AddInformation("Опрос по таймеру");
		
		final boolean bCopySavedFiles = false; // сохранение старых файлов
		try
		{
			// чтение параметров счётчика //
			if( repCreator == null )
			{
				// If parameters cannot be read, the session is closed and the row is marked done,
				// so CheckClose can still end the program.
				if( !ReadDevParams(ses, flList) )
				{
					ses.Logout(); // выход из сессии
					SetCurDescription(dev.GetIpAddr(false), "Выполнено.");
					return;
				}
			}
			if( !bTimer ) // заполнение списков прочитанного при запуске
				flXml.ReadFilesList(flList, null, "", dev.m_sDevSerial);
			
			String sPath = "";
			flXml.SetFileListDate(flList, dev.m_sDevSerial);
			
			boolean bLoaDuty = false;
			boolean bVtnParam = false;
			if( dev.GetArchives() ) // чтение вирт.архива и актуальных данных
			{
				AddInformation("GetArchives");
	
				Archives arc = new Archives(this, repCreator);
	
				Vector<String> vArchiv = new Vector<String>();
				Vector<String> vArcNames = new Vector<String>();
	
				// One-element arrays act as out parameters for the Vtn flag and the time zone.
				boolean[] bVtnPar = new boolean[1];
				int[] nTmZone = new int[1];
				bLoaDuty = arc.GetConfigXml(ses, dev.vArchNames, vArchiv, vArcNames, dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName, bVtnPar, nTmZone);
				bVtnParam = bVtnPar[0];
				nTimeZone = nTmZone[0];
	
				//чтение актуальных данных
				sPath = Folders.CreateCurDataDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
				arc.GetTodayArchives(ses, sPath, dev.vCurDataNames);
	
				// When reports are enabled, SVG info is left to that step.
				if( !dev.GetReports() ) // при получении отчётов SvgInfo здесь не вызывается
				{
					SvgInfo si = new SvgInfo();
					si.GetSvgInfo(ses, dev, null);
					si = null;
				}
	
				//чтение вирт.архива
				arc.GetArchives(ses, dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName,
						dev.GetArchivesQueryDepth(), dev.GetArchivesSaveDepth(), dev.vArchNames, vArchiv, vArcNames);
	
				vArchiv.clear();
				vArcNames.clear();
				arc = null;
			}
			
			if( dev.GetEnergy() )
			{
				AddInformation("Получение архива и учёта энергии");
				sPath = Folders.GetEnergyDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
				flList.GetXmlFilesList( htSavedXml, dev.m_sDevSerial, sPath ); // список прочитанного
				
				Energy en = new Energy(this, repCreator, flList, htSavedXml, xp);
				en.GetEnergy(ses, dev.vChanNums, sPath, dev.GetEnergyQueryDepth(), dev.m_sDevSerial, dev.m_sConnectionName);
				en = null;
			}
			
			sMesPeriod = ""; // период измерений
			
			// The configuration is fetched again here to get the measurement period; a result that
			// is empty or contains "Ошибка" leaves sMesPeriod empty.
			String sConf = GetXml(ses, "http://" + ses.GetIpAddress(false) + "/~cfg_ask_xml?type=cfg"); // чтение конфигурационного файла
			String sRet = xp.ReadCfgXml(sConf); // получить период измерений
			if( !sRet.isEmpty() && !sRet.contains("Ошибка") )
				sMesPeriod = sRet;
			
			if( dev.GetWaveform() )
			{
				// When archives were read, bLoaDuty and nTimeZone already came from
				// Archives.GetConfigXml; otherwise config.xml is fetched here.
				if( !dev.GetArchives() )
				{
					SetCurDescription(dev.GetIpAddr(false), "Получение config.xml");
					
					boolean[] bLd = new boolean[2];
					nTimeZone = GetConfigXml(ses, null, null, null,
							dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName, bLd); // чтение настроек
					bLoaDuty = bLd[0];
				}
				
				sPath = Folders.GetWaveformsDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
				Osc osc = new Osc(this, flList);
				osc.GetOsc(ses, sPath, dev.m_sDevSerial,
						dev.GetWaveformQueryDepth(), dev.GetMakeComtrade(), nTimeZone);
				osc = null;
			}
			
			if( dev.GetJournal() )
			{
				Reports rp = new Reports(this);
				// This journal path is then passed to SumReports and Reps; it is empty when the
				// journal is disabled.
				sPath = Folders.GetEventsJournalDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName) + "/EventsJournal.xml";
				rp.GetJournal(ses, repCreator, sPath, dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
				rp = null;
			}
			else
				sPath = "";
			
			if( dev.GetSumReports() )
			{
				AddInformation("Получение суммарных отчётов");
				SumReports rep = new SumReports(this, flList, repCreator, bCopySavedFiles);
				rep.GetSumReports(ses, dev, sPath, bTimer);
				rep = null;
			}
			
			if( dev.GetReports() )
			{
				// Same fallback as for waveforms; if waveforms were enabled too, config.xml is
				// fetched a second time in the same pass.
				if( !dev.GetArchives() )
				{
					SetCurDescription(dev.GetIpAddr(false), "Получение config.xml");
					
					boolean[] bLd = new boolean[2];
					nTimeZone = GetConfigXml(ses, null, null, null,
							dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName, bLd); // чтение настроек
					bLoaDuty = bLd[0];
				}
				
				AddInformation("Получение отчётов");
				Reps rep = new Reps(this, flList, repCreator, sMesPeriod, eMail, nTimeZone);
				rep.GetReports(ses, dev, sPath, bTimer, bLoaDuty, bVtnParam);
				rep = null;
			}
			
			ses.Logout(); // выход из сессии
		}
		catch( IOException e )
		{
			AddInformation("Потеря связи");
			SetCurProgress(dev.GetIpAddr(false), 0);
			ses.Logout(); // выход из сессии
		}
		AddInformation("Выполнено.");
		SetCurDescription(dev.GetIpAddr(false), "Выполнено.");
	}
	
	/**
	 * Reads vars.sht parameters through DeviseParam and builds the ReportCreator from the
	 * filled-in device fields; it returns true without work if one already exists.
	 */
	private boolean ReadDevParams( BinomSession ses, FilesList flList ) throws IOException
	{
		if( repCreator == null )
		{
			DeviseParam param = new DeviseParam(this);
			if( !param.GetDevParams(ses, flList, dev) )
			{
				AddInformation("Ошибка чтения файла vars.sht. Завершение работы.");
				return false;
			}
			repCreator = new ReportCreator(this, dev.m_sDevSerial, dev.m_nDevMainstype, dev.m_sDevType, ses.GetIpAddress(false));
		}
		
		return true;
	}
	
	/**
	 * An interruption only writes its message; the loop then continues with the next pass.
	 */
	private void Sleep( long lTime )
	{
		try
		{
		    Thread.sleep(lTime);
		}
		catch( InterruptedException e )
		{
			AddInformation( e.getMessage() );
		}
	}
	
	/**
	 * Returns the time zone from ReadConfigXml, or -1 when the device sends an empty reply, in
	 * which case nothing is saved and bLoaDuty is left unchanged.
	 */
	private int GetConfigXml(BinomSession ses, Vector<String> vArchNames, Vector<String> vArchiv,
			Vector<String> vArcNames, String sDevSerial, String sStationVoltage, String sConnectionName, boolean[] bLoaDuty) throws IOException
	{
		AddInformation("Загрузка config.xml");
		String sParam = "http://" + ses.GetIpAddress( false ) + "//~cfg_ask_xml?type=cfg";
		String sCfg = ses.GetPostReq(sParam);
		if( !sCfg.isEmpty() )
		{
			String sCfgPath = Folders.CreateArchiveDir( sDevSerial, sStationVoltage, sConnectionName, "" ) + "/config.xml";
			SaveConfigXml(sCfgPath, sCfg);
			return xp.ReadConfigXml( vArchNames, vArchiv, vArcNames, sCfg, bLoaDuty );
		}
		return -1;
	}
	
	/**
	 * An existing config.xml is kept, so only the first copy fetched for a folder is written.
	 */
	private void SaveConfigXml(String sCfgPath, String sXml)
	{
		File file = new File(sCfgPath);
		if( !file.exists() ) // Не перезаписываем config.xml
		{
			new FileToLog(this, sCfgPath, sXml, false);
		}
	}
	
	/**
	 * Returns null after a failed login and marks the row, so GetInfo skips the device for this
	 * pass.
	 */
	private BinomSession GetSession(Device dev)
	{
		BinomSession ses = new BinomSession(dev, LogFile, dev.GetNeedLog(), ErLog, dev.GetSocketTimeout(), vNotLogErrors);
		
		System.out.println("Новая сессия: " + dev.GetIpAddr(false));
		AddInformation("Новая сессия: " + dev.GetIpAddr(false));
		if( !ses.Login() )
		{
			System.out.println("Неудачная авторизация");
			AddInformation("Неудачная авторизация");
			SetCurDescription(dev.GetIpAddr(false), "Неудачная авторизация");
			return null;
		}
		
		return ses;
	}
	
	private String GetXml( BinomSession ses, String sParam ) throws IOException
	{
		return ses.GetHtmlData( sParam );
	}
	
	/**
	 * Each message is timestamped, shown and written to the current device's log, and the text
	 * area is trimmed to about 30 lines.
	 */
	public void AddInformation( String sText )
	{
		String str = DateTimeClass.GetCurDateTime() + " ";
		txtInformation.append(str + sText + "\r\n");
		LogFile.WriteData(str + sText + "\r\n");
		
		CheckLinesCount(30);
		
		int nPos = GetPos();
		// Puts the caret at the start of the last line; since each message ends with a line break,
		// the last line is usually empty and the caret lands at the end.
		txtInformation.setCaretPosition( txtInformation.getDocument().getLength() - nPos );
	}
	
	/**
	 * Returns the length of the last line, or 0 when there are no lines or an offset is invalid.
	 */
	private int GetPos()
	{
		int nLines = txtInformation.getLineCount();
		if( nLines == 0 )
			return 0;
		String text = txtInformation.getText();
		try
		{
			int offset = txtInformation.getLineStartOffset(nLines -1);
			int offset2 = txtInformation.getLineEndOffset(nLines - 1);
			String str = text.substring(offset, offset2);
			return str.length();
		}
		catch( BadLocationException e )
		{
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Removes only the first line per call, so a message with several line breaks can leave more
	 * than nLinesCount lines for a while.
	 */
	private void CheckLinesCount(int nLinesCount) // Оставляем nLinesCount строк
	{
		int nLines = txtInformation.getLineCount();
		
		if( nLines > nLinesCount )
		{
			try
			{
				int nEnd = txtInformation.getLineEndOffset( 0 );
				txtInformation.replaceRange( "", 0, nEnd );
			}
			catch( BadLocationException e )
			{
				PrintException( "CheckLinesCount", "BadLocationException", e.getMessage() );
			}
		}
	}
	
	/**
	 * Finds the row whose column 0 matches the IP case-insensitively, writes the status into
	 * column 1, then checks whether the program should exit.
	 */
	public synchronized void SetCurDescription(String sIpAdr, String sDescr)
	{
		for( int i = 0 ; i < tblDevices.getRowCount() ; i++ )
		{
			String sAdr = tblDevices.getValueAt(i, 0).toString();
			if( sIpAdr.compareToIgnoreCase(sAdr) == 0 )
			{
				tblDevices.setValueAt(sDescr, i, 1);
				break;
			}
		}
		CheckClose();
	}
	
	/**
	 * Exits the whole JVM once the device asks to close and every row's status is "Выполнено.",
	 * "Не опрашивается." or "Неудачная авторизация"; any other status keeps it running.
	 */
	private void CheckClose()
	{
		if( dev.GetCloseProgram() == false )
			return;
		for( int i = 0 ; i < tblDevices.getRowCount() ; i++ )
		{
			String str = tblDevices.getValueAt(i, 1).toString();
			if( (str.compareTo("Выполнено.") != 0) && (str.compareTo("Не опрашивается.") != 0) &&
					(str.compareTo("Неудачная авторизация") != 0))
				return;
		}
		System.exit(0);
	}
	
	/**
	 * Writes the value with a percent sign into column 2 of the matching row; with no matching row
	 * nothing changes.
	 */
	public synchronized void SetCurProgress(String sIpAdr, int nValue)
	{
		for( int i = 0 ; i < tblDevices.getRowCount() ; i++ )
		{
			String sAdr = tblDevices.getValueAt(i, 0).toString();
			if( sIpAdr.compareToIgnoreCase(sAdr) == 0 )
			{
				tblDevices.setValueAt(nValue + "%", i, 2);
				break;
			}
		}
	}
	
	/**
	 * Writes to the current log file only, not to the text area.
	 */
	public synchronized void PrintException( String FunctionName, String sException, String sDescription )
	{
		String str = DateTimeClass.GetCurDateTime() + " ";
		String sText = "Catch: " + FunctionName + ", " + sException + ", " + sDescription;
		LogFile.WriteData(str + sText + "\r\n");
	}
}
