/*
 * Builds WordprocessingML (Word XML) fragments as strings for a power-quality test report. It
 * covers the title block, fixed tables (instruments, test conditions, error bounds, signatures),
 * and header and row builders for the measurement tables. Every method stitches together output
 * from cell, paragraph and table-property helpers it inherits, using StringBuffer or String
 * concatenation. AddHeader chains AddMainText and the private table builders in a fixed order to
 * produce the front pages. Several header builders leave their table open for the caller to fill
 * with rows and close, and some fragments close a paragraph the neighbouring fragment opened, so
 * call order matters. SumReport and SortDates handle the data side: the first decodes one binary
 * record into a date-keyed map of channel values, the second orders date keys.
 */
package SybeRia;

import Accessory.DateTimeClass;

import Reports.MarkStatData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Класс для добавления таблиц в отчет о качестве ЭЭ.
 */
public class DocTable extends DocTableProps {

    // проверяет, входит ли идентификатор канала данных в диапазоны суммарных
    // показателей качества ЭЭ, которые выводятся в отчет
    protected boolean CheckUid(int nUid)
    {
        // Because && binds tighter than ||, this condition is three closed ranges joined by or:
        // 69–80, 84–97 and 101–111, with both bounds included. For example, 80 and 84 pass, while
        // 81–83 and 98–100 fall in the gaps and are rejected. Any value below 69 or above 111 is
        // also rejected.
        if((nUid >= 69)
                 && (nUid <= 80)
                             ||
                             ((nUid >= 84)
                                                   && (nUid <= 97))
                             ||
                             ((nUid >= 101)
                                                   && (nUid <= 111)))
        {
            return true;
        }
        return false;
    }
    /**
     * Возвращает XML для заголовка таблицы.
     * 
     * @param sWidth1 ширина 1 колонки
     * @param sWidth2 ширина 2 колонки
     * @param sWidth3 ширина 3 колонки
     * @param sWidth4 ширина 4 колонки
     * @param sWidth5 ширина 5 колонки
     * @return XML для заголовка таблицы
     */
    protected String AddTableHeader(String sWidth1, String sWidth2,
            String sWidth3, String sWidth4, String sWidth5) {
        // The grid widths handed to AddTableProperties come from this fixed array and do not
        // depend on the parameters. The five width parameters only set the widths of the
        // individual header cells appended below.
        String[] sWidth = new String[4];
        for (int i = 0; i < 4; i++)
            sWidth[i] = "2392";
        StringBuffer str = new StringBuffer();
        // Only the opening tag and a single header row are produced. The returned string has no
        // closing </w:tbl>, so the caller must append data rows of the same five-cell shape and
        // then close the table itself.
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Измеряемая характеристика",
                "center"), sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("Результат измерений", "center"),
                sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("Нормативное значение", "center"),
                sWidth3, "", ""));
        // The subscript is spliced in by ending the current run with </w:t></w:r>, inserting the
        // subscript run, and reopening with <w:r><w:t> before ", %". AddCellFormat wraps the whole
        // string, so the open and close tags on both sides must stay balanced or the cell XML
        // breaks.
        String sHeader = AddCellFormat("T</w:t></w:r>" + AddSubscript("1", true)
        + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sWidth4, "", ""));
        // Same pattern as the T1 heading, with subscript 2 for the second duration column.
        sHeader = AddCellFormat("T</w:t></w:r>" + AddSubscript("2", true)
                + "<w:r><w:t>, %", "center");
        str.append(AddFixedCell(sHeader, sWidth5, "", ""));
        str.append("</w:tr>");
        return str.toString();
    }

    /**
     * Возвращает XML строку с заголовком отчета.
     * 
     * @param sPeriod период
     * @param nDevMainstype тип силового/измерительного элемента счетчика (3 или
     *            4 проволочный)
     * @param sDevType тип счетчика
     * @param sDevSerial заводской номер счетчика
     * @param bVtnParam true - добавлять строку об измерительном ТН
     * @return XML строка с заголовком отчета
     */
    protected String AddHeader(String sPeriod, int nDevMainstype,
            String sDevType, String sDevSerial, boolean bVtnParam) {
        // Sections 1–5 come from AddMainText. The rest of this method appends sections 6–10 in
        // document order. Each table builder returns a table fragment that is placed between
        // paragraphs.
        StringBuffer str = new StringBuffer();
        
        // основной заголовок отчета
        str.append(AddMainText(sPeriod, sDevType));
        str.append(AddParagraphNoCr("6. Перечень средств измерений (СИ)."));
        // bVtnParam is passed straight through and only decides whether the instruments table gets
        // a voltage-transformer row.
        str.append(AddMeasurmentTable(sDevType, sDevSerial, bVtnParam));

        str.append(SetPageBreak());
        str.append(AddParagraph(
                        "7. Условия проведения испытаний (за весь период измерений)"));

        str.append(AddTableCondition());

          // AddNewLine output is always placed inside a <w:p> opened by the caller, so the
          // paragraph tags for the section 8 heading are written explicitly around it here.
          str.append("\r\n      <w:p>");
          str.append(AddNewLine(
                  "8. Границы допускаемой погрешности.",
                            1, 0));
          str.append("</w:p>");

        // The bounds table gets an extra zero-sequence row only when nDevMainstype is exactly 4.
        str.append(AddBoundsTable(nDevMainstype));

        // This paragraph holds both the summed-error formula line and the section 9 heading. It is
        // closed by the following </w:p><w:p> pair, which starts the next paragraph.
        str.append("<w:p>");
        // Each &#916; (Δ) is followed by its own subscript run, using the same close-run,
        // subscript, reopen-run pattern as the table headers. The result reads ±Δсумм = ±(Δосн +
        // Δдоп.Т), with &#177; as the plus-minus sign.
        str.append(AddNewLine(
                "Границы суммарной погрешности СИ в соответствии с паспортом: &#177;&#916;</w:t></w:r>"
                                    + AddSubscript("сумм", true) + 
                                    "<w:r><w:t> = &#177;(&#916;</w:t></w:r>" + AddSubscript("осн", true)
                                    + "<w:r><w:t> + &#916;</w:t></w:r>" + AddSubscript("доп.Т", true)
                                    + "<w:r><w:t>).", 1, 0));

        str.append(AddNewLine("9. Заключение",
                        2, 0));
        // A new paragraph is needed because justification is a paragraph property. The conclusion
        // text is justified on both sides, while the legend that follows returns to left alignment
        // in yet another paragraph.
        str.append("</w:p><w:p>");
        str.append(SetJustify("both"));
        str.append(AddNewLine(
                        "Измерения    проведены     в   соответствии   с     требованиями   ГОСТ   30804.4.30 (класс А), ГОСТ 30804.4.7 (класс точности I). Из результатов испытаний электрической энергии на соответствие требованиям ГОСТ 32144 в пункте контроля, указанном в пункте 3 протокола, за период времени, установленный в пункте 4 протокола, следует, что значение показателей качества электрической энергии:",
                        1, 1));
        str.append("</w:p><w:p>");
        str.append(SetJustify("left"));
        // &#10003; is a check mark and &#215; a multiplication sign. Together they form a legend
        // for marking each indicator as compliant or not.
        str.append(AddNewLine("&#10003;  - соответствует",
                        2, 0));
        str.append(AddNewLine("&#215;  - не соответствует",
                        1, 0));

        str.append("</w:p>\r\n      <w:p>");
        // The paragraph opened just above is never closed in this method, because AddSignesTable
        // begins with </w:p>. Moving or removing that call would leave this paragraph without a
        // closing tag and corrupt the document.
        str.append(AddNewLine("10. Приложение", 2, 0));
        str.append(AddNewLine(
                        "1 Результаты измерений показателей качества электрической энергии за период измерений.",
                        2, 0));
        str.append(AddNewLine(
                        "2 Маркированные данные посуточно.",
                        2, 0));
        // абзац закрывает таблица подписей (AddSignesTable)

        str.append(AddSignesTable());

        str.append(SetPageBreak());
        return str.toString();
    }
    
    
    /**
     * Возвращает XML строку с таблицей условий проведения испытаний.
     */
    private String AddTableCondition() {

        // There are five grid columns: a 4000-wide name column and four 1350-wide value columns.
        // Two value columns sit under the measured results and two under the operating range.
        String[] sWidth = new String[5];
        sWidth[0] = "4000";
        sWidth[1] = "1350";
        sWidth[2] = "1350";
        sWidth[3] = "1350";
        sWidth[4] = "1350";

        StringBuffer str = new StringBuffer();

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");
        str.append(SetRowHeigth("650"));
        // The name cell starts a vertical merge that the first cell of the next row continues, so
        // "Наименование" spans both header rows.
        str.append(AddFixedCell(AddCellFormat("Наименование",
                        "center"), sWidth[0], "",
                        "restart"));
        // Width 2700 equals 1350 + 1350, and the value "2" makes this cell cover two grid columns,
        // sitting above the smallest/largest pair in the next row. The operating-conditions
        // heading is built the same way.
        str.append(AddFixedCell(AddCellFormat("Результат измерений",
                        "center"), "2700", "2", ""));
        str.append(AddFixedCell(AddCellFormat("Рабочие условия эксплуатации СИ",
                        "center"), "2700", "2", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        // A continuation cell still has to contain a paragraph to be valid WordprocessingML, hence
        // the empty <w:p />.
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        str.append(AddFixedCell(AddCellFormat("Наименьшее",
                        "center"), sWidth[1], "", ""));
        str.append(AddFixedCell(AddCellFormat("Наибольшее",
                        "center"), sWidth[2], "", ""));
        str.append(AddFixedCell(AddCellFormat("Наименьшее",
                        "center"), sWidth[3], "", ""));
        str.append(AddFixedCell(AddCellFormat("Наибольшее",
                        "center"), sWidth[4], "", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Температура окружающего воздуха, &#176;С",
                        "center"), sWidth[0], "", ""));
        // Each condition row passes the lower and upper operating limits as literal text, such as
        // "- 40" and "+ 45" for temperature, along with one width value.
        str.append(AddConditionCells(sWidth[1], "- 40", "+ 45"));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Атмосферное давление, кПа",
                        "center"), sWidth[0], "", ""));
        str.append(AddConditionCells(sWidth[1], "537", "800"));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Относительная влажность, %",
                        "center"), sWidth[0], "", ""));
        str.append(AddConditionCells(sWidth[1], "0", "95"));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        // The supply-voltage label restarts a vertical merge that the next row continues. One
        // label therefore covers two rows: the row with "~" limits and the row with "=" limits.
        str.append(AddFixedCell(AddCellFormat("Напряжение питания, В",
                        "center"), sWidth[0], "", "restart"));
        str.append(AddConditionCells(sWidth[1], "~ 90", "~ 265"));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        str.append(AddConditionCells(sWidth[1], "= 125", "= 350"));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddFixedCell(AddCellFormat("Частота напряжения питающей сети, Гц",
                        "center"), sWidth[0], "", ""));
        str.append(AddConditionCells(sWidth[1], "47", "63"));

        // The table is closed here, so this fragment is complete, unlike the header builders that
        // return an open table.
        str.append("</w:tr></w:tblPr></w:tbl>");

        return str.toString();
    }
    
    /**
     * Возвращает XML строку с таблицей с данными о границах погрешности.
     * 
     * @param nDevMainstype тип силового/измерительного элемента счетчика (3 или
     *            4 проволочный)
     * 
     */
    private String AddBoundsTable(int nDevMainstype) {
        // nNum holds the number for the first row after the three fixed ones. It advances once per
        // emitted row so numbering stays contiguous: with nDevMainstype 4 the later rows are
        // numbered 4, 5, 6, and otherwise 4 and 5.
        int nNum = 4;

        // The five columns are the row number, the indicator name, the basic error, the
        // temperature range and the additional error.
        String[] sWidth = new String[5];
        sWidth[0] = "400";
        sWidth[1] = "4500";
        sWidth[2] = "1500";
        sWidth[3] = "1500";
        sWidth[4] = "1700";

        StringBuffer str = new StringBuffer();

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");
        str.append(SetRowHeigth("1250"));
        str.append(AddFixedCell(AddCellFormat("№",
                        "center"), sWidth[0], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                                        "Наименование измеряемого показателя",
                                        "center"),
                        sWidth[1], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                                        "Основная погрешность &#916;</w:t></w:r>"
                                                        + AddSubscript("осн",
                                                                        false),
                                        "center"),
                        sWidth[2], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                                        "Температура окружающего воздуха T, (&#176;С)",
                                        "center"),
                        sWidth[3], "", ""));
        str.append(AddFixedCell(
                        AddCellFormat(
                                        "Дополнительная температурная погрешность &#916;</w:t></w:r>"
                                                        + AddSubscript(
                                                                        "доп.Т",
                                                                        false),
                                        "center"),
                        sWidth[4], "", ""));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("630"));
        str.append(AddFixedCell(AddCellFormat("1",
                        "center"), sWidth[0], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                                        "Положительное и отрицательное отклонение напряжения",
                                        "left"),
                        sWidth[1], "", ""));
        // The basic-error and additional-error cells are left as empty paragraphs in every
        // indicator row.
        str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
        // The temperature cell restarts a vertical merge that every following row continues in
        // this column. One "Tmin - Tmax" cell therefore spans all indicator rows, including the
        // optional one.
        str.append(AddFixedCell(AddCellFormat("T</w:t></w:r>"
                        + AddSubscript("min", true) + "<w:r><w:t> - T</w:t></w:r>"
                        + AddSubscript("max", false), "center"),
                        sWidth[3], "", "restart"));
        str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("330"));
        str.append(AddFixedCell(AddCellFormat("2",
                        "center"), sWidth[0], "", ""));
        str.append(AddFixedCell(AddCellFormat("Отклонение частоты",
                        "left"), sWidth[1], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[3], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("630"));
        str.append(AddFixedCell(AddCellFormat("3",
                        "center"), sWidth[0], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                                        "Коэффициент несимметрии напряжений по обратной последовательности",
                                        "left"),
                        sWidth[1], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[3], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));

        // Only the value 4 adds the zero-sequence unbalance row. A value of 3, or any other value,
        // leaves it out and does not advance nNum.
        if (nDevMainstype == 4) {
            str.append("</w:tr><w:tr>");
            str.append(SetRowHeigth("630"));
            str.append(AddFixedCell(AddCellFormat(
                                            String.format("%d", nNum),
                                            "center"),
                            sWidth[0], "", ""));
            str.append(AddFixedCell(
                            AddCellFormat(
                                            "Коэффициент несимметрии напряжений по нулевой последовательности",
                                            "left"),
                            sWidth[1], "", ""));
            str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
            str.append(AddFixedCell("<w:p />", sWidth[3], "", "continue"));
            str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));

            nNum++;
        }

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("630"));
        str.append(AddFixedCell(AddCellFormat(
                                        String.format("%d", nNum),
                                        "center"),
                        sWidth[0], "", ""));
        // nNum is advanced right after being printed, so the harmonic-coefficients row below gets
        // the next number.
        nNum++;
        str.append(AddFixedCell(
                        AddCellFormat(
                                        "Суммарный коэффициент гармонических составляющих напряжения",
                                        "left"),
                        sWidth[1], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[3], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("630"));
        str.append(AddFixedCell(AddCellFormat(
                                        String.format("%d", nNum),
                                        "center"),
                        sWidth[0], "", ""));
        str.append(AddFixedCell(
                        AddCellFormat(
                                       "Коэффициенты гармонических составляющих напряжения",
                                        "left"),
                        sWidth[1], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[2], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[3], "", "continue"));
        str.append(AddFixedCell("<w:p />", sWidth[4], "", ""));


        str.append("</w:tr></w:tblPr></w:tbl>");

        return str.toString();
    }

    /**
     * Возвращает XML строку с таблицей с данными о средствах измерений.
     * 
     * @param sDevType тип счетчика
     * @param sDevSerial заводской номер счетчика
     * @param bVtnParam true - добавлять строку об измерительном ТН
     * @return XML строку с таблицей с данными о средствах измерений
     */
    private String AddMeasurmentTable(String sDevType, String sDevSerial,
            boolean bVtnParam) {
        // Four columns: instrument name, type, serial number, and verification certificate.
        String[] sWidth = new String[4];
        sWidth[0] = "3300";
        sWidth[1] = "2500";
        sWidth[2] = "1400";
        sWidth[3] = "2400";

        StringBuffer str = new StringBuffer();

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(false, sWidth));

        // заголовок таблицы
        str.append("<w:tr>");
        str.append(SetRowHeigth("900"));
        // This table uses AddFixedCell1 with AddCenterCellFormat, which take no span or merge
        // arguments. None of the cells here are merged.
        str.append(AddFixedCell1(
                        AddCenterCellFormat("Наименование СИ"),
                        sWidth[0]));
        str.append(AddFixedCell1(AddCenterCellFormat("Тип СИ"),
                        sWidth[1]));
        str.append(AddFixedCell1(AddCenterCellFormat("Зав. номер"),
                        sWidth[2]));
        String sHeader = AddCenterCellFormat("Номер свидетельства о поверке и дата очередной поверки");
        str.append(AddFixedCell1(sHeader, sWidth[3]));
        str.append("</w:tr>");

        // строка с данными о счетчике
        str.append("<w:tr>");
        str.append(SetRowHeigth("650"));
        str.append(AddFixedCell1(
                        AddCenterCellFormat("Прибор для измерения показателей качества ЭЭ"),
                        sWidth[0]));
        // The device type is appended after a fixed label inside the type cell, and the serial
        // number fills the next cell.
        str.append(AddFixedCell1(
                        AddCenterCellFormat("Счетчик-измеритель ПКЭ " + sDevType),
                        sWidth[1]));
        str.append(AddFixedCell1(AddCenterCellFormat(sDevSerial),
                        sWidth[2]));
        // Cells without data receive the literal "<w:p></w:p>" as their formatted content and are
        // left blank in the report.
        str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[3]));
        str.append("</w:tr>");

        // строка с данными о приборах для измерения атм. давления, темп. и
        // влажности
        str.append("<w:tr>");
        str.append(SetRowHeigth("900"));
        str.append(AddFixedCell1(
                        AddCenterCellFormat("Прибор(ы) для измерения атмосферного давления, температуры и влажности"),
                        sWidth[0]));
        str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[1]));
        str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[2]));
        str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[3]));
        str.append("</w:tr>");

        // The voltage-transformer row is optional. With bVtnParam false the table has three rows:
        // the header, the meter, and the ambient-condition instruments.
        if (bVtnParam) {
            // строка с данными об измерительном ТН
            str.append("<w:tr>");
            str.append(SetRowHeigth("400"));
            str.append(AddFixedCell1(
                            AddCenterCellFormat("Измерительный ТН"),
                            sWidth[0]));
            str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[1]));
            str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[2]));
            str.append(AddFixedCell1(AddCenterCellFormat("<w:p></w:p>"), sWidth[3]));
            str.append("</w:tr>");
        }

        str.append("</w:tblPr></w:tbl>");

        return str.toString();
    }


    /**
     * Возвращает XML строку с данными об лицах, ответственных за
     * проведение измерений.
     */
    protected String AddSignesTable() {
        // The three columns hold the role label, the signature line and the name line.
        String sWidth1 = "5500";
        String sWidth2 = "2000";
        String sWidth3 = "2000";

        StringBuffer str = new StringBuffer();

        // The leading </w:p> closes a paragraph the caller left open. This fragment must therefore
        // be appended right after content inside an open <w:p>, as AddHeader does.
        str.append("</w:p>\r\n      <w:tbl>");
        str.append(AddTableProperties1(sWidth1, sWidth2, sWidth3));

        str.append("<w:tr>");
        // Each role occupies two rows: a row with the label and two underscore lines, then a
        // caption row beneath.
        str.append(AddFixedCell(AddCellFormat("Инженер-испытатель",
                        "left"), sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("______________/",
                        "right"), sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("______________",
                        "left"), sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth1, "", ""));
        // The caption row places the "подпись" and "ФИО" labels under the two lines of the row
        // above, in the same columns, with the first column left empty.
        str.append(AddFixedCell(AddSuperscriptCell("подпись",
                        "center"), sWidth2, "", ""));
        str.append(AddFixedCell(AddSuperscriptCell("ФИО",
                        "center"), sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(AddCellFormat("Техник-испытатель",
                        "left"), sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("______________/",
                        "right"), sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("______________",
                        "left"), sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth1, "", ""));
        str.append(AddFixedCell(AddSuperscriptCell("подпись",
                        "center"), sWidth2, "", ""));
        str.append(AddFixedCell(AddSuperscriptCell("ФИО",
                        "center"), sWidth3, "", ""));

        // Unlike its first tag, the end of this fragment closes its own table, so the caller
        // continues with a fresh element.
        str.append("</w:tr></w:tblPr></w:tbl>");

        return str.toString();
    }

    /**
     * Возвращает XML строку с центральной частью заголовка отчета.
     * 
     * @param sPeriod период измерений
     * @param sDevType тип счетчика
     * @return XML строку с центральной частью заголовка отчета
     */
    protected String AddMainText(String sPeriod, String sDevType) {
        // A two-column layout table, where an empty 5500-wide left cell places the approval block
        // in the 4000-wide right cell.
        String sWidth1 = "5500";
        String sWidth2 = "4000";
        
        StringBuffer str = new StringBuffer();
        
        str.append("     <w:tbl>");
        // Passing an empty third width makes AddTableProperties1 emit a two-column grid.
        str.append(AddTableProperties1(sWidth1, sWidth2, ""));

        str.append("<w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth1, "", ""));

        // Six lines of the approval stamp are passed as an array to AddMultilineText. The last
        // line is a blank date template made of underscores.
        String[] sText = new String[6];
        sText[0] = "\"УТВЕРЖДАЮ\"";
        sText[1] = "Руководитель";
        sText[2] = "____________________";
        sText[3] = "____________________";
        sText[4] = "____________________";
        sText[5] = "\"____\"________ ____г.";
        str.append(AddFixedCell(AddMultilineText(sText, 
                                "center"), sWidth2, "", ""));

        str.append("</w:tr>");

        str.append("</w:tblPr></w:tbl>");

        // After the layout table, a centered paragraph carries the protocol title. Its paragraph
        // properties are written inline here instead of through SetJustify.
        str.append("\r\n      <w:p>");

        str.append("<w:pPr><w:jc w:val=\"center\" /></w:pPr>");

        str.append(AddNewLine("ПРОТОКОЛ №_____от_______",
                        1, 0));
        str.append(AddNewLine(
                        "испытаний электрической энергии на соответствие требованиям ГОСТ 32144-2013 в электрических сетях",
                                1, 0));
        str.append(AddNewLine(
                        "_______________________________________________________________",
                                1, 0));
        str.append(AddNewLine("(наименование организации)",
                        1, 0));
        str.append(AddNewLine("(на 8 листах)", 1, 0));

        // Closing and reopening the paragraph is needed to switch to both-sides justification for
        // the two legal sentences. The next pair switches back to left alignment for the numbered
        // sections.
        str.append("</w:p><w:p>");
        str.append(SetJustify("both"));

        str.append(AddNewLine(
                        "Настоящий протокол испытаний относится только к электрической энергии в пункте контроля, указанном в пункте 3 протокола, за период испытаний, определенный в пункте 4 протокола.",
                                1, 1));
        str.append(AddNewLine(
                        "Полная или частичная перепечатка настоящего протокола испытаний без разрешения ____________________________________________ не допускается.",
                        1, 1));
        str.append("</w:p><w:p>");
        str.append(SetJustify("left"));

        str.append(AddNewLine("1. Заказчик испытаний",
                        2, 0));
        str.append(AddNewLine("Наименование:", 1, 0));
        str.append(AddNewLine("Юридический адрес:", 
                                            1, 0));

        str.append(AddNewLine("2. Цель испытаний",
                        2, 0));
        
        // The stated purpose depends on the device-type text. Any type containing "336" or "337"
        // gets the clause list without 4.2.3, and every other type gets the full list. sDevType
        // must not be null, since contains is called on it.
        if(sDevType.contains("336") || sDevType.contains("337"))
        {
          str.append(AddNewLine(
            "Проверка соответствия показателей качества электрической энергии требованиям, установленным ГОСТ 32144 пп. 4.2.1, 4.2.2, 4.2.4, 4.2.5, 4.3.1, 4.3.2",
                                    1, 0));
        }
        else
        {
          str.append(AddNewLine(
            "Проверка соответствия показателей качества электрической энергии требованиям, установленным ГОСТ 32144 пп. 4.2.1, 4.2.2, 4.2.3, 4.2.4, 4.2.5, 4.3.1, 4.3.2",
                                    1, 0));
        }
        

        str.append(AddNewLine("3. Идентификационные данные пункта контроля",
                        2, 0));
        str.append(AddNewLine("Место (обозначение) в схеме:",
                                    1, 0));
        str.append(AddNewLine("Адрес:", 1, 0));
        str.append(AddNewLine("Центр питания:", 1, 0));

        str.append(AddNewLine("4. Сроки проведения испытаний",
                        2, 0));
        // sPeriod is appended without any wrapping, inside the paragraph that is open at this
        // point. The caller must therefore supply markup that is valid inside a <w:p>, such as
        // AddNewLine output.
        str.append(sPeriod);

        str.append(AddNewLine("5. Методика испытаний",
                                    2, 0));
        str.append(AddNewLine(
                "Испытания проводились в соответствии с ГОСТ 33073, ГОСТ 32144, ГОСТ 30804.4.30, ГОСТ 30804.4.7",
                1, 0));
        // This closes the last paragraph, so the whole fragment is balanced and AddHeader can
        // append the next section directly.
        str.append("</w:p>");
  
        return str.toString();
    }

    /**
     * Возвращает свойства таблицы с сеткой из двух или трех колонок.
     * 
     * @param sWidth1 ширина 1 колонки
     * @param sWidth2 ширина 2 колонки
     * @param sWidth3 ширина 3 колонки (пустая строка - колонки нет)
     * @return XML со свойствами таблицы
     */
    protected String AddTableProperties1(String sWidth1, String sWidth2, String sWidth3) {
        // The properties set an automatic table width and a fixed layout, followed by a grid of
        // two or three gridCol entries built from the given widths.
        StringBuffer str = new StringBuffer();
        str.append("<w:tblPr> ");
        str.append("<w:tblW w:w=\"0\" w:type=\"auto\" />");
        str.append("<w:tblLayout w:type=\"fixed\"/>");
        str.append("<w:tblGrid>");
        str.append("<w:gridCol w:w=\"");
        str.append(sWidth1);
        str.append("\"/>");
        str.append("<w:gridCol w:w=\"");
        str.append(sWidth2);
        str.append("\"/>");
        // An empty sWidth3 drops the third column, as AddMainText relies on. sWidth3 must not be
        // null, because isEmpty is called on it.
        if (!sWidth3.isEmpty()) {
            str.append("<w:gridCol w:w=\"");
            str.append(sWidth3);
            str.append("\"/>");
        }
        str.append("</w:tblGrid>");
        return str.toString();
    }

    /**
     * Возвращает XML строку с данными об ответственных лицах сторон.
     */
    protected String AddEnergySignesTable1() {

        // This signature block for both parties starts with a separate spacer paragraph built from
        // AddNewLine with empty text, placed before the table.
        StringBuffer str = new StringBuffer();

        str.append("\r\n      <w:p>" + AddNewLine("", 0, 0) + "</w:p>");

        String sWidth1 = "3500";
        String sWidth2 = "2000";
        String sWidth3 = "3000";

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties1(sWidth1, sWidth2, sWidth3));

        str.append("<w:tr>");
        str.append(AddFixedCell(
                AddCellFormat("Ответственный за электрохозяйство",
                        "left"), sWidth1, "", ""));
        // The line cell is given width 6000 and span value 2 so that it covers both right-hand
        // columns. The next row splits that area into the signature and name captions.
        str.append(AddFixedCell(
                AddCellFormat("_____________________________________",
                        "left"), "6000", "2", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell("<w:p />", sWidth1, "", ""));
        str.append(AddFixedCell(
                AddCellFormat("(подпись)", "left"),
                sWidth2, "", ""));
        str.append(AddFixedCell(
                AddCellFormat("Ф.И.О.", "left"),
                sWidth3, "", ""));

        // The date row splits the date template between the first two columns, leaving the third
        // empty.
        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(
                AddCellFormat("Дата «______»__________________",
                        "left"), sWidth1, "", ""));
        str.append(AddFixedCell(
                AddCellFormat("20____г.", "left"),
                sWidth2, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth3, "", ""));

        // The party-name row and the two rows after it keep the third column empty, so the first
        // two columns line up under each party.
        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(
                AddCellFormat("«Гарантирующий поставщик»",
                        "left"), sWidth1, "", ""));
        str.append(AddFixedCell(
                AddCellFormat("«Потребитель»", "left"),
                sWidth2, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(
                AddCellFormat("г.", "right"),
                sWidth1, "", ""));
        str
                .append(AddFixedCell(
                        AddCellFormat("г.",
                                "right"), sWidth2, "",
                        ""));
        str.append(AddFixedCell("<w:p />", sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(AddCellFormat("М.П.", "left"),
                sWidth1, "", ""));
        str.append(AddFixedCell(AddCellFormat("М.П.", "left"),
                sWidth2, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth3, "", ""));

        str.append("</w:tr></w:tblPr></w:tbl>");

        return str.toString();
    }

    /**
     * Возвращает XML строку с местами для подписей сторон.
     */
    protected String AddEnergySignesTable() {

        StringBuffer str = new StringBuffer();

        // The spacer paragraph before the table is built from AddNewLine with empty text and this
        // counter as its second argument.
        int nNum = 1;
        str.append("\r\n      <w:p>");
        str.append(AddNewLine("", nNum, 0));
        str.append("</w:p>");

        // The 1000-wide middle column is left empty in both rows and separates the two parties'
        // blocks.
        String sWidth1 = "5000";
        String sWidth2 = "1000";
        String sWidth3 = "5000";

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties1(sWidth1, sWidth2, sWidth3));

        str.append("<w:tr>");
        str.append(AddFixedCell(AddCellFormat("«Гарантирующий поставщик»",
                                "left"), sWidth1, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("«Потребитель» («Покупатель»)",
                                "left"), sWidth3, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(AddFixedCell(AddCellFormat("М.П.       ________________",
                        "left"), sWidth1, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth2, "", ""));
        str.append(AddFixedCell(AddCellFormat("М.П.       ________________",
                        "left"), sWidth3, "", ""));

        str.append("</w:tr></w:tblPr></w:tbl>");

        return str.toString();
    }
    
    /**
     * Добавляет в буфер шапку таблицы со статистикой гармоник напряжения.
     * 
     * @param str буфер для заголовка таблицы
     * @param nDevMainstype тип силового/измерительного элемента счетчика (3 или
     *            4 проволочный)
     */
    protected void AddHarmonicStatHeader(StringBuffer str, int nDevMainstype) {
        // Trace of the widths: index 0 gets 250; the loop fills indices 1 to 12 with 630, twelve
        // columns in all; then index 13 gets 730 and index 14 gets 770. That gives 15 grid
        // columns.
        int i = 0;
        String sCol1Width = "250";
        String sColWidth = "630";
        String sCol3Width = "730";
        String sCol4Width = "770";

        String[] sWidth = new String[15];
        sWidth[i++] = sCol1Width;
        while (i < 13)
            sWidth[i++] = sColWidth;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol4Width;

        // The header is written straight into the caller's buffer and the table is left open. The
        // caller must append the harmonic rows and close the table afterwards.
        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");
        str.append(SetRowHeigth("250"));
        // The "n" cell restarts a vertical merge continued in the next two rows, so the first
        // column spans all three header rows.
        str.append(AddFixedCell(AddCenterCellFormat2("n"),
                        sCol1Width, "", "restart"));
        // Width 7560 equals 12 × 630, the twelve per-phase value columns, and span value 12
        // matches that count.
        str.append(AddFixedCell(
                        AddCenterCellFormat2("Результат измерений, %"), "7560",
                        "12", ""));
        // The normative heading spans two columns and restarts a merge that only the second header
        // row continues. The third row splits it into separate 95% and 100% cells.
        str.append(AddFixedCell(
                        AddCenterCellFormat2("Нормативное значение"), "1460",
                        "2", "restart"));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("250"));
        str.append(AddFixedCell("<w:p />", sCol1Width, "", "continue"));
        // A value of 3 gives line-to-line labels (AB, BC, CA), and any other value gives the
        // single phases A, B, C. Each phase cell is 2520 = 4 × 630 wide and spans four columns.
        if (nDevMainstype == 3) {
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение АВ"),
                            "2520", "4", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение ВС"),
                            "2520", "4", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение СА"),
                            "2520", "4", ""));
        } else {
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение А"),
                            "2520", "4", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение В"),
                            "2520", "4", ""));
            str.append(AddFixedCell(AddCenterCellFormat2("Напряжение С"),
                            "2520", "4", ""));
        }
        str.append(AddFixedCell("<w:p />", "1460", "2", "continue"));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("250"));
        str.append(AddFixedCell("<w:p />", sCol1Width, "", "continue"));
        // The third header row repeats four sub-headers under each phase: K at 95%, K at 100%, T1
        // and T2. It then gives the two normative columns only the two K headers, at widths 730
        // and 770.
        String sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (95%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (100%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("1", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("2", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (95%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (100%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("1", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("2", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (95%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (100%)", false));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("1", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "T</w:t></w:r>"
                                        + AddSmallSubscript("2", true)
                                        + AddSmallText(",%"));
        str.append(AddFixedCell(sHeader, sColWidth, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (95%)", false));
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCenterCellFormat2(
                        "K</w:t></w:r>"
                                        + AddSmallSubscript("U(n) (100%)", false));
        str.append(AddFixedCell(sHeader, sCol4Width, "", ""));
        str.append("</w:tr>");
    }

    
    /**
     * Обработка записи от прибора с суммарными показателями качества ЭЭ.
     * Записи с недостоверным качеством и с неподходящим Uid пропускаются.
     * 
     * @param binData
     *            данные из блока
     * @param htSumRepValues
     *            таблица значений ПКЭ по дате и времени записи
     */
    protected void SumReport(byte[] binData, 
            TreeMap<String, Vector<Hashtable<Integer, Double>>> htSumRepValues) {
        int nQuality;

        // Byte 24 is read as unsigned. Only a value of exactly 0x80 causes the record to be
        // skipped; any other quality value is processed.
        nQuality = binData[24] & 0xff;
        if (nQuality != 0x80) {
            // The record is read as little-endian fields: a 4-byte channel id at offset 4, an
            // 8-byte time at offset 8, and an 8-byte double at offset 28. binData must hold at
            // least 36 bytes, or ByteBuffer.wrap throws IndexOutOfBoundsException.
            int nUid = ByteBuffer.wrap(binData, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // The channel filter runs before the value and time are decoded, so a rejected record
            // leaves the map untouched.
            if(!CheckUid(nUid))
                return;
            double dVal = ByteBuffer.wrap(binData, 28, 8)
                    .order(ByteOrder.LITTLE_ENDIAN).getDouble();
            
            long lTime = ByteBuffer.wrap(binData, 8, 8)
                .order(ByteOrder.LITTLE_ENDIAN).getLong();
            // The time becomes a string key. TreeMap orders keys by string comparison, so
            // iteration is chronological only if this string format sorts that way.
            String sDateTime = DateTimeClass.GetDateTimeStrFromNanos(lTime);
            
            // Each value is stored as its own one-entry Hashtable in the vector for its timestamp.
            // Several channels at the same time become several entries, and a repeated channel at
            // the same time is kept twice rather than overwritten.
            if (htSumRepValues.containsKey(sDateTime)) {
                Vector<Hashtable<Integer, Double>> vValues = htSumRepValues.get(sDateTime);
                Hashtable<Integer, Double> htVal = new Hashtable<Integer, Double>();
                htVal.put(nUid, dVal); 
                vValues.add(htVal);
            } else {
                // The first record seen for a timestamp creates the vector and puts it into the
                // map with that record's single entry.
                Hashtable<Integer, Double> htVal = new Hashtable<Integer, Double>();
                htVal.put(nUid, dVal);
                Vector<Hashtable<Integer, Double>> vValues = new Vector<Hashtable<Integer,Double>>();
                vValues.add(htVal);
                htSumRepValues.put(sDateTime, vValues);
            }
        }
    }


    /**
     * Формирует шапку таблицы с гармониками.
     * 
     * @param sCol1Width
     *            ширина 1 колонки
     * @param sCol2Width
     *            ширина 2 колонки
     * @param sCol3Width
     *            ширина 3 колонки
     * @param sCol4Width
     *            ширина 4 колонки
     * @param nDevMainstype
     *            тип силового/измерительного элемента счетчика (3 или 4
     *            проволочный)
     * @return заголовок таблицы с гармониками
     */
    protected String AddHarmonicVoltHeader(String sCol1Width, String sCol2Width,
            String sCol3Width, String sCol4Width, int nDevMainstype) {
        // Eleven grid columns: the label column, three phase groups of one result column
        // (sCol2Width) plus two T columns (sCol3Width), then the normative column.
        String[] sWidth = new String[11];
        int i = 0;
        sWidth[i++] = sCol1Width;
        sWidth[i++] = sCol2Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol2Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol2Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol3Width;
        sWidth[i++] = sCol4Width;

        StringBuffer str = new StringBuffer();

        str.append("<w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");

        // Both the label cell and the normative cell restart vertical merges that the second row
        // continues, so each spans both header rows.
        str.append(AddFixedCell(AddCellFormat("Измеряемая характеристика",
                "center"), sCol1Width, "", "restart"));
        // A value of 3 picks line-to-line labels, and anything else picks phase labels. Each phase
        // cell is fixed at 2200 wide and spans the three columns of its group.
        if (nDevMainstype == 3) {
            str.append(AddFixedCell(AddCellFormat("Напряжение АВ",
                    "center"), "2200", "3", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение ВС",
                    "center"), "2200", "3", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение СА",
                    "center"), "2200", "3", ""));

        } else {
            str.append(AddFixedCell(AddCellFormat("Напряжение А",
                    "center"), "2200", "3", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение В",
                    "center"), "2200", "3", ""));
            str.append(AddFixedCell(AddCellFormat("Напряжение С",
                    "center"), "2200", "3", ""));
        }

        str.append(AddFixedCell(AddCellFormat("Нормативное значение",
                "center"), sCol4Width, "", "restart"));

        str.append("</w:tr><w:tr>");

        // The second row continues both outer merges and fills each phase group with a result
        // heading plus T1 and T2 headings.
        str.append(AddFixedCell("<w:p />", sCol1Width, "", "continue"));
        String sHeader = AddCellFormat("Результат измерен.",
                "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("1", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("2", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCellFormat("Результат измерен.",
                "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("1", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("2", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCellFormat("Результат измерен.",
                "center");
        str.append(AddFixedCell(sHeader, sCol2Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("1", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        sHeader = AddCellFormat("Т</w:t></w:r>" + AddSubscript("2", true)
                + "<w:r><w:t>,%", "center");
        str.append(AddFixedCell(sHeader, sCol3Width, "", ""));
        str.append(AddFixedCell("<w:p />", sCol4Width, "", "continue"));
        str.append("</w:tr>");

        return str.toString();
    }

    /**
     * Формирует строку с заданной характеристикой (или суб. характеристикой)
     * 
     * @param sHeader
     *            - наименование характеристики (на русском)
     * @param Histo1
     *            - значение 1
     * @param Histo2
     *            - значение 2
     * @param Histo3
     *            - значение 3
     * @param Histo4
     *            - значение 4
     * @param Histo5
     *            - значение 5
     * @param Histo6
     *            - значение 6
     * @param Histo7
     *            - значение 7
     * @param fDuration
     *            - длительность
     * @return XML строка с характеристикой
     */
    protected String AddDipstatRowVal2(String sHeader, short Histo1,
            short Histo2, short Histo3, short Histo4, short Histo5,
            short Histo6, short Histo7, float fDuration) 
    {
        // One nine-cell row is built: the label, seven counts and the duration. Counts use %d and
        // the duration uses %.2f. String.format uses the default locale, so 1.5f prints as "1.50"
        // or "1,50" depending on it.
        StringBuffer str = new StringBuffer();

        str.append("<w:tr>");
        str.append(SetRowHeigth("700"));

        // AddDipstatCell takes no width or merge argument, so every cell in this row, including
        // the label, goes through the same helper.
        str.append(AddDipstatCell(AddCellFormat(sHeader,
                "center")));

        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo1),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo2),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo3),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo4),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo5),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo6),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%d", Histo7),
                "center")));
        str.append(AddDipstatCell(AddCellFormat(String.format("%.2f", fDuration),
                "center")));
        str.append("</w:tr>");

        return str.toString();
    }

    /**
     * Возвращает отсортированный список дат в обратном формате.
     * 
     * @param htXmlValues
     *            таблица со значениями, считанными из XML файла
     * @param htDates
     *            таблица, заполняемая парами "дата в обратном формате - исходная
     *            дата"
     * @return отсортированный список дат в обратном формате
     */
    protected List<String> SortDates(
            Hashtable<String, Vector<String[]>> htXmlValues,
            Hashtable<String, String> htDates) {
        // Each source key is stored under its reversed form, mapping back to the original. htDates
        // is filled but not cleared, so entries already in it also appear in the returned list.
        // Two source dates that reverse to the same string leave only one entry.
        Enumeration<String> enm = htXmlValues.keys();
        List<String> lst = Collections.list(enm);
        for (String sDate : lst)
            htDates.put(DateTimeClass.ReverceDate(sDate), sDate);

        // сортируем даты в обратном формате
        enm = htDates.keys();
        lst = Collections.list(enm);
        // Collections.sort orders the reversed keys by String.compareTo, character by character,
        // not the source keys. The caller recovers each original date through htDates.
        Collections.sort(lst);

        return lst;
    }

    /**
     * Добавляет строки со значениями с доверительной вероятностью 95% и 100%
     * для коэффициента несимметрии напряжений.
     * 
     * @param bTable3
     *            true - по обратной последовательности, false - по нулевой
     * @param fUpperBound
     *            результат измерений для строки 95%
     * @param fMax
     *            результат измерений для строки 100%
     * @param fWarn
     *            нормативное значение для строки 95%
     * @param fLim
     *            нормативное значение для строки 100%
     * @param fBeyondWarn
     *            значение T1 для строки 95%
     * @param fBeyondLim
     *            значение T2 для строки 100%
     * @param sWidth1
     *            ширина 1 колонки
     * @param sWidth2
     *            ширина 2 колонки
     * @param sWidth3
     *            ширина 3 колонки
     * @param sWidth4
     *            ширина 4 колонки
     * @param sWidth5
     *            ширина 5 колонки
     * @return XML двух строк со значениями с доверительной вероятностью 95% и
     *         100%
     */
    protected String AddFrequencyRowVal1(boolean bTable3, float fUpperBound,
            float fMax, float fWarn, float fLim, float fBeyondWarn,
            float fBeyondLim, String sWidth1, String sWidth2, String sWidth3,
            String sWidth4, String sWidth5) {
        // Two rows are built. The 95% row carries the upper bound, the warning level and T1. The
        // 100% row carries the maximum, the limit and T2. Neither row uses a vertical merge.
        StringBuffer str = new StringBuffer();
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));

        String sHeader = "";
        // bTable3 only changes the subscript in the row label: "2U" when true and "0U" when false.
        // The 100% row below makes the same choice.
        if (bTable3)
            sHeader = AddCellFormat("K</w:t></w:r>"
                            + AddSubscript("2U(95%)", true) + "<w:r><w:t>"
                            + ", %", "center");
        else
            sHeader = AddCellFormat("K</w:t></w:r>"
                            + AddSubscript("0U(95%)", true) + "<w:r><w:t>"
                            + ", %", "center");
        str.append(AddFixedCell(sHeader, sWidth1, "", ""));
        // Values use %.3f with the default locale, so 2.1f prints as "2.100", or "2,100" under a
        // comma locale.
        sHeader = AddCellFormat(String.format("%.3f", fUpperBound),
                "center");
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fWarn),
                "center");
        str.append(AddFixedCell(sHeader, sWidth3, "", ""));
        // In the 95% row, T1 gets fBeyondWarn and the T2 column is left empty. The 100% row
        // mirrors this with fBeyondLim under T2, so each value lands under its own header.
        sHeader = AddCellFormat(String.format("%.3f", fBeyondWarn),
                "center");
        str.append(AddFixedCell(sHeader, sWidth4, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth5, "", ""));

        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("350"));

        if (bTable3)
            sHeader = AddCellFormat("K</w:t></w:r>"
                            + AddSubscript("2U(100%)", true) + "<w:r><w:t>"
                            + ", %", "center");
        else
            sHeader = AddCellFormat("K</w:t></w:r>"
                            + AddSubscript("0U(100%)", true) + "<w:r><w:t>"
                            + ", %", "center");
        str.append(AddFixedCell(sHeader, sWidth1, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fMax),
                "center");
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fLim),
                "center");
        str.append(AddFixedCell(sHeader, sWidth3, "", ""));
        str.append(AddFixedCell("<w:p />", sWidth4, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fBeyondLim),
                "center");
        str.append(AddFixedCell(sHeader, sWidth5, "", ""));

        str.append("</w:tr>");
        return str.toString();
    }

    /**
     * Добавляет строку со значениями с доверительной вероятностью 95% или 100%
     * для заданной таблицы.
     * 
     * @param sHeader1
     *            первая часть заголовка для строки
     * @param sSubscript
     *            нижний индекс в заголовке строки
     * @param sHeader2
     *            вторая часть заголовка для строки
     * @param fMax
     *            результат измерений
     * @param fLim
     *            нормативное значение
     * @param fBeyondWarn
     *            значение для объединенной ячейки T1 (95%) или T2 (100%)
     * @param sWidth1
     *            ширина 1 колонки
     * @param sWidth2
     *            ширина 2 колонки
     * @param sWidth3
     *            ширина 3 колонки
     * @param sWidth4
     *            ширина 4 колонки
     * @param sWidth5
     *            ширина 5 колонки
     * @param b95
     *            true - строка со значением доверительной вероятностью 95%,
     *            false - со значением 100%
     * @param bRestart
     *            true - начало вертикального объединения ячеек, false -
     *            продолжение
     * @return XML строку со значениями с доверительной вероятностью для заданной
     *         таблицы
     */
    protected String AddFrequencyRowVal(String sHeader1, String sSubscript,
            String sHeader2, float fMax, float fLim, float fBeyondWarn,
            String sWidth1, String sWidth2, String sWidth3, String sWidth4,
            String sWidth5, boolean b95, boolean bRestart) {
        // The row label is sHeader1, then a subscript run, then sHeader2, joined with the same
        // close-run and reopen-run tags as the fixed headers.
        StringBuffer str = new StringBuffer();
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));

        String sHeader = AddCellFormat(sHeader1 + "</w:t></w:r>"
                        + AddSubscript(sSubscript, true) + "<w:r><w:t>" + sHeader2,
                        "center");
        str.append(AddFixedCell(sHeader, sWidth1, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fMax),
                "center");
        str.append(AddFixedCell(sHeader, sWidth2, "", ""));
        sHeader = AddCellFormat(String.format("%.3f", fLim),
                "center");
        str.append(AddFixedCell(sHeader, sWidth3, "", ""));
        // There are four cases. A 95% row with bRestart true puts fBeyondWarn in column four and
        // an empty cell in column five, and both start merges. A 100% row with bRestart true does
        // the reverse. Any row with bRestart false emits two empty continuation cells and ignores
        // fBeyondWarn. The first row of a group must therefore pass true.
        if (b95) {
            if (bRestart) {
                sHeader = AddCellFormat(String.format("%.3f", fBeyondWarn),
                        "center");
                str.append(AddFixedCell(sHeader, sWidth4, "", "restart"));
                str.append(AddFixedCell("<w:p />", sWidth5, "", "restart"));
            } else {
                str.append(AddFixedCell("<w:p />", sWidth4, "", "continue"));
                str.append(AddFixedCell("<w:p />", sWidth5, "", "continue"));
            }
        } else {
            if (bRestart) {
                str.append(AddFixedCell("<w:p />", sWidth4, "", "restart"));
                sHeader = AddCellFormat(String.format("%.3f", fBeyondWarn),
                        "center");
                str.append(AddFixedCell(sHeader, sWidth5, "", "restart"));
            } else {
                str.append(AddFixedCell("<w:p />", sWidth4, "", "continue"));
                str.append(AddFixedCell("<w:p />", sWidth5, "", "continue"));
            }
        }
        str.append("</w:tr>");
        return str.toString();
    }

    /**
     * Добавляет строку со значениями для заданной таблицы.
     * 
     * @param sHeader1
     *            первая часть заголовка для строки
     * @param sSubscript
     *            нижний индекс в заголовке строки
     * @param sHeader2
     *            вторая часть заголовка для строки
     * @param fMax
     *            результат измерений
     * @param fLim
     *            нормативное значение
     * @param fBeyondLim
     *            значение для объединенной последней ячейки
     * @param sWidth1
     *            ширина 1 колонки
     * @param sWidth2
     *            ширина 2 колонки
     * @param sWidth3
     *            ширина 3 колонки
     * @param sWidth4
     *            ширина 4 колонки
     * @param bRestart
     *            true - начало вертикального объединения ячеек, false -
     *            продолжение
     * @return XML строку со значениями для заданной таблицы
     */
    protected String AddVoltageRowVal(String sHeader1, String sSubscript,
            String sHeader2, float fMax, float fLim, float fBeyondLim,
            String sWidth1, String sWidth2, String sWidth3, String sWidth4,
            boolean bRestart) {
        // Same layout as AddFrequencyRowVal, but with a single merged last column, built by String
        // concatenation and returned directly.
        String str = "<w:tr>";
        str += SetRowHeigth("350");

        String sHeader = AddCellFormat(sHeader1 + "</w:t></w:r>"
                + AddSubscript(sSubscript, true) + "<w:r><w:t>" + sHeader2,
                "center");
        str += AddFixedCell(sHeader, sWidth1, "", "");
        sHeader = AddCellFormat(String.format("%.3f", fMax),
                "center");
        str += AddFixedCell(sHeader, sWidth2, "", "");
        sHeader = AddCellFormat(String.format("%.3f", fLim),
                "center");
        str += AddFixedCell(sHeader, sWidth3, "", "");
        // With bRestart true this row opens the merge and shows fBeyondLim. With false it emits an
        // empty continuation cell and fBeyondLim is ignored, so each group must start with a true
        // row.
        if (bRestart) {
            sHeader = AddCellFormat(String.format("%.3f", fBeyondLim),
                    "center");
            str += AddFixedCell(sHeader, sWidth4, "", "restart");
        } else {
            str += AddFixedCell("<w:p />", sWidth4, "", "continue");
        }
        str += "</w:tr>";
        return str;
    }

    /**
     * Добавляет строку со значениями для заданной таблицы (с верхним индексом
     * в заголовке).
     * 
     * @param sHeader1
     *            первая часть заголовка для строки
     * @param sSubscript
     *            нижний индекс в заголовке строки
     * @param sHeader2
     *            вторая часть заголовка для строки
     * @param fMax
     *            результат измерений
     * @param fLim
     *            нормативное значение
     * @param fBeyondLim
     *            значение для объединенной последней ячейки
     * @param sWidth1
     *            ширина 1 колонки
     * @param sWidth2
     *            ширина 2 колонки
     * @param sWidth3
     *            ширина 3 колонки
     * @param sWidth4
     *            ширина 4 колонки
     * @param bRestart
     *            true - начало вертикального объединения ячеек, false -
     *            продолжение
     * @param sSuperscript
     *            верхний индекс в заголовке строки
     * @return XML строку со значениями для заданной таблицы
     */
    protected String AddVoltageRowVal1(String sHeader1, String sSubscript,
            String sHeader2, float fMax, float fLim, float fBeyondLim,
            String sWidth1, String sWidth2, String sWidth3, String sWidth4,
            boolean bRestart, String sSuperscript) {
        String str = "<w:tr>";
        str += SetRowHeigth("350");

        // This differs from AddVoltageRowVal only here: a superscript run follows the subscript
        // run directly, and both sit between the closing and reopening run tags.
        String sHeader = AddCellFormat(sHeader1 + "</w:t></w:r>"
                        + AddSubscript(sSubscript, true)
                        + AddSuperscript(sSuperscript, true) + "<w:r><w:t>"
                        + sHeader2, "center");
        str += AddFixedCell(sHeader, sWidth1, "", "");
        sHeader = AddCellFormat(String.format("%.3f", fMax),
                "center");
        str += AddFixedCell(sHeader, sWidth2, "", "");
        sHeader = AddCellFormat(String.format("%.3f", fLim),
                "center");
        str += AddFixedCell(sHeader, sWidth3, "", "");
        // Merge handling is identical to AddVoltageRowVal: only a restart row prints fBeyondLim.
        if (bRestart) {
            sHeader = AddCellFormat(String.format("%.3f", fBeyondLim),
                    "center");
            str += AddFixedCell(sHeader, sWidth4, "", "restart");
        } else {
            str += AddFixedCell("<w:p />", sWidth4, "", "continue");
        }
        str += "</w:tr>";
        return str;
    }

    /**
     * Формирует шапку таблицы с журналом событий.
     * 
     * @param sWidth
     *            ширины колонок таблицы
     * @return шапка таблицы с журналом событий
     */
    protected String GetJournalXmlHeader(String[] sWidth) {
        StringBuffer sHeader = new StringBuffer();

        // The fragment starts with paragraph properties, a title run and </w:p>. It must be
        // appended right after a <w:p> the caller opened.
        sHeader.append(" <w:pPr><w:jc w:val=\"center\" /></w:pPr>");
        sHeader.append(
                "<w:r><w:t>Журнал событий счетчика</w:t><w:cr/></w:r>");
        sHeader.append("</w:p>");
        sHeader.append("\r\n      <w:tbl>");
        // sWidth needs at least six entries, or indexing the header cells throws
        // ArrayIndexOutOfBoundsException. The table is left open for the event rows.
        sHeader.append(AddTableProperties(true, sWidth));

        sHeader.append("<w:tr>");

        sHeader.append(AddFixedCell1(AddCenterCellFormat("№"), sWidth[0]));
        sHeader.append(AddFixedCell1(AddCenterCellFormat("Дата"), sWidth[1]));
        sHeader.append(AddFixedCell1(AddCenterCellFormat("Время"), sWidth[2]));
        sHeader.append(AddFixedCell1(AddCenterCellFormat("Код"), sWidth[3]));
        sHeader.append(AddFixedCell1(
                AddCenterCellFormat("Наименование события"), sWidth[4]));
        sHeader.append(AddFixedCell1(AddCenterCellFormat("Параметры"), sWidth[5]));
        sHeader.append("</w:tr>");

        return sHeader.toString();
    }
    
    /**
     * Создает таблицу с маркированными данными за заданную дату.
     * 
     * @param str
     *            буфер
     * @param hmValues
     *            маркированные данные по датам
     * @param sCreateDate
     *            дата, за которую выводятся данные
     */
    protected void AddMarkDataTable(StringBuffer str,
            HashMap<String, List<MarkStatData>> hmValues, String sCreateDate) {
        // Seven grid columns. The interval heading spans the two 1700 columns (3400), and the
        // percentage heading spans the three 900 columns (2700).
        String[] sWidth = new String[7];
        sWidth[0] = "400";
        sWidth[1] = "1700";
        sWidth[2] = "1700";
        sWidth[3] = "900";
        sWidth[4] = "900";
        sWidth[5] = "900";
        sWidth[6] = "1500";

        str.append("\r\n      <w:tbl>");
        str.append(AddTableProperties(true, sWidth));

        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        // The number cell and the permitted-value cell both restart vertical merges that the
        // second header row continues, so each spans both header rows.
        str.append(AddFixedCell(
                AddCellFormat("№ п/п", "center"),
                sWidth[0], "", "restart"));
        str.append(AddFixedCell(
                AddCellFormat("Интервал времени измерений",
                        "center"), "3400", "2", ""));
        str.append(AddFixedCell(
                AddCellFormat("Число маркированных данных, %",
                        "center"), "2700", "3", ""));
        str.append(AddFixedCell(
                AddCellFormat("Допускаемое значение, %",
                        "center"), sWidth[6], "",
                "restart"));
        str.append("</w:tr><w:tr>");
        str.append(SetRowHeigth("600"));
        str.append(AddFixedCell("<w:p />", sWidth[0], "", "continue"));
        str.append(AddFixedCell(
                AddCellFormat("Начало", "center"),
                sWidth[1], "", ""));
        str.append(AddFixedCell(
                AddCellFormat("Окончание", "center"),
                sWidth[2], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                        "Напряжение А (АВ)", "center"),
                sWidth[3], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                        "Напряжение В (ВС)", "center"),
                sWidth[4], "", ""));
        str.append(AddFixedCell(AddCellFormat(
                        "Напряжение С (СА)", "center"),
                sWidth[5], "", ""));
        str.append(AddFixedCell("<w:p />", sWidth[6], "", "continue"));
        str.append("</w:tr>");

        int nNum = 1;
        // A date with no entry yields null, and the table is then closed with only its two header
        // rows.
        List<MarkStatData> lstData = hmValues.get(sCreateDate);
        if (lstData != null) {
            // Rows follow the order of the start keys returned by GetMarkDataList. Each key is
            // looked up again with GetData, and a missing record is skipped without using up a
            // number, so numbering runs 1, 2, 3 over emitted rows only.
            List<String> lstDateStart = MarkStatData.GetMarkDataList(lstData);
            for (String sStart : lstDateStart) {
                MarkStatData data = MarkStatData.GetData(lstData, sStart);
                if (data == null)
                    continue;
                str.append("<w:tr>");
                str.append(SetRowHeigth("350"));
                str.append(AddFixedCell(
                        AddCellFormat(String.format("%d", nNum),
                                "center"), sWidth[0], "",
                        ""));
                str.append(AddFixedCell(AddCellFormat(data.GetDateStart(),
                                "center"), sWidth[1],
                        "", ""));
                str.append(AddFixedCell(AddCellFormat(data.GetDateEnd(),
                                "center"), sWidth[2],
                        "", ""));
                // Percentages use %.3f with the default locale; 0.25 prints as "0.250", or "0,250"
                // under a comma locale.
                str.append(AddFixedCell(
                        AddCellFormat(String.format("%.3f", data.GetUa()),
                                "center"), sWidth[3],
                        "", ""));
                str.append(AddFixedCell(
                        AddCellFormat(String.format("%.3f", data.GetUb()),
                                "center"), sWidth[4],
                        "", ""));
                str.append(AddFixedCell(
                        AddCellFormat(String.format("%.3f", data.GetUc()),
                                "center"), sWidth[5],
                        "", ""));
                // The permitted value is the fixed text "5,0" in every row, always written with a
                // comma whatever locale formats the measured values.
                str.append(AddFixedCell(
                        AddCellFormat("5,0",
                                "center"), sWidth[6],
                        "", ""));
                str.append("</w:tr>");
                nNum++;
            }
        }
        // The table is closed here, so the buffer is left balanced for whatever the caller appends
        // next.
        str.append("</w:tblPr></w:tbl>");
    }
}
