/*
 * Keeps a list of past download sessions that survives restarts through Java serialization to one
 * file, and shows it in Swing tables. The constructor reads the stored Vector of SessionItem, or
 * keeps an empty one if reading fails. It wraps that same Vector in a HistorySessionTableModel and
 * then gives each session its own HistoryPeerTableModel over its peers. The session model and
 * write_to_file share this Vector, so rows added through addSession are what the next write
 * stores. Row changes and the peer-model links are made on the Swing event thread.
 */
package ui;

import core.Configuration;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class History {

	private String filename;
	private Configuration configuration;
	/**
	 * Starts empty, so a missing or unreadable history file still leaves a usable, empty history.
	 */
	private Vector<SessionItem> sessions = new Vector<SessionItem>();
	private Logger logger;
	private int session_model_col;
	private HistorySessionTableModel historySessionTableModel;

	public History(Configuration configuration, String _filename,
			int num_of_sessionTable_col) {

		this.configuration = configuration;
		filename = _filename;
		session_model_col = num_of_sessionTable_col;
		// Caps the reported session columns at two, so at most the name and progress columns are
		// exposed.
		if (session_model_col > 2)
			session_model_col = 2;

		logger = Logger.getLogger("pCDN.peergui.History");

		logger.info("Reading history from file: " + filename);
		try (FileInputStream streamIn = new FileInputStream(filename);
				ObjectInputStream objectInputStream = new ObjectInputStream(
						streamIn)) {
			// The file must hold one serialized Vector of SessionItem; on a read failure the field
			// keeps its initial empty Vector.
			sessions = (Vector<SessionItem>) objectInputStream.readObject();
			logger.info("Done read from history file: " + filename);
			logger.info("History vector size: " + sessions.size());
		} catch (ClassNotFoundException e) {
			logger.info("Class not found: " + e);
		} catch (IOException e) {
			logger.info("Unable to open history file: " + filename
					+ ", start from fresh history: " + e);
		}

		historySessionTableModel = new HistorySessionTableModel(configuration,
				sessions);
		// Runs after the model exists because linking goes through it; the peer models themselves
		// are attached later, on the event thread.
		construct_data_model();
	}

	/**
	 * Overwrites the file with the whole current Vector; a write failure is only logged and the
	 * method returns normally.
	 */
	public synchronized void write_to_file() {
		logger.info("Writing history to file: " + filename);
		logger.info("History vector size: " + sessions.size());
		try (FileOutputStream streamOut = new FileOutputStream(filename);
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(
						streamOut)) {
			objectOutputStream.writeObject(sessions);
			logger.info("Done write to history file: " + filename);
		} catch (IOException e) {
			logger.info("Unable to write to history file: " + filename
					+ ", ignore current history: " + e);
		}
	}

	/*
	 * Attach a peer table model to every loaded session.
	 */
	public synchronized void construct_data_model() {

		// Null entries read from the file are skipped rather than linked.
		for (SessionItem sessionItem : sessions) {
			if (sessionItem != null) {
				historySessionTableModel.linkSession(sessionItem);
			}
		}
	}

	public HistorySessionTableModel getHistorySessionTableModel() {
		return historySessionTableModel;
	}

	public class HistoryPeerTableModel extends AbstractTableModel {
		Vector<PeerItem> peers;

		public HistoryPeerTableModel(Vector<PeerItem> _peers) {
			peers = _peers;
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return "Sender";
			case 1:
				return "Location";
			case 2:
				return "Time";
			case 3:
				return "Bytes";
			case 4:
				return "Active";
			default:
				return "Unknown";
			}
		}

		@Override
		public synchronized int getRowCount() {
			return peers.size();
		}

		@Override
		public Class getColumnClass(int col) {

			// With no rows every column reports String, so an empty table uses plain string
			// rendering.
			if (getRowCount() <= 0) {
				return String.class;
			}

			switch (col) {
			case 0:
				return String.class;
			case 1:
				return JLabel.class;
			case 2:
				return String.class;
			case 3:
				return String.class;
			case 4:
				return PeerItem.class;
			default:
				return Object.class;
			}
		}

		@Override
		public synchronized Object getValueAt(int row, int col) {

			Iterator<PeerItem> it;
			Object item = null;
			int i = 0;

			it = peers.iterator();
			// Walks the Vector to the requested row: for row 2 it stops at the third element, with
			// i equal to 2. A row that is never matched leaves item at the last element, and only
			// an empty Vector leaves it null.
			while (it.hasNext()) {
				item = it.next();
				if (i == row)
					break;
				i++;
			}

			if (item == null) {
				return "Un-initialized";
			}

			switch (col) {
			case 0: {
				InetSocketAddress peer_addr = ((PeerItem) item).getPeer()
						.getPubAddr();
				byte[] bytes = peer_addr.getAddress().getAddress();
				int port = peer_addr.getPort();
				return String.format("%03d.%03d.%03d.%03d:%05d",
						bytes[0] & 0xFF, bytes[1] & 0xFF, bytes[2] & 0xFF,
						bytes[3] & 0xFF, port);
			}
			case 1:
				return ((PeerItem) item).getCountry();
			case 2:
				// Duration is held in milliseconds: 3723500 ms gives 3723 s, which splits into 1
				// hr, 2 min and 3 sec.
				long dur_time = ((PeerItem) item).getDurTime() / 1000;
				long hrs = dur_time / 3600;
				dur_time -= hrs * 3600;
				long mins = dur_time / 60;
				dur_time -= mins * 60;
				long secs = dur_time;
				return hrs + " hr(s) " + mins + " min(s) " + secs + " sec(s)";
			case 3:
				long bytes = ((PeerItem) item).getTransferSize();
				// Uses decimal units: 2345678 bytes splits into 2 MB, 345 KB and 678 B.
				long mbytes = bytes / 1000000;
				bytes -= mbytes * 1000000;
				long kbytes = bytes / 1000;
				bytes -= kbytes * 1000;
				return mbytes + " MB(s) " + kbytes + " KB(s) " + bytes
						+ " B(s)";
			case 4:
				return (PeerItem) item;
			default:
				return "Unknown";
			}
		}

		/*
		 * synchronize GUI
		 */
		public void updateTable() {
			// Table events must be fired on the Swing event thread, so calls from other threads
			// are posted there.
			if (SwingUtilities.isEventDispatchThread()) {
				fireTableDataChanged();
			} else {
				// Not on the EDT, so defer the update to it
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						fireTableDataChanged();
					}
				});
			}

		}

	}

	/**
	 * Row model for the session list, newest session at index 0; its Vector is the same object
	 * that History reads and writes.
	 */
	public class HistorySessionTableModel extends AbstractTableModel {

		Vector<SessionItem> sessions;
		Configuration configuration;
		ResourceBundle messages;

		public HistorySessionTableModel(Configuration configuration,
				Vector<SessionItem> _sessions) {

			this.configuration = configuration;
			sessions = _sessions;
			// Titles for the first two columns come from this localized bundle.
			messages = this.configuration.getResourceBundle();
		}

		@Override
		public int getColumnCount() {
			return session_model_col;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return messages.getString("Session_Session");
			case 1:
				return messages.getString("Session_Progress");
			case 2:
				return "SessionItem";
			default:
				return "Unknown";
			}
		}

		@Override
		public synchronized int getRowCount() {
			return sessions.size();
		}

		@Override
		public Class getColumnClass(int col) {
			if (getRowCount() <= 0) {
				return String.class;
			}

			switch (col) {
			case 0:
				return String.class;
			case 1:
				return JProgressBar.class;
			case 2:
				return SessionItem.class;
			default:
				return Object.class;
			}
		}

		@Override
		public synchronized Object getValueAt(int row, int col) {

			Iterator<SessionItem> it;
			Object item = null;
			int i = 0;

			it = sessions.iterator();
			while (it.hasNext()) {
				item = it.next();
				if (i == row)
					break;
				i++;
			}

			// An empty session list returns this placeholder text for every column.
			if (item == null) {
				return "Un-initialized";
			}

			switch (col) {
			case 0:
				return ((SessionItem) item).getFilename();
			case 1:
				return ((SessionItem) item).getProgressBar();
			case 2:
				return (SessionItem) item;
			default:
				return "Unknown";
			}
		}

		public synchronized void addSession(final SessionItem _item) {
			// The list edit and its row events run together on the event thread; the synchronized
			// method itself returns as soon as the task is queued.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// linkSession posts a task of its own, so the peer model is attached after
					// this insert has run.
					linkSession(_item);
					sessions.add(0, _item);
					fireTableRowsInserted(0, 0);
					// Drops sessions from the end until the count fits the configured limit; with
					// a limit of 3 and 4 sessions after the insert, index 3 is removed and a
					// delete event for row 3 is fired.
					while (sessions.size() > configuration
							.getInteger(Configuration.NUM_OF_SESSION_HISTORY)) {
						int last = sessions.size() - 1;
						sessions.remove(last);
						fireTableRowsDeleted(last, last);
					}
				}
			});
		}

		public synchronized void linkSession(final SessionItem _item) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Each call builds a new peer model over the session's peer Vector and hands
					// it to the session.
					HistoryPeerTableModel historyPeerTableModel = new HistoryPeerTableModel(
							_item.getPeers());
					_item.setTableModel(historyPeerTableModel);
				}
			});
		}

		/*
		 * synchronize GUI
		 */
		public void updateTable() {
			if (SwingUtilities.isEventDispatchThread()) {
				fireTableDataChanged();
			} else {
				// Not on the EDT, so defer the update to it
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						fireTableDataChanged();
					}
				});
			}

		}
	}

}
