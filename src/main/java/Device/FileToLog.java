/*
 * Writes text and binary data to files in three modes, each chosen by a constructor. The
 * size-limited log appends to its file, and on reaching the limit it renames the file to path.old
 * and starts a fresh one. The one-shot constructors write a string or a StringBuffer and close the
 * file at once. Binary mode keeps a stream open for WriteBinaryData until CloseBinaryFile. Static
 * helpers save and restore a table of mail addresses with file lists in a line-based text file. In
 * log mode, errors print stack traces; in the other modes, they go to BinomRep when one was given.
 */
package Device;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class FileToLog 
{
	private BinomRep wnd = null;
	private File file;
	private FileOutputStream LogFile = null;
	private long lMaxFileSize;
	private String sFilePath;
	private FileOutputStream FileStrmBinData = null;
	/**
	 * Конструктор для файла лога.
	 * @param sPath - путь+имя.
	 * @param nLogSize - размер файла лога в мегабайтах.
	 */
	public FileToLog(String sPath, int nLogSize)
	{
		sFilePath = sPath;
		// The product is computed in int and then widened, e.g. 10 gives 10485760 bytes. It fits
		// only for nLogSize up to 2047.
		lMaxFileSize = nLogSize*1024*1024;	
		try 
		{
			file = new File(sFilePath);
			if(!file.exists())
			{
				file.createNewFile();
				LogFile = new FileOutputStream(file);				
			}
			else
			{			
				LogFile = new FileOutputStream(file, true);		
				// Three blank lines separate sessions only when the existing file is kept. A
				// rotated file starts directly with the start marker.
				if(!CheckFileSize())
					WriteFile("\r\n\r\n\r\n");
			}
			WriteFile("Начало работы.\r\n");
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public FileToLog(BinomRep Wn, String sPath, String sData, boolean bBinData)
	{
		wnd = Wn;
		try 
		{
			File fXml = new File(sPath);
			fXml.createNewFile();
			// createNewFile does nothing if the file exists. Opening FileOutputStream without
			// append then truncates it, so earlier content is replaced in both branches.
			if(bBinData)
				FileStrmBinData = new FileOutputStream(fXml);
			else
			{
				try(FileOutputStream LgFile = new FileOutputStream(fXml))
				{
					// getBytes uses the platform default charset.
					LgFile.write(sData.getBytes());
					LgFile.flush();
				}
			}
			
		} 
		catch (FileNotFoundException e) 
		{
			PrintException("FileToLog FileToLog", "FileNotFoundException", e.getMessage());
		} 
		catch (IOException e)
		{
			PrintException("FileToLog FileToLog", "IOException", e.getMessage());
		}
	}
	
	public FileToLog(BinomRep Wn, String sPath, StringBuffer sBuffer)
	{
		wnd = Wn;
		try 
		{
			File fXml = new File(sPath);
			fXml.createNewFile();
			try(BufferedWriter writer = new BufferedWriter(new FileWriter(fXml)))
			{
				writer.write(sBuffer.toString());
				writer.flush();
			}
		} 
		catch (FileNotFoundException e) 
		{
			PrintException("FileToLog FileToLog", "FileNotFoundException", e.getMessage());
		} 
		catch (IOException e)
		{
			PrintException("FileToLog FileToLog", "IOException", e.getMessage());
		}
	}
	
	/**
	 * Needs the binary-mode constructor. Otherwise, and for an empty array, the problem is
	 * reported and nothing is written. A null array throws NullPointerException.
	 */
	public void WriteBinaryData(byte[] bData)
	{
		if(FileStrmBinData == null || bData.length == 0)
		{
			PrintException("FileToLog WriteBinaryData", " ", "FileStrmBinData = null || bData.length = 0");
			return;
		}
		
		try 
		{
			FileStrmBinData.write(bData);
		} 
		catch (IOException e) 
		{
			PrintException("FileToLog WriteBinaryData", "IOException", e.getMessage());
		}
		
	}
	
	/**
	 * The stream field is not cleared, so later WriteBinaryData calls raise IOException, which is
	 * reported through PrintException.
	 */
	public void CloseBinaryFile()
	{
		if(FileStrmBinData == null)
		{
			PrintException("FileToLog CloseBinaryFile", " ", "FileStrmBinData = null");
			return;
		}
		
		try {
			FileStrmBinData.flush();
			FileStrmBinData.close();
		} catch (IOException e)
		{
			PrintException("FileToLog CloseBinaryFile", "IOException", e.getMessage());
		}
	}
	
	/**
	 * Запись в файл стоки.
	 * @param sText - строка для записи.
	 */
	private void WriteFile(String sText)
	{
		// A flush after every write passes each line to the operating system at once.
		if(LogFile == null) return;
		try 
		{
			LogFile.write(sText.getBytes());
			LogFile.flush();
		}
		catch (IOException e)
		{
			PrintException("FileToLog WriteFile", "IOException", e.getMessage());
		} 	
	}
	
	/**
	 * Записать данные в файл.
	 * @param sText
	 */
	public synchronized void WriteData(String sText)
	{
		CheckFileSize();
		WriteFile(sText);
	}
	
	/**
	 * Проверить, не превышен ли максимальный размер файла лога.
	 * @return  - true если используется новый файл, false - используется текущий.
	 */
	private boolean CheckFileSize()
	{
		// The size check runs before the write, so a file can pass the limit by one message.
		// Example: with a 1 MB limit, 1048000 bytes plus a 1000-byte line leaves 1049000, and
		// rotation happens on the next call.
		if(LogFile == null) return false;
		boolean bRes = false;
		try 
		{
			FileChannel fc = LogFile.getChannel();
			long lFileSize = fc.size();
			if(lFileSize >= lMaxFileSize)
			{
				LogFile.close();
				File OldFile = new File(sFilePath + ".old");
				OldFile.delete();
				// The field file still holds the original path, so after the rename it names the
				// new empty file.
				file.renameTo(new File(sFilePath + ".old"));
				file.createNewFile();
				LogFile = new FileOutputStream(file);
				bRes = true;
			}	
			
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bRes;			
	}
	
	//статические методы
	/**Записать список файлов и почтовых адресов в указанный файл
	 * @param sPath Указанный файл
	 * @param htFilesList Почтовые адреса и списки файлов
	 */
	public static void MailToFile(String sPath, Hashtable<String, Vector<String> > htFilesList)
	{
		// Each address is followed by its file paths, one per line with CRLF. Any existing file is
		// overwritten. Groups follow the Hashtable iteration order, which is unspecified.
		File fMail = new File(sPath);
		try(FileOutputStream Stream = new FileOutputStream(fMail)) // файл создаётся при открытии
		{
			Iterator<Map.Entry<String, Vector<String> > > iter = htFilesList.entrySet().iterator();
			while(iter.hasNext())
			{				
				Map.Entry<String, Vector<String> > entry = iter.next();
				
				//writing mail
				String sMailAdr = entry.getKey() + "\r\n";
				Stream.write(sMailAdr.getBytes());
				
				//writing files
				Vector<String> vList = entry.getValue();
				for(int n = 0; n < vList.size(); n++)
				{
					String sPathToFile = vList.get(n) + "\r\n";
					Stream.write(sPathToFile.getBytes());
				}
			}
			Stream.flush();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reverses MailToFile: a line containing "@" starts a new group, and other non-empty lines
	 * join the current group. Lines before the first address are dropped. A repeat of the current
	 * address, ignoring case, continues the same group. A later repeat replaces the earlier entry.
	 * Only the last group must be non-empty to be stored. On IOException the file is kept.
	 */
	public static void ReadMailFile(String sPath, Hashtable<String, Vector<String>> htFilesList)
	{
		File fl = new File(sPath);
		if(!fl.exists()) return;			
		try(FileInputStream fstream = new FileInputStream(sPath);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream)))
		{
			String strLine = "";
			String sMailAdr = "";
			Vector<String> vFiles = null;
			
			while ((strLine = br.readLine()) != null) 
			{
				if(strLine.contains("@"))
				{
					if(sMailAdr.compareToIgnoreCase(strLine) != 0)
					{
						if(vFiles != null)
						{
							htFilesList.put(sMailAdr, vFiles);
						}
						sMailAdr = strLine;
						vFiles = new Vector<String>();
						continue;
					}
				}
				else
				{
					if(!strLine.isEmpty() && vFiles != null)
						vFiles.add(strLine);
				}
			}
			
			if( !sMailAdr.isEmpty() && vFiles != null && vFiles.size() > 0)
			{
				htFilesList.put(sMailAdr, vFiles);
			}
			
			// Closing before delete lets the deletion succeed on systems that refuse to delete
			// open files. The second close by try-with-resources has no effect.
			br.close();
			fstream.close();
			fl.delete();
		}
		catch (IOException e)
		{
			System.out.println("Ошибка");
		}
		
	}
	
	private void PrintException(String FunctionName, String sException, String sDescription)
	{
		// Log-mode instances have no BinomRep, so these reports are dropped.
		if(wnd != null)
			wnd.PrintException(FunctionName, sException, sDescription);
	}
}
