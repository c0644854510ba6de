package SybeRia;

/**
 * Базовый класс для формирования фрагментов WordprocessingML (таблицы, ячейки,
 * абзацы) отчетов и ячеек SpreadsheetML суммарных отчетов.
 */
public class DocTableProps {

    /**
     * Возвращает свойства таблицы с сеткой колонок. Элемент w:tblPr остается
     * открытым: таблица закрывается вызывающим "</w:tblPr></w:tbl>".
     * 
     * @param bBorders true - таблица с границами
     * @param sWidth ширины колонок
     * @return XML со свойствами таблицы
     */
    protected String AddTableProperties(boolean bBorders, String[] sWidth) {
        StringBuffer str = new StringBuffer();
        str.append("<w:tblPr>");
        str.append("<w:tblW w:w=\"0\" w:type=\"auto\" />");
        if (bBorders) {
            str.append("<w:tblBorders>");
            for (String sSide : new String[] {"top", "left", "bottom", "right", "insideH", "insideV"})
                str.append("<w:" + sSide + " w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"000000\"/>");
            str.append("</w:tblBorders>");
        }
        str.append("<w:tblLayout w:type=\"fixed\"/>");
        str.append("<w:tblGrid>");
        for (String sW : sWidth) {
            if (sW != null)
                str.append("<w:gridCol w:w=\"" + sW + "\"/>");
        }
        str.append("</w:tblGrid>");
        return str.toString();
    }

    /**
     * Возвращает ячейку таблицы заданной ширины.
     * 
     * @param sText содержимое ячейки (абзацы)
     * @param sWidth ширина ячейки
     * @param sGridSpan количество объединяемых колонок (пустая строка - нет)
     * @param sVMerge вертикальное объединение: "restart", "continue" или пустая строка
     * @return XML ячейки
     */
    protected String AddFixedCell(String sText, String sWidth, String sGridSpan, String sVMerge) {
        StringBuffer str = new StringBuffer();
        str.append("<w:tc><w:tcPr><w:tcW w:w=\"" + sWidth + "\" w:type=\"dxa\"/>");
        if (!sGridSpan.isEmpty())
            str.append("<w:gridSpan w:val=\"" + sGridSpan + "\"/>");
        if (!sVMerge.isEmpty())
            str.append("<w:vMerge w:val=\"" + sVMerge + "\"/>");
        str.append("<w:vAlign w:val=\"center\"/></w:tcPr>");
        str.append(sText);
        str.append("</w:tc>");
        return str.toString();
    }

    /**
     * Возвращает ячейку таблицы заданной ширины без объединения.
     */
    protected String AddFixedCell1(String sText, String sWidth) {
        return AddFixedCell(sText, sWidth, "", "");
    }

    /**
     * Возвращает ячейку таблицы перенапряжений и провалов напряжения.
     */
    protected String AddDipstatCell(String sText) {
        return AddFixedCell(sText, "1367", "", "");
    }

    /**
     * Возвращает абзац ячейки с выравниванием.
     * 
     * @param sText текст
     * @param sJustify выравнивание (left, center, right)
     * @return XML абзаца
     */
    protected String AddCellFormat(String sText, String sJustify) {
        return "<w:p>" + SetJustify(sJustify) + "<w:r><w:t>" + sText + "</w:t></w:r></w:p>";
    }

    // абзац с выравниванием по центру и размером шрифта
    private String AddCenterSizedFormat(String sText, String sSize, boolean bBold) {
        return "<w:p>" + SetJustify("center") + "<w:r><w:rPr>" + (bBold ? "<w:b/>" : "")
                + "<w:sz w:val=\"" + sSize + "\"/></w:rPr><w:t>" + sText + "</w:t></w:r></w:p>";
    }

    /**
     * Возвращает абзац ячейки с выравниванием по центру.
     */
    protected String AddCenterCellFormat(String sText) {
        return AddCellFormat(sText, "center");
    }

    /**
     * Возвращает абзац ячейки по центру мелким шрифтом (профиль нагрузки).
     */
    protected String AddCenterCellFormat1(String sText) {
        return AddCenterSizedFormat(sText, "16", false);
    }

    /**
     * Возвращает абзац ячейки по центру шрифтом меньше основного.
     */
    protected String AddCenterCellFormat2(String sText) {
        return AddCenterSizedFormat(sText, "18", false);
    }

    /**
     * Возвращает абзац ячейки по центру; значение, выходящее за норму,
     * выделяется полужирным.
     * 
     * @param sText текст
     * @param bBeyond true - значение выходит за норму
     */
    protected String AddCenterCellFormat3(String sText, boolean bBeyond) {
        return AddCenterSizedFormat(sText, "18", bBeyond);
    }

    /**
     * Возвращает ячейки условий проведения испытаний: результаты измерений
     * не заполняются, рабочие условия - наименьшее и наибольшее значения.
     */
    protected String AddConditionCells(String sWidth, String sMin, String sMax) {
        return AddFixedCell("<w:p />", sWidth, "", "") + AddFixedCell("<w:p />", sWidth, "", "")
                + AddFixedCell(AddCellFormat(sMin, "center"), sWidth, "", "")
                + AddFixedCell(AddCellFormat(sMax, "center"), sWidth, "", "");
    }

    /**
     * Возвращает строку таблицы перенапряжений и провалов со значениями.
     */
    protected String AddDipstatRowVal(String sHeader, short Histo1, short Histo2,
            short Histo3, short Histo4, short Histo5, short Histo6) {
        StringBuffer str = new StringBuffer();
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        str.append(AddDipstatCell(AddCellFormat(sHeader, "center")));
        for (short wVal : new short[] {Histo1, Histo2, Histo3, Histo4, Histo5, Histo6})
            str.append(AddDipstatCell(AddCellFormat(String.format("%d", wVal), "center")));
        str.append("</w:tr>");
        return str.toString();
    }

    /**
     * Возвращает строки с пояснениями к обозначениям таблицы.
     * 
     * @param sName обозначение
     * @param sSubscript обозначение относительной величины
     * @param sUnit единица измерения
     * @param sWidth1 ширина 1 ячейки
     * @param sWidth2 ширина 2 ячейки
     * @param sWidth3 ширина 3 ячейки
     * @param nSpan1 количество колонок 1 ячейки
     * @param nSpan2 количество колонок 2 ячейки
     * @param nSpan3 количество колонок 3 ячейки
     */
    protected String AddUndefRows(String sName, String sSubscript, String sUnit, String sWidth1,
            String sWidth2, String sWidth3, int nSpan1, int nSpan2, int nSpan3) {
        return AddUndefRows(sName, sSubscript, sUnit, sWidth1, sWidth2, sWidth3, nSpan1, nSpan2, nSpan3, false);
    }

    /**
     * Возвращает строки с пояснениями к обозначениям таблицы мелким шрифтом.
     */
    protected String AddSmallUndefRows(String sName, String sSubscript, String sUnit, String sWidth1,
            String sWidth2, String sWidth3, int nSpan1, int nSpan2, int nSpan3) {
        return AddUndefRows(sName, sSubscript, sUnit, sWidth1, sWidth2, sWidth3, nSpan1, nSpan2, nSpan3, true);
    }

    private String AddUndefRows(String sName, String sSubscript, String sUnit, String sWidth1,
            String sWidth2, String sWidth3, int nSpan1, int nSpan2, int nSpan3, boolean bSmall) {
        String[] sText = new String[] {sName + sUnit, sSubscript + sUnit, "не нормируется"};
        String[] sWidth = new String[] {sWidth1, sWidth2, sWidth3};
        int[] nSpan = new int[] {nSpan1, nSpan2, nSpan3};
        StringBuffer str = new StringBuffer();
        str.append("<w:tr>");
        str.append(SetRowHeigth("350"));
        for (int n = 0; n < 3; n++) {
            String sCell = bSmall ? AddCenterCellFormat2(sText[n]) : AddCellFormat(sText[n], "center");
            str.append(AddFixedCell(sCell, sWidth[n], nSpan[n] > 1 ? Integer.toString(nSpan[n]) : "", ""));
        }
        str.append("</w:tr>");
        return str.toString();
    }

    /**
     * Возвращает абзац ячейки из нескольких строк.
     */
    protected String AddMultilineText(String[] sText, String sJustify) {
        StringBuffer str = new StringBuffer();
        str.append("<w:p>" + SetJustify(sJustify));
        for (int n = 0; n < sText.length; n++) {
            str.append("<w:r>");
            if (n > 0)
                str.append("<w:cr/>");
            str.append("<w:t>" + sText[n] + "</w:t></w:r>");
        }
        str.append("</w:p>");
        return str.toString();
    }

    /**
     * Возвращает текст с переводами строки и табуляциями перед ним.
     * 
     * @param sText текст
     * @param nCr количество переводов строки
     * @param nTab количество табуляций
     * @return XML элемента w:r
     */
    protected String AddNewLine(String sText, int nCr, int nTab) {
        StringBuffer str = new StringBuffer();
        str.append("<w:r>");
        for (int n = 0; n < nCr; n++)
            str.append("<w:cr/>");
        for (int n = 0; n < nTab; n++)
            str.append("<w:tab/>");
        str.append("<w:t>" + sText + "</w:t></w:r>");
        return str.toString();
    }

    /**
     * Возвращает абзац с пустой строкой перед текстом.
     */
    protected String AddParagraph(String sText) {
        return "\r\n      <w:p>" + AddNewLine(sText, 1, 0) + "</w:p>";
    }

    /**
     * Возвращает абзац с пустой строкой перед текстом, выровненный по ширине.
     */
    protected String AddParagraphJustify(String sText) {
        return "\r\n      <w:p>" + SetJustify("both") + AddNewLine(sText, 1, 0) + "</w:p>";
    }

    /**
     * Возвращает абзац с текстом.
     */
    protected String AddParagraphNoCr(String sText) {
        return "\r\n      <w:p>" + AddNewLine(sText, 0, 0) + "</w:p>";
    }

    /**
     * Возвращает абзац с текстом, выровненный по ширине.
     */
    protected String AddParagraphNoCrJustify(String sText) {
        return "\r\n      <w:p>" + SetJustify("both") + AddNewLine(sText, 0, 0) + "</w:p>";
    }

    // элемент w:r с положением текста относительно строки; bClose = false - после
    // него открывается w:r для текста, который закрывает вызывающий
    private String AddVertAlign(String sText, String sAlign, String sSize, boolean bClose) {
        String str = "<w:r><w:rPr><w:vertAlign w:val=\"" + sAlign + "\"/>"
                + (sSize.isEmpty() ? "" : "<w:sz w:val=\"" + sSize + "\"/>")
                + "</w:rPr><w:t>" + sText + "</w:t></w:r>";
        return bClose ? str : str + "<w:r><w:t>";
    }

    /**
     * Возвращает нижний индекс.
     * 
     * @param sText текст индекса
     * @param bClose true - элемент закрыт, false - после него открыт w:r
     */
    protected String AddSubscript(String sText, boolean bClose) {
        return AddVertAlign(sText, "subscript", "", bClose);
    }

    /**
     * Возвращает нижний индекс мелким шрифтом.
     */
    protected String AddSmallSubscript(String sText, boolean bClose) {
        return AddVertAlign(sText, "subscript", "18", bClose);
    }

    /**
     * Возвращает верхний индекс.
     */
    protected String AddSuperscript(String sText, boolean bClose) {
        return AddVertAlign(sText, "superscript", "", bClose);
    }

    /**
     * Открывает w:r с текстом мелким шрифтом (закрывает вызывающий).
     */
    protected String AddSmallText(String sText) {
        return "<w:r><w:rPr><w:sz w:val=\"18\"/></w:rPr><w:t>" + sText;
    }

    /**
     * Возвращает абзац ячейки с текстом в верхнем индексе (подписи под чертой).
     */
    protected String AddSuperscriptCell(String sText, String sJustify) {
        return "<w:p>" + SetJustify(sJustify) + AddVertAlign(sText, "superscript", "", true) + "</w:p>";
    }

    /**
     * Возвращает выравнивание абзаца.
     */
    protected String SetJustify(String sJustify) {
        return "<w:pPr><w:jc w:val=\"" + sJustify + "\" /></w:pPr>";
    }

    /**
     * Возвращает разрыв страницы.
     */
    protected String SetPageBreak() {
        return "\r\n      <w:p><w:r><w:br w:type=\"page\"/></w:r></w:p>";
    }

    /**
     * Возвращает высоту строки таблицы.
     */
    protected String SetRowHeigth(String sHeight) {
        return "<w:trPr><w:trHeight w:val=\"" + sHeight + "\"/></w:trPr>";
    }

    /**
     * Возвращает пустую ячейку листа SpreadsheetML.
     * 
     * @param sRef адрес ячейки
     */
    protected String AddEmptyCell(String sRef) {
        return "<c r=\"" + sRef + "\" s=\"14\"/>";
    }
}
