package ui;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.table.TableModel;
import javax.swing.table.TableStringConverter;

/**
 * TableStringConverter that uses a JLabel's text or a JProgressBar's string as
 * the cell value, otherwise Object.toString()
 */
class LabelTableStringConverter extends TableStringConverter {

	@Override
	public String toString(TableModel model, int row, int column) {

		Object value = model.getValueAt(row, column);

		// Gives the visible text of label and progress-bar cells instead of the component's
		// toString output.
		if (value instanceof JLabel)
			return ((JLabel) value).getText();
		else if (value instanceof JProgressBar)
			return ((JProgressBar) value).getString();
		else
			return value.toString();
	}
}
