/*
 * Formats messages with a timestamp, a header, the user name and an optional remote address, and
 * appends them to a shared FileToLog. The flag given at construction decides whether anything is
 * written. PrintLog is the only entry point and always passes an empty header.
 */
package Device;

import java.util.Calendar;

/**
 * Логгирование.
 *
 */
public class Logger 
{
	private final String sUserName;
	FileToLog LogFile;
	boolean bNeedLog;
	
	public Logger(FileToLog lf, String sName, boolean bLog)
	{
		sUserName = sName;
		LogFile = lf;
		bNeedLog = bLog;
	}
	/**
	 * Запись лога в файл.
	 * @param sText - текст сообщения.
	 * @param sHeader - заголовок сообщения.
	 * @param sRemoteAddr - удаленный адрес.
	 */
	private void WriteLog(String sText, String sHeader, String sRemoteAddr)
	{
		 // The line layout is day.month.year hour:minute:second.millis. Calendar.MONTH is
		 // zero-based, hence the +1. %02d sets only a minimum width, so the full year is printed.
		 Calendar cl = Calendar.getInstance();
		 String str = "";
		 if(sRemoteAddr.isEmpty())
			 str = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d %s[Пользователь: %s] ",
					 			cl.get(Calendar.DAY_OF_MONTH), (cl.get(Calendar.MONTH)+1), cl.get(Calendar.YEAR),
					 			cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND), cl.get(Calendar.MILLISECOND),
					 			sHeader, sUserName);
		 else
			 str = String.format("%02d.%02d.%02d %02d:%02d:%02d.%03d %s[Пользователь: %s, IP: %s] ",
					 			cl.get(Calendar.DAY_OF_MONTH), (cl.get(Calendar.MONTH)+1), cl.get(Calendar.YEAR),
					 			cl.get(Calendar.HOUR_OF_DAY), cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND), cl.get(Calendar.MILLISECOND),
					 			sHeader, sUserName, sRemoteAddr);
		 if(bNeedLog)
		 {
			 String sOut = str + sText + "\r\n";
		 
			 // LogFile must be non-null whenever logging is enabled.
			 LogFile.WriteData(sOut);
		 }
	}
	/**
	 * Записать сообщение в протокол.
	 * @param sRemoteAddr - удаленный адрес(IP).
	 * @param sText - текст сообщения.
	 */
	public void PrintLog(String sRemoteAddr, String sText)
	{
		WriteLog(sText, "", sRemoteAddr);
	}
}
