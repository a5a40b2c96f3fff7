/*
 * Table cell renderer that paints a cell gray when the UpdateItem stored in model column 4 of its
 * row reports isOlder(), and clears the background otherwise.
 */
package ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class GrayRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// A value in column 4 that is not an UpdateItem throws ClassCastException.
		UpdateItem ui = (UpdateItem) table.getModel().getValueAt(row, 4);
		if(true == ui.isOlder())
			c.setBackground(Color.GRAY);
		else
			c.setBackground(null);

		return c;
	}
}
