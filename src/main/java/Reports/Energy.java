/*
 * Downloads a metering device's energy archives and load profiles over HTTP, saves each accepted
 * response as an XML file under the given folder, and builds reports from the parsed data.
 * GetEnergy is the only public entry point. It runs fixed stages in order: daily archives,
 * cumulative archives, the short meter report, the previous-month and current-month 30-minute
 * profiles with a report each, the 3-minute profile, and then yearly month archives. Before each
 * request, the device's list of saved files in htSavedXml is checked, so known files are skipped
 * or read back from disk. When channel numbers are given, requests are split into batches of about
 * 250 URL characters, and each batch gets its own numbered file.
 */
package Reports;

import Accessory.DateTimeClass;
import Accessory.XmlParser;

import Device.BinomRep;
import Device.BinomSession;

import SybeRia.FilesList;
import SybeRia.ReportCreator;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * AddInformation, GetXml, SaveXml and SetCurOperation are not declared here, so they come from
 * Reports or its supertypes.
 */
public class Energy extends Reports {

	/**
	 * Receives htXmlValues to build the short meter report and the monthly energy reports.
	 */
	private final ReportCreator repCreator;

	/**
	 * Set to DateTimeClass.GetPeriod(1) in GetEnergy and shared by the short meter report and the
	 * previous-month energy report.
	 */
	private String sPeriod;

	// ключ - дата (период контроля в месяце или месяц в году) и список данных
	private final Hashtable<String, Vector<String[]>> htXmlValues;

	// ключ - номер устройства, значение - вектор сохранённых xml-файлов с
	// журналами
	private final Hashtable<String, Vector<String>> htSavedXml;

	/**
	 * After every successful save it is called with htSavedXml, the device serial, the file name
	 * and the full path.
	 */
	private final FilesList flList;

	/**
	 * Parses meter-readings and energy XML, and produces the profile XML that gets saved.
	 */
	private final XmlParser xp;

	/**
	 * The saved-files table is stored as the caller's own object, so the lookups here see exactly
	 * what the caller passed in.
	 */
	public Energy(BinomRep wn, ReportCreator rc,
			FilesList fl, Hashtable<String, Vector<String>> htSaved,
			XmlParser x) {
		super(wn);

		repCreator = rc;
		sPeriod = "";
		flList = fl;
		htSavedXml = htSaved;
		htXmlValues = new Hashtable<>();
		xp = x;
	}

	/**
	 * sDepth must be a decimal integer, or parseInt throws NumberFormatException before anything
	 * is fetched. An empty vChanNums selects the whole-device request variants in every stage.
	 */
	public void GetEnergy(BinomSession ses, Vector<Integer> vChanNums,
			String sPath, String sDepth, String sDevSerial,
			String sConnectionName) throws IOException {
		File directory = new File(sPath);
		directory.mkdirs();

		AddInformation(ses, "Получение архива энергии за сутки");
		if (vChanNums.size() > 0) {
			GetArchiveDay(ses, sPath, sDevSerial, vChanNums);
		} else {
			GetArchiveDay(ses, sPath, sDevSerial);
		}

		AddInformation(ses, "Получение архива энергии нарастающим итогом");

		Hashtable<String, Vector<String[]>> htXmlEnValues = new Hashtable<>();
		// Converts days to months with integer division: "90" gives 3, "45" gives 1, and anything
		// below 30 gives 0, so no cumulative archive is requested.
		int nDepth = Integer.parseInt(sDepth) / 30;
		if (vChanNums.size() > 0) {
			GetArchiveItog(ses, htXmlEnValues, sPath, sDevSerial, vChanNums,
					nDepth);
		} else {
			GetArchiveItog(ses, htXmlEnValues, sPath, sDevSerial, nDepth);
		}

		// ReadXmlFile filled the field htXmlValues during GetArchiveItog, so the short report gets
		// the cumulative rows. The table must be cleared afterwards because the profile stages add
		// their own date keys to it.
		sPeriod = DateTimeClass.GetPeriod(1);
		repCreator.CreateShortEnergyMeterReport(htXmlValues, sPath, sPeriod,
				sConnectionName);
		htXmlValues.clear();

		AddInformation(
				ses,
				"Получение учёта энергии. Профиль 1 (30 мин), за предыдущий месяц");
		// For the previous month, GetDaysCount ignores sDepth and asks DateTimeClass for the day
		// count.
		if (vChanNums.size() > 0) {
			GetProfileChan(ses, vChanNums, sDevSerial, sPath, htXmlValues,
					sDepth, true, false);
		} else {
			GetProfile(ses, vChanNums, sDevSerial, sPath, htXmlValues, sDepth,
					true, false);
		}
		repCreator.CreateEnergyReport(sPath, htXmlValues, sPeriod);
		htXmlValues.clear();

		AddInformation(ses,
				"Получение учёта энергии. Профиль 1 (30 мин), за текущий месяц");
		// The current day of the month is passed as the depth, so the current-month pass makes one
		// lookup or request per day elapsed so far.
		String sDaysCount = String.format("%d", DateTimeClass.GetCurDay());
		if (vChanNums.size() > 0) {
			GetProfileChan(ses, vChanNums, sDevSerial, sPath, htXmlValues,
					sDaysCount, true, true);
		} else {
			GetProfile(ses, vChanNums, sDevSerial, sPath, htXmlValues,
					sDaysCount, true, true);
		}
		String sMonth = DateTimeClass.GetPeriod(0);
		repCreator.CreateEnergyReport(sPath, htXmlValues, sMonth);
		htXmlValues.clear();

		// With bCurMonth true, sDepth is used directly as the day count. This pass builds no
		// report, and its rows are dropped on the next line.
		AddInformation(ses, "Получение учёта энергии. Профиль 2 (3 мин)");
		if (vChanNums.size() > 0) {
			GetProfileChan(ses, vChanNums, sDevSerial, sPath, htXmlValues,
					sDepth, false, true);
		} else {
			GetProfile(ses, vChanNums, sDevSerial, sPath, htXmlValues, sDepth,
					false, true);
		}
		htXmlValues.clear();

		if (vChanNums.size() > 0) {
			GetMonthArchive(ses, htXmlEnValues, sPath, sDevSerial, vChanNums);
		} else {
			GetMonthArchive(ses, htXmlEnValues, sPath, sDevSerial);
		}
		htXmlValues.clear();
		htXmlEnValues.clear();
	}

	/**
	 * Handles the whole-device daily archive (type d) for the first day of the current and the
	 * previous month. A month's request is skipped when its file name is already recorded.
	 * Responses are saved but not parsed.
	 */
	private void GetArchiveDay(BinomSession ses, String sPath,
			String sDevSerial) throws IOException {
		for (int n = 0; n < 2; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - n,
					cl.get(Calendar.ERA));
			// Calendar.MONTH is zero-based, hence the +1. In January, n = 1 gives month -1, which
			// the lenient Calendar rolls into December of the previous year, so the string is
			// always yyyyMMdd for the first of a month.
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			String sFileName = "MeterReadingsDay_" + sCurDate + ".xml";
			if (!XmlFileExist(sDevSerial, sFileName)) {
				String sParam = "http://" + ses.GetIpAddress(false)
						+ "/askue/~energy?date=" + sCurDate
						+ "&type=d&tariff=0";

				String sJournal = GetXml(ses, sParam);
				// A reply equal to "IOException" in any case, an empty reply, or one containing
				// Bad Request is neither saved nor recorded, so the same name is requested again
				// on a later call.
				if (sJournal.compareToIgnoreCase("IOException") != 0
						&& !sJournal.isEmpty()
						&& !sJournal.contains("Bad Request")) {
					String sFullPath = sPath + "/" + sFileName;
					SaveXml(sFullPath, sJournal);
					flList.AddXmlFile(htSavedXml, sDevSerial, sFileName,
							sFullPath);
				}
			}
		}
	}

	/**
	 * This is the channel-batched form of the daily archive. The first batch goes to
	 * MeterReadingsDay_<date>.xml and later batches to _1, _2 and so on.
	 */
	private void GetArchiveDay(BinomSession ses, String sPath,
			String sDevSerial, Vector<Integer> vChanNums) throws IOException {
		for (int n = 0; n < 2; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - n,
					cl.get(Calendar.ERA));
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			// A fresh copy is needed for each month because GetParamStr removes the channels it
			// uses from the vector it receives.
			Vector<Integer> vChans = CopyChansVector(vChanNums);
			int nFileNum = 0;
			while (vChans.size() > 0) {
				String sFileName = "MeterReadingsDay_" + sCurDate;
				if (nFileNum > 0) {
					sFileName += "_" + nFileNum;
				}
				sFileName += ".xml";
				nFileNum++;
				// When a numbered file is already recorded, GetParamStr is still called to consume
				// the same batch, so later batches keep their file numbers. This only lines up if
				// batching comes out the same as when the file was saved.
				if (!XmlFileExist(sDevSerial, sFileName)) {
					AddInformation(ses, "Получение файла " + sFileName);

					String sParam = GetParamStr(ses, vChans, sCurDate, "d",
							false);
					SaveArchXml(ses, sPath, sDevSerial, sFileName, sParam, null);
				} else {
					// пропуск каналов уже сохранённого файла
					GetParamStr(ses, vChans, sCurDate, "d", false);
				}
			}
		}
	}

	/**
	 * Builds an energy or profile URL and appends channels taken from the front of vChans,
	 * removing each one. It stops after the first channel that takes the URL past 250 characters,
	 * so any non-empty vChans loses at least one channel, which ends the callers' while loops.
	 * Example: base 245 characters, channels [10,11,12,13]: "10" gives 247, the comma 248, "11"
	 * 250, the comma 251, "12" 253 > 250, so it breaks with 13 left for the next batch.
	 */
	private String GetParamStr(BinomSession ses, Vector<Integer> vChans,
			String sCurDate, String sType, boolean bProfile) {
		String sParam;
		if (bProfile) {
			sParam = "http://" + ses.GetIpAddress(false)
					+ "/askue/~profile?day=" + sCurDate + "&type=" + sType
					+ "&tariff=1&ch=";
		} else {
			sParam = "http://" + ses.GetIpAddress(false)
					+ "/askue/~energy?date=" + sCurDate + "&type=" + sType
					+ "&tariff=0&ch=";
		}
		// nChans is captured first because vChans shrinks on every pass, which keeps the next
		// unused channel always at index 0.
		int nChans = vChans.size();
		for (int i = 0; i < nChans; i++) {
			sParam += vChans.get(0);
			vChans.remove(0);
			if (sParam.length() > 250)
				break;
			if (i < (nChans - 1) && sParam.length() <= 250) {
				sParam += ",";
			}
		}
		return sParam;
	}

	/**
	 * Downloads sParam and, if the reply passes the same checks as the single-file archives, saves
	 * and records it. It also parses the reply into the tables when htXmlEnValues is not null. The
	 * daily and profile callers pass null, so their files are only saved.
	 */
	private void SaveArchXml(BinomSession ses, String sPath, String sDevSerial,
			String sFileName, String sParam,
			Hashtable<String, Vector<String[]>> htXmlEnValues)
			throws IOException {
		String sJournal = GetXml(ses, sParam);
		if (sJournal.compareToIgnoreCase("IOException") != 0
				&& !sJournal.isEmpty() && !sJournal.contains("Bad Request")) {
			String sFullPath = sPath + "/" + sFileName;
			SaveXml(sFullPath, sJournal);
			flList.AddXmlFile(htSavedXml, sDevSerial, sFileName, sFullPath);

			if (htXmlEnValues != null) {
				// The reply text is parsed in memory (bOpenFile false) instead of re-reading the
				// saved file.
				ReadXmlFile(htXmlEnValues, sJournal, false);
			}
		}
	}

	private Vector<Integer> CopyChansVector(Vector<Integer> vChanNums) {
		Vector<Integer> vChans = new Vector<>(vChanNums.size());
		for (int nChan : vChanNums) {
			vChans.add(nChan);
		}
		return vChans;
	}

	/**
	 * Fetches the cumulative archive (type t) for the first day of each of the last nDepth months,
	 * current month first. With nDepth of zero or less the loop does not run.
	 */
	private void GetArchiveItog(BinomSession ses,
			Hashtable<String, Vector<String[]>> htXmlEnValues, String sPath,
			String sDevSerial, Vector<Integer> vChanNums, int nDepth)
			throws IOException {
		for (int n = 0; n < nDepth; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - n,
					cl.get(Calendar.ERA));
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			Vector<Integer> vChans = CopyChansVector(vChanNums);

			int nFileNum = 0;
			while (vChans.size() > 0) {
				String sFileName = "MeterReadings_" + sCurDate;
				if (nFileNum > 0) {
					sFileName += "_" + nFileNum;
				}
				sFileName += ".xml";
				nFileNum++;
				if (!XmlFileExist(sDevSerial, sFileName)) {
					AddInformation(ses, "Получение файла " + sFileName);
					String sParam = GetParamStr(ses, vChans, sCurDate, "t",
							false);
					SaveArchXml(ses, sPath, sDevSerial, sFileName, sParam,
							htXmlEnValues);
				} else {
					// пропуск каналов уже сохранённого файла
					GetParamStr(ses, vChans, sCurDate, "t", false);
					// A recorded file is parsed from sPath so its rows still reach the short
					// report. This assumes it was saved to the same folder.
					ReadXmlFile(htXmlEnValues, sPath + "/" + sFileName, true);
				}
			}
		}
	}

	/**
	 * The whole-device form returns true if at least one month was newly saved. GetEnergy ignores
	 * the return value.
	 */
	private boolean GetArchiveItog(BinomSession ses,
			Hashtable<String, Vector<String[]>> htXmlEnValues, String sPath,
			String sDevSerial, int nDepth) throws IOException {
		boolean bNewFile = false;
		for (int n = 0; n < nDepth; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR), cl.get(Calendar.MONTH) - n,
					cl.get(Calendar.ERA));
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			String sFileName = "MeterReadings_" + sCurDate + ".xml";
			if (!XmlFileExist(sDevSerial, sFileName)) {
				String sParam = "http://" + ses.GetIpAddress(false)
						+ "/askue/~energy?date=" + sCurDate
						+ "&type=t&tariff=0";

				String sJournal = GetXml(ses, sParam);
				if (sJournal.compareToIgnoreCase("IOException") != 0
						&& !sJournal.isEmpty()
						&& !sJournal.contains("Bad Request")) {
					String sFullPath = sPath + "/" + sFileName;
					SaveXml(sFullPath, sJournal);
					flList.AddXmlFile(htSavedXml, sDevSerial, sFileName,
							sFullPath);

					ReadXmlFile(htXmlEnValues, sJournal, false);

					bNewFile = true;
				}
			} else {
				// Known files are read from disk with bOpenFile true, so both tables get every
				// month's rows.
				ReadXmlFile(htXmlEnValues, sPath + "/" + sFileName, true);
			}
		}
		return bNewFile;
	}

	/**
	 * Here n steps back whole years, not months. The requests cover the first of the current month
	 * in this year and in each of the three years before, e.g. n = 3 keeps the month and subtracts
	 * 3 from the year.
	 */
	private void GetMonthArchive(BinomSession ses,
			Hashtable<String, Vector<String[]>> htXmlEnValues, String sPath,
			String sDevSerial, Vector<Integer> vChanNums) throws IOException {
		for (int n = 0; n < 4; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR) - n, cl.get(Calendar.MONTH),
					cl.get(Calendar.ERA));
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			Vector<Integer> vChans = CopyChansVector(vChanNums);

			int nFileNum = 0;
			while (vChans.size() > 0) {
				String sFileName = "MeterReadingsMonth_" + sCurDate;
				if (nFileNum > 0) {
					sFileName += "_" + nFileNum;
				}
				sFileName += ".xml";
				nFileNum++;
				if (!XmlFileExist(sDevSerial, sFileName)) {
					AddInformation(ses, "Получение файла " + sFileName);
					String sParam = GetParamStr(ses, vChans, sCurDate, "m",
							false);
					SaveArchXml(ses, sPath, sDevSerial, sFileName, sParam,
							htXmlEnValues);
				} else {
					// пропуск каналов уже сохранённого файла
					GetParamStr(ses, vChans, sCurDate, "m", false);
				}
			}
		}
	}

	/**
	 * The single-request form of the month archive. Unlike GetArchiveItog, it does not re-read
	 * files that are already recorded.
	 */
	private void GetMonthArchive(BinomSession ses,
			Hashtable<String, Vector<String[]>> htXmlEnValues, String sPath,
			String sDevSerial) throws IOException {
		for (int n = 0; n < 4; n++) {
			Calendar cl = Calendar.getInstance();
			// ERA равна 1, поэтому день устанавливается на первое число месяца
			cl.set(cl.get(Calendar.YEAR) - n, cl.get(Calendar.MONTH),
					cl.get(Calendar.ERA));
			String sCurDate = String.format("%04d%02d%02d",
					cl.get(Calendar.YEAR), (cl.get(Calendar.MONTH) + 1),
					cl.get(Calendar.DAY_OF_MONTH));
			String sFileName = "MeterReadingsMonth_" + sCurDate + ".xml";
			if (!XmlFileExist(sDevSerial, sFileName)) {
				String sParam = "http://" + ses.GetIpAddress(false)
						+ "/askue/~energy?date=" + sCurDate
						+ "&type=m&tariff=0";

				String sJournal = GetXml(ses, sParam);
				if (sJournal.compareToIgnoreCase("IOException") != 0
						&& !sJournal.isEmpty()
						&& !sJournal.contains("Bad Request")) {
					String sFullPath = sPath + "/" + sFileName;
					SaveXml(sFullPath, sJournal);
					flList.AddXmlFile(htSavedXml, sDevSerial, sFileName,
							sFullPath);
					ReadXmlFile(htXmlEnValues, sJournal, false);
				}
			}
		}
	}

	/**
	 * Uses a case-insensitive exact match against the device's recorded names. A serial with no
	 * list counts as having no files.
	 */
	private boolean XmlFileExist(String sDevSerial, String sFileName) {
		Vector<String> vCurFiles = htSavedXml.get(sDevSerial);
		if (vCurFiles != null) {
			for (int n = 0; n < vCurFiles.size(); n++) {
				if (sFileName.compareToIgnoreCase(vCurFiles.get(n)) == 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * When bOpenFile is true, sFullPath is a file path; when false, it is the XML text itself. A
	 * returned day containing Ошибка, or one with no rows, is ignored. The day is normalised by
	 * DateTimeClass.GetDate, and the same Vector goes into both tables, so a repeated date
	 * replaces the entry in both.
	 */
	private void ReadXmlFile(
			Hashtable<String, Vector<String[]>> htXmlEnValues, String sFullPath,
			boolean bOpenFile) {
		Vector<String[]> vPeriod = new Vector<>();
		String sDay = xp.ReadMeterReadingsXml(vPeriod, sFullPath, bOpenFile);
		if (!sDay.contains("Ошибка") && vPeriod.size() > 0) {
			sDay = DateTimeClass.GetDate(sDay, false);
			htXmlValues.put(sDay, vPeriod);
			htXmlEnValues.put(sDay, vPeriod);
		}
	}

	/**
	 * Fetches the per-day profile without channel batching: type=1 (30-minute) or type=2
	 * (3-minute), both with tariff=1. The htXmlValues parameter shadows the field. Returns true
	 * when any day was downloaded.
	 */
	private boolean GetProfile(BinomSession ses, Vector<Integer> vChanNums,
			String sDevSerial, String sPath,
			Hashtable<String, Vector<String[]>> htXmlValues, String sDepth,
			boolean bType1, boolean bCurMonth) throws IOException {
		boolean bNewFile = false;
		int nDays = GetDaysCount(sDepth, bCurMonth);

		String sJournal = "";
		for (int n = 0; n < nDays; n++) {
			String sCurDate = "";
			if (!bCurMonth)
				sCurDate = DateTimeClass.GetPrevMonthDate(n);
			else
				sCurDate = DateTimeClass.GetCurDate(n);

			// Type 1 looks for "<date>.xml" and type 2 for "<date>_2.xml" inside an 80020_ name,
			// matching the two names built below.
			String sSavedFile = XmlProfileExist(sDevSerial, sCurDate + (bType1 ? ".xml" : "_2.xml"));

			if (sSavedFile.isEmpty()) { // если файл не найден
				String sParam = "http://" + ses.GetIpAddress(false)
						+ "/askue/~profile?day=" + sCurDate
						+ "&type=1&tariff=1";
				if (!bType1)
					sParam = "http://" + ses.GetIpAddress(false)
							+ "/askue/~profile?day=" + sCurDate
							+ "&type=2&tariff=1";

				sJournal = GetXml(ses, sParam);
				if (!sJournal.isEmpty() && !sJournal.contains("Bad Request")) {
					String[] sRet = new String[1];
					// ModifyEnergyXml gets the reply and vChanNums. It returns the XML that is
					// saved and puts the value used in the file name into sRet[0]. A result
					// containing Exception is dropped.
					sJournal = xp
							.ModifyEnergyXml(sJournal, vChanNums, sRet);
					if (!sJournal.contains("Exception")) {
						// Replacing "/" with "-" stops the value from adding a directory level to
						// sFullPath.
						if (sRet[0].contains("/")) {
							sRet[0] = sRet[0].replace("/", "-");
						}
						String sFileName = "80020_" + sRet[0] + "_" + sCurDate
								+ ".xml";
						if (!bType1)
							sFileName = "80020_" + sRet[0] + "_" + sCurDate
									+ "_2.xml";
						AddInformation(ses, "Получен файл " + sFileName);

						String sFullPath = sPath + "/" + sFileName;
						SaveXml(sFullPath, sJournal);
						flList.AddXmlFile(htSavedXml, sDevSerial, sFileName,
								sFullPath);
						Vector<String[]> vPeriod = new Vector<>();
						String sDay = xp.ReadEnergyXml(vPeriod, sJournal,
								false, false);
						htXmlValues.put(sDay, vPeriod);
						bNewFile = true;
					}
				}
				// Integer percent: day n = 15 of 30 gives 50. Here progress only moves on days
				// that needed a request.
				SetCurOperation(ses, "Загрузка учёта энергии", 100 * n / nDays);
			} else {
				ReadProfileFile(htXmlValues, sPath + "/" + sSavedFile);
			}
		}
		sJournal = "";

		SetCurOperation(ses, "", 0);
		return bNewFile;
	}

	/**
	 * Example: type 1, sInn "12/34", file number 0 gives 80020_12-34_<date>_30.xml; type 2 with
	 * file number 2 gives 80020_12-34_<date>_3_2.xml.
	 */
	private String GetFileName(boolean bType1, String sInn, String sCurDate,
			int nFileNum) {
		if (sInn.contains("/")) {
			sInn = sInn.replace("/", "-");
		}
		String sFileName = "80020_" + sInn + "_" + sCurDate;
		if (bType1) {
			sFileName += "_30";
		} else {
			sFileName += "_3";
		}
		if (nFileNum > 0) {
			sFileName += "_" + nFileNum;
		}
		sFileName += ".xml";
		return sFileName;
	}

	/**
	 * The previous month always uses DateTimeClass.GetDaysCount(). The current month uses sDepth,
	 * or DateTimeClass.GetCurDay() when sDepth is empty. A result of 0 skips the day loop, so the
	 * percentage never divides by zero.
	 */
	private int GetDaysCount(String sDepth, boolean bCurMonth) {
		int nDays = 0;
		if (!bCurMonth) {
			nDays = DateTimeClass.GetDaysCount();
		} else {
			if (!sDepth.isEmpty())
				nDays = Integer.parseInt(sDepth);
			else
				nDays = DateTimeClass.GetCurDay();
		}
		return nDays;
	}

	/**
	 * The channel-batched profile: for each day, channels go out in GetParamStr batches until the
	 * copy is empty. Days with any matching saved file are read from disk instead. bNewFile is
	 * returned unchanged from false.
	 */
	private boolean GetProfileChan(BinomSession ses, Vector<Integer> vChanNums,
			String sDevSerial, String sPath,
			Hashtable<String, Vector<String[]>> htXmlValues, String sDepth,
			boolean bType1, boolean bCurMonth) throws IOException {
		boolean bNewFile = false;

		int nDays = GetDaysCount(sDepth, bCurMonth);

		String sJournal = "";
		for (int n = 0; n < nDays; n++) {
			String sCurDate = "";
			if (!bCurMonth)
				sCurDate = DateTimeClass.GetPrevMonthDate(n);
			else
				sCurDate = DateTimeClass.GetCurDate(n);

			Vector<Integer> vChans = CopyChansVector(vChanNums);

			// The lookup uses the _30 or _3 suffix scheme produced by GetFileName.
			String sSavedFile = XmlProfileExist(sDevSerial, sCurDate, bType1);
			if (sSavedFile.isEmpty()) {
				String sType = "1";
				if (!bType1)
					sType = "2";
				int nFileNum = 0;
				// Each pass consumes a batch before the request, so an empty or Bad Request reply
				// just moves on to the next batch.
				while (vChans.size() > 0) {
					String sParam = GetParamStr(ses, vChans, sCurDate, sType,
							true);
					sJournal = GetXml(ses, sParam);
					if (!sJournal.isEmpty() && !sJournal.contains("Bad Request")) {
						String[] sRet = new String[1];
						sJournal = xp
								.ModifyEnergyXml(sJournal, vChanNums, sRet);
						if (!sJournal.contains("Exception")) {
							if (sRet[0].contains("/")) {
								sRet[0] = sRet[0].replace("/", "-");
							}
							// nFileNum only advances for accepted replies, so numbering follows
							// the saved batches.
							String sFileName = GetFileName(bType1, sRet[0],
									sCurDate, nFileNum);
							nFileNum++;

							if (!XmlFileExist(sDevSerial, sFileName)) {
								AddInformation(ses, "Получение файла "
										+ sFileName);
								// SaveArchXml requests sParam again and saves that reply. The
								// ModifyEnergyXml result here only supplies the file name.
								SaveArchXml(ses, sPath, sDevSerial, sFileName,
										sParam, null);
								ReadProfileFile(htXmlValues, sPath + "/" + sFileName);
							} else {
								GetParamStr(ses, vChans, sCurDate, sType, true);
							}
						}
					}
				}
			} else {
				ReadProfileFile(htXmlValues, sPath + "/" + sSavedFile);
			}
			// Progress is reported for every day, including days read from disk.
			SetCurOperation(ses, "Загрузка учёта энергии", 100 * n / nDays);
		}
		sJournal = "";

		SetCurOperation(ses, "", 0);
		return bNewFile;
	}

	// профиль из сохранённого файла 80020: значения канала +Wa по дате файла
	private void ReadProfileFile(Hashtable<String, Vector<String[]>> htXmlValues, String sFullPath) {
		Vector<String[]> vPeriod = new Vector<>();
		String sDay = xp.ReadEnergyXml(vPeriod, sFullPath, true, false);
		if (!sDay.isEmpty() && !sDay.contains("Ошибка.")) {
			htXmlValues.put(sDay, vPeriod);
		}
	}

	/**
	 * Returns the first recorded name containing both the given text and 80020_, or "" when none
	 * does.
	 */
	private String XmlProfileExist(String sDevSerial, String sDate) {
		Vector<String> vCurFiles = htSavedXml.get(sDevSerial);
		if (vCurFiles != null) {
			for (String sFileName : vCurFiles) {
				if (sFileName.contains(sDate) && sFileName.contains("80020_")) {
					return sFileName;
				}
			}
		}
		return "";
	}

	/**
	 * Type 1 needs "_30". Type 2 needs "_3." or "_3_", which "_30.xml" and "_30_1.xml" do not
	 * contain, so the two profile kinds stay apart for names from GetFileName.
	 */
	private String XmlProfileExist(String sDevSerial, String sDate,
			boolean bType1) {
		Vector<String> vCurFiles = htSavedXml.get(sDevSerial);
		if (vCurFiles != null) {
			for (String sFileName : vCurFiles) {
				// имя файла составлено так: 80020_ИНН_дата_30.xml
				if (sFileName.contains(sDate)
						&& sFileName.contains("80020_")
						&& ((bType1 && sFileName.contains("_30"))
								|| (!bType1 && sFileName.contains("_3.")) || (!bType1 && sFileName
								.contains("_3_")))) {
					return sFileName;
				}
			}
		}
		return "";
	}

}
