/*
 * Scans per-device report folders on disk, deletes reports and summary archives older than the
 * device's save depth, and keeps an in-memory index of .bin file names per device serial and date.
 * GetFilesList walks one folder and hands each file to AddFilesDeleteOld. That method takes the
 * date from the file name, can record four .bin names through AddBinFile, and then calls
 * DeleteOldReports. FileExist queries the same index. The remaining methods copy directory
 * entries, XML file names and Word report names into collections the caller supplies.
 */
package SybeRia;

import Accessory.DateTimeClass;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.Device;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class FilesList
{
	/**
	 * Receives every status line about deleted files and folders, and about failed deletions.
	 */
	private final BinomRep wnd;
	
	/**
	 * Maps serial to date to .bin file names; it is static, so it is shared by all instances.
	 */
	private static Hashtable<String, Hashtable<String, Vector<String>>> htSavedFiles;
	
	public FilesList(BinomRep wn)
	{
		wnd = wn;
		// Each new instance replaces the static index, which drops whatever an earlier instance
		// recorded.
		htSavedFiles = new Hashtable<String, Hashtable<String, Vector<String>>>();
	}
	
	public void GetFilesList(Device dev, String sCurDevPath, boolean bAddToList)
	{
		File fReport = new File(sCurDevPath);
		File fReportsList[] = fReport.listFiles();
		// listFiles returns null when the path is not a readable directory, and then nothing is
		// done.
		if(fReportsList == null)
			return;
		
		for(File fCurDateLst : fReportsList)
		{
			if(fCurDateLst.isFile())
			{	
				String sFileName = fCurDateLst.getName();
				AddFilesDeleteOld(dev, sCurDevPath, sFileName, bAddToList);
			}
			//Удаление архивов сумм. показателей
			else if(sCurDevPath.contains("Суммарные показатели"))
			{
				String sFolderName = fCurDateLst.getName();
				// Subfolders are deleted only under a path containing the summary folder text; a
				// subfolder's name is taken as its date and checked against GetSumRepSaveDepth.
				if(DateTimeClass.CompareDate(sFolderName, dev.GetSumRepSaveDepth()))
				{
					try
					{
						// deleteDirectory removes the whole tree; a failure is only reported, and
						// the loop goes on.
						FileUtils.deleteDirectory(fCurDateLst);
						wnd.AddInformation("Удалёна папка " + sFolderName);
					}
					catch(IOException ex)
					{
						wnd.AddInformation("Ошибка удаления папки " + sFolderName + ", " + ex.getMessage());
					}
				}
			}
		}
	}
	
	private void AddFilesDeleteOld(Device dev, String sCurDatePath, String sFileName, boolean bAddToList)
	{
		String sSerial = dev.m_sDevSerial;
		if(sFileName.endsWith(".docx"))
		{
			// The date is the text after the last underscore with ".docx" cut off; for example,
			// "Rep_X.docx" gives "X".
			int nPos = sFileName.lastIndexOf("_", sFileName.length());
			if(nPos != -1)
			{
				String sDate = sFileName.substring(nPos + 1, sFileName.length() - 5);
				if(bAddToList)
				{
					String sName = DateTimeClass.GetFileName(sDate);
					// The four .bin names are built from GetFileName of the date and recorded only
					// when bAddToList is true; the age check that follows runs either way.
					AddBinFile(sSerial, sDate, sName + "_HarmonicStat.bin");
					AddBinFile(sSerial, sDate, sName + "_InterHarmonicStat.bin");
					AddBinFile(sSerial, sDate, sName + "_QualityStat.bin");
					AddBinFile(sSerial, sDate, sName + "_DipStat.bin");
				}
				
				DeleteOldReports(sCurDatePath, sFileName, sDate, dev.GetReportSaveDepth());
			}
		}
		//Удаление сумм. показателей
		else if(sFileName.endsWith(".xlsx"))
		{
			int nPos = sFileName.lastIndexOf(" ");
			if(nPos != -1)
			{
				// For spreadsheets the date follows the last space instead; for example, "Sum
				// Y.xlsx" gives "Y" (".xlsx" is also five characters).
				String sDate = sFileName.substring(nPos + 1, sFileName.length() - 5);
				DeleteOldReports(sCurDatePath, sFileName, sDate, dev.GetSumRepSaveDepth());
			}
		}
	}
	
	private void DeleteOldReports(String sPath, String sFileName, String sDate, int nDepth)
	{
		// Nothing is removed unless CompareDate accepts the date for the given depth.
		if(DateTimeClass.CompareDate(sDate, nDepth))
		{
			// Paths are joined with "/", which Java takes on Windows as well.
			File fl = new File(sPath + "/" + sFileName);
			if(fl.delete())
				wnd.AddInformation("Удалён отчёт " + sFileName);
			
			// The report's companion files live in a subfolder named after the same date.
			File flDir = new File(sPath + "/" + sDate);
			File fBinList[] = flDir.listFiles();
			if(fBinList != null)
			{
				for(int j = 0; j < fBinList.length; j++)
				{
					// Only plain files are deleted; nested folders are left in place.
					if(fBinList[j].isFile())
					{	
						String sName = fBinList[j].getName();
						File flCur = new File(fBinList[j].getPath());
						if(flCur.delete())
							wnd.AddInformation("Удалён файл " + sName);
					}
				}
			}
			// File.delete removes a directory only when it is empty, so the folder stays if
			// anything in it could not be deleted.
			flDir.delete();
		}
	}
	
	/**
	 * Creates the serial and date levels on first use and returns true only when the name was
	 * already recorded for that serial and date.
	 */
	public boolean AddBinFile(String sSerial, String sCurDate, String sFileName)
	{
		boolean bFileExist = false;
		Hashtable<String, Vector<String>> htCurDate = htSavedFiles.get(sSerial);
		if(htCurDate == null)
		{
			Vector<String> vCurFiles = new Vector<>();
			vCurFiles.add(sFileName);
			
			htCurDate = new Hashtable<String, Vector<String>>();
			htCurDate.put(sCurDate, vCurFiles);
			
			htSavedFiles.put(sSerial, htCurDate);
		}
		else
		{
			Vector<String> vCurFiles = htCurDate.get(sCurDate);
			if(vCurFiles == null)
			{
				vCurFiles = new Vector<>();
				vCurFiles.add(sFileName);
				
				htCurDate.put(sCurDate, vCurFiles);
			}
			else if(vCurFiles.contains(sFileName) == false)
			{
				vCurFiles.add(sFileName);
			}
			else
				bFileExist = true;
		}
		return bFileExist;
	}
	
	public boolean FileExist(String sSerial, String sCreateDate, String sReportName, String sCurDate, String sFileName)
	{
		// The caller's date goes through GetReportTime, so it must convert to the same key that
		// AddBinFile was given.
		String sDate = DateTimeClass.GetReportTime(sCurDate);
		Hashtable<String, Vector<String>> htCurData = htSavedFiles.get(sSerial);
		if(htCurData != null)
		{
			Vector<String> vCurFile = htCurData.get(sDate);
			if(vCurFile != null)
			{
				for(int n = 0; n < vCurFile.size(); n++)
				{
					// The comparison ignores case, unlike the Vector.contains check in AddBinFile.
					if(sFileName.compareToIgnoreCase(vCurFile.get(n)) == 0)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public String GetFileTime(String sFileName, String sMesPeriod)
	{
		// The name is read as seconds since the epoch in hexadecimal; for example, "10" gives 16
		// seconds, which is 16000 ms.
		long eTime = Long.parseLong(sFileName, 16);
		Date d = new Date(eTime * 1000);
		Calendar clFileTime = Calendar.getInstance();
		clFileTime.setTime(d);
		
		String sDate = "";
		// "hour" adds the hour, as year.MM.dd HH-00; any other period gives year.MM.dd in the
		// default time zone.
		if(sMesPeriod.compareToIgnoreCase("hour") == 0)
		{
			sDate = String.format("%d.%02d.%02d %02d-00", clFileTime.get(Calendar.YEAR), 
					(clFileTime.get(Calendar.MONTH) + 1), clFileTime.get(Calendar.DATE), 
					clFileTime.get(Calendar.HOUR_OF_DAY));
		}
		else
		{
			sDate = String.format("%d.%02d.%02d", clFileTime.get(Calendar.YEAR), 
					(clFileTime.get(Calendar.MONTH) + 1), clFileTime.get(Calendar.DATE));
		}
		return sDate;
	}
	
	public void GetOscFilesList(String sPath, Vector<String> vFiles)
	{
		File fReport = new File(sPath);
		File fReportsList[] = fReport.listFiles();
		if(fReportsList != null)
		{
			for(int i = 0; i < fReportsList.length; i++)
			{
				String sFileName = fReportsList[i].getName();
				// Every entry is added, directories included, and names are not checked for
				// duplicates.
				if(sFileName.isEmpty() != true)
					vFiles.add(sFileName);
			}
		}
	}

	public void GetXmlFilesList(Hashtable<String, Vector<String>> htSavedXml, String sDevSerial, String sCurDevPath)
	{
		File fReport = new File(sCurDevPath);
		if(fReport.listFiles() != null)
		{
			for(File flCurFile : fReport.listFiles())
			{
				if(flCurFile.isFile())
				{	
					String sFileName = flCurFile.getName();
					// The last three characters are taken as the extension; the check ignores
					// case.
					String sExt = sFileName.substring(sFileName.length() - 3, sFileName.length());
					if(sExt.compareToIgnoreCase("xml") == 0)
						AddXmlFile(htSavedXml, sDevSerial, sFileName, flCurFile.getAbsolutePath());
				}
			}
		}
	}
	
	public void AddXmlFile(Hashtable<String, Vector<String>> htSavedXml, String sDevSerial, String sFileName, String sPath)
	{
		//Если не удаётся считать файл, он не добавляется в список
		XmlParser xp = new XmlParser(wnd);
		// The file is left out of the list whenever ReadEnergyXml returns true.
		if(xp.ReadEnergyXml(sPath) == true)
			return;
					
		Vector<String> vCurFiles = htSavedXml.get(sDevSerial);
		if(vCurFiles == null)
		{
			vCurFiles = new Vector<>();
			vCurFiles.add(sFileName);
			htSavedXml.put(sDevSerial, vCurFiles);
		}
		else if(vCurFiles.contains(sFileName) == false)
		{
			vCurFiles.add(sFileName);
		}
	}
	
	public void GetReportsList(Vector<Device> vDevices, Vector<String> vRepFiles, Calendar calGetMail, String sReportsPath)
	{
		for(Device dev : vDevices)
		{
			// Only devices whose GetSendMail is true trigger a scan; the listing depends only on
			// sReportsPath, so the first such device scans once for all.
			if(dev.GetSendMail() == false) continue;

			File fReport = new File(sReportsPath);
			File fReportsList[] = fReport.listFiles();
			if(fReportsList != null)
			{
				for(int i = 0; i < fReportsList.length; i++)
				{
					if(fReportsList[i].isDirectory())
					{
						String sDirName = fReportsList[i].getName();
						Calendar calFolder = DateTimeClass.GetFolderDate(sDirName);
						// Only date folders that GetFolderDate places strictly after calGetMail
						// are searched.
						if(calFolder.after(calGetMail) && sDirName.isEmpty() != true)
						{
							String sCurDatePath = sReportsPath + "/" + sDirName;

							File fCurDate = new File(sCurDatePath);
							File fCurDateList[] = fCurDate.listFiles();
							if(fCurDateList != null)
							{
								for(int j = 0; j < fCurDateList.length; j++)
								{
									if(fCurDateList[j].isFile())
									{	
										String sFileName = fCurDateList[j].getName();
										String sExt1 = sFileName.substring(sFileName.length() - 3, sFileName.length());
										String sExt2 = sFileName.substring(sFileName.length() - 4, sFileName.length());
										// Names ending in "doc" or "docx" in any case are added as
										// bare names, without their folder path.
										if(sExt1.compareToIgnoreCase("doc") == 0 || 
										   sExt2.compareToIgnoreCase("docx") == 0)
											vRepFiles.add(sFileName);
									}
								}
							}
						}
					}
				}
			}
			break;
		}
	}
}
