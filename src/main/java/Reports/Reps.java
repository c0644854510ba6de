/*
 * Downloads power-quality statistics from a device over HTTP and turns them into per-date Word
 * reports, optional binary copies, a quality flag file and e-mail. GetReports drives the run: it
 * builds SVG parameters into hmSvgParams and queries file lists for the five statistic types.
 * DownloadReports then fills htBinaryData and vDatesList, FillDatesList adds the dates to cover,
 * and CreateReports walks those dates. For each date FindReport feeds every matching downloaded
 * file to the shared ReportCreator, whose accumulated values become the document XML. SendMail
 * retries earlier failed sends kept in the mail file and records new failures there.
 */
package Reports;

import Accessory.DateTimeClass;
import Accessory.FilesListXml;
import Accessory.ProgramFolders;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.BinomSession;
import Device.Device;
import Device.FileToLog;

import OpenXml.DocFile;

import SybeRia.FilesList;
import SybeRia.Mail;
import SybeRia.ReportCreator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Reps extends Reports {
	private final BinomRep wnd;
	private final String sMesPeriod;
	/**
	 * Dates to build reports for, kept free of duplicates by the download methods and
	 * FillDatesList, and read in order by CreateReports.
	 */
	private final Vector<String> vDatesList;
	private final ReportCreator repCreator;
	private final Hashtable<String, Hashtable<String, byte[]>> htBinaryData;
	private final FilesList flList;
	private final Mail eMail;
	private String sReportDir;
	private final int nTimeZone;
	/**
	 * SVG parameters filled by SvgInfo in GetReports and passed to every ReportCreator call that
	 * reads or builds report data.
	 */
	private final HashMap<Integer, String> hmSvgParams;

	public Reps(BinomRep wn, FilesList fl, ReportCreator rc, String sPeriod, Mail eml, int nTmZone) {
		super(wn);
		wnd = wn;
		flList = fl;
		repCreator = rc;
		sMesPeriod = sPeriod;
		eMail = eml;
		vDatesList = new Vector<>();
		htBinaryData = new Hashtable<>();
		nTimeZone = nTmZone;
		hmSvgParams = new HashMap<>();
	}

	/**
	 * Nothing is fetched when the device has reports turned off. A timer run still downloads and
	 * builds reports even when no list reports new files; a manual run with nothing new only logs
	 * that.
	 */
	public void GetReports(BinomSession ses, Device dev, String sPath, boolean bTimer, boolean bLoaDuty, boolean bVtnParam) throws IOException {
		if (!dev.GetReports()) {
			return;
		}
		boolean bNewFiles = false;
		String[] sNewNumRange = new String[2];
		XmlParser xp = new XmlParser(wnd);
		// Cleared first so parameters from the previous call do not carry over into this device's
		// reports.
		hmSvgParams.clear();
		SvgInfo si = new SvgInfo();
		String sSvg = si.GetSvgInfo(ses, dev, hmSvgParams);
		// A null report name only retries the sends stored in the mail file, before any new report
		// exists.
		if (eMail != null && eMail.bSendQualityStat && dev.GetSendMail())
			SendMail(dev, null, DateTimeClass.GetCurFormattedDate(0));
		if (!sPath.isEmpty()) {
			xp.GetEventsNum(sPath, sNewNumRange, true);
		}
		AddInformation(ses, "Получение списка файлов QualityStat");
		// Each type is queried in its own statement, so every list is fetched even after an
		// earlier one already reported new files.
		if (GetReportsList(ses, "QualityStat", dev.GetReportQueryDepth(), bTimer)) {
			bNewFiles = true;
		}
		AddInformation(ses, "Получение списка файлов HarmonicStat");
		if (GetReportsList(ses, "HarmonicStat", dev.GetReportQueryDepth(), bTimer)) {
			bNewFiles = true;
		}
		AddInformation(ses, "Получение списка файлов InterHarmonicStat");
		if (GetReportsList(ses, "InterHarmonicStat", dev.GetReportQueryDepth(), bTimer)) {
			bNewFiles = true;
		}
		AddInformation(ses, "Получение списка файлов DipStat");
		if (GetReportsList(ses, "DipStat", dev.GetReportQueryDepth(), bTimer)) {
			bNewFiles = true;
		}
		AddInformation(ses, "Получение списка файлов MarkStat");
		if (GetReportsList(ses, "MarkStat", dev.GetReportQueryDepth(), bTimer)) {
			bNewFiles = true;
		}
		if (!bNewFiles && !bTimer) {
			AddInformation(ses, "Нет новых отчётов");
		} else {
			AddInformation(ses, "Загрузка файлов отчётов");
			DownloadReports(ses, dev.m_sDevSerial);
			FillDatesList(dev.GetReportQueryDepth());
			if (vDatesList.size() > 0) {
				AddInformation(ses, "Создание отчётов");
				CreateReports(ses, dev, sSvg, bLoaDuty, bVtnParam);
			}
		}
	}

	/**
	 * A date yields a document only if QualityStat, HarmonicStat, InterHarmonicStat and DipStat
	 * data are all found, checked in that order with the first missing one logged. MarkStat is
	 * read, but its result does not decide whether the report is built. Only QualityStat receives
	 * the caller's bVtnParam; the others receive false.
	 */
	private void CreateReports(BinomSession ses, Device dev, String sSvg, boolean bLoaDuty, boolean bVtnParam) {
		if (!dev.GetReports()) {
			return;
		}
		String sDevSerial, sStationVoltage, sConnectionName, sCount;
		boolean bRes;
		sDevSerial = dev.m_sDevSerial;
		sStationVoltage = dev.m_sStationVoltage;
		sConnectionName = dev.m_sConnectionName;
		boolean bSaveBinFiles = dev.GetSaveBin();
		boolean bSaveAllReports = dev.GetSaveAllReports();
		// Shared across dates and emptied after each built report; a date that stops early never
		// writes to it.
		final StringBuffer sXml = new StringBuffer();
		for (int n = 0; n < vDatesList.size(); n++) {
			sCount = vDatesList.get(n);
			// Values from the previous date are dropped before FindReport adds this date's data.
			repCreator.ClearValues();
			bRes = FindReport(sDevSerial, sCount, "QualityStat", sStationVoltage, sConnectionName, bSaveBinFiles, bLoaDuty, bVtnParam);
			if (bRes) {
				bRes = FindReport(sDevSerial, sCount, "HarmonicStat", sStationVoltage, sConnectionName, bSaveBinFiles, bLoaDuty,	false);
				if (!bRes) {
					AddInformation(ses,
							"Отчёт за " + sCount + " (" + DateTimeClass.GetFileName(sCount) + ") не создан. Не найден файл HarmonicStat.");
				} else {
					bRes = FindReport(sDevSerial, sCount, "InterHarmonicStat", sStationVoltage, sConnectionName, bSaveBinFiles,
							bLoaDuty, false);
					if (!bRes) {
						AddInformation(ses, "Отчёт за " + sCount + " (" + DateTimeClass.GetFileName(sCount)
								+ ") не создан. Не найден файл InterHarmonicStat.");
					} else {
						bRes = FindReport(sDevSerial, sCount, "DipStat", sStationVoltage, sConnectionName, bSaveBinFiles, bLoaDuty, false);
						if (!bRes) {
							AddInformation(ses, "Отчёт за " + sCount + " (" + DateTimeClass.GetFileName(sCount)
									+ ") не создан. Не найден файл DipStat.");
						} else {
							bRes = FindReport(sDevSerial, sCount, "MarkStat", sStationVoltage, sConnectionName, bSaveBinFiles, bLoaDuty, false);
							repCreator.GetReport(sXml, sMesPeriod, nTimeZone, hmSvgParams, bLoaDuty, bVtnParam);
							repCreator.CheckTables(sXml);
							repCreator.AddAttachment2(sXml, sCount);
							sReportDir = Folders.CreateReportsDir(sDevSerial, sStationVoltage, sConnectionName);
							String sFileName = "ПИ ПКЭ_" + sConnectionName + "_" + RemoveTime(sCount) + ".docx";
							String sRepName = sReportDir + "/" + sFileName;
							// With bSaveAllReports off, the document is written only when
							// GetEnergyQuality returns false.
							if (bSaveAllReports || (!bSaveAllReports && !repCreator.GetEnergyQuality())) {
								AddInformation(ses, "Создание отчёта: " + sRepName + " (" + DateTimeClass.GetFileName(sCount) + ")");
								DocFile df = new DocFile(wnd, sRepName);
								df.CreateDocFile2(sRepName, sXml);
							}
							if (bSaveBinFiles) {
								SaveElQualParams(sDevSerial, sStationVoltage, sConnectionName, RemoveTime(sCount));
							}
							String sPath = sReportDir + "/" + RemoveTime(sCount);
							// The SVG info goes into the per-date folder under the report
							// directory, as "<report dir>/<date without time>/svginfo.cfg".
							SaveXml(sPath + "/svginfo.cfg", sSvg);
							flList.GetFilesList(dev, sReportDir, false);
							if (eMail != null && eMail.bSendQualityStat) {
								// Mail is sent only if the document exists on disk, so a report
								// skipped by the quality rule above is not mailed.
								if (dev.GetSendMail() && new File(sRepName).exists())
									SendMail(dev, sRepName, RemoveTime(sCount));
							}
							sXml.setLength(0);
						}
					}
				}
			} else {
				AddInformation(ses,
						"Отчёт за " + sCount + " (" + DateTimeClass.GetFileName(sCount) + ") не создан. Не найден файл QualityStat.");
			}
		}
	}

	// повторная отправка неотправленного (MailFiles.txt) и отправка нового отчёта; неотправленное
	// остаётся в MailFiles.txt до следующего опроса. Mail ждёт период с точкой в конце ("Отчёты за " + sPeriod + "zip")
	private void SendMail(Device dev, String sRepName, String sPeriod) {
		sPeriod += ".";
		Hashtable<String, Vector<String>> htError = new Hashtable<>();
		FileToLog.ReadMailFile(ProgramFolders.GetMailFilesPath(), htError);
		eMail.SendErrorMail(htError, dev.m_sConnectionName, sPeriod, dev.GetIpAddr(false));
		if (sRepName != null) {
			Hashtable<String, Vector<String>> htNewError = new Hashtable<>();
			Vector<String> vFiles = new Vector<>();
			vFiles.add(sRepName);
			eMail.SendFiles(vFiles, htNewError, dev.m_sConnectionName, sPeriod, "", dev.GetIpAddr(false));
			// Failures from the new send are merged per address into the older ones, so the file
			// written below holds both.
			for (String sAdr : htNewError.keySet())
				htError.computeIfAbsent(sAdr, k -> new Vector<>()).addAll(htNewError.get(sAdr));
		}
		FileToLog.MailToFile(ProgramFolders.GetMailFilesPath(), htError);
	}

	/**
	 * Scans every date's table in htBinaryData, not only sCreateDate's, and hands each file whose
	 * type suffix matches sReportName (ignoring case) to FindDataInFile for that date. Returns
	 * true if at least one file had data for the date; all matching files are still tried after a
	 * hit.
	 */
	private boolean FindReport(String sDevSerial, String sCreateDate, String sReportName, String sStationVoltage, String sConnectionName,
			boolean bSaveBinFiles, boolean bLoaDuty, boolean bVtnParam) {
		boolean bDataFound, bRes;
		String sFileName, sName;
		int nPos;
		byte[] bDate;
		Iterator<Map.Entry<String, Hashtable<String, byte[]>>> iData;
		Iterator<Map.Entry<String, byte[]>> iFile;
		Hashtable<String, byte[]> ht;
		bDataFound = false;
		iData = htBinaryData.entrySet().iterator();
		while (iData.hasNext()) {
			Map.Entry<String, Hashtable<String, byte[]>> eData = iData.next();
			ht = eData.getValue();
			iFile = ht.entrySet().iterator();
			while (iFile.hasNext()) {
				Map.Entry<String, byte[]> eFile = iFile.next();
				sFileName = eFile.getKey();
				nPos = sFileName.indexOf("_");
				// Keys with no underscore, or starting with one, are skipped; for "X_DipStat" the
				// text after the first underscore is "DipStat".
				if (nPos > 0) {
					sName = sFileName.substring(nPos + 1);
					if (sName.compareToIgnoreCase(sReportName) == 0) {
						bDate = new byte[4];
						// bDate holds the year offset from 2000, the month and the day in elements
						// 0, 1 and 2, as the log messages below read them.
						DateTimeClass.ParseDate(sCreateDate, bDate);
						bRes = repCreator.FindDataInFile(bDate, eFile.getValue(), sReportName, sMesPeriod, nTimeZone, sFileName, hmSvgParams, bLoaDuty, bVtnParam);
						if (bRes) {
							bDataFound = true;
							if (bSaveBinFiles) {
								SaveBinFile(sDevSerial, sCreateDate, sStationVoltage, sConnectionName, sFileName, eFile.getValue(), false);
							}
							// The file list records each match under its ".bin" name even when no
							// binary copy is saved.
							flList.AddBinFile(sDevSerial, sCreateDate, sFileName + ".bin");
							wnd.AddInformation("Файл: " + sFileName + ". Есть данные за " + bDate[2] + "." + bDate[1] + "." + (2000+bDate[0]));
						} else {
							wnd.AddInformation("Файл: " + sFileName + ". Нет данных за " + bDate[2] + "." + bDate[1] + "." + (2000+bDate[0]));
						}
					}
				}
			}
		}

		return bDataFound;
	}

	/**
	 * Fetches one archived report file. On success it stores the file under sCreateDate, marks
	 * that date for report building and adds the file to the files list XML; a null response is
	 * only logged.
	 */
	private void DownloadReport(BinomSession ses, FilesListXml flXml, String sDevSerial, String sReportName, String sCurFileName, String sCreateDate) throws IOException {
		String sParam;
		sParam = "http://" + ses.GetIpAddress(false) + "/~svgfile?name=arch:" + sReportName + "&file=" + sCurFileName;

		byte[] bt = ses.GetBinData(sParam);
		if (bt != null) {
			AddBinData(htBinaryData, sCreateDate, sCurFileName + "_" + sReportName, bt);
			if (!vDatesList.contains(sCreateDate)) {
				vDatesList.add(sCreateDate);
			}
			flXml.AddFileToList(flList, sDevSerial, sCurFileName + "_" + sReportName, "");
			AddInformation(ses, "Файл сохранён: " + sCurFileName + "_" + sReportName);
		} else {
			AddInformation(ses, "Файл не сохранён: " + sCurFileName + "_" + sReportName);
		}
	}

	/**
	 * Current database data for all five types is pulled first, then each archived file named in
	 * htRepList is downloaded unless flList already has it.
	 */
	private void DownloadReports(BinomSession ses, String sDevSerial) throws IOException {
		String sReportName, sCurFileName, sCurName, sName, sPrevRepName;
		sPrevRepName = "";
		DownloadDb(ses, sDevSerial, "QualityStat");
		DownloadDb(ses, sDevSerial, "HarmonicStat");
		DownloadDb(ses, sDevSerial, "InterHarmonicStat");
		DownloadDb(ses, sDevSerial, "DipStat");
		DownloadDb(ses, sDevSerial, "MarkStat");
		FilesListXml flXml = new FilesListXml(wnd, Folders.GetFilesListPath());
		Iterator<Map.Entry<String, Vector<String>>> iter = htRepList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Vector<String>> entry = iter.next();
			String sCreateDate = entry.getKey();
			Vector<String> vList = entry.getValue();
			sPrevRepName = "";
			for (int j = 0; j < vList.size(); j++) {
				// Progress is the integer percent of entries handled, e.g. j = 3 of 8 gives 300 /
				// 8 = 37.
				SetCurOperation(ses, "Загрузка отчётов", (100 * j) / vList.size());
				if (vList.get(j) != null) {
					sReportName = vList.get(j);
					sName = vList.get(j) + ".bin";
					sCurFileName = GetReportFileName(vList.get(j));
					sReportName = sReportName.replace(sCurFileName + "_", "");
					if (!flList.FileExist(sDevSerial, sCreateDate, sReportName, sCurFileName, sName)) {
						sCurName = DateTimeClass.GetReportTime(sCurFileName);
						// sPrevRepName, reset for each date, makes consecutive entries with the
						// same report time log a single message.
						if (sCurName.compareTo(sPrevRepName) != 0) {
							AddInformation(ses, "Загрузка отчёта за " + RemoveTime(sCurName));
							sPrevRepName = sCurName;
						}
						DownloadReport(ses, flXml, sDevSerial, sReportName, sCurFileName, sCreateDate);
					} else {
						sCurName = DateTimeClass.GetReportTime(sCurFileName);
						if (sCurName.compareTo(sPrevRepName) != 0) {
							AddInformation(ses, "Отчёт за " + sCurName + " (" + sName + ") уже загружен.");
							sPrevRepName = sCurName;
						}
					}
				}
			}
			SetCurOperation(ses, "", 0);
		}
	}

	/**
	 * Reads the device's current database for one report type: the reply to the svgclose request
	 * is ignored, then svgdata returns the content. A reply that is empty or contains "Not Found"
	 * counts as no data; otherwise the text is stored as bytes under today's formatted date.
	 */
	private void DownloadDb(BinomSession ses, String sDevSerial, String sReportName) throws IOException {
		String sParam, sCreateDate, sCurFileName;
		sParam = "http://" + ses.GetIpAddress(false) + "/~svgclose?name=db:" + sReportName;
		GetXml(ses, sParam);
		sParam = "http://" + ses.GetIpAddress(false) + "/~svgdata?name=db:" + sReportName;
		String sReport = GetXml(ses, sParam);
		if (!sReport.isEmpty() && !sReport.contains("Not Found")) {
			// getBytes uses the platform default charset to turn the reply text back into bytes.
			byte[] bt = sReport.getBytes();
			sCreateDate = DateTimeClass.GetCurFormattedDate(0);
			sCurFileName = DateTimeClass.GetFileName(sCreateDate);
			AddBinData(htBinaryData, sCreateDate, sCurFileName + "_" + sReportName, bt);
			FilesListXml flXml = new FilesListXml(wnd, Folders.GetFilesListPath());
			flXml.AddFileToList(flList, sDevSerial, sCurFileName + "_" + sReportName, "");
			AddInformation(ses, "Файл сохранён: db:" + sCurFileName + "_" + sReportName + " (" + sCreateDate + ")");
			if (!vDatesList.contains(sCreateDate)) {
				vDatesList.add(sCreateDate);
			}
		} else {
			AddInformation(ses, "Файл не сохранён: db:" + sReportName);
		}
	}

	/**
	 * For the week period the list is replaced by what GetWeeks produces, which drops the dates
	 * added by downloads. Otherwise it appends GetCurFormattedDate for offsets 0 to
	 * nReportQueryDepth - 1, skipping duplicates. A depth of 3 adds offsets 0, 1 and 2, and a
	 * depth of 0 or less adds nothing.
	 */
	private void FillDatesList(int nReportQueryDepth) {
		String sCreateDate;
		if (sMesPeriod.compareToIgnoreCase("week") == 0) {
			vDatesList.clear();
			DateTimeClass.GetWeeks(vDatesList, nReportQueryDepth);
			return;
		}
		for (int n = 0; n < nReportQueryDepth; n++) {
			sCreateDate = DateTimeClass.GetCurFormattedDate(n);
			if (!vDatesList.contains(sCreateDate)) {
				vDatesList.add(sCreateDate);
			}
		}
	}

	/**
	 * Writes six name=true/false lines, each ending in CRLF, from the ReportCreator table checks
	 * into Quality.txt under the date folder, creating missing folders first. It is called after
	 * GetReport for that date, so the checks describe that report.
	 */
	private void SaveElQualParams(String sDevSerial, String sStationVoltage, String sConnectionName, String sCreateDate) {
		StringBuffer str = new StringBuffer();
		if (repCreator.GetTable1Check()) {
			str.append("IsVoltDev=true\r\n");
		} else {
			str.append("IsVoltDev=false\r\n");
		}
		if (repCreator.GetTable2Check()) {
			str.append("IsFreqDev=true\r\n");
		} else {
			str.append("IsFreqDev=false\r\n");
		}
		if (repCreator.GetTable3Check()) {
			str.append("IsKU2=true\r\n");
		} else {
			str.append("IsKU2=false\r\n");
		}
		if (repCreator.GetTable4Check()) {
			str.append("IsKU0=true\r\n");
		} else {
			str.append("IsKU0=false\r\n");
		}
		if (repCreator.GetTable5Check()) {
			str.append("IsKU=true\r\n");
		} else {
			str.append("IsKU=false\r\n");
		}
		if (repCreator.GetTableHarmonicCheck()) {
			str.append("IsKUn=true\r\n");
		} else {
			str.append("IsKUn=false\r\n");
		}
		String sPath = Folders.GetReportsDir(sDevSerial, sStationVoltage, sConnectionName) + "/" + sCreateDate;
		File directory = new File(sPath);
		directory.mkdirs();
		sPath = sPath + "/Quality.txt";
		SaveXml(sPath, str);
		str.setLength(0);
	}
}
