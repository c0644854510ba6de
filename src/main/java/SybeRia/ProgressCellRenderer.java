/*
 * Shows a table cell's text value as a 0–100 progress bar labelled with the parsed percentage; the
 * one bar instance is set up again and returned for each cell it draws.
 */
package SybeRia;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Отображение колонки "Выполнение": значение вида "N%" в полосе прогресса.
 */
public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {

    public ProgressCellRenderer() {
        super(0, 100);
        setStringPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        int nValue = 0;
        // Every percent sign is stripped, so "75%" gives 75; null or empty text gives 0 and a
        // blank label, while unparsable text gives 0 with the label "0%".
        String sValue = (value == null) ? "" : value.toString().replace("%", "").trim();
        try {
            nValue = sValue.isEmpty() ? 0 : Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            nValue = 0;
        }
        setValue(nValue);
        setString(sValue.isEmpty() ? "" : nValue + "%");
        return this;
    }
}
