/*
 * Table model over a Vector of UpdateItem rows, filled by the update frame through clear and
 * addUpdate and announced with updateTable.
 */
package ui;

import core.Configuration;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

class UpdateTableModel extends AbstractTableModel {
	Vector<UpdateItem> updates;
    private ResourceBundle messages;

	public UpdateTableModel(Configuration configuration) {
	    messages = configuration.getResourceBundle();
		updates = new Vector<UpdateItem>();
	}

	public void clear() {
		updates.clear();
	}

	/**
	 * Only build, version and feature are shown; getValueAt also answers column 3 (the URL) and
	 * column 4 (the UpdateItem) for callers that read the model directly.
	 */
	public int getColumnCount() {
		return 3;
	}

	public String getColumnName(int c) {
		switch (c) {
		case 0:
			return messages.getString("Update_Build");
		case 1:
			return messages.getString("Update_Version");
		case 2:
			return messages.getString("Update_Feature");
		case 3:
			return "URL";
		case 4:
			return "UpdateItem";
		}
		return "Unknown";
	}

	public synchronized int getRowCount() {
		return updates.size();
	}

	/**
	 * With no rows, every column reports String.
	 */
	public Class getColumnClass(int c) {
		if (getRowCount() <= 0)
			return String.class;
		switch (c) {
		case 0:
			return Integer.class;
		case 1:
			return String.class;
		case 2:
			return String.class;
		case 3:
			return String.class;
		case 4:
			return UpdateItem.class;
		}
		return Object.class;
	}

	/**
	 * Walks the vector counting up to r. With no rows it returns 'Un-initialized', and a row past
	 * the end yields the last item.
	 */
	public synchronized Object getValueAt(int r, int c) {
		int i = 0;
		Object a = null;
		Iterator it = updates.iterator();
		while (it.hasNext()) {
			a = it.next();
			if (i == r)
				break;
			i++;
		}
		if (a == null)
			return "Un-initialized";
		switch (c) {
		case 0:
			return new Integer(((UpdateItem) a).build);
		case 1:
			return ((UpdateItem) a).version;
		case 2:
			return ((UpdateItem) a).feature;
		case 3:
			return ((UpdateItem) a).url;
		case 4:
			return (UpdateItem) a;
		}
		return "Unknown";
	}

	public synchronized void addUpdate(UpdateItem u) {
		updates.add(u);
	}

	public void updateTable() {
		// fireTableDataChanged must run on the event thread, so calls from other threads are
		// posted there.
		if (SwingUtilities.isEventDispatchThread())
			fireTableDataChanged();
		else
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fireTableDataChanged();
				}
			});
	}

}
