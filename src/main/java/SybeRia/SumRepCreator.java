/*
 * Turns grouped measurement values into spreadsheet row XML for one report date, one `<row>` per
 * kept timestamp. GetSumRep walks a TreeMap keyed by date-time strings, so rows come out in
 * ascending key order. For each kept key it writes a date cell and a time cell, then one cell per
 * column from the helper methods. Each helper searches the Vector of Hashtables for a numeric key
 * and writes either a formatted value cell or an empty cell, so every column always gets a cell.
 */
package SybeRia;

import Accessory.DateTimeClass;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Row and cell XML builder; AddEmptyCell comes from DocTable, the rest is built here.
 */
public class SumRepCreator extends DocTable {

    public SumRepCreator(){
        super();
    }

    /**
     * Returns the concatenated row XML, or an empty string when the map is empty or no key matches
     * sCreateDate; nDevMainstype only decides which of two column groups gets the 106–108 values.
     */
    public String GetSumRep(TreeMap<String, Vector<Hashtable<Integer, Double> > > htSumRepValues, int nDevMainstype, String sCreateDate){
        String sXml = "";
        if (htSumRepValues.size() > 0){
            StringBuilder sb = new StringBuilder();
            // Rows start at 10 and the counter rises only for kept entries, so skipped dates leave
            // no gaps.
            int nCurRow = 10;

            Iterator<Map.Entry<String, Vector<Hashtable<Integer, Double> > > > iter = htSumRepValues.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, Vector<Hashtable<Integer, Double> > > entry = iter.next();
                String sDate = entry.getKey();
                Vector<Hashtable<Integer, Double>> vValues = entry.getValue();
                if (vValues.isEmpty()){
                    sXml = "";
                }
                // Получение данных о дате и времени
                String sData = "42956";
                String sTime = "0";
                // For a key like "2020-01-05 13:45:00", everything after the first space is the
                // time and the part before it becomes sDate for the filter below.
                int nPos = sDate.indexOf(" ");
                if (nPos != -1){
                    sData = DateTimeClass.GetExcelDate(sDate);
                    sTime = sDate.substring(nPos + 1, sDate.length());
                    sTime = DateTimeClass.GetExcelTime(sTime);
                    sDate = sDate.substring(0, nPos);
                }

                // Runs after the date parsing, so keys for other days are parsed and then dropped,
                // and only matching ones reach the builder.
                if (sDate.compareTo(sCreateDate) != 0) { continue; } // Не берем лишние данные

                // Далее данные в ячейках

                sb.append("<row r=\"");
                sb.append(nCurRow);
                sb.append("\" spans=\"2:62\">");
                sb.append("<c r=\"");
                sb.append("B");
                sb.append(nCurRow);
                sb.append("\" s=\"2\"><v>");
                sb.append(sData);
                sb.append("</v></c>");
                sb.append("<c r=\"");
                sb.append("C");
                sb.append(nCurRow);
                sb.append("\" s=\"3\"><v>");
                sb.append(sTime);
                sb.append("</v></c>");

                // Each column is tied to a fixed key; the first Hashtable in the Vector holding
                // that key supplies the value, and later duplicates are ignored.
                sb.append(AddFloatValue(vValues, 72, "D" + nCurRow));
                sb.append(AddFloatValue(vValues, 73, "E" + nCurRow));
                sb.append(AddFloatValue(vValues, 74, "F" + nCurRow));

                sb.append(AddFloatValue(vValues, 95, "G" + nCurRow));
                sb.append(AddFloatValue(vValues, 96, "H" + nCurRow));
                sb.append(AddFloatValue(vValues, 97, "I" + nCurRow));

                sb.append(AddFloatValue(vValues, 89, "J" + nCurRow));
                sb.append(AddFloatValue(vValues, 87, "K" + nCurRow));
                sb.append(AddFloatValue(vValues, 88, "L" + nCurRow));

                sb.append(AddFloatValue(vValues, 91, "M" + nCurRow));
                sb.append(AddFloatValue(vValues, 90, "N" + nCurRow));

                sb.append(AddFloatValue(vValues, 105, "O" + nCurRow));

                // With type 4 the 106–108 values go to P–R and S–U stay empty; any other type
                // swaps these, so both layouts keep the same cell count.
                if (nDevMainstype == 4){
                    sb.append(AddFloatValue(vValues, 106, "P" + nCurRow));
                    sb.append(AddFloatValue(vValues, 107, "Q" + nCurRow));
                    sb.append(AddFloatValue(vValues, 108, "R" + nCurRow));

                    sb.append(AddEmptyCell("S" + nCurRow));
                    sb.append(AddEmptyCell("T" + nCurRow));
                    sb.append(AddEmptyCell("U" + nCurRow));
                }
                else {
                    sb.append(AddEmptyCell("P" + nCurRow));
                    sb.append(AddEmptyCell("Q" + nCurRow));
                    sb.append(AddEmptyCell("R" + nCurRow));

                    sb.append(AddFloatValue(vValues, 106, "S" + nCurRow));
                    sb.append(AddFloatValue(vValues, 107, "T" + nCurRow));
                    sb.append(AddFloatValue(vValues, 108, "U" + nCurRow));
                }

                sb.append(AddFloatValue(vValues, 69, "V" + nCurRow));
                sb.append(AddFloatValue(vValues, 70, "W" + nCurRow));
                sb.append(AddFloatValue(vValues, 71, "X" + nCurRow));

                sb.append(AddFloatValue(vValues, 94, "Y" + nCurRow));
                sb.append(AddFloatValue(vValues, 92, "Z" + nCurRow));
                sb.append(AddFloatValue(vValues, 93, "AA" + nCurRow));

                sb.append(AddFloatValue(vValues, 109, "AB" + nCurRow));
                sb.append(AddFloatValue(vValues, 110, "AC" + nCurRow));
                sb.append(AddFloatValue(vValues, 111, "AD" + nCurRow));

                sb.append(AddEmptyCell("AE" + nCurRow));
                sb.append(AddEmptyCell("AF" + nCurRow));
                sb.append(AddEmptyCell("AG" + nCurRow));

                // These columns write the angle in degrees for keys 84–86, while BD–BF further on
                // write the same keys' raw values.
                sb.append(AddAcosValue(vValues, 84, "AH" + nCurRow));
                sb.append(AddAcosValue(vValues, 85, "AI" + nCurRow));
                sb.append(AddAcosValue(vValues, 86, "AJ" + nCurRow));

                sb.append(AddFloatValue(vValues, 75, "AK" + nCurRow));
                sb.append(AddFloatValue(vValues, 76, "AL" + nCurRow));
                sb.append(AddFloatValue(vValues, 77, "AM" + nCurRow));
                sb.append(AddFloatValue(vValues, 101, "AN" + nCurRow));

                sb.append(AddFloatValue(vValues, 78, "AO" + nCurRow));
                sb.append(AddFloatValue(vValues, 79, "AP" + nCurRow));
                sb.append(AddFloatValue(vValues, 80, "AQ" + nCurRow));
                sb.append(AddFloatValue(vValues, 102, "AR" + nCurRow));

                sb.append(AddEmptyCell("AS" + nCurRow));
                sb.append(AddEmptyCell("AT" + nCurRow));
                sb.append(AddEmptyCell("AU" + nCurRow));

                // Same keys as AK–AR divided by 1000, e.g. 12345.0 becomes 12.345.
                sb.append(AddFloatValue(vValues, 75, "AV" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 76, "AW" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 77, "AX" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 101, "AY" + nCurRow, 1000.0f));

                sb.append(AddFloatValue(vValues, 78, "AZ" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 79, "BA" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 80, "BB" + nCurRow, 1000.0f));
                sb.append(AddFloatValue(vValues, 102, "BC" + nCurRow, 1000.0f));

                sb.append(AddFloatValue(vValues, 84, "BD" + nCurRow));
                sb.append(AddFloatValue(vValues, 85, "BE" + nCurRow));
                sb.append(AddFloatValue(vValues, 86, "BF" + nCurRow));

                // Key 104 is used if present, otherwise it is computed from keys 101 and 102.
                sb.append(AddPowerValue(vValues, 104, 101, 102, "BG" + nCurRow));
                // Each pair combines a base key (69–71) with a percentage key (109–111).
                sb.append(AddCalcValue(vValues, 69, 109, "BH" + nCurRow));
                sb.append(AddCalcValue(vValues, 70, 110, "BI" + nCurRow));
                sb.append(AddCalcValue(vValues, 71, 111, "BJ" + nCurRow));

                sb.append("</row>");
                // Increment sits after the row is closed, so the next kept entry gets the next row
                // number.
                ++nCurRow;
            }
            sXml = sb.toString();
        }
        return sXml;
    }

    /**
     * Same lookup as the three-argument overload, but the found value is divided by fCoeff before
     * formatting; a zero coefficient would give an infinite or NaN value, not an exception.
     */
    private String AddFloatValue(Vector<Hashtable<Integer, Double> > vValues, int nUid, String sCellNum, float fCoeff){
        String sXml = "";
        Hashtable<Integer, Double> htVal;
        for (int n = 0; n < vValues.size(); ++n){
            htVal = vValues.get(n);
            if(htVal.containsKey(nUid)) {
                sXml = AddCellFloatValue(sCellNum, htVal.get(nUid) / fCoeff);
                break;
            }
        }
        // An empty result means the key was absent everywhere, so a placeholder cell keeps the
        // column present.
        if (sXml.isEmpty()){ sXml = AddEmptyCell(sCellNum); }
        return sXml;
    }

    private String AddFloatValue(Vector<Hashtable<Integer, Double> > vValues, int nUid, String sCellNum){
        String sXml = "";
        Hashtable<Integer, Double> htVal;
        for (int n = 0; n < vValues.size(); ++n){
            htVal = vValues.get(n);
            if(htVal.containsKey(nUid)) {
                sXml = AddCellFloatValue(sCellNum, htVal.get(nUid));
                break;
            }
        }
        if (sXml.isEmpty()){ sXml = AddEmptyCell(sCellNum); }
        return sXml;
    }

    private String AddCellFloatValue(String sCellNum, double dVal){
        // String.format uses the default locale, so 1.23456 may come out as "1,235" there; three
        // decimals are always kept.
        String str = String.format("<c r=\"%s\" s=\"14\"><v>%.3f</v></c>", sCellNum, dVal);
        // Forces a dot as the decimal separator whatever the locale; cell references contain no
        // commas, so only the number is affected.
        return str.replace(',', '.');
    }

    /**
     * Result is base plus a percentage of itself: base 220 and percentage 5 give 220 / 100 * 5 +
     * 220 = 231.
     */
    private String AddCalcValue(Vector<Hashtable<Integer, Double> > vValues,  int nUidI, int nUidkIh, String sCellNum){
        String sXml = "";
        Hashtable<Integer, Double> htVal;
        double dVal1 = 0.0;
        double dVal2 = 0.0;
        boolean bFound1 = false;
        boolean bFound2 = false;
        // Each Hashtable is checked for the base key first; only if that is absent is the
        // percentage key looked at, and later finds overwrite earlier values.
        for (int n = 0; n < vValues.size(); ++n){
            htVal = vValues.get(n);
            if(htVal.containsKey(nUidI)){
                dVal1 = htVal.get(nUidI);
                bFound1 = true;
            }
            else if(htVal.containsKey(nUidkIh)){
                dVal2 = htVal.get(nUidkIh);
                bFound2 = true;
            }
            // The cell is written as soon as both values have been seen; if either is never found
            // the cell stays empty.
            if(bFound1 && bFound2){
                double dVal = dVal1 / 100.0 * dVal2 + dVal1;
                sXml = AddCellFloatValue(sCellNum, dVal);
                break;
            }
        }
        if (sXml.isEmpty()){ sXml = AddEmptyCell(sCellNum); }
        return sXml;
    }

    /**
     * Reads the first value found for nUid as a cosine and writes its angle in degrees, e.g. 0.5
     * gives 60.000.
     */
    private String AddAcosValue(Vector<Hashtable<Integer, Double> > vValues, int nUid, String sCellNum){
        String sXml = "";
        Hashtable<Integer, Double> htVal;
        for (int n = 0; n < vValues.size(); ++n){
            htVal = vValues.get(n);
            if(htVal.containsKey(nUid)) {
                // Math.acos would return NaN outside [-1, 1], so such values produce no value cell
                // and fall through to the empty cell below.
                if (htVal.get(nUid) < -1.0 || htVal.get(nUid) > 1.0) {

                }
                else {
                    sXml = AddCellFloatValue(sCellNum, Math.acos(htVal.get(nUid)) * 180 / Math.PI);
                }
                // Stops at the first Hashtable holding the key even when its value was out of
                // range, so later Hashtables are not tried.
                break;
            }
        }
        if (sXml.isEmpty()){ sXml = AddEmptyCell(sCellNum); }
        return sXml;
    }

    /**
     * Writes the value for nUid1 directly if any Hashtable has it; otherwise it derives a ratio
     * from nUid2 and nUid3.
     */
    private String AddPowerValue(Vector<Hashtable<Integer, Double> > vValues, int nUid1, int nUid2, int nUid3, String sCellNum){
        String sXml = "";
        Hashtable<Integer, Double> htVal;
        for (int n = 0; n < vValues.size(); ++n){
            htVal = vValues.get(n);
            if(htVal.containsKey(nUid1)) {
                sXml = AddCellFloatValue(sCellNum, htVal.get(nUid1));
                break;
            }
        }
        // The fallback only runs when nUid1 was not found anywhere.
        if (sXml.isEmpty()){
            boolean bUid2Found = false;
            boolean bUid3Found = false;
            double dVal2 = 0.0;
            double dVal3 = 0.0;
            for (int n = 0; n < vValues.size(); ++n){
                htVal = vValues.get(n);
                // Same first-key-wins check as AddCalcValue: a Hashtable is looked at for nUid3
                // only when it lacks nUid2.
                if(htVal.containsKey(nUid2)){
                    dVal2 = htVal.get(nUid2);
                    bUid2Found = true;
                }
                else if (htVal.containsKey(nUid3)){
                    dVal3 = htVal.get(nUid3);
                    bUid3Found = true;
                }
                if (bUid2Found && bUid3Found){
                    break;
                }
            }
            if (bUid2Found && bUid3Found){
                // Ratio of the first value to the vector length: 3 and 4 give 3 / sqrt(9 + 16) =
                // 0.600; if both are zero the result is NaN and is still written.
                double dVal = dVal2 / Math.sqrt(dVal2 * dVal2 + dVal3 * dVal3);
                sXml = AddCellFloatValue(sCellNum, dVal);
            }
        }
        // Covers both the case where neither path found its keys and a missing nUid3 after nUid2
        // was found.
        if (sXml.isEmpty()){ sXml = AddEmptyCell(sCellNum); }
        return sXml;
    }
}
