/*
 * Fetches parameter descriptions for four statistics reports from a device session and turns them
 * into lookup tables. GetSvgInfo requests the reports in a fixed order, joins each reply as a
 * Name=text line, and saves the whole block to a reports folder when the device allows it. It can
 * also fill a caller-owned uid-to-name map at the same time. GetUid and GetIndex then read that
 * same map: a name leads to its uid, and a uid plus a report name leads to a fixed position in
 * that report's hard-coded name table. ParseSvgInfo handles a single Name=text line separately,
 * building a list of uid, name and unit records.
 */
package Reports;

import Device.BinomSession;
import Device.Device;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own, so every method works only on its arguments and on helpers inherited
 * from Reports.
 */
public class SvgInfo extends Reports {
	
	public SvgInfo(){
		super(null);
	}

	/**
	 * Returns the four Name=text blocks, each followed by CRLF, in the order HarmonicStat,
	 * QualityStat, DipStat, InterHarmonicStat. hm may be null, and then no reply is parsed. When
	 * hm is given, uids from all four replies go into one map, so a uid seen in a later report
	 * replaces the name it had in an earlier one. An IOException from any fetch propagates before
	 * SaveSvgInfo runs, so a partial result is never written.
	 */
	public String GetSvgInfo(BinomSession ses, Device dev, HashMap<Integer, String> hm) throws IOException{
		// The same buffer is both saved and returned, so the file and the return value hold
		// identical text.
		StringBuffer sSvgInfo = new StringBuffer();
		String sReportName = "HarmonicStat";
		// Passing false selects the db: form of the request; every call in this method uses that
		// form.
		sSvgInfo.append(GetSvgReportInfo(ses, sReportName, false, hm));
		sSvgInfo.append("\r\n");
		sReportName = "QualityStat";
		sSvgInfo.append(GetSvgReportInfo(ses, sReportName, false, hm));
		sSvgInfo.append("\r\n");
		sReportName = "DipStat";
		sSvgInfo.append(GetSvgReportInfo(ses, sReportName, false, hm));
		sSvgInfo.append("\r\n");
		sReportName = "InterHarmonicStat";
		sSvgInfo.append(GetSvgReportInfo(ses, sReportName, false, hm));
		sSvgInfo.append("\r\n");
		
		// Saving runs only after all four fetches have succeeded, so the file gets the complete
		// set or is left untouched.
		SaveSvgInfo(dev, sSvgInfo);
				
		return sSvgInfo.toString();
	}
	
	/**
	 * Builds the request from the session's address and a query whose name is db: or, when bArch
	 * is set, arch: followed by the report name. It fetches the reply text through the inherited
	 * GetXml and prefixes it with the report name. For HarmonicStat the result is HarmonicStat=
	 * followed by the raw reply, which is the form ParseSvgInfo later splits at its first equals
	 * sign.
	 */
	private String GetSvgReportInfo(BinomSession ses, String sReportName, boolean bArch, HashMap<Integer, String> hm) throws IOException{
		String sParam = "http://" + ses.GetIpAddress(false) + "/~svginfo?name=db:" + sReportName;
		// The archive form replaces the string built on the line above; the two requests differ
		// only in the db: or arch: prefix.
		if(bArch) sParam = "http://" + ses.GetIpAddress(false) + "/~svginfo?name=arch:" + sReportName;
		String sXml = GetXml(ses, sParam);
		// Filling the map is optional; the raw reply is returned either way.
		if(hm != null) GetSvgInfoParams(hm, sXml);
		
		// The report-name prefix lets the four blocks be told apart in the combined text and in
		// the saved file.
		return sReportName + "=" + sXml;
	}
	
	/**
	 * Writes svginfo.cfg into the directory that CreateReportsDir returns for this device's
	 * serial, station voltage and connection name. The write happens only when dev.GetReports() is
	 * true, and an empty buffer skips it.
	 */
	private void SaveSvgInfo(Device dev, StringBuffer sSvgInfo){
		if(sSvgInfo.length() == 0) return;
		if(dev.GetReports()){
			String sPath = Folders.CreateReportsDir(dev.m_sDevSerial, dev.m_sStationVoltage, dev.m_sConnectionName);
			SaveXml(sPath + "/svginfo.cfg", sSvgInfo);
		}
	}
	
	/**
	 * Splits the reply into ';'-terminated entries and hands each one to GetParams. Only text
	 * followed by a ';' counts, so anything after the last ';' is dropped: for a,b,x;c,d,y;tail
	 * the entries are a,b,x and c,d,y. A reply with no ';' adds nothing.
	 */
	private void GetSvgInfoParams(HashMap<Integer, String> hm, String sText){
		if(hm == null) return;
		
		int nPos = sText.indexOf(";");
		while(nPos != -1){
			String sPart = sText.substring(0, nPos);
			GetParams(hm, sPart);
			// Cutting the consumed entry off the front lets the next indexOf find the following
			// separator; each pass shortens sText, so the loop always ends.
			sText = sText.substring(nPos + 1);
			nPos = sText.indexOf(";");
		}
	}
	
	/**
	 * Reads an entry of the form uid,name,... and stores the name under the uid. The name must be
	 * followed by a comma: 7,kUha2_Stat adds nothing, while 7,kUha2_Stat,x adds 7 → kUha2_Stat. A
	 * uid that is not a plain decimal int, including one with spaces around it, makes
	 * Integer.parseInt throw NumberFormatException, which ends the whole parse and leaves the map
	 * partly filled.
	 */
	private void GetParams(HashMap<Integer, String> hm, String sText){
		if(hm == null) return;
		
		int nPos = sText.indexOf(",");
		if(nPos != -1){
			String sUid = sText.substring(0, nPos);
			sText = sText.substring(nPos + 1);
			nPos = sText.indexOf(",");
			if(nPos != -1){
				String sName = sText.substring(0, nPos);
				// put overwrites any earlier value, so when a uid is repeated the last entry seen
				// wins.
				hm.put(Integer.parseInt(sUid), sName);
			}
		}
	}
	
	/**
	 * Finds the uid stored for a name, or -1 when there is none; hm must not be null. The first
	 * check is an exact, case-sensitive containsValue, so a name only reaches the scan when it is
	 * present with exactly this case. The scan then compares ignoring case and returns the first
	 * matching key in HashMap iteration order. That order is not defined, so when several uids
	 * share a name, which one is returned is not fixed.
	 */
	public int GetUid(HashMap<Integer, String> hm, String sName){
		if(!hm.containsValue(sName)) return -1;
		String sVarName;
		Iterator<Map.Entry<Integer, String>> iter = hm.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			sVarName = entry.getValue();
			if(sVarName.compareToIgnoreCase(sName) == 0) return entry.getKey();			
		}
		return -1;
	}
	
	/**
	 * Turns a uid into a position within one report's fixed name table. The uid is first resolved
	 * to its name through hm, and then the report name, compared ignoring case, picks the table.
	 * For example, with hm holding 12 → dF-Stat, GetIndex(hm, 12, "qualitystat") gives 1. Returns
	 * -1 for an unknown uid, an unknown report name, or a name not found in that report's table.
	 * Matching inside the tables is case-sensitive.
	 */
	public int GetIndex(HashMap<Integer, String> hm, int nUid, String sReportName) {
		if(!hm.containsKey(nUid)) return -1;
		String sName = hm.get(nUid);
		if(sReportName.compareToIgnoreCase("QualityStat") == 0) return GetQualityStatIndex(sName);
		if(sReportName.compareToIgnoreCase("HarmonicStat") == 0) return GetHarmonicStatIndex(sName);
		if(sReportName.compareToIgnoreCase("InterHarmonicStat") == 0) return GetInterHarmonicStatIndex(sName);
		if(sReportName.compareToIgnoreCase("DipStat") == 0) return GetDipStatIndex(sName);
		
		return -1;
	}
	
	/**
	 * Order: dF+ and dF- at 0-1, then dU +/- pairs for a, b, c, ab, bc, ca in three groups of
	 * twelve (plain at 2-13, max_ at 14-25, min_ at 26-37). These are followed by K0, K2, kUha,
	 * kUhb, kUhc and UncertData at 38-43. For example, dUbc-max_Stat is 14 + 9 = 23.
	 */
	private int GetQualityStatIndex(String sName){
		if(sName.compareTo("dF+Stat") == 0) return 0;
		if(sName.compareTo("dF-Stat") == 0) return 1;
		if(sName.compareTo("dUa+Stat") == 0) return 2;
		if(sName.compareTo("dUa-Stat") == 0) return 3;
		if(sName.compareTo("dUb+Stat") == 0) return 4;
		if(sName.compareTo("dUb-Stat") == 0) return 5;
		if(sName.compareTo("dUc+Stat") == 0) return 6;
		if(sName.compareTo("dUc-Stat") == 0) return 7;
		if(sName.compareTo("dUab+Stat") == 0) return 8;
		if(sName.compareTo("dUab-Stat") == 0) return 9;
		if(sName.compareTo("dUbc+Stat") == 0) return 10;
		if(sName.compareTo("dUbc-Stat") == 0) return 11;
		if(sName.compareTo("dUca+Stat") == 0) return 12;
		if(sName.compareTo("dUca-Stat") == 0) return 13;
		if(sName.compareTo("dUa+max_Stat") == 0) return 14;
		if(sName.compareTo("dUa-max_Stat") == 0) return 15;
		if(sName.compareTo("dUb+max_Stat") == 0) return 16;
		if(sName.compareTo("dUb-max_Stat") == 0) return 17;
		if(sName.compareTo("dUc+max_Stat") == 0) return 18;
		if(sName.compareTo("dUc-max_Stat") == 0) return 19;
		if(sName.compareTo("dUab+max_Stat") == 0) return 20;
		if(sName.compareTo("dUab-max_Stat") == 0) return 21;
		if(sName.compareTo("dUbc+max_Stat") == 0) return 22;
		if(sName.compareTo("dUbc-max_Stat") == 0) return 23;
		if(sName.compareTo("dUca+max_Stat") == 0) return 24;
		if(sName.compareTo("dUca-max_Stat") == 0) return 25;
		if(sName.compareTo("dUa+min_Stat") == 0) return 26;
		if(sName.compareTo("dUa-min_Stat") == 0) return 27;
		if(sName.compareTo("dUb+min_Stat") == 0) return 28;
		if(sName.compareTo("dUb-min_Stat") == 0) return 29;
		if(sName.compareTo("dUc+min_Stat") == 0) return 30;
		if(sName.compareTo("dUc-min_Stat") == 0) return 31;
		if(sName.compareTo("dUab+min_Stat") == 0) return 32;
		if(sName.compareTo("dUab-min_Stat") == 0) return 33;
		if(sName.compareTo("dUbc+min_Stat") == 0) return 34;
		if(sName.compareTo("dUbc-min_Stat") == 0) return 35;
		if(sName.compareTo("dUca+min_Stat") == 0) return 36;
		if(sName.compareTo("dUca-min_Stat") == 0) return 37;
		if(sName.compareTo("K0_Stat") == 0) return 38;
		if(sName.compareTo("K2_Stat") == 0) return 39;
		if(sName.compareTo("kUha_Stat") == 0) return 40;
		if(sName.compareTo("kUhb_Stat") == 0) return 41;
		if(sName.compareTo("kUhc_Stat") == 0) return 42;
		if(sName.compareTo("UncertData") == 0) return 43;
		return -1;
	}
	
	/**
	 * Positions follow a formula for n from 2 to 50: kUha n maps to n-2, kUhb n to 49 + (n-2), and
	 * kUhc n to 98 + (n-2), covering 0-146. For example, kUhb7_Stat → 49 + 5 = 54. Names outside
	 * 2-50, such as kUha1_Stat or kUha51_Stat, give -1.
	 */
	private int GetHarmonicStatIndex(String sName){
		if(sName.compareTo("kUha2_Stat") == 0) return 0;
		if(sName.compareTo("kUha3_Stat") == 0) return 1;
		if(sName.compareTo("kUha4_Stat") == 0) return 2;
		if(sName.compareTo("kUha5_Stat") == 0) return 3;
		if(sName.compareTo("kUha6_Stat") == 0) return 4;
		if(sName.compareTo("kUha7_Stat") == 0) return 5;
		if(sName.compareTo("kUha8_Stat") == 0) return 6;
		if(sName.compareTo("kUha9_Stat") == 0) return 7;
		if(sName.compareTo("kUha10_Stat") == 0) return 8;
		if(sName.compareTo("kUha11_Stat") == 0) return 9;
		if(sName.compareTo("kUha12_Stat") == 0) return 10;
		if(sName.compareTo("kUha13_Stat") == 0) return 11;
		if(sName.compareTo("kUha14_Stat") == 0) return 12;
		if(sName.compareTo("kUha15_Stat") == 0) return 13;
		if(sName.compareTo("kUha16_Stat") == 0) return 14;
		if(sName.compareTo("kUha17_Stat") == 0) return 15;
		if(sName.compareTo("kUha18_Stat") == 0) return 16;
		if(sName.compareTo("kUha19_Stat") == 0) return 17;
		if(sName.compareTo("kUha20_Stat") == 0) return 18;
		if(sName.compareTo("kUha21_Stat") == 0) return 19;
		if(sName.compareTo("kUha22_Stat") == 0) return 20;
		if(sName.compareTo("kUha23_Stat") == 0) return 21;
		if(sName.compareTo("kUha24_Stat") == 0) return 22;
		if(sName.compareTo("kUha25_Stat") == 0) return 23;
		if(sName.compareTo("kUha26_Stat") == 0) return 24;
		if(sName.compareTo("kUha27_Stat") == 0) return 25;
		if(sName.compareTo("kUha28_Stat") == 0) return 26;
		if(sName.compareTo("kUha29_Stat") == 0) return 27;
		if(sName.compareTo("kUha30_Stat") == 0) return 28;
		if(sName.compareTo("kUha31_Stat") == 0) return 29;
		if(sName.compareTo("kUha32_Stat") == 0) return 30;
		if(sName.compareTo("kUha33_Stat") == 0) return 31;
		if(sName.compareTo("kUha34_Stat") == 0) return 32;
		if(sName.compareTo("kUha35_Stat") == 0) return 33;
		if(sName.compareTo("kUha36_Stat") == 0) return 34;
		if(sName.compareTo("kUha37_Stat") == 0) return 35;
		if(sName.compareTo("kUha38_Stat") == 0) return 36;
		if(sName.compareTo("kUha39_Stat") == 0) return 37;
		if(sName.compareTo("kUha40_Stat") == 0) return 38;
		if(sName.compareTo("kUha41_Stat") == 0) return 39;
		if(sName.compareTo("kUha42_Stat") == 0) return 40;
		if(sName.compareTo("kUha43_Stat") == 0) return 41;
		if(sName.compareTo("kUha44_Stat") == 0) return 42;
		if(sName.compareTo("kUha45_Stat") == 0) return 43;
		if(sName.compareTo("kUha46_Stat") == 0) return 44;
		if(sName.compareTo("kUha47_Stat") == 0) return 45;
		if(sName.compareTo("kUha48_Stat") == 0) return 46;
		if(sName.compareTo("kUha49_Stat") == 0) return 47;
		if(sName.compareTo("kUha50_Stat") == 0) return 48;
		
		// The second block starts at 49 because the first one covers 49 entries, n = 2 through 50.
		if(sName.compareTo("kUhb2_Stat") == 0) return 49;
		if(sName.compareTo("kUhb3_Stat") == 0) return 50;
		if(sName.compareTo("kUhb4_Stat") == 0) return 51;
		if(sName.compareTo("kUhb5_Stat") == 0) return 52;
		if(sName.compareTo("kUhb6_Stat") == 0) return 53;
		if(sName.compareTo("kUhb7_Stat") == 0) return 54;
		if(sName.compareTo("kUhb8_Stat") == 0) return 55;
		if(sName.compareTo("kUhb9_Stat") == 0) return 56;
		if(sName.compareTo("kUhb10_Stat") == 0) return 57;
		if(sName.compareTo("kUhb11_Stat") == 0) return 58;
		if(sName.compareTo("kUhb12_Stat") == 0) return 59;
		if(sName.compareTo("kUhb13_Stat") == 0) return 60;
		if(sName.compareTo("kUhb14_Stat") == 0) return 61;
		if(sName.compareTo("kUhb15_Stat") == 0) return 62;
		if(sName.compareTo("kUhb16_Stat") == 0) return 63;
		if(sName.compareTo("kUhb17_Stat") == 0) return 64;
		if(sName.compareTo("kUhb18_Stat") == 0) return 65;
		if(sName.compareTo("kUhb19_Stat") == 0) return 66;
		if(sName.compareTo("kUhb20_Stat") == 0) return 67;
		if(sName.compareTo("kUhb21_Stat") == 0) return 68;
		if(sName.compareTo("kUhb22_Stat") == 0) return 69;
		if(sName.compareTo("kUhb23_Stat") == 0) return 70;
		if(sName.compareTo("kUhb24_Stat") == 0) return 71;
		if(sName.compareTo("kUhb25_Stat") == 0) return 72;
		if(sName.compareTo("kUhb26_Stat") == 0) return 73;
		if(sName.compareTo("kUhb27_Stat") == 0) return 74;
		if(sName.compareTo("kUhb28_Stat") == 0) return 75;
		if(sName.compareTo("kUhb29_Stat") == 0) return 76;
		if(sName.compareTo("kUhb30_Stat") == 0) return 77;
		if(sName.compareTo("kUhb31_Stat") == 0) return 78;
		if(sName.compareTo("kUhb32_Stat") == 0) return 79;
		if(sName.compareTo("kUhb33_Stat") == 0) return 80;
		if(sName.compareTo("kUhb34_Stat") == 0) return 81;
		if(sName.compareTo("kUhb35_Stat") == 0) return 82;
		if(sName.compareTo("kUhb36_Stat") == 0) return 83;
		if(sName.compareTo("kUhb37_Stat") == 0) return 84;
		if(sName.compareTo("kUhb38_Stat") == 0) return 85;
		if(sName.compareTo("kUhb39_Stat") == 0) return 86;
		if(sName.compareTo("kUhb40_Stat") == 0) return 87;
		if(sName.compareTo("kUhb41_Stat") == 0) return 88;
		if(sName.compareTo("kUhb42_Stat") == 0) return 89;
		if(sName.compareTo("kUhb43_Stat") == 0) return 90;
		if(sName.compareTo("kUhb44_Stat") == 0) return 91;
		if(sName.compareTo("kUhb45_Stat") == 0) return 92;
		if(sName.compareTo("kUhb46_Stat") == 0) return 93;
		if(sName.compareTo("kUhb47_Stat") == 0) return 94;
		if(sName.compareTo("kUhb48_Stat") == 0) return 95;
		if(sName.compareTo("kUhb49_Stat") == 0) return 96;
		if(sName.compareTo("kUhb50_Stat") == 0) return 97;
		
		// The third block starts at 98, which is 2 × 49.
		if(sName.compareTo("kUhc2_Stat") == 0) return 98;
		if(sName.compareTo("kUhc3_Stat") == 0) return 99;
		if(sName.compareTo("kUhc4_Stat") == 0) return 100;
		if(sName.compareTo("kUhc5_Stat") == 0) return 101;
		if(sName.compareTo("kUhc6_Stat") == 0) return 102;
		if(sName.compareTo("kUhc7_Stat") == 0) return 103;
		if(sName.compareTo("kUhc8_Stat") == 0) return 104;
		if(sName.compareTo("kUhc9_Stat") == 0) return 105;
		if(sName.compareTo("kUhc10_Stat") == 0) return 106;
		if(sName.compareTo("kUhc11_Stat") == 0) return 107;
		if(sName.compareTo("kUhc12_Stat") == 0) return 108;
		if(sName.compareTo("kUhc13_Stat") == 0) return 109;
		if(sName.compareTo("kUhc14_Stat") == 0) return 110;
		if(sName.compareTo("kUhc15_Stat") == 0) return 111;
		if(sName.compareTo("kUhc16_Stat") == 0) return 112;
		if(sName.compareTo("kUhc17_Stat") == 0) return 113;
		if(sName.compareTo("kUhc18_Stat") == 0) return 114;
		if(sName.compareTo("kUhc19_Stat") == 0) return 115;
		if(sName.compareTo("kUhc20_Stat") == 0) return 116;
		if(sName.compareTo("kUhc21_Stat") == 0) return 117;
		if(sName.compareTo("kUhc22_Stat") == 0) return 118;
		if(sName.compareTo("kUhc23_Stat") == 0) return 119;
		if(sName.compareTo("kUhc24_Stat") == 0) return 120;
		if(sName.compareTo("kUhc25_Stat") == 0) return 121;
		if(sName.compareTo("kUhc26_Stat") == 0) return 122;
		if(sName.compareTo("kUhc27_Stat") == 0) return 123;
		if(sName.compareTo("kUhc28_Stat") == 0) return 124;
		if(sName.compareTo("kUhc29_Stat") == 0) return 125;
		if(sName.compareTo("kUhc30_Stat") == 0) return 126;
		if(sName.compareTo("kUhc31_Stat") == 0) return 127;
		if(sName.compareTo("kUhc32_Stat") == 0) return 128;
		if(sName.compareTo("kUhc33_Stat") == 0) return 129;
		if(sName.compareTo("kUhc34_Stat") == 0) return 130;
		if(sName.compareTo("kUhc35_Stat") == 0) return 131;
		if(sName.compareTo("kUhc36_Stat") == 0) return 132;
		if(sName.compareTo("kUhc37_Stat") == 0) return 133;
		if(sName.compareTo("kUhc38_Stat") == 0) return 134;
		if(sName.compareTo("kUhc39_Stat") == 0) return 135;
		if(sName.compareTo("kUhc40_Stat") == 0) return 136;
		if(sName.compareTo("kUhc41_Stat") == 0) return 137;
		if(sName.compareTo("kUhc42_Stat") == 0) return 138;
		if(sName.compareTo("kUhc43_Stat") == 0) return 139;
		if(sName.compareTo("kUhc44_Stat") == 0) return 140;
		if(sName.compareTo("kUhc45_Stat") == 0) return 141;
		if(sName.compareTo("kUhc46_Stat") == 0) return 142;
		if(sName.compareTo("kUhc47_Stat") == 0) return 143;
		if(sName.compareTo("kUhc48_Stat") == 0) return 144;
		if(sName.compareTo("kUhc49_Stat") == 0) return 145;
		if(sName.compareTo("kUhc50_Stat") == 0) return 146;
		
		// Any name not matched above, including an empty string, falls through to -1.
		return -1;
	}
	
	/**
	 * Same layout and formula as the harmonic table, using the kUia, kUib and kUic prefixes. For
	 * example, kUic10_Stat → 98 + 8 = 106, and kUib2_Stat → 49.
	 */
	private int GetInterHarmonicStatIndex(String sName){
		if(sName.compareTo("kUia2_Stat") == 0) return 0;
		if(sName.compareTo("kUia3_Stat") == 0) return 1;
		if(sName.compareTo("kUia4_Stat") == 0) return 2;
		if(sName.compareTo("kUia5_Stat") == 0) return 3;
		if(sName.compareTo("kUia6_Stat") == 0) return 4;
		if(sName.compareTo("kUia7_Stat") == 0) return 5;
		if(sName.compareTo("kUia8_Stat") == 0) return 6;
		if(sName.compareTo("kUia9_Stat") == 0) return 7;
		if(sName.compareTo("kUia10_Stat") == 0) return 8;
		if(sName.compareTo("kUia11_Stat") == 0) return 9;
		if(sName.compareTo("kUia12_Stat") == 0) return 10;
		if(sName.compareTo("kUia13_Stat") == 0) return 11;
		if(sName.compareTo("kUia14_Stat") == 0) return 12;
		if(sName.compareTo("kUia15_Stat") == 0) return 13;
		if(sName.compareTo("kUia16_Stat") == 0) return 14;
		if(sName.compareTo("kUia17_Stat") == 0) return 15;
		if(sName.compareTo("kUia18_Stat") == 0) return 16;
		if(sName.compareTo("kUia19_Stat") == 0) return 17;
		if(sName.compareTo("kUia20_Stat") == 0) return 18;
		if(sName.compareTo("kUia21_Stat") == 0) return 19;
		if(sName.compareTo("kUia22_Stat") == 0) return 20;
		if(sName.compareTo("kUia23_Stat") == 0) return 21;
		if(sName.compareTo("kUia24_Stat") == 0) return 22;
		if(sName.compareTo("kUia25_Stat") == 0) return 23;
		if(sName.compareTo("kUia26_Stat") == 0) return 24;
		if(sName.compareTo("kUia27_Stat") == 0) return 25;
		if(sName.compareTo("kUia28_Stat") == 0) return 26;
		if(sName.compareTo("kUia29_Stat") == 0) return 27;
		if(sName.compareTo("kUia30_Stat") == 0) return 28;
		if(sName.compareTo("kUia31_Stat") == 0) return 29;
		if(sName.compareTo("kUia32_Stat") == 0) return 30;
		if(sName.compareTo("kUia33_Stat") == 0) return 31;
		if(sName.compareTo("kUia34_Stat") == 0) return 32;
		if(sName.compareTo("kUia35_Stat") == 0) return 33;
		if(sName.compareTo("kUia36_Stat") == 0) return 34;
		if(sName.compareTo("kUia37_Stat") == 0) return 35;
		if(sName.compareTo("kUia38_Stat") == 0) return 36;
		if(sName.compareTo("kUia39_Stat") == 0) return 37;
		if(sName.compareTo("kUia40_Stat") == 0) return 38;
		if(sName.compareTo("kUia41_Stat") == 0) return 39;
		if(sName.compareTo("kUia42_Stat") == 0) return 40;
		if(sName.compareTo("kUia43_Stat") == 0) return 41;
		if(sName.compareTo("kUia44_Stat") == 0) return 42;
		if(sName.compareTo("kUia45_Stat") == 0) return 43;
		if(sName.compareTo("kUia46_Stat") == 0) return 44;
		if(sName.compareTo("kUia47_Stat") == 0) return 45;
		if(sName.compareTo("kUia48_Stat") == 0) return 46;
		if(sName.compareTo("kUia49_Stat") == 0) return 47;
		if(sName.compareTo("kUia50_Stat") == 0) return 48;
		
		if(sName.compareTo("kUib2_Stat") == 0) return 49;
		if(sName.compareTo("kUib3_Stat") == 0) return 50;
		if(sName.compareTo("kUib4_Stat") == 0) return 51;
		if(sName.compareTo("kUib5_Stat") == 0) return 52;
		if(sName.compareTo("kUib6_Stat") == 0) return 53;
		if(sName.compareTo("kUib7_Stat") == 0) return 54;
		if(sName.compareTo("kUib8_Stat") == 0) return 55;
		if(sName.compareTo("kUib9_Stat") == 0) return 56;
		if(sName.compareTo("kUib10_Stat") == 0) return 57;
		if(sName.compareTo("kUib11_Stat") == 0) return 58;
		if(sName.compareTo("kUib12_Stat") == 0) return 59;
		if(sName.compareTo("kUib13_Stat") == 0) return 60;
		if(sName.compareTo("kUib14_Stat") == 0) return 61;
		if(sName.compareTo("kUib15_Stat") == 0) return 62;
		if(sName.compareTo("kUib16_Stat") == 0) return 63;
		if(sName.compareTo("kUib17_Stat") == 0) return 64;
		if(sName.compareTo("kUib18_Stat") == 0) return 65;
		if(sName.compareTo("kUib19_Stat") == 0) return 66;
		if(sName.compareTo("kUib20_Stat") == 0) return 67;
		if(sName.compareTo("kUib21_Stat") == 0) return 68;
		if(sName.compareTo("kUib22_Stat") == 0) return 69;
		if(sName.compareTo("kUib23_Stat") == 0) return 70;
		if(sName.compareTo("kUib24_Stat") == 0) return 71;
		if(sName.compareTo("kUib25_Stat") == 0) return 72;
		if(sName.compareTo("kUib26_Stat") == 0) return 73;
		if(sName.compareTo("kUib27_Stat") == 0) return 74;
		if(sName.compareTo("kUib28_Stat") == 0) return 75;
		if(sName.compareTo("kUib29_Stat") == 0) return 76;
		if(sName.compareTo("kUib30_Stat") == 0) return 77;
		if(sName.compareTo("kUib31_Stat") == 0) return 78;
		if(sName.compareTo("kUib32_Stat") == 0) return 79;
		if(sName.compareTo("kUib33_Stat") == 0) return 80;
		if(sName.compareTo("kUib34_Stat") == 0) return 81;
		if(sName.compareTo("kUib35_Stat") == 0) return 82;
		if(sName.compareTo("kUib36_Stat") == 0) return 83;
		if(sName.compareTo("kUib37_Stat") == 0) return 84;
		if(sName.compareTo("kUib38_Stat") == 0) return 85;
		if(sName.compareTo("kUib39_Stat") == 0) return 86;
		if(sName.compareTo("kUib40_Stat") == 0) return 87;
		if(sName.compareTo("kUib41_Stat") == 0) return 88;
		if(sName.compareTo("kUib42_Stat") == 0) return 89;
		if(sName.compareTo("kUib43_Stat") == 0) return 90;
		if(sName.compareTo("kUib44_Stat") == 0) return 91;
		if(sName.compareTo("kUib45_Stat") == 0) return 92;
		if(sName.compareTo("kUib46_Stat") == 0) return 93;
		if(sName.compareTo("kUib47_Stat") == 0) return 94;
		if(sName.compareTo("kUib48_Stat") == 0) return 95;
		if(sName.compareTo("kUib49_Stat") == 0) return 96;
		if(sName.compareTo("kUib50_Stat") == 0) return 97;
		
		if(sName.compareTo("kUic2_Stat") == 0) return 98;
		if(sName.compareTo("kUic3_Stat") == 0) return 99;
		if(sName.compareTo("kUic4_Stat") == 0) return 100;
		if(sName.compareTo("kUic5_Stat") == 0) return 101;
		if(sName.compareTo("kUic6_Stat") == 0) return 102;
		if(sName.compareTo("kUic7_Stat") == 0) return 103;
		if(sName.compareTo("kUic8_Stat") == 0) return 104;
		if(sName.compareTo("kUic9_Stat") == 0) return 105;
		if(sName.compareTo("kUic10_Stat") == 0) return 106;
		if(sName.compareTo("kUic11_Stat") == 0) return 107;
		if(sName.compareTo("kUic12_Stat") == 0) return 108;
		if(sName.compareTo("kUic13_Stat") == 0) return 109;
		if(sName.compareTo("kUic14_Stat") == 0) return 110;
		if(sName.compareTo("kUic15_Stat") == 0) return 111;
		if(sName.compareTo("kUic16_Stat") == 0) return 112;
		if(sName.compareTo("kUic17_Stat") == 0) return 113;
		if(sName.compareTo("kUic18_Stat") == 0) return 114;
		if(sName.compareTo("kUic19_Stat") == 0) return 115;
		if(sName.compareTo("kUic20_Stat") == 0) return 116;
		if(sName.compareTo("kUic21_Stat") == 0) return 117;
		if(sName.compareTo("kUic22_Stat") == 0) return 118;
		if(sName.compareTo("kUic23_Stat") == 0) return 119;
		if(sName.compareTo("kUic24_Stat") == 0) return 120;
		if(sName.compareTo("kUic25_Stat") == 0) return 121;
		if(sName.compareTo("kUic26_Stat") == 0) return 122;
		if(sName.compareTo("kUic27_Stat") == 0) return 123;
		if(sName.compareTo("kUic28_Stat") == 0) return 124;
		if(sName.compareTo("kUic29_Stat") == 0) return 125;
		if(sName.compareTo("kUic30_Stat") == 0) return 126;
		if(sName.compareTo("kUic31_Stat") == 0) return 127;
		if(sName.compareTo("kUic32_Stat") == 0) return 128;
		if(sName.compareTo("kUic33_Stat") == 0) return 129;
		if(sName.compareTo("kUic34_Stat") == 0) return 130;
		if(sName.compareTo("kUic35_Stat") == 0) return 131;
		if(sName.compareTo("kUic36_Stat") == 0) return 132;
		if(sName.compareTo("kUic37_Stat") == 0) return 133;
		if(sName.compareTo("kUic38_Stat") == 0) return 134;
		if(sName.compareTo("kUic39_Stat") == 0) return 135;
		if(sName.compareTo("kUic40_Stat") == 0) return 136;
		if(sName.compareTo("kUic41_Stat") == 0) return 137;
		if(sName.compareTo("kUic42_Stat") == 0) return 138;
		if(sName.compareTo("kUic43_Stat") == 0) return 139;
		if(sName.compareTo("kUic44_Stat") == 0) return 140;
		if(sName.compareTo("kUic45_Stat") == 0) return 141;
		if(sName.compareTo("kUic46_Stat") == 0) return 142;
		if(sName.compareTo("kUic47_Stat") == 0) return 143;
		if(sName.compareTo("kUic48_Stat") == 0) return 144;
		if(sName.compareTo("kUic49_Stat") == 0) return 145;
		if(sName.compareTo("kUic50_Stat") == 0) return 146;
		
		return -1;
	}
	
	/**
	 * The five Dip bands without a suffix are at 0-4, the four Swell bands at 5-8, and Intr0005 at
	 * 9. The Dip bands then repeat with _A, _B and _C in blocks of five starting at 10, 15 and 20.
	 * The Swell bands repeat with _A, _B and _C in blocks of four starting at 25, 29 and 33. For
	 * example, Dip4070_B → 15 + 2 = 17 and Swell1416_C → 33 + 2 = 35.
	 */
	private int GetDipStatIndex(String sName){
		if(sName.compareTo("Dip8590") == 0) return 0;
		if(sName.compareTo("Dip7085") == 0) return 1;
		if(sName.compareTo("Dip4070") == 0) return 2;
		if(sName.compareTo("Dip1040") == 0) return 3;
		if(sName.compareTo("Dip0010") == 0) return 4;
		if(sName.compareTo("Swell1112") == 0) return 5;
		if(sName.compareTo("Swell1214") == 0) return 6;
		if(sName.compareTo("Swell1416") == 0) return 7;
		if(sName.compareTo("Swell1618") == 0) return 8;
		if(sName.compareTo("Intr0005") == 0) return 9;
		if(sName.compareTo("Dip8590_A") == 0) return 10;
		if(sName.compareTo("Dip7085_A") == 0) return 11;
		if(sName.compareTo("Dip4070_A") == 0) return 12;
		if(sName.compareTo("Dip1040_A") == 0) return 13;
		if(sName.compareTo("Dip0010_A") == 0) return 14;
		if(sName.compareTo("Dip8590_B") == 0) return 15;
		if(sName.compareTo("Dip7085_B") == 0) return 16;
		if(sName.compareTo("Dip4070_B") == 0) return 17;
		if(sName.compareTo("Dip1040_B") == 0) return 18;
		if(sName.compareTo("Dip0010_B") == 0) return 19;
		if(sName.compareTo("Dip8590_C") == 0) return 20;
		if(sName.compareTo("Dip7085_C") == 0) return 21;
		if(sName.compareTo("Dip4070_C") == 0) return 22;
		if(sName.compareTo("Dip1040_C") == 0) return 23;
		if(sName.compareTo("Dip0010_C") == 0) return 24;
		if(sName.compareTo("Swell1112_A") == 0) return 25;
		if(sName.compareTo("Swell1214_A") == 0) return 26;
		if(sName.compareTo("Swell1416_A") == 0) return 27;
		if(sName.compareTo("Swell1618_A") == 0) return 28;
		if(sName.compareTo("Swell1112_B") == 0) return 29;
		if(sName.compareTo("Swell1214_B") == 0) return 30;
		if(sName.compareTo("Swell1416_B") == 0) return 31;
		if(sName.compareTo("Swell1618_B") == 0) return 32;
		if(sName.compareTo("Swell1112_C") == 0) return 33;
		if(sName.compareTo("Swell1214_C") == 0) return 34;
		if(sName.compareTo("Swell1416_C") == 0) return 35;
		if(sName.compareTo("Swell1618_C") == 0) return 36;
		
		return -1;
	}
	//-----------------------ARCH--------------------------------------------------
	private void GetSvgInfoParams1(List<SvgInfoArch> lParams, String sText){
		// Uses the same ';'-terminated splitting as GetSvgInfoParams, but entries go to GetParams1
		// and become records in lParams; text after the last ';' is ignored. There is no null
		// check here, and ParseSvgInfo returns before calling this when lParams is null.
		int nPos = sText.indexOf(";");
		while(nPos != -1){
			String sPart = sText.substring(0, nPos);
			GetParams1(lParams, sPart);
			sText = sText.substring(nPos + 1);
			nPos = sText.indexOf(";");
		}
	}
	
	/**
	 * Needs an entry of at least five comma-separated fields (uid, name, a skipped field, unit,
	 * rest), because the unit is only taken when a comma follows it. For example,
	 * 5,kUha3_Stat,x,%,y appends a record with uid 5, name kUha3_Stat and unit %, while
	 * 5,kUha3_Stat,x,% appends nothing. A non-numeric uid throws NumberFormatException and stops
	 * the parse.
	 */
	private void GetParams1(List<SvgInfoArch> lParams, String sText){
		int nPos = sText.indexOf(",");
		if(nPos != -1){
			String sUid = sText.substring(0, nPos);
			sText = sText.substring(nPos + 1);
			nPos = sText.indexOf(",");
			if(nPos != -1){
				String sName = sText.substring(0, nPos);
				sText = sText.substring(nPos + 1);
				nPos = sText.indexOf(",");
				if(nPos != -1){
					// third field is skipped, fourth is the unit
					sText = sText.substring(nPos + 1);
					nPos = sText.indexOf(",");
					if(nPos != -1){
						String sUnit = sText.substring(0, nPos);
						// The record is created only after all four commas are found, so a short
						// entry leaves lParams unchanged. Records are appended, so repeated uids
						// produce repeated records in input order.
						SvgInfoArch sia = new SvgInfoArch();
						sia.nUid = Integer.parseInt(sUid);
						sia.sName = sName;
						sia.sUnit = sUnit;
						lParams.add(sia);
					}
				}
			}
		}
	}
	
	/**
	 * Takes one Name=text line, as produced by GetSvgReportInfo, and appends its records to
	 * lParams. Only the first '=' is used as the split, so any later equals signs stay in the
	 * parsed text. Text without an '=' adds nothing. A null list returns at once, while a null
	 * sText throws NullPointerException at indexOf.
	 */
	public void ParseSvgInfo(String sText, List<SvgInfoArch> lParams){
		if(lParams == null) return;
		int nPos = sText.indexOf("=");
		if(nPos != -1){
			// entries after '=' are separated by ';', fields within an entry by ','
			sText = sText.substring(nPos + 1);
			GetSvgInfoParams1(lParams, sText);
		}
	}

}
