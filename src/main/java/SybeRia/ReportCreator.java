/*
 * Builds WordprocessingML body text for a metering device's documents: a short energy-meter
 * report, an hourly or half-hourly load-profile report, a paged event journal, and a power-quality
 * protocol made of numbered tables. FindDataInFile hands raw file bytes and the matching keyed map
 * to ReportData. GetReport then turns the integer-keyed float and short rows in those maps into
 * table XML appended to the caller's buffer, records a pass flag per table and clears the maps it
 * consumed. CheckTables must run afterwards on the same buffer, because it swaps a marker
 * paragraph for check-mark lines built from those flags. The scratch field fRowVal is shared by
 * the table builders, and its last value feeds the length guards of later steps. Finished
 * documents are written through DocFile, and status or failure messages go to the BinomRep window.
 */
package SybeRia;

import Accessory.DateTimeClass;
import Accessory.ProgramFolders;

import Device.BinomRep;

import OpenXml.DocFile;

import Reports.MarkStatData;
import Reports.ReportData;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The Add*, SetRowHeigth, SortDates and SumReport helpers used throughout are inherited from
 * DocTable. An instance keeps its collected maps, flags and flicker text between calls, so the
 * order FindDataInFile, GetReport, CheckTables matters and results carry over until cleared.
 */
public class ReportCreator extends DocTable {
    /**
     * Receives AddInformation status messages and is also passed to each DocFile and to
     * ReportData.
     */
    private final BinomRep wnd;
    private final String sDevSerial;
    /**
     * The values 3 and 4 select the layout: 3 uses line-to-line rows (AB, BC, CA) and 4 uses phase
     * rows (A, B, C). They also shift table numbers and choose different key ranges in
     * htIndQualityValues. For any other value AddTable1 and AddTable1LoaDuty return without
     * output.
     */
    private final int nDevMainstype;
    private final String sDevType;
    /**
     * Scratch row reused by nearly every table builder and validator. It is not reset between
     * methods, so the length checks in AddTable234 (Tables 3 and 4), AddTable5 and ValidateFlicker
     * test whichever row the previous step left here.
     */
    private float[] fRowVal;
    /**
     * Flicker tables XML built inside GetReport and appended to the report after the harmonic
     * sections. A non-empty value also moves the dip-statistics tables two numbers up, because the
     * two flicker tables come first. It keeps growing across GetReport calls until ClearValues
     * empties it.
     */
    private String sFlicker;
    /**
     * Overall verdict recomputed by CheckTables from the table flags below; read through
     * GetEnergyQuality.
     */
    private boolean bEnergyQuality;
    /**
     * The table flags start true. A builder that actually renders its table sets its flag to true
     * and then clears it on failing values. A table that is skipped for lack of data leaves its
     * flag at the earlier value.
     */
    private boolean bTable1Check;
    private boolean bTable2Check;
    private boolean bTable3Check;
    private boolean bTable4Check;
    private boolean bTable5Check;
    private boolean bTableFlickerCheck;
    private boolean bTableHarmonicCheck;
    /**
     * Scratch row for the dip-statistics tables, read from htIndShortValues. Indices 0 to 5 are
     * read for Tables 1 and 2 and 0 to 6 for the interruption table, so shorter rows would throw.
     */
    private short[] wRowVal;
    /**
     * Quality rows keyed by integer. The keys read here are 0 and 1 (frequency table), 2–7 or 8–13
     * (voltage deviation), 14–37 (load-regime variant), 38 and 39 (unbalance tables), 40–42
     * (summed harmonic table) and 43–48 (flicker). GetReport clears this map after use.
     */
    private final HashMap<Integer, float[]> htIndQualityValues;
    /**
     * Harmonic rows keyed from 0 upward; the printed order is key + 2. Each row must hold at least
     * 14 floats for AddHarmonicStatTable.
     */
    private final HashMap<Integer, float[]> htIndHarmValues;
    /**
     * Interharmonic rows keyed from 0 upward with at least three floats each. The printed order is
     * key + 2.
     */
    private final HashMap<Integer, float[]> htIndInterHarmValues;
    /**
     * Event counts keyed 0–9. Keys 0–4 fill the dip table, 5–8 the overvoltage table and 9 the
     * interruption table.
     */
    private final HashMap<Integer, short[]> htIndShortValues;
    /**
     * Marked-data lists by string key, filled through FindDataInFile("MarkStat") and rendered by
     * AddAttachment2.
     */
    private final HashMap<String, List<MarkStatData>> hmMarkDataValues;

    private final ReportData RepData;

    /**
     * Every pass flag starts true, so a table that is never rendered counts as passing in
     * CheckTables. ReportData is created with the same window and mains type.
     */
    public ReportCreator(BinomRep wn, String sSerial, int nMainstype, String sType, String sIpAdr) {
        wnd = wn;
        sDevSerial = sSerial;
        nDevMainstype = nMainstype;
        sDevType = sType;
        sFlicker = "";
        bEnergyQuality = true;
        bTable1Check = true;
        bTable2Check = true;
        bTable3Check = true;
        bTable4Check = true;
        bTable5Check = true;
        bTableFlickerCheck = true;
        bTableHarmonicCheck = true;
        htIndQualityValues = new HashMap<>();
        htIndHarmValues = new HashMap<>();
        htIndInterHarmValues = new HashMap<>();
        htIndShortValues = new HashMap<>();
        hmMarkDataValues = new HashMap<>();
        RepData = new ReportData(wn, nMainstype);
    }

    /**
     * Resets the report period held by ReportData and drops the accumulated flicker XML. The
     * measurement maps and pass flags are left as they are.
     */
    public void ClearValues() {
        RepData.ClearReportPeriod();
        sFlicker = "";
    }

    //****************** создание файла "Отчет об электропотреблении docx" ******************
    private void AddEnergyMeterHeader(StringBuffer str, String sPeriod) {
        // Writes a borderless-style two-column block: an empty left cell and blank annex and
        // contract lines on the right. Then come consumer placeholder lines, the centred title
        // with sPeriod, and the "active energy" caption that precedes the meter table.
        String sWidth1 = "6500";
        String sWidth2 = "3000";
        str.append("     <w:tbl>");
        str.append(AddTableProperties1(sWidth1, sWidth2, ""));
        str.append("<w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth1, "", ""));
        String[] sText = new String[3];
        sText[0] = "Приложение №___________";
        sText[1] = "к договору №_____________";
        sText[2] = "от_______________________";
        str.append(AddFixedCell(AddMultilineText(sText, "left"), sWidth2, "", ""));
        str.append("</w:tr>");
        str.append("</w:tblPr></w:tbl>");
        str.append("\r\n      <w:p>");
        str.append(AddNewLine("ПОТРЕБИТЕЛЬ:", 1, 0));
        str.append(AddNewLine("Энергоснабжаемый объект: (наименование)______________________________________________", 1, 0));
        str.append(AddNewLine("Код энергоснабжаемого объекта:________________________________________________________", 1, 0));
        str.append(AddNewLine("Адрес энергоснабжаемого объекта:______________________________________________________", 1, 0));
        str.append("</w:p>");
        str.append("<w:p><w:pPr><w:jc w:val=\"center\" /></w:pPr>");
        str.append("<w:r><w:cr/><w:t>О Т Ч Е Т</w:t></w:r>");
        str.append(AddNewLine("об электропотреблении за " + sPeriod, 1, 0));
        str.append("</w:p><w:p>");
        str.append(AddNewLine("Активная электроэнергия", 1, 0));
        str.append("</w:p>");
    }

    private String[] GetEnergyMeterColWidth() {
        // Nine column widths for the meter table. Entries 3 and 4 (1200 + 1200 = 2400) together
        // give the width of the merged "readings at" header cell in AddEnergyMeterTblHeader.
        String[] sWidth = new String[9];
        sWidth[0] = "1000";
        sWidth[1] = "1250";
        sWidth[2] = "600";
        sWidth[3] = "1200";
        sWidth[4] = "1200";
        sWidth[5] = "1200";
        sWidth[6] = "1300";
        sWidth[7] = "1100";
        sWidth[8] = "1050";
        return sWidth;
    }

    private void AddEnergyMeterTblHeader(StringBuffer str, String[] sWidth) {
        // Writes the two header rows. Single columns open with "restart" in the first row and
        // carry "continue" in the second, so they appear as one tall cell. The readings column
        // spans two grid columns and gets its "start of month" and "end of month" sub-headers in
        // the second row.
        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(AddFixedCell(AddCenterCellFormat("№ точки учета по договору"), sWidth[0], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("№ счетчика, сумматора"), sWidth[1], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("Тип"), sWidth[2], "", "restart"));
        // The width 2400 equals sWidth[3] + sWidth[4], and "2" spans the two reading columns below
        // it.
        str.append(AddFixedCell(AddCenterCellFormat("Показания счетчиков на"), "2400", "2", ""));
        str.append(AddFixedCell(AddCenterCellFormat("Разность показаний"), sWidth[5], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("Расчетный коэффициент"), sWidth[6], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("Потери %"), sWidth[7], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("Расход"), sWidth[8], "", "restart"));
        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[1], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[2], "", "continue"));
        str.append(AddFixedCell(AddCenterCellFormat("0 час. первого числа месяца"), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat("24 час. последнего числа месяца"), sWidth[4], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[5], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[7], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[8], "", "continue"));
        str.append("</w:tr>");
    }

    public synchronized void CreateShortEnergyMeterReport(Hashtable<String, Vector<String[]>> htXmlValues, String sPath,
                                                          String sPeriod, String sConnectionName) {
        // Flow: title block, table header, date sorting, collection of 16 start/end readings, then
        // one four-row table, the signature block and the file write. If any reading is missing, a
        // message is posted and no file is written.
        StringBuffer str = new StringBuffer();
        AddEnergyMeterHeader(str, sPeriod);
        String[] sWidth = GetEnergyMeterColWidth();
        AddEnergyMeterTblHeader(str, sWidth);

        // SortDates fills htDates with sortable keys that map back to the original keys of
        // htXmlValues, and returns the sortable keys in order. GetEnergyValues relies on that
        // mapping to look the vectors up again.
        Hashtable<String, String> htDates = new Hashtable<>();
        List<String> lst = SortDates(htXmlValues, htDates);

        // There are 16 slots: eight series (+Wa, -Wa, +Wr, -Wr and their "п" counterparts), each
        // with a start and an end slot. The slots start as "" rather than null because
        // SetEnergyValue and the completeness test call isEmpty on them.
        String[] sEnVals = new String[16];  // значения счетчика
        for (int n = 0; n < 16; n++) {
            sEnVals[n] = "";
        }
        boolean bRes = GetEnergyValues(htXmlValues, htDates, lst, sEnVals);
        // A false result means at least one slot stayed empty, for example a series seen on only
        // one date, so the report is abandoned.
        if (!bRes) {
            wnd.AddInformation("Файл: " + sPath + "/Отчет об электропотреблении.docx не создан");
            return;
        }
        AddEnergyTableRow(str, sEnVals, sWidth, sDevSerial);

        // Closes the table opened in AddEnergyMeterTblHeader after the four data rows.
        str.append("</w:tblPr></w:tbl>");
        str.append(AddEnergySignesTable1());
        String sFullPath = sPath + "/Отчет об электропотреблении " + sConnectionName + " за " + sPeriod + "docx";
        DocFile df = new DocFile(wnd, sFullPath);
        df.CreateDocFile(sFullPath, str.toString());
        str.setLength(0);
    }

    // первое значение - начальное, каждое следующее записывается как конечное
    private void SetEnergyValue(String[] sEnVals, int nIndex, String sValue) {
        // The first reading of a series fills the start slot, and every later one overwrites the
        // end slot at nIndex + 1. For dates in order with +Wa readings 10, 12 and 15, slot 0 holds
        // 10 and slot 1 ends as 15. nIndex must be even and at most 14 so that nIndex + 1 stays
        // inside the array.
        if (sEnVals[nIndex].isEmpty()) {
            sEnVals[nIndex] = sValue;
        } else {
            sEnVals[nIndex + 1] = sValue;
        }
    }

    private boolean GetEnergyValues(Hashtable<String, Vector<String[]>> htXmlValues, Hashtable<String, String> htDates,
                                    List<String> lst, String[] sEnVals) {
        // Dates are visited in sorted order, which is what makes the first reading the start value
        // and the last one the end value.
        for (String sDate : lst) {
            sDate = htDates.get(sDate); // тут дата в полном формате
            Vector<String[]> vValues = htXmlValues.get(sDate);
            // Null rows in a vector are skipped. For the rest, element 0 is the series tag and
            // element 1 the reading text.
            for (int n = 0; n < vValues.size(); n++) {
                if (vValues.get(n) == null)
                    continue;
                String[] sValues = vValues.get(n);
                String sType = sValues[0];
                // Tags are compared case-insensitively, and unknown tags are ignored.
                if (sType.compareToIgnoreCase("+Wa") == 0) {
                    SetEnergyValue(sEnVals, 0, sValues[1]);
                } else if (sType.compareToIgnoreCase("-Wa") == 0) {
                    SetEnergyValue(sEnVals, 2, sValues[1]);
                } else if (sType.compareToIgnoreCase("+Wr") == 0) {
                    SetEnergyValue(sEnVals, 4, sValues[1]);
                } else if (sType.compareToIgnoreCase("-Wr") == 0) {
                    SetEnergyValue(sEnVals, 6, sValues[1]);
                } else if (sType.compareToIgnoreCase("+Waп") == 0) {
                    SetEnergyValue(sEnVals, 8, sValues[1]);
                } else if (sType.compareToIgnoreCase("-Waп") == 0) {
                    SetEnergyValue(sEnVals, 10, sValues[1]);
                } else if (sType.compareToIgnoreCase("+Wrп") == 0) {
                    SetEnergyValue(sEnVals, 12, sValues[1]);
                } else if (sType.compareToIgnoreCase("-Wrп") == 0) {
                    SetEnergyValue(sEnVals, 14, sValues[1]);
                }
            }
        }
        // Every slot must hold text. A series with a single reading fills only its start slot,
        // which fails the whole report here.
        for (String str : sEnVals) {
            if (str.isEmpty())
                return false;
        }
        return true;
    }

    private String GetDifference(float fStart, float fEnd) {
        // Both readings are rounded to three decimals before subtracting, so the difference
        // matches the rounded figures. String.format uses the default locale, which may produce a
        // decimal comma. The comma is therefore turned back into a point so Float.parseFloat
        // accepts it: 1234.5678 may format as "1234,568" and becomes "1234.568". The result is
        // formatted with the default locale again.
        String sStart = String.format("%.3f", fStart);
        String sEnd = String.format("%.3f", fEnd);
        sStart = sStart.replace(',', '.');
        sEnd = sEnd.replace(',', '.');
        return String.format("%.3f", Float.parseFloat(sEnd) - Float.parseFloat(sStart));
    }

    private void AddEnergyTableRow(StringBuffer str, String[] sEnVals, String[] sWidth, String sDeviceNumber) {
        // Every one of the 16 slots must parse as a float; a value that does not parse throws
        // NumberFormatException and no row is written. The method writes four rows (+Wa, -Wa, +Wr,
        // -Wr).
        float fWaPlusStart = Float.parseFloat(sEnVals[0]);
        float fWaPlusEnd = Float.parseFloat(sEnVals[1]);
        float fWaMinusStart = Float.parseFloat(sEnVals[2]);
        float fWaMinusEnd = Float.parseFloat(sEnVals[3]);
        float fWrPlusStart = Float.parseFloat(sEnVals[4]);
        float fWrPlusEnd = Float.parseFloat(sEnVals[5]);
        float fWrMinusStart = Float.parseFloat(sEnVals[6]);
        float fWrMinusEnd = Float.parseFloat(sEnVals[7]);
        float fWanPlusStart = Float.parseFloat(sEnVals[8]);
        float fWanPlusEnd = Float.parseFloat(sEnVals[9]);
        float fWanMinusStart = Float.parseFloat(sEnVals[10]);
        float fWanMinusEnd = Float.parseFloat(sEnVals[11]);
        float fWrnPlusStart = Float.parseFloat(sEnVals[12]);
        float fWrnPlusEnd = Float.parseFloat(sEnVals[13]);
        float fWrnMinusStart = Float.parseFloat(sEnVals[14]);
        float fWrnMinusEnd = Float.parseFloat(sEnVals[15]);

        str.append("<w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth[0], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(sDeviceNumber), sWidth[1], "", "restart"));
        str.append(AddFixedCell(AddCenterCellFormat("+Wa"), sWidth[2], "", ""));
        // NumberFormat.getInstance() follows the default locale, including grouping separators,
        // and shows at most three fraction digits by default. So the reading columns can differ in
        // style from the %.3f difference column.
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWaPlusStart)), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWaPlusEnd)), sWidth[4], "", ""));
        String sVal = GetDifference(fWaPlusStart, fWaPlusEnd);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[5], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", ""));
        // The losses column is 100 × (increase of the "п" series) / (increase of the main series),
        // guarded against division by zero. For example, +Wa going from 100 to 150 (+50) with +Waп
        // going from 2 to 3 (+1) gives "2.000" or "2,000".
        if (fWaPlusEnd - fWaPlusStart != 0) {
            sVal = String.format("%.3f", 100f * (fWanPlusEnd - fWanPlusStart) / (fWaPlusEnd - fWaPlusStart));
        } else {
            sVal = "0";
        }
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[7], "", ""));
        // Consumption is the main increase plus the "п" increase; with the numbers above, 50 + 1
        // gives 51.000.
        sVal = String.format("%.3f", fWaPlusEnd - fWaPlusStart + fWanPlusEnd - fWanPlusStart);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[8], "", ""));
        str.append("</w:tr><w:tr>");

        str.append(AddFixedCell("<w:p />", sWidth[0], "", ""));
        // "continue" extends the meter-number cell started with "restart" in the +Wa row, so one
        // number spans all four rows.
        str.append(AddFixedCell("<w:p />", sWidth[1], "", "continue"));
        str.append(AddFixedCell(AddCenterCellFormat("-Wa"), sWidth[2], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWaMinusStart)), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWaMinusEnd)), sWidth[4], "", ""));
        sVal = GetDifference(fWaMinusStart, fWaMinusEnd);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[5], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", ""));
        if (fWaMinusEnd - fWaMinusStart != 0) {
            sVal = String.format("%.3f", 100f * (fWanMinusEnd - fWanMinusStart) / (fWaMinusEnd - fWaMinusStart));
        } else {
            sVal = "0";
        }
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[7], "", ""));
        sVal = String.format("%.3f", fWaMinusEnd - fWaMinusStart + fWanMinusEnd - fWanMinusStart);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[8], "", ""));
        str.append("</w:tr><w:tr>");

        str.append(AddFixedCell("<w:p />", sWidth[0], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[1], "", "continue"));
        str.append(AddFixedCell(AddCenterCellFormat("+Wr"), sWidth[2], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWrPlusStart)), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWrPlusEnd)), sWidth[4], "", ""));
        sVal = GetDifference(fWrPlusStart, fWrPlusEnd);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[5], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", ""));
        if (fWrPlusEnd - fWrPlusStart != 0) {
            sVal = String.format("%.3f", 100f * (fWrnPlusEnd - fWrnPlusStart)
                    / (fWrPlusEnd - fWrPlusStart));
        } else {
            sVal = "0";
        }
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[7], "", ""));
        sVal = String.format("%.3f", fWrPlusEnd - fWrPlusStart + fWrnPlusEnd - fWrnPlusStart);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[8], "", ""));
        str.append("</w:tr><w:tr>");

        str.append(AddFixedCell("<w:p />", sWidth[0], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[1], "", "continue"));
        str.append(AddFixedCell(AddCenterCellFormat("-Wr"), sWidth[2], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWrMinusStart)), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCenterCellFormat(NumberFormat.getInstance().format(fWrMinusEnd)), sWidth[4], "", ""));
        sVal = GetDifference(fWrMinusStart, fWrMinusEnd);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[5], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", ""));
        if (fWrMinusEnd - fWrMinusStart != 0) {
            sVal = String.format("%.3f", 100f * (fWrnMinusEnd - fWrnMinusStart)
                    / (fWrMinusEnd - fWrMinusStart));
        } else {
            sVal = "0";
        }
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[7], "", ""));
        sVal = String.format("%.3f", fWrMinusEnd - fWrMinusStart + fWrnMinusEnd - fWrnMinusStart);
        str.append(AddFixedCell(AddCenterCellFormat(sVal), sWidth[8], "", ""));
        str.append("</w:tr>");
    }

    //********************************** Добавить таблицу по энергоучету ****************************************************
    // отдает суммарное значение по всем строкам таблицы в месяц
    private float GetEnergyReportTable(Hashtable<String, Vector<String[]>> htXmlValues, StringBuffer str, String[] sWidth) {
        // Returns the sum of all daily totals written. Keys are sorted as plain strings, so row
        // order is lexical key order. Before the first data row, an extra row lists the period
        // labels (element 0) of the first date's vector as column headings. For example, two dates
        // with values 1.5 and 2.5, then 3 and 1, give daily totals of 4.000 and 4.000 and a return
        // value of 8.0.
        String sVal = "";
        float fMonth = 0;
        boolean bNeedHeader = true;
        Enumeration<String> enm = htXmlValues.keys();
        List<String> lst = Collections.list(enm);
        Collections.sort(lst);
        for (String sDate : lst) {
            if (bNeedHeader) {
                str.append("<w:tr>");
                str.append("<w:trPr><w:trHeight w:val=\"400\" w:hRule=\"exact\"/><w:jc w:val=\"end\"/></w:trPr>");
                // This "continue" cell, and the one closing the row, extend the vertically merged
                // "date" and "daily total" cells opened in CreateEnergyReport's header row.
                str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
                Vector<String[]> vValues = htXmlValues.get(sDate);
                for (int n = 0; n < vValues.size(); n++) {
                    // Null rows are skipped both here and in the data loop. The header and data
                    // cells stay aligned only if each date has its nulls in the same positions as
                    // the first date.
                    if (vValues.get(n) == null)
                        continue;
                    String[] sValues = vValues.get(n);
                    String sPeriod = sValues[0];
                    str.append(AddFixedCell(AddCenterCellFormat1(sPeriod), sWidth[1], "", ""));
                }
                str.append(AddFixedCell("<w:p />", sWidth[2], "", "continue"));
                str.append("</w:tr>");
                bNeedHeader = false;
            }
            str.append("<w:tr>");
            str.append("<w:trPr><w:trHeight w:val=\"200\" w:hRule=\"exact\"/><w:jc w:val=\"end\"/></w:trPr>");
            str.append(AddFixedCell(AddCenterCellFormat1(DateTimeClass.GetDate(sDate, false)), sWidth[0], "", ""));
            float fSum = 0;
            Vector<String[]> vValues = htXmlValues.get(sDate);
            for (int n = 0; n < vValues.size(); n++) {
                if (vValues.get(n) == null)
                    continue;
                String[] sValues = vValues.get(n);
                // Element 1 is parsed with Float.parseFloat, so it must use a point as the decimal
                // separator.
                float fVal = Float.parseFloat(sValues[1]);
                fSum += fVal;
                sVal = String.format("%.3f", fVal);
                str.append(AddFixedCell(AddCenterCellFormat1(sVal), sWidth[1], "", ""));
            }
            sVal = String.format("%.3f", fSum);
            str.append(AddFixedCell(AddCenterCellFormat1(sVal), sWidth[2], "", ""));
            str.append("</w:tr>");
            fMonth += fSum;
        }
        return fMonth;
    }

    public void CreateEnergyReport(String sPath, Hashtable<String, Vector<String[]>> htXmlValues, String sMonth) {
        // Takes the column count and the interval kind from whichever entry the Hashtable iterator
        // returns first. If that vector is empty, a message is posted and the method returns
        // without writing. With an empty map, the count stays 0, the heading is hourly and a table
        // with only the monthly total is still written.
        String[] sWidth = new String[3];
        sWidth[0] = "500";
        sWidth[1] = "300";
        sWidth[2] = "500";
        StringBuffer str = new StringBuffer();
        str.append(AddNewLine("Наименование потребителя:___________________", 0, 0));
        str.append(AddNewLine("Адрес потребителя:___________________________", 1, 0));
        str.append(AddNewLine("Группа точек:________________________________", 1, 0));
        str.append(AddNewLine("Адрес:______________________________________", 1, 0));
        str.append(AddNewLine("Прибор учета:_______________________________", 1, 0));
        str.append("</w:p>");

        int nValuesNumber = 0;
        boolean b30min = false;
        Iterator<Map.Entry<String, Vector<String[]>>> iter = htXmlValues.entrySet().iterator();
        if (iter.hasNext()) {
            Map.Entry<String, Vector<String[]>> entry = iter.next();
            Vector<String[]> vValues = entry.getValue();
            nValuesNumber = vValues.size();
            if (nValuesNumber == 0) {
                wnd.AddInformation("Файл: " + sPath + "/Профиль нагрузки за " + sMonth + "docx не создан");
                return;
            }
            // The interval kind comes from the last two characters of the first row's period
            // label. A label ending in "30" selects the half-hourly heading and column title;
            // anything else selects the hourly wording.
            String[] sValues = vValues.get(0);
            String sPeriod = sValues[0];
            sPeriod = sPeriod.substring(sPeriod.length() - 2, sPeriod.length());
            b30min = (sPeriod.compareToIgnoreCase("30") == 0);
        }

        str.append("<w:p><w:pPr><w:jc w:val=\"center\" /></w:pPr>");
        if (b30min) {
            str.append("<w:r><w:t>Фактический получасовой объем потребления электрической энергии потребителем за ");
        } else {
            str.append("<w:r><w:t>Фактический почасовой объем потребления электрической энергии потребителем за ");
        }
        str.append(sMonth);
        str.append("</w:t><w:cr/></w:r></w:p>");

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append("<w:trPr><w:trHeight w:val=\"250\" w:hRule=\"exact\"/><w:jc w:val=\"end\"/></w:trPr>");
        str.append(AddFixedCell(AddCenterCellFormat1("Дата"), sWidth[0], "", "restart"));
        if (b30min) {
            // The middle header cell spans nValuesNumber grid columns, one per interval value in
            // the data rows.
            str.append(AddFixedCell(AddCenterCellFormat1("Получасовые объемы потребления электроэнергии в кВтч"), sWidth[1],
                    Integer.toString(nValuesNumber), ""));
        } else {
            str.append(AddFixedCell(AddCenterCellFormat1("Почасовые объемы потребления электроэнергии в кВтч"), sWidth[1],
                    Integer.toString(nValuesNumber), ""));
        }
        str.append(AddFixedCell(AddCenterCellFormat1("Итого за расчетный день (формула)"), sWidth[2], "", "restart"));
        str.append("</w:tr>");

        // Must run after the header row, because its first row continues the merged cells opened
        // there.
        float fMonth = GetEnergyReportTable(htXmlValues, str, sWidth);

        str.append("<w:tr>");
        str.append("<w:trPr><w:trHeight w:val=\"350\" w:hRule=\"exact\"/><w:jc w:val=\"end\"/></w:trPr>");
        // The label spans nValuesNumber + 1 columns (date column plus value columns), so the month
        // total lands under the daily-total column. With 24 hourly values, it spans 25 columns and
        // the total is the 26th.
        str.append(AddFixedCell(AddCellFormat("ВСЕГО за месяц", "left"), sWidth[0], Integer.toString(nValuesNumber + 1), ""));
        String sVal = String.format("%.3f", fMonth);
        str.append(AddFixedCell(AddCenterCellFormat1(sVal), sWidth[2], "", ""));
        str.append("</w:tr></w:tblPr></w:tbl>");

        str.append(AddEnergySignesTable());
        String sFullPath = sPath + "/Профиль нагрузки за " + sMonth + "docx";
        DocFile df = new DocFile(wnd, sFullPath);
        df.CreateDocFile1(sFullPath, str, true);
        str.setLength(0);
    }

    //********************************** таблицы перенапряжений, провалов и прерываний ************************************************
    private void GetDipStatTable1(StringBuffer str) {
        // Overvoltage counts by magnitude band and duration band, from keys 5–8 of
        // htIndShortValues. DipStatReport calls it only when all four keys exist. The table number
        // depends on the layout: without flicker tables it is 7 for mains type 3 and 8 otherwise.
        // When flicker tables are present it is 9 or 10, because flicker adds two tables before
        // it.
        String[] sWidth = new String[7];
        for (int i = 0; i < 7; i++) {
            sWidth[i] = "1367";
        }
        if (sFlicker.isEmpty()) {
            if (nDevMainstype == 3) {
                str.append(AddParagraphNoCrJustify("Таблица 7 - Результаты измерений количества перенапряжений " +
                        "по максимальному напряжению и длительности"));
            }
            else {
                str.append(AddParagraphNoCrJustify("Таблица 8 - Результаты измерений количества перенапряжений " +
                        "по максимальному напряжению и длительности"));
            }
        } else {
            if (nDevMainstype == 3) {
                str.append(AddParagraph("Таблица 9 - Результаты измерений количества перенапряжений " +
                        "по максимальному напряжению и длительности"));
            } else {
                str.append(AddParagraph("Таблица 10 - Результаты измерений количества перенапряжений " +
                        "по максимальному напряжению и длительности"));
            }
        }
        str.append("<w:tbl>");
        str.append(AddTableProperties(false, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("600"));
        // The first column is a tall merged cell. The second header spans six columns, 8202 = 6 ×
        // 1367, over the six duration bands written in the next row.
        str.append(AddFixedCell(AddCenterCellFormat2("Значение перенапряжения U, % опорного напряжения"),
                sWidth[0], "", "restart"));
        str.append(AddFixedCell(AddCellFormat("Длительность перенапряжения &#916;t</w:t></w:r>" +
                AddSubscript("пер", true) + "<w:r><w:t>, c", "center"), "8202", "6", ""));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        String sHeader = AddCellFormat("U, % опорного напряжения", "center");
        str.append(AddFixedCell(sHeader, sWidth[0], "", "continue"));
        sHeader = AddCellFormat("0,01&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;0,2", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("0,2&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;0,5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("0,5&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;1", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("1&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("5&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;20", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("20&lt;&#916;t</w:t></w:r>" + AddSubscript("пер", true) + "<w:r><w:t>&#8804;60", "center");
        str.append(AddDipstatCell(sHeader));
        str.append("</w:tr>");
        // Keys 5, 6, 7 and 8 feed the 110–120, 120–140, 140–160 and 160–180 percent rows in that
        // order. Elements 0–5 go to the six duration columns.
        wRowVal = htIndShortValues.get(5);
        str.append(AddDipstatRowVal("110 &lt; U &#8804; 120", wRowVal[0], wRowVal[1], wRowVal[2],
                wRowVal[3], wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(6);
        str.append(AddDipstatRowVal("120 &lt; U &#8804; 140", wRowVal[0], wRowVal[1], wRowVal[2],
                wRowVal[3], wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(7);
        str.append(AddDipstatRowVal("140 &lt; U &#8804; 160", wRowVal[0], wRowVal[1], wRowVal[2],
                wRowVal[3], wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(8);
        str.append(AddDipstatRowVal("160 &lt; U &#8804; 180", wRowVal[0], wRowVal[1], wRowVal[2],
                wRowVal[3], wRowVal[4], wRowVal[5]));
        str.append(AddUndefRows("U", "p&#916;Uпер", ", %", "2430", "2220",
                "3240", 2, 2, 3));
        str.append("</w:tblPr></w:tbl>");
    }

    private void GetDipStatTable2(StringBuffer str) {
        // Voltage-dip counts by residual-voltage band and duration, from keys 0–4. Its number is
        // one above the overvoltage table under the same mains-type and flicker rules, for example
        // 8 for type 3 without flicker.
        String[] sWidth = new String[7];
        for (int i = 0; i < 7; i++) {
            sWidth[i] = "1367";
        }
        if (sFlicker.isEmpty()) {
            if (nDevMainstype == 3) {
                str.append(AddParagraphJustify("Таблица 8 - Результаты измерений количества провалов " +
                        "по остаточному напряжению и длительности"));
            } else {
                str.append(AddParagraphJustify("Таблица 9 - Результаты измерений количества провалов " +
                        "по остаточному напряжению и длительности"));
            }
        } else {
            if (nDevMainstype == 3) {
                str.append(AddParagraphJustify("Таблица 10 - Результаты измерений количества провалов " +
                        "по остаточному напряжению и длительности"));
            } else {
                str.append(AddParagraphJustify("Таблица 11 - Результаты измерений количества провалов " +
                        "по остаточному напряжению и длительности"));
            }
        }
        str.append("<w:tbl>");
        str.append(AddTableProperties(false, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("500"));
        String sHeader = AddCenterCellFormat2("Остаточное напряжение U, % опорного напряжения");
        str.append(AddFixedCell(sHeader, sWidth[0], "", "restart"));
        str.append(AddFixedCell(AddCellFormat("Длительность провала напряжения &#916;t</w:t></w:r>" +
                AddSubscript("пр", true) + "<w:r><w:t>, c", "center"), "8202", "6", ""));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("500"));
        sHeader = AddCellFormat("U, % опорного напряжения", "center");
        str.append(AddFixedCell(sHeader, sWidth[0], "", "continue"));
        sHeader = AddCellFormat("0,01&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;0,2", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("0,2&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;0,5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("0,5&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;1", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("1&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("5&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;20", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("20&lt;&#916;t</w:t></w:r>" + AddSubscript("пр", true) + "<w:r> <w:t>&#8804;60", "center");
        str.append(AddDipstatCell(sHeader));
        str.append("</w:tr>");
        // Keys 0 to 4 fill the bands from 90–85 percent down to 10–0 percent, each with six
        // duration counts.
        wRowVal = htIndShortValues.get(0);
        str.append(AddDipstatRowVal("90 &gt; U &#8805; 85", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(1);
        str.append(AddDipstatRowVal("85 &gt; U &#8805; 70", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(2);
        str.append(AddDipstatRowVal("70 &gt; U &#8805; 40", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(3);
        str.append(AddDipstatRowVal("40 &gt; U &#8805; 10", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5]));
        wRowVal = htIndShortValues.get(4);
        str.append(AddDipstatRowVal("10 &gt; U &#8805; 0", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5]));
        str.append(AddUndefRows("U", "p&#916;Uпр", ", %", "2734", "2734",
                "4101", 2, 2, 3));
        str.append("</w:tblPr></w:tbl>");
    }

    private void GetDipStatTable3(StringBuffer str) {
        // Interruption counts for residual voltage below 5 percent, from key 9, with nine equal
        // columns. The header spans seven duration columns, 7441 = 7 × 1063. The last column shows
        // the longest duration reported by ReportData. Key 9 must hold at least seven counts.
        String[] sWidth = new String[9];
        for (int i = 0; i < 9; i++) {
            sWidth[i] = "1063";
        }
        if (sFlicker.isEmpty()) {
            if (nDevMainstype == 3) {
                str.append(AddParagraphJustify("Таблица 9 - Результаты измерений количества прерываний напряжений " +
                        "по остаточному напряжению и длительности"));
            } else {
                str.append(AddParagraphJustify("Таблица 10 - Результаты измерений количества прерываний напряжений " +
                        "по остаточному напряжению и длительности"));
            }
        } else {
            if (nDevMainstype == 3) {
                str.append(AddParagraphJustify("Таблица 11 - Результаты измерений количества прерываний напряжений " +
                        "по остаточному напряжению и длительности"));
            } else {
                str.append(AddParagraphJustify("Таблица 12 - Результаты измерений количества прерываний напряжений " +
                        "по остаточному напряжению и длительности"));
            }
        }
        str.append("<w:tbl>");
        str.append(AddTableProperties(false, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("600"));
        String sHeader = AddCenterCellFormat2("Остаточное напряжение U, % опорного напряжения");
        str.append(AddFixedCell(sHeader, sWidth[0], "", "restart"));
        str.append(AddFixedCell(AddCellFormat("Длительность прерывания напряжения &#916;t</w:t></w:r>" +
                AddSubscript("пре", true) + "<w:r><w:t>, c", "center"), "7441", "7", ""));
        str.append(AddFixedCell(AddCenterCellFormat2("Наибол. продол-жительность, с"), sWidth[8], "", "restart"));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        sHeader = AddCellFormat("&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;0,5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("0,5&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;1", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("1&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;5", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("5&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;20", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("20&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;60", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("60&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", true) + "<w:r><w:t>&#8804;180", "center");
        str.append(AddDipstatCell(sHeader));
        sHeader = AddCellFormat("180&lt;&#916;t</w:t></w:r>" + AddSubscript("пре", false), "center");
        str.append(AddDipstatCell(sHeader));
        // Closes the vertically merged "longest duration" column. The passed width is sWidth[0],
        // which equals sWidth[8] because all nine widths are the same.
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        str.append("</w:tr>");
        wRowVal = htIndShortValues.get(9);
        str.append(AddDipstatRowVal2("5 &gt; U &#8805; 0 (прерывание)", wRowVal[0], wRowVal[1], wRowVal[2], wRowVal[3],
                wRowVal[4], wRowVal[5], wRowVal[6], RepData.GetMaxDuration()));
        str.append(AddUndefRows("U", "p&#916;tпре", ", c", "2126", "3189",
                "4252", 2, 3, 4));
        str.append("</w:tblPr></w:tbl>");
    }

    private void DipStatReport(StringBuffer str) {
        // The page break is written before the emptiness check, so an empty map still adds a
        // break. Each of the three tables is included only when all of its keys are present, so
        // partial data yields a subset of tables.
        str.append(SetPageBreak());
        if (htIndShortValues.isEmpty())
            return;

        if (htIndShortValues.containsKey(5) && htIndShortValues.containsKey(6) && htIndShortValues.containsKey(7)
                && htIndShortValues.containsKey(8))
            GetDipStatTable1(str);
        if (htIndShortValues.containsKey(0) && htIndShortValues.containsKey(1) && htIndShortValues.containsKey(2)
                && htIndShortValues.containsKey(3) && htIndShortValues.containsKey(4))
            GetDipStatTable2(str);
        if (htIndShortValues.containsKey(9))
            GetDipStatTable3(str);
    }

    private void AddTable1(StringBuffer str, String sPeriod) {
        // Picks the first row to check by mains type: key 8 for type 3, key 2 for type 4. Its
        // length later decides whether the data rows are written.
        if (nDevMainstype == 3) {
            if (!htIndQualityValues.containsKey(8))
                return;
            fRowVal = htIndQualityValues.get(8);
        } else if (nDevMainstype == 4) {
            if (!htIndQualityValues.containsKey(2))
                return;
            fRowVal = htIndQualityValues.get(2);
        } else
            return;

        // All six keys for the layout must exist before anything is appended. Missing data
        // produces no Table 1 and leaves bTable1Check as it was.
        if (nDevMainstype == 3 && (!htIndQualityValues.containsKey(8) || !htIndQualityValues.containsKey(9)
                || !htIndQualityValues.containsKey(10) || !htIndQualityValues.containsKey(11)
                || !htIndQualityValues.containsKey(12)|| !htIndQualityValues.containsKey(13))
                ||
                nDevMainstype == 4 && (!htIndQualityValues.containsKey(2) || !htIndQualityValues.containsKey(3)
                        || !htIndQualityValues.containsKey(4) || !htIndQualityValues.containsKey(5)
                        || !htIndQualityValues.containsKey(6) || !htIndQualityValues.containsKey(7)))
            return;

        String sWidth1 = "2900";
        String sWidth2 = "2500";
        String sWidth3 = "2700";
        String sWidth4 = "1250";
        String[] sWidth = new String[4];
        for (int i = 0; i < 4; i++) {
            sWidth[i] = "2392";
        }

        str.append(AddParagraphNoCr("Приложение 1 к Протоколу измерений №"));
        str.append(AddParagraphNoCr("Период проведения измерений: " + sPeriod));
        str.append(AddParagraphNoCr("Таблица 1 - Результаты измерений отклонений напряжения"));
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("330"));
        str.append(AddFixedCell(AddCellFormat("Измеряемая характеристика", "center"), sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("Результат измерений", "center"), sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("Нормативное значение", "center"), sWidth3, "", ""));
        String sHeader = AddCellFormat("T</w:t></w:r>" + AddSubscript("2", true) + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sWidth4, "", ""));
        str.append("</w:tr><w:tr>");


        str.append(SetRowHeigth("330"));
        // For each line or phase, the odd key supplies elements 1 and 3 of the "(-)" row, and the
        // third figure adds that key's element 5 to a value of the even key. The even key supplies
        // elements 1, 3 and 5 of the "(+)" row. For type 3 these pairs are keys 9/8 for AB, 11/10
        // for BC and 13/12 for CA.
        if (nDevMainstype == 3 && fRowVal.length > 5) {
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное \u0410\u0412", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(9);
            float f1 = fRowVal[1];
            float f2 = fRowVal[3];
            float f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(8);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное BC", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(11);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(10);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное CA", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(13);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(12);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append(AddUndefRows("U", "p&#948;U", ", %", sWidth1, sWidth2,
                    "3950", 1, 1, 2));
            str.append("</w:tblPr></w:tbl>");
            // Table 1 passes only if element 5 is exactly zero in all six rows used. A single
            // non-zero value, such as 0.1 in key 10, fails it.
            bTable1Check = true;
            fRowVal = htIndQualityValues.get(8);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(9);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(10);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(11);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(12);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(13);
            if(fRowVal[5] != 0)
                bTable1Check = false;
        } else if (nDevMainstype == 4 && fRowVal.length > 5) {
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное \u0410", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(3);
            float f1 = fRowVal[1];
            float f2 = fRowVal[3];
            float f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(2);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное B", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(5);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(4);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное C", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(7);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(6);
            str.append(AddVoltageRowVal("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true));
            str.append(AddVoltageRowVal("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false));
            str.append(AddUndefRows("U", "p&#948;U", ", %", sWidth1, sWidth2,
                    "3950", 1, 1, 2));
            str.append("</w:tblPr></w:tbl>");
            // Same rule for the phase layout over keys 2–7: any non-zero element 5 clears the
            // flag.
            bTable1Check = true;
            fRowVal = htIndQualityValues.get(2);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(3);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(4);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(5);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(6);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(7);
            if(fRowVal[5] != 0)
                bTable1Check = false;
        }
    }

    private void AddTable1LoaDuty(StringBuffer str, String sPeriod) {
        if (nDevMainstype == 3) {
            if (!htIndQualityValues.containsKey(8))
                return;
            fRowVal = htIndQualityValues.get(8);
        } else if (nDevMainstype == 4) {
            if (!htIndQualityValues.containsKey(2))
                return;
            fRowVal = htIndQualityValues.get(2);
        } else
            return;

        if (nDevMainstype == 3 && (!htIndQualityValues.containsKey(20) || !htIndQualityValues.containsKey(21)
                || !htIndQualityValues.containsKey(22) || !htIndQualityValues.containsKey(23)
                || !htIndQualityValues.containsKey(24) || !htIndQualityValues.containsKey(25)
                || !htIndQualityValues.containsKey(32) || !htIndQualityValues.containsKey(33)
                || !htIndQualityValues.containsKey(34) || !htIndQualityValues.containsKey(35)
                || !htIndQualityValues.containsKey(36)|| !htIndQualityValues.containsKey(37))
                ||
                nDevMainstype == 4 && (!htIndQualityValues.containsKey(14) || !htIndQualityValues.containsKey(15)
                        || !htIndQualityValues.containsKey(16) || !htIndQualityValues.containsKey(17)
                        || !htIndQualityValues.containsKey(18) || !htIndQualityValues.containsKey(19)
                        || !htIndQualityValues.containsKey(26) || !htIndQualityValues.containsKey(27)
                        || !htIndQualityValues.containsKey(28) || !htIndQualityValues.containsKey(29)
                        || !htIndQualityValues.containsKey(30) || !htIndQualityValues.containsKey(31)))
            return;

        String sWidth1 = "2900";
        String sWidth2 = "2500";
        String sWidth3 = "2700";
        String sWidth4 = "1250";
        String[] sWidth = new String[4];
        for (int i = 0; i < 4; i++) {
            sWidth[i] = "2392";
        }

        str.append(AddParagraphNoCr("Приложение 1 к Протоколу измерений №"));
        str.append(AddParagraphNoCr("Период проведения измерений: " + sPeriod));
        str.append(AddParagraphNoCr("Таблица 1 - Результаты измерений отклонений напряжения"));
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("330"));
        str.append(AddFixedCell(AddCellFormat("Режим наибольших нагрузок", "center"), "9568", "4", ""));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("330"));
        str.append(AddFixedCell(AddCellFormat("Измеряемая характеристика", "center"), sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("Результат измерений", "center"), sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("Нормативное значение", "center"), sWidth3, "", ""));
        // The superscript "I" on the header marks the column as belonging to the first regime
        // block.
        String sHeader = AddCellFormat("T</w:t></w:r>" + AddSubscript("2", true) + AddSuperscript("I",
                true) + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sWidth4, "", ""));
        str.append("</w:tr><w:tr>");

        str.append(SetRowHeigth("330"));
        if (nDevMainstype == 3 && fRowVal.length > 5) {
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное \u0410\u0412", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(21);
            float f1 = fRowVal[1];
            float f2 = fRowVal[3];
            float f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(20);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1,
                    sWidth2, sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное BC", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(23);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(22);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное CA", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(25);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(24);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[5], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            // This full-width row starts the second regime block; the rows after it pass "II" to
            // AddVoltageRowVal1.
            str.append(AddFixedCell(AddCellFormat("Режим наименьших нагрузок", "center"),
                    "9568", "4", ""));
            str.append("</w:tr><w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное \u0410B", "center"),
                    "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(33);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(32);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное \u0412C", "center"),
                    "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(35);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(34);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));
            str.append("<w:tr>");

            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение междуфазное \u0421A", "center"),
                    "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(37);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(36);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));
            str.append(AddUndefRows("U", "p&#948;U", ", %", sWidth1, sWidth2,
                    "3950", 1, 1, 2));
            str.append("</w:tblPr></w:tbl>");
            // The pass flag here is evaluated from keys 8–13 (type 3) or 2–7 (type 4) with the
            // same rule as AddTable1: any non-zero element 5 fails.
            bTable1Check = true;
            fRowVal = htIndQualityValues.get(8);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(9);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(10);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(11);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(12);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(13);
            if(fRowVal[5] != 0)
                bTable1Check = false;
        } else if (nDevMainstype == 4 && fRowVal.length > 5) {
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное \u0410", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(15);
            float f1 = fRowVal[1];
            float f2 = fRowVal[3];
            float f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(14);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));

            str.append("<w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное B", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(17);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(16);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));

            str.append("<w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное C", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(19);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(18);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "I"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "I"));

            str.append("<w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Режим наименьших нагрузок", "center"), "9568", "4", ""));
            str.append("</w:tr><w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное \u0410", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(27);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(26);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));

            str.append("<w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное B", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(29);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(28);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));

            str.append("<w:tr>");
            str.append(SetRowHeigth("330"));
            str.append(AddFixedCell(AddCellFormat("Напряжение фазное C", "center"), "9568", "4", ""));
            str.append("</w:tr>");
            fRowVal = htIndQualityValues.get(31);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(30);
            str.append(AddVoltageRowVal1("&#948;U", "(-)", ", %", f1, f2, f3 + fRowVal[4], sWidth1, sWidth2,
                    sWidth3, sWidth4, true, "II"));
            str.append(AddVoltageRowVal1("&#948;U", "(+)", ", %", fRowVal[1], fRowVal[3], fRowVal[5],
                    sWidth1, sWidth2, sWidth3, sWidth4, false, "II"));
            str.append(AddUndefRows("U", "p&#948;U", ", %", sWidth1, sWidth2,
                    "3950", 1, 1, 2));
            str.append("</w:tblPr></w:tbl>");
            bTable1Check = true;
            fRowVal = htIndQualityValues.get(2);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(3);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(4);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(5);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(6);
            if(fRowVal[5] != 0)
                bTable1Check = false;
            fRowVal = htIndQualityValues.get(7);
            if(fRowVal[5] != 0)
                bTable1Check = false;
        }
    }

    private void AddTable234(StringBuffer str) {
        // Renders up to three tables in sequence. Table 2 uses keys 0 and 1, Table 3 key 39, and
        // Table 4 key 38 (for mains type 4 only). Without key 0 the method returns at once, even
        // when 38 or 39 exist.
        String sWidth21 = "2900";
        String sWidth22 = "2150";
        String sWidth23 = "2350";
        String sWidth24 = "1000";
        String sWidth25 = "1000";

        if (!htIndQualityValues.containsKey(0))
            return;
        fRowVal = htIndQualityValues.get(0);
        // Table 2 needs both keys and at least five elements in the key 0 row. The "(-)" rows take
        // key 1 figures negated, so a stored 0.05 prints as -0.050. The 95% rows use elements 0, 2
        // and 4, and the 100% rows use elements 1, 3 and 5.
        if (htIndQualityValues.containsKey(0) && htIndQualityValues.containsKey(1) && fRowVal.length > 4) {
            str.append(AddParagraph("Таблица 2 - Результаты измерений отклонений частоты"));
            str.append(AddTableHeader(sWidth21, sWidth22, sWidth23, sWidth24, sWidth25));

            fRowVal = htIndQualityValues.get(1);
            float f1 = fRowVal[0];
            float f2 = fRowVal[2];
            float f3 = fRowVal[4];
            fRowVal = htIndQualityValues.get(0);
            // The third figure of each "(-)" row is the key 1 value plus the key 0 value at the
            // same index.
            str.append(AddFrequencyRowVal("&#916;f", "(-)(95%)", ", Гц", -1 * f1, -1 * f2, f3 + fRowVal[4], sWidth21, sWidth22,
                    sWidth23, sWidth24, sWidth25, true, true));
            str.append(AddFrequencyRowVal("&#916;f", "(+)(95%)", ", Гц", fRowVal[0], fRowVal[2],
                    fRowVal[4], sWidth21, sWidth22, sWidth23, sWidth24, sWidth25, true, false));

            fRowVal = htIndQualityValues.get(1);
            f1 = fRowVal[1];
            f2 = fRowVal[3];
            f3 = fRowVal[5];
            fRowVal = htIndQualityValues.get(0);
            str.append(AddFrequencyRowVal("&#916;f", "(-)(100%)", ", Гц", -1 * f1, -1 * f2, f3 + fRowVal[5], sWidth21, sWidth22,
                    sWidth23, sWidth24, sWidth25, false, true));
            str.append(AddFrequencyRowVal("&#916;f", "(+)(100%)", ", Гц", fRowVal[1], fRowVal[3],
                    fRowVal[5], sWidth21, sWidth22, sWidth23, sWidth24, sWidth25, false, false));
            str.append(AddUndefRows("U", "p&#916;f", ", Гц", sWidth21, sWidth22,
                    "3950", 1, 1, 3));
            str.append("</w:tblPr></w:tbl>");
            bTable2Check = true;
            // A key fails Table 2 when element 4 is above 5 or element 5 is non-zero. For example,
            // key 0 with [4] = 3 and [5] = 0 passes, while [4] = 6 fails.
            fRowVal = htIndQualityValues.get(0);
            if(fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable2Check = false;
            fRowVal = htIndQualityValues.get(1);
            if(fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable2Check = false;
        }

        // The length test reads the row currently in fRowVal: key 1 if Table 2 was written, key 0
        // otherwise. The key 39 row is loaded only inside the block.
        if (htIndQualityValues.containsKey(39) && fRowVal.length > 5) {
            fRowVal = htIndQualityValues.get(39);
            str.append(AddParagraphJustify("Таблица 3 - Результаты измерений коэффициента несимметрии напряжений " +
                    "по обратной последовательности"));
            str.append(AddTableHeader(sWidth21, sWidth22, sWidth23, sWidth24, sWidth25));
            str.append(AddFrequencyRowVal1(true, fRowVal[0], fRowVal[1], fRowVal[2], fRowVal[3],
                    fRowVal[4], fRowVal[5], sWidth21, sWidth22, sWidth23, sWidth24, sWidth25));
            str.append(AddUndefRows("U", "pK2U", ", %", sWidth21, sWidth22,
                    "3950", 1, 1, 3));
            str.append("</w:tblPr></w:tbl>");
            bTable3Check = true;
            // Same rule as Table 2: element 4 above 5 or a non-zero element 5 fails the table.
            if(fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable3Check = false;
        }
        // Only mains type 4 gets this zero-sequence table. Here fRowVal still holds key 39's row
        // if Table 3 was written, otherwise the row left by the Table 2 step.
        if (nDevMainstype == 4 && htIndQualityValues.containsKey(38) && fRowVal.length > 5) {
            fRowVal = htIndQualityValues.get(38);
            str.append(AddParagraphNoCrJustify("Таблица 4 - Результаты измерений коэффициента несимметрии напряжений " +
                    "по нулевой последовательности"));
            str.append(AddTableHeader(sWidth21, sWidth22, sWidth23, sWidth24, sWidth25));
            str.append(AddFrequencyRowVal1(false, fRowVal[0], fRowVal[1], fRowVal[2], fRowVal[3],
                    fRowVal[4], fRowVal[5], sWidth21, sWidth22, sWidth23, sWidth24, sWidth25));
            str.append(AddUndefRows("U", "pK0U", ", %", sWidth21, sWidth22,
                    "3950", 1, 1, 3));
            str.append("</w:tblPr></w:tbl>");
            bTable4Check = true;
            if(fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable4Check = false;
        }
    }

    private void AddTable5(StringBuffer str) {
        // Summed harmonic coefficients from keys 40–42, one column group each. The entry test uses
        // whichever row fRowVal holds from the preceding table step. The number is 4 for mains
        // type 3, which has no zero-sequence table, and 5 otherwise.
        if (!htIndQualityValues.containsKey(40) || !htIndQualityValues.containsKey(41)
                || !htIndQualityValues.containsKey(42) || fRowVal.length <= 5) {
            return;
        }
        String sCol1Width = "1500";
        String sCol2Width = "950";
        String sCol3Width = "600";
        String sCol4Width = "1350";
        if (nDevMainstype == 3) {
            str.append(AddParagraphNoCrJustify("Таблица 4 - Результаты измерений суммарных коэффициентов " +
                    "гармонических составляющих напряжений"));
        } else {
            str.append(AddParagraphJustify("Таблица 5 - Результаты измерений суммарных коэффициентов " +
                    "гармонических составляющих напряжений"));
        }
        str.append(AddHarmonicVoltHeader(sCol1Width, sCol2Width, sCol3Width, sCol4Width, nDevMainstype));
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        String sHeader = AddCellFormat("K</w:t></w:r>" + AddSubscript("U, 95%",
                true) + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sCol1Width, "", ""));
        fRowVal = htIndQualityValues.get(40);

        // First row (95%): each key shows element 0, element 4 when present, and a blank cell. The
        // last column takes element 2 of key 42.
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[0]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        if (fRowVal.length > 4)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[4]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        fRowVal = htIndQualityValues.get(41);
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[0]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        if (fRowVal.length > 4)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[4]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        fRowVal = htIndQualityValues.get(42);
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[0]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        if (fRowVal.length > 4)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[4]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        // fRowVal is key 42's row at this point, so the limit column reflects only that key.
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[2]), "center");
        str.append(AddFixedCell(sHeader, sCol4Width, "", ""));
        str.append("</w:tr><w:tr>");

        str.append(SetRowHeigth("350"));
        sHeader = AddCellFormat("K</w:t></w:r>" + AddSubscript("U, 100%", true) + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sCol1Width, "", ""));
        fRowVal = htIndQualityValues.get(40);
        // Second row (100%): each key shows element 1, a blank cell, and element 5 when present.
        // The last column takes element 3 of key 42 when that row has it.
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[1]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        if (fRowVal.length > 5)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[5]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        fRowVal = htIndQualityValues.get(41);
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[1]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        if (fRowVal.length > 5)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[5]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        fRowVal = htIndQualityValues.get(42);
        sHeader = AddCellFormat(String.format("%.3f", fRowVal[1]), "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol3Width, "", ""));
        if (fRowVal.length > 5)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[5]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        if (fRowVal.length > 3)
            sHeader = AddCellFormat(String.format("%.3f", fRowVal[3]), "center");
        else
            sHeader = "<w:p />";
        str.append(AddFixedCell(sHeader, sCol4Width, "", ""));
        str.append("</w:tr>");
        str.append(AddUndefRows("U", "pKU", ", %", "3050", "2750",
                "3500", 3, 4, 4));
        str.append("</w:tblPr></w:tbl>");
        bTable5Check = true;
        // The check depends on the length of key 42's row, still in fRowVal. When the check runs,
        // any key among 40–42 with element 4 above 5 or a non-zero element 5 fails Table 5.
        if (fRowVal.length > 5) {
            fRowVal = htIndQualityValues.get(40);
            if (fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable5Check = false;
            fRowVal = htIndQualityValues.get(41);
            if (fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable5Check = false;
            fRowVal = htIndQualityValues.get(42);
            if (fRowVal[4] > 5 || fRowVal[5] != 0)
                bTable5Check = false;
        }
    }


    //**************************** создать файл с журналом *******************************
    public synchronized void CreateJournalXml(Vector<String[]> vJournalData, String sFullPath) {
        // Six columns. Field 1 goes first; field 2 is split into date and time; fields 0, 3 and 4
        // follow, with an empty cell when field 4 is null.
        String[] sWidth = new String[6];
        sWidth[0] = "500";
        sWidth[1] = "1200";
        sWidth[2] = "1000";
        sWidth[3] = "600";
        sWidth[4] = "2400";
        sWidth[5] = "4000";
        int nMaxLength = 4000000;
        int nLehgth = 0;
        // Estimates the buffer capacity: the five field lengths plus 963 characters per row plus
        // 1776. Rows with a null field are left out of the sum. For 1000 rows averaging 60
        // characters, this gives 60,000 + 963,000 + 1,776 = 1,024,776.
        for (String[] sParam : vJournalData) {
            if (sParam == null || sParam[0] == null || sParam[1] == null || sParam[2] == null || sParam[3] == null ||
                    sParam[4] == null)
                continue;
            nLehgth += sParam[0].length() + sParam[1].length() + sParam[2].length() + sParam[3].length() +
                    sParam[4].length();
        }
        nLehgth += 963 * vJournalData.size() + 1776;
        // The estimate is capped at 4,000,000. A negative value, which appears after int overflow
        // on very large input, is replaced by the cap too.
        if (nLehgth > 4000000 || nLehgth < 0) {
            nLehgth = 4000000;
        }
        wnd.AddInformation("CreateJournalXml nLehgth: " + nLehgth);
        StringBuffer str = new StringBuffer(nLehgth);
        str.append(GetJournalXmlHeader(sWidth));
        int nFileNum = 0;
        for (String[] sParam : vJournalData) {
            str.append("<w:tr>");
            str.append(AddFixedCell1(AddCenterCellFormat(sParam[1]), sWidth[0]));
            str.append(AddFixedCell1(AddCenterCellFormat(DateTimeClass.GetDate(sParam[2], false)), sWidth[1]));
            str.append(AddFixedCell1(AddCenterCellFormat(DateTimeClass.GetTime(sParam[2])), sWidth[2]));
            str.append(AddFixedCell1(AddCenterCellFormat(sParam[0]), sWidth[3]));
            str.append(AddFixedCell1(AddCenterCellFormat(sParam[3]), sWidth[4]));
            if (sParam[4] != null)
                str.append(AddFixedCell1(AddCenterCellFormat(sParam[4]), sWidth[5]));
            else
                str.append(AddFixedCell1("<w:p />", sWidth[5]));
            str.append("</w:tr>");
            // The size test runs after a whole row, so a part can exceed 4,000,000 characters by
            // up to one row. The closed table goes to a numbered file from
            // ProgramFolders.GetFileName, and the buffer restarts with a fresh header. The last,
            // partly filled buffer is written to sFullPath itself.
            if (str.length() >= 4000000) {
                nFileNum++;
                str.append("</w:tblPr></w:tbl>");
                String sPath = ProgramFolders.GetFileName(sFullPath, nFileNum);
                DocFile df = new DocFile(wnd, sPath);
                df.CreateDocFile1(sPath, str, false);
                str.delete(0, str.length());
                str.append(GetJournalXmlHeader(sWidth));
            }
        }
        str.append("</w:tblPr></w:tbl>");
        DocFile df = new DocFile(wnd, sFullPath);
        df.CreateDocFile1(sFullPath, str, false);
        str.setLength(0);
    }


    //********************** сгенерировать отчет сумарный по файлу ***************************
    public void GetSumRepValue(TreeMap<String, Vector<Hashtable<Integer, Double>>> htSumRepValues, byte[] bFileData) {
        // Splits the data into 64-byte records and hands each one to SumReport. bData is reused,
        // so its contents change on the next record.
        if (bFileData.length == 0)
            return;
        int nLength = 64;
        int nCurLength = 0;
        byte[] bData = new byte[nLength];
        // обрабатываются только полные блоки по 64 байта
        while (nCurLength + nLength <= bFileData.length) {
            // Only complete records are processed. A 200-byte input yields three records (192
            // bytes), and the trailing 8 bytes are ignored.
            System.arraycopy(bFileData, nCurLength, bData, 0, nLength);
            SumReport(bData, htSumRepValues);
            nCurLength += nLength;
        }
    }


    //********************** найти данные для отчета в файле ***************************
    public boolean FindDataInFile(byte[] bDate, byte[] bFileData, String sReportName, String sMesPeriod, int nTimeZone,
                                  String sFileName, HashMap<Integer, String> hmSvgParams, boolean bLoaDuty, boolean bVtnParam) {
        // Routes the bytes by case-insensitive report name to the ReportData method and map for
        // that report. The harmonic and interharmonic searches pass false as the last flag
        // whatever bVtnParam is. An unknown name or empty data returns false.
        boolean bDataExist = false;
        if (bFileData.length == 0)
            return false;
        if (sReportName.compareToIgnoreCase("QualityStat") == 0) {
            bDataExist = RepData.FindQualityData(htIndQualityValues, bDate, bFileData, sReportName, sMesPeriod,
                    nTimeZone, sFileName, hmSvgParams, bLoaDuty, bVtnParam);
        } else if (sReportName.compareToIgnoreCase("HarmonicStat") == 0) {
            bDataExist = RepData.FindQualityData(htIndHarmValues, bDate, bFileData, sReportName, sMesPeriod,
                    nTimeZone, sFileName, hmSvgParams, bLoaDuty, false);
        } else if (sReportName.compareToIgnoreCase("InterHarmonicStat") == 0) {
            bDataExist = RepData.FindQualityData(htIndInterHarmValues, bDate, bFileData, sReportName, sMesPeriod,
                    nTimeZone, sFileName, hmSvgParams, bLoaDuty, false);
        } else if (sReportName.compareToIgnoreCase("DipStat") == 0) {
            bDataExist = RepData.FindDipStatData(htIndShortValues, bDate, bFileData, sReportName, sMesPeriod,
                    nTimeZone, sFileName, hmSvgParams);
        } else if (sReportName.compareToIgnoreCase("MarkStat") == 0) {
            bDataExist = RepData.FindMarkStatData(hmMarkDataValues, bDate, bFileData, sReportName, sMesPeriod,
                    nTimeZone, sFileName, hmSvgParams);
        }

        return bDataExist;
    }

    private String GetPeriod(String sPeriod) {
        // Turns the run-markup period text from ReportData into plain "start - end" text. The
        // specific "по" pattern must be replaced before the generic "</w:t></w:r>" removal;
        // otherwise its prefix would already be gone and the " - " separator would never be
        // inserted.
        sPeriod = sPeriod.replace("<w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>с ", "");
        sPeriod = sPeriod.replace("</w:t></w:r><w:r><w:cr/><w:tab/><w:tab/><w:tab/><w:t>по ", " - ");
        sPeriod = sPeriod.replace("</w:t></w:r>", "");
        return sPeriod;
    }

    public void GetReport(StringBuffer sXml, String sMesPeriod, int nTimeZone, HashMap<Integer, String> hmSvgParams,
                          boolean bLoaDuty, boolean bVtnParam) {
        // Section order is: header; quality tables 1–5 with the flicker tables prepared aside;
        // harmonics; interharmonics; the stored flicker XML; dip statistics. Each source map is
        // cleared after it is rendered, so a second call without new FindDataInFile data adds only
        // the header, the flicker text and a page break.
        sXml.append(AddHeader(RepData.GetReportPeriod(), nDevMainstype, sDevType, sDevSerial, bVtnParam));
        if (htIndQualityValues != null && htIndQualityValues.size() > 0) {
            String sPeriod = GetPeriod(RepData.GetReportPeriod());
            // bLoaDuty chooses the two-regime variant of Table 1 over the single-block one.
            if (!bLoaDuty)
                AddTable1(sXml, sPeriod);
            else
                AddTable1LoaDuty(sXml, sPeriod);
            AddTable234(sXml);
            AddTable5(sXml);
            // Flicker needs all six keys 43–48. ValidateFlicker runs first so that the verdict
            // line can be inserted into the header.
            if (htIndQualityValues.containsKey(43) && htIndQualityValues.containsKey(44) &&
                htIndQualityValues.containsKey(45) && htIndQualityValues.containsKey(46) &&
                htIndQualityValues.containsKey(47) && htIndQualityValues.containsKey(48)) {
                ValidateFlicker();
                String sOld = "<w:r><w:cr/><w:cr/><w:t>&#10003;  - соответствует</w:t></w:r>";
                String sNew = "";
                if (bTableFlickerCheck)
                    sNew = AddNewLine("&#10003; по дозе фликера", 1, 0) + sOld;
                else
                    sNew = AddNewLine("&#215; по дозе фликера", 1, 0) + sOld;
                // The verdict line goes in front of the marker paragraph if sXml contains it.
                // Because sNew ends with the marker text, the marker stays in place for
                // CheckTables to replace later.
                int nPos = sXml.indexOf(sOld);
                if (nPos != -1)
                    sXml.replace(nPos, nPos + sOld.length(), sNew);
                String[] sWidth = new String[3];
                sWidth[0] = "1600";
                sWidth[1] = "2000";
                sWidth[2] = "2400";

                StringBuffer str = new StringBuffer();
                // Numbered 8 and 9, which is why the dip-statistics tables shift up by two when
                // sFlicker is non-empty.
                str.append(AddParagraph("Таблица 8 - Результаты измерений кратковременной дозы фликера"));
                AddFlickerHeader(str, sWidth);
                AddFlickerStatTable(str, sWidth, "St");
                str.append(AddUndefRows("U", "pPst", "", sWidth[0], "4000",
                        "4400", 1, 2, 2));
                str.append("</w:tblPr></w:tbl>");
                str.append(AddParagraph("Таблица 9 - Результаты измерений длительной дозы фликера"));
                AddFlickerHeader(str, sWidth);
                AddFlickerStatTable(str, sWidth, "Lt");
                str.append(AddUndefRows("U", "pPlt", "", sWidth[0], "4000",
                        "4400", 1, 2, 2));
                str.append("</w:tblPr></w:tbl>");
                // The flicker tables are held in sFlicker rather than appended now, so they appear
                // after the harmonic sections.
                sFlicker += str.toString();
                str.setLength(0);

            }
            htIndQualityValues.clear();
        }

        if (htIndHarmValues != null && htIndHarmValues.size() > 0) {
            sXml.append(SetPageBreak());
            if (nDevMainstype == 3)
                sXml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r>" +
                        "<w:rPr><w:sz w:val='21'/></w:rPr><w:t>Таблица 5 - Результаты измерений коэффициентов " +
                        "гармонических составляющих напряжений порядка n</w:t></w:r></w:p>");
            else
                sXml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r>" +
                        "<w:rPr><w:sz w:val='21'/></w:rPr><w:t>Таблица 6 - Результаты измерений коэффициентов " +
                        "гармонических составляющих напряжений порядка n</w:t></w:r></w:p>");
            AddHarmonicStatHeader(sXml, nDevMainstype);
            // AddHarmonicStatTable resets and updates bTableHarmonicCheck and clears
            // htIndHarmValues itself.
            AddHarmonicStatTable(sXml);
            sXml.append(AddSmallUndefRows("U", "pKU(n)", ", %", "2430", "2220",
                    "3240", 5, 5, 5));
            sXml.append("</w:tblPr></w:tbl>");
        }

        if (htIndInterHarmValues != null && htIndInterHarmValues.size() > 0) {
            sXml.append(SetPageBreak());
            if (nDevMainstype == 3)
                sXml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r><w:rPr>" +
                        "<w:sz w:val='20'/></w:rPr><w:t>Таблица 6 - Результаты измерений коэффициентов " +
                        "интергармонических составляющих напряжений порядка n</w:t></w:r></w:p>");
            else
                sXml.append("<w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr><w:r><w:rPr>" +
                        "<w:sz w:val='20'/></w:rPr><w:t>Таблица 7 - Результаты измерений коэффициентов " +
                        "интергармонических составляющих напряжений порядка n</w:t></w:r></w:p>");
            String sWidth1 = "1400";
            String sWidth2 = "2700";
            AddHarmStatHeader(sXml, sWidth1, sWidth2);
            AddInterHarmonicStatTable(sXml, sWidth1, sWidth2);
            sXml.append("</w:tblPr></w:tbl>");
        }
        // Appended before DipStatReport, which reads sFlicker to choose its table numbers.
        sXml.append(sFlicker);
        DipStatReport(sXml);
        htIndShortValues.clear();
    }

    public void AddAttachment2(StringBuffer str, String sCreateDate) {
        // Adds a second annex on a new page: the measurement period in plain text and the per-day
        // marked-data table built from hmMarkDataValues and the creation date.
        str.append(SetPageBreak());
        str.append(AddParagraphNoCr("Приложение 2 к Протоколу измерений №"));
        String sPeriod = GetPeriod(RepData.GetReportPeriod());
        str.append(AddParagraphNoCr("Период проведения измерений: " + sPeriod));
        str.append(AddParagraphNoCr("Таблица 1 – Маркированные данные посуточно"));
        AddMarkDataTable(str, hmMarkDataValues, sCreateDate);
    }


    // проверить таблицы и вставить результаты проверки
    public void CheckTables(StringBuffer sXml) {
        // Builds one ✓ (&#10003;) or × (&#215;) line per table flag and replaces the marker
        // paragraph in sXml with them. A final legend line is added after them. It should run
        // after GetReport, since the flags come from the tables rendered there. If the marker is
        // absent, nothing is replaced but bEnergyQuality is still updated.
        bEnergyQuality = true; // оценка каждого отчёта заново
        StringBuffer str = new StringBuffer();
        if (bTable1Check)
            str.append(AddNewLine("&#10003;   по отрицательному и положительному отклонениям напряжения", 2, 0));
        else
            str.append(AddNewLine("&#215;   по отрицательному и положительному отклонениям напряжения", 2, 0));
        if (bTable2Check)
            str.append(AddNewLine("&#10003;   по отклонению частоты", 1, 0));
        else
            str.append(AddNewLine("&#215;   по отклонению частоты", 1, 0));
        if (bTable3Check)
            str.append(AddNewLine("&#10003;   по коэффициенту несимметрии напряжений по обратной последовательности", 1, 0));
        else
            str.append(AddNewLine("&#215;   по коэффициенту несимметрии напряжений по обратной последовательности", 1, 0));
        if (bTable4Check)
            str.append(AddNewLine("&#10003;   по коэффициенту несимметрии напряжений по нулевой последовательности", 1, 0));
        else
            str.append(AddNewLine("&#215;   по коэффициенту несимметрии напряжений по нулевой последовательности", 1, 0));
        if (bTable5Check)
            str.append(AddNewLine("&#10003;   по суммарному коэффициенту гармонических составляющих напряжения", 1, 0));
        else
            str.append(AddNewLine("&#215;   по суммарному коэффициенту гармонических составляющих напряжения", 1, 0));
        if (bTableHarmonicCheck)
            str.append(AddNewLine("&#10003;   по коэффициентам гармонических составляющих напряжения", 1, 0));
        else
            str.append(AddNewLine("&#215;   по коэффициентам гармонических составляющих напряжения", 1, 0));

        str.append(AddNewLine("&#10003;  - соответствует", 2, 0));
        String sNew = str.toString();
        String sOld = "<w:r><w:cr/><w:cr/><w:t>&#10003;  - соответствует</w:t></w:r>";
        int nPos = sXml.indexOf(sOld);
        if (nPos != -1)
            sXml.replace(nPos, nPos + sOld.length(), sNew);
        str.setLength(0);
        // The overall verdict is false as soon as one of the six listed flags is false.
        if (!bTable1Check || !bTable2Check || !bTable3Check || !bTable4Check || !bTable5Check || !bTableHarmonicCheck)
            bEnergyQuality = false;
    }

    /**
     * Reflects the most recent CheckTables call and stays true until one has run.
     */
    public boolean GetEnergyQuality() {
        return bEnergyQuality;
    }


    /**
     * Two header rows: a merged characteristic column, a result header spanning three value
     * columns, and a merged norm column. The value columns are AB/BC/CA for mains type 3 and A/B/C
     * otherwise.
     */
    private void AddFlickerHeader(StringBuffer str, String[] sWidth) {
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Измеряемая характеристика", "center"), sWidth[0], "", "restart"));
        // The merged result cell is three value columns wide: 3 × 2000 gives "6000".
        String sTotalWidth = String.format("%d", 3 * Integer.parseInt(sWidth[1])); // объединение трех ячеек
        str.append(AddFixedCell(AddCellFormat("Результат измерений, %", "center"), sTotalWidth, "3", ""));
        str.append(AddFixedCell(AddCellFormat("Нормативное значение", "center"), sWidth[2], "", "restart"));
        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(AddCellFormat("", "center"), sWidth[0], "", "continue"));
        if (nDevMainstype == 3) {
            str.append(AddFixedCell(AddCellFormat("Напряжение AB", "center"), sWidth[1], "", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение BC", "center"), sWidth[1], "", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение CA", "center"), sWidth[1], "", ""));
        } else {
            str.append(AddFixedCell(AddCellFormat("Напряжение \u0410", "center"), sWidth[1], "", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение B", "center"), sWidth[1], "", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение C", "center"), sWidth[1], "", ""));
        }
        str.append(AddFixedCell("<w:p />", sWidth[2], "", "continue"));
        str.append("</w:tr>");
    }

    private void AddFlickerStatTable(StringBuffer str, String[] sWidth, String sSubscript) {
        // One row for Pst ("St") or Plt ("Lt"). The three value cells show element 1 of keys 43,
        // 44 and 45, which become 46, 47 and 48 for "Lt". The norm cell shows element 2 of key 45
        // (or 48).
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        String sHeader = AddCellFormat("P</w:t></w:r>" + AddSubscript(sSubscript,
                true) + "<w:r><w:t>, о.е.", "center");
        str.append(AddFixedCell(sHeader, sWidth[0], "", ""));
        float fValue = GetFlickerValue(sSubscript, 43, true);
        sHeader = AddCellFormat(String.format("%.3f", fValue), "center");
        str.append(AddFixedCell(sHeader, sWidth[1], "", ""));
        fValue = GetFlickerValue(sSubscript, 44, true);
        sHeader = AddCellFormat(String.format("%.3f", fValue), "center");
        str.append(AddFixedCell(sHeader, sWidth[1], "", ""));
        fValue = GetFlickerValue(sSubscript, 45, true);
        sHeader = AddCellFormat(String.format("%.3f", fValue), "center");
        str.append(AddFixedCell(sHeader, sWidth[1], "", ""));
        fValue = GetFlickerValue(sSubscript, 45, false);
        sHeader = AddCellFormat(String.format("%.3f", fValue), "center");
        str.append(AddFixedCell(sHeader, sWidth[2], "", ""));
        str.append("</w:tr>");
    }

    private float GetFlickerValue(String sSubscript, int nIndex, boolean bValue) {
        // "St" reads nIndex directly; any other subscript reads nIndex + 3, so 43 becomes 46. A
        // missing key yields 0, printed as 0.000. The lookup also overwrites the shared fRowVal.
        if (sSubscript.compareToIgnoreCase("St") == 0) {
            fRowVal = htIndQualityValues.get(nIndex);
        } else {
            fRowVal = htIndQualityValues.get(nIndex + 3);
        }
        if (fRowVal != null) {
            if (bValue)
                return fRowVal[1];
            else
                return fRowVal[2];
        } else
            return 0;
    }

    //********************* Гармоника ******************************************
    private void AddHarmStatHeader(StringBuffer str, String sWidth1, String sWidth2) {
        // Three header rows for the interharmonic table: order column n, the merged result header
        // over three voltage columns, and the coefficient symbol repeated under each column.
        String[] sWidth = new String[4];
        sWidth[0] = sWidth1;
        sWidth[1] = sWidth2;
        sWidth[2] = sWidth2;
        sWidth[3] = sWidth2;
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("250"));
        str.append(AddFixedCell(AddCellFormat("n", "center"), sWidth1, "", "restart"));
        // The merged result header spans the three voltage columns.
        str.append(AddFixedCell(AddCenterCellFormat2("Результат измерений, %"), "1080", "3", ""));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("250"));
        str.append(AddFixedCell("<w:p />", sWidth1, "", "continue"));
        if (nDevMainstype == 3) {
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение AB"), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение BC"), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение CA"), sWidth2, "", ""));
        } else {
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение \u0410"), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение B"), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение C"), sWidth2, "", ""));
        }
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("250"));
        str.append(AddFixedCell("<w:p />", sWidth1, "", "continue"));
        String sHeader = AddCenterCellFormat2("K</w:t></w:r>" + AddSmallSubscript("Uisg(n)", false));
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        str.append("</w:tr>");
    }

    private void AddInterHarmonicStatTable(StringBuffer str, String sWidth1, String sWidth2) {
        // The loop covers keys 0 to size − 1, so rows are expected to be keyed contiguously from
        // 0. A missing key inside that range is skipped; keys at or above the size are not
        // printed. For keys {0, 1, 5}, size 3 visits 0, 1 and 2 and never prints 5. The map is
        // cleared afterwards.
        for (int n = 0; n < htIndInterHarmValues.size(); n++) {
            fRowVal = htIndInterHarmValues.get(n);
            if (fRowVal == null)
                continue;
            str.append("<w:tr>");
            str.append(SetRowHeigth("240"));
            str.append(AddFixedCell(AddCenterCellFormat2(String.format("%d", n + 2)), sWidth1, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2(String.format("%.3f", fRowVal[0])), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2(String.format("%.3f", fRowVal[1])), sWidth2, "", ""));
            str.append(AddFixedCell(AddCenterCellFormat2(String.format("%.3f", fRowVal[2])), sWidth2, "", ""));
            str.append("</w:tr>");
        }
        htIndInterHarmValues.clear();
    }


    private void AddHarmonicStatTable(StringBuffer str) {
        // Each row has 15 cells: the order (key + 2), three groups of four values, and the two
        // limits in elements 12 and 13. Within a group, the first value is highlighted above limit
        // 12, the second above limit 13, the third above 5 and the fourth above 0. For example,
        // [0] = 2.1 with [12] = 2.0 highlights the first cell. Key contiguity works as in
        // AddInterHarmonicStatTable.
        String sCol1Width = "450";
        String sColWidth = "630";
        String sCol3Width = "675";
        // The flag is reset before the loop, so it reflects only the rows of this call.
        bTableHarmonicCheck = true;
        for (int n = 0; n < htIndHarmValues.size(); n++) {
            fRowVal = htIndHarmValues.get(n);
            if (fRowVal == null)
                continue;
            str.append("<w:tr>");
            str.append(SetRowHeigth("230"));
            String sHeader = AddCenterCellFormat2(String.format("%d", n + 2));
            str.append(AddFixedCell(sHeader, sCol1Width, "",""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[0]), fRowVal[0] > fRowVal[12]);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[1]), fRowVal[1] > fRowVal[13]);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[2]), fRowVal[2] > 5.0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[3]), fRowVal[3] > 0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[4]), fRowVal[4] > fRowVal[12]);
            str.append(AddFixedCell(sHeader, sCol1Width, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[5]), fRowVal[5] > fRowVal[13]);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[6]), fRowVal[6] > 5.0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[7]), fRowVal[7] > 0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[8]), fRowVal[8] > fRowVal[12]);
            str.append(AddFixedCell(sHeader, sCol1Width, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[9]), fRowVal[9] > fRowVal[13]);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[10]), fRowVal[10] > 5.0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat3(String.format("%.3f", fRowVal[11]), fRowVal[11] > 0f);
            str.append(AddFixedCell(sHeader, sColWidth, "", ""));
            sHeader = AddCenterCellFormat2(String.format("%.3f", fRowVal[12]));
            str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
            sHeader = AddCenterCellFormat2(String.format("%.3f", fRowVal[13]));
            str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
            str.append("</w:tr>");
            // The check reads the field fRowVal, which at this point is the same array as the row
            // just written.
            ValidateHarmonicStatTable(fRowVal);
        }
        htIndHarmValues.clear();
    }

    private void ValidateHarmonicStatTable(float[] fValues) {
        // Only the third and fourth value of each group affect the flag: above 5, or non-zero,
        // fails. Values above limits 12 and 13 are highlighted in the table but do not fail it.
        if(fRowVal[2] > 5.0f)
            bTableHarmonicCheck = false;
        if(fRowVal[3] != 0)
            bTableHarmonicCheck = false;
        if(fRowVal[6] > 5.0f)
            bTableHarmonicCheck = false;
        if(fRowVal[7] != 0)
            bTableHarmonicCheck = false;
        if(fRowVal[10] > 5.0f)
            bTableHarmonicCheck = false;
        if(fRowVal[11] != 0)
            bTableHarmonicCheck = false;
    }


    private void ValidateFlicker() {
        // The flag starts true. The six keys are checked only when the row left in fRowVal by the
        // table steps has more than five elements. Then any non-zero element 5 among keys 43–48
        // fails the flicker verdict.
        bTableFlickerCheck = true;
        if (fRowVal == null)
            return;
        if (fRowVal.length > 5)  {
            fRowVal = htIndQualityValues.get(43);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
            fRowVal = htIndQualityValues.get(44);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
            fRowVal = htIndQualityValues.get(45);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
            fRowVal = htIndQualityValues.get(46);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
            fRowVal = htIndQualityValues.get(47);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
            fRowVal = htIndQualityValues.get(48);
            if (fRowVal[5] != 0)
                bTableFlickerCheck = false;
        }
    }

    /**
     * These getters return the flags as set by the last table build. Flags for tables not rendered
     * keep their earlier value, which is true initially.
     */
    public boolean GetTable1Check() {
        return bTable1Check;
    }

    public boolean GetTable2Check() {
        return bTable2Check;
    }

    public boolean GetTable3Check() {
        return bTable3Check;
    }

    public boolean GetTable4Check() {
        return bTable4Check;
    }

    public boolean GetTable5Check() {
        return bTable5Check;
    }

    public boolean GetTableHarmonicCheck() {
        return bTableHarmonicCheck;
    }

}
