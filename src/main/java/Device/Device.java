package Device;

import java.util.Vector;

// Класс содержит настройки устройства
public class Device {
	
	private String m_sTimer;							// Таймер
    private final int m_nRetriesCount;					// Количество попыток повторной отправки запроса
    private final String m_sEnergyQueryDepth;			// Глубина опроса, ч
    private final int m_nWaveformQueryDepth;			// Глубина опроса осциллограмм, д
    private final int m_nArchivesQueryDepth;			// Глубина опроса, д
    private final int m_nArchivesSaveDepth;				// Срок хранения логов, д
    private final int m_nSumRepQueryDepth;				// Глубина опроса сводных отчетов, д
    private final int m_nSumRepSaveDepth;				// Срок хранения логов, д
    private final int m_nReportQueryDepth;				// Глубина опроса отчетов, д
    private final int m_nReportSaveDepth;				// Срок хранения отчетов, д
    
    private final String m_sAlias;						// Имя устройства Binom
    private final String m_sIpAddress;					// Ip-адрес устройства Binom
    private final String m_sLogin; 						// Логин
    private final String m_sPassword;					// Пароль
    public boolean m_bGetEnergy;						// Требуется получение графика энергии
    public boolean m_bGetArchives;						// Требуется получение архивов
    public boolean m_bGetReports;						// Требуется получение отчетов
    public boolean m_bGetWaveform;						// Требуется получение осциллограмм
    public boolean m_bGetSumReports;					// Требуется получение сводных отчетов
    public boolean m_bGetJournal;						// Требуется получение журнала событий
    public boolean m_bSendMail;							// Требуется отсылка почты после сбора данных
    
    private final boolean m_bNeedLog;					// Требуется запись лога
    private final boolean m_bCloseProgram;				// Закрывать программу после опроса
    private final boolean m_bDownloadFiles;				// Закачивать файлы о работе программы
    private final boolean m_bSaveAllReports;			// Сохранять все отчеты или текущие
    public boolean m_bSaveBin;		    	    		// Сохранять данные в бинарном виде
    
    public String m_sStationVoltage;					// Напряжение на станции
    public String m_sConnectionName;					// Имя присоединения
    public String m_sDevType;							// Тип устройства
    public String m_sDevSerial;							// Серийный номер
    public int m_nDevMainstype;							// Тип отчета осциллограммы
    public float m_fVoltage;				    		// Напряжение на шине
    public float m_fCurrency;				    		// Ток первичный
    public Vector< String > vArchNames;					// Наименования архивов
    public Vector< String > vCurDataNames;				// Наименования текущих данных
    private final int m_nSocketTimeout;					// Таймаут соединения
    private final boolean m_bMakeComtrade;				// Формировать коммтрейд из данных осциллограмм
    public final Vector< Integer > vChanNums;	
	
    public Device(String sTmr, int nRetriesCount, String sEnergyQueryDepth, int nWaveformQueryDepth,
    				int nArchivesQueryDepth, int nArchivesSaveDepth, int nSumRepQueryDepth, int nSumRepSaveDepth, 
    				int nReportQueryDepth,	int nReportSaveDepth, boolean bNeedLog, boolean bSaveAllReports, 
    				boolean bCloseProgram, boolean bDownloadFiles, String sIpAddress, 
    				String sLogin, String sPassword, Vector<String> vArchNames, Vector<String> vCurDataNames, 
    				Vector<Integer> vChanNums, int nSocketTimeout, boolean bMakeComtrade) {
    	
    	m_sAlias			= "";
    	m_sTimer 			= sTmr;
    	m_nRetriesCount		= nRetriesCount;
    	m_sEnergyQueryDepth		= sEnergyQueryDepth;
    	m_nWaveformQueryDepth	= nWaveformQueryDepth;
    	m_nArchivesQueryDepth	= nArchivesQueryDepth;
    	m_nArchivesSaveDepth	= nArchivesSaveDepth;
    	m_nSumRepQueryDepth	= nSumRepQueryDepth;
    	m_nSumRepSaveDepth	= nSumRepSaveDepth;
    	m_nReportQueryDepth	= nReportQueryDepth;
    	m_nReportSaveDepth	= nReportSaveDepth;
    	
    	m_bNeedLog 			= bNeedLog;
    	m_bSaveAllReports	= bSaveAllReports;
    	m_bCloseProgram		= bCloseProgram;
    	m_bDownloadFiles	= bDownloadFiles;
    	m_sIpAddress		= sIpAddress;
    	m_sLogin 			= sLogin;
    	m_sPassword			= sPassword;
    
    	this.vArchNames = new Vector<>(vArchNames.size());
    	
    	for(String Name : vArchNames)
    		this.vArchNames.add(Name);
    	
    	this.vCurDataNames = new Vector<>(vCurDataNames.size());
    	
    	for(String Name : vCurDataNames)
    		this.vCurDataNames.add(Name);
    	
    	this.vChanNums = new Vector<>(vChanNums.size());
    	
    	for(int Num : vChanNums)
    		this.vChanNums.add(Num);
    	
    	this.m_nSocketTimeout = nSocketTimeout;
    	this.m_bMakeComtrade = bMakeComtrade;
    	
    	m_bSendMail = false;
    	m_bGetEnergy = false;
    	m_bGetArchives = false;
    	m_bGetReports = false;
    	m_bGetWaveform = false;
    	m_bGetSumReports = false;
    	m_bGetJournal = false;
    	m_bSaveBin = false;
    	
    	m_sStationVoltage = "";
    	m_sConnectionName = "";
    	m_sDevType	= "";
    	m_sDevSerial = "";
    	m_nDevMainstype	= 0;
    	m_fVoltage = 0.0f;
    }
    
    // Вернуть наличие флага SendMail
    public boolean GetSendMail() {
    	return m_bSendMail;
    }
    
   	// Вернуть количество попыток повторной отправки запроса
    public int GetRetriesCount() {
    	return m_nRetriesCount;
    }
   	
   	// Вернуть наличие флага опроса энергии
   	public boolean GetEnergy() {
   		return m_bGetEnergy;
   	}
   	
    // Вернуть наличие флага опроса архивов
   	public boolean GetArchives() {
   		return m_bGetArchives;
   	}
   	
    // Вернуть наличие флага опроса отчетов
   	public boolean GetReports() {
   		return m_bGetReports;
   	}
   	
    // Вернуть наличие флага опроса осциллограмм
   	public boolean GetWaveform() {
   		return m_bGetWaveform;
   	}
   	
    // Вернуть наличие флага опроса сводных отчетов
   	public boolean GetSumReports() {
   		return m_bGetSumReports;
   	}
    
    // Вернуть наличие флага опроса журнала событий
   	public boolean GetJournal() {
   		return m_bGetJournal;
   	}
   	
	// Вернуть таймер
    public String GetTimer() {
    	return m_sTimer;
    }

   	// Установить таймер в нуль
    public void SetTimer0() {
    	m_sTimer = "0";
    }

   	// Вернуть глубину опроса графика энергии
    public String GetEnergyQueryDepth() {
    	return m_sEnergyQueryDepth;
    }

	// Вернуть глубину опроса осциллограмм
    public int GetWaveformQueryDepth() {
    	return m_nWaveformQueryDepth;
    }

	// Вернуть глубину опроса
    public int GetArchivesQueryDepth() {
    	return m_nArchivesQueryDepth;
    }

	// Вернуть срок хранения логов
    public int GetArchivesSaveDepth() {
    	return m_nArchivesSaveDepth;
    }

	// Вернуть глубину опроса сводных отчетов
    public int GetSumRepQueryDepth() {
    	return m_nSumRepQueryDepth;
    }

	// Вернуть срок хранения логов сводных отчетов
    public int GetSumRepSaveDepth() {
    	return m_nSumRepSaveDepth;
    }

	// Вернуть глубину опроса
    public int GetReportQueryDepth() {
    	return m_nReportQueryDepth;
    }
    
	// Вернуть срок хранения отчетов
    public int GetReportSaveDepth() {
    	return m_nReportSaveDepth;
    }

	// Вернуть Ip-адрес устройства с портом или без него
    public String GetIpAddr(boolean bDir) {
    	
    	if(!bDir)
    		return m_sIpAddress;
    	
    	String sAdr = m_sIpAddress;
    	
    	if(m_sIpAddress.contains(":")) {
    		int nPos = m_sIpAddress.indexOf(":");
    		sAdr = m_sIpAddress.substring(0, nPos);
    	}
    	    	
    	return sAdr;
    }
    
    // Вернуть имя устройства Binom
    public String GetAlias() {
    	return m_sAlias;
    }
    
	// Вернуть логин
    public String GetLogin() {
    	return m_sLogin;
    }
    
	// Вернуть пароль
    public String GetPassword() {
    	return m_sPassword;
    }
    
	// Вернуть признак необходимости сохранения бинарных данных
    public boolean GetSaveBin() {
    	return m_bSaveBin;
    }
    
	// Вернуть признак необходимости сохранения лога
    public boolean GetNeedLog() {
    	return m_bNeedLog;
    }
    
   	// Вернуть признак сохранения всех отчетов или только текущих
    public boolean GetSaveAllReports() {
   		return m_bSaveAllReports;
   	}
    
    // Вернуть признак закрытия программы после опроса
    public boolean GetCloseProgram() {
    	return m_bCloseProgram;
    }
    
    // Вернуть признак закачки файлов о работе программы после опроса
    public boolean GetDownloadFiles() {
    	return m_bDownloadFiles;
    }
    
    // Вернуть таймаут соединения
    public int GetSocketTimeout() {
    	return m_nSocketTimeout;
    }
    
    // Вернуть признак формирования файлов коммтрейд
    public boolean GetMakeComtrade() {
    	return m_bMakeComtrade;
    }
}
