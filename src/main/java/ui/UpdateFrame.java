/*
 * Shows the available client builds in a table and downloads the one the user selects.
 * read_updates fetches a pipe-separated list from the configured URL into UpdateTableModel. The
 * constructor and the Reload button then preselect the first row when its build is not older than
 * the running one. The Upgrade button disables the frame, opens a ProgressMonitor and starts a
 * DownloadTask, whose progress and state events come back to propertyChange; that method updates
 * the monitor and re-enables the frame on finish or cancel. A finished download ends in
 * restart_dialog, which exits the process, keeps the file or deletes it.
 */
package ui;

import core.Configuration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class UpdateFrame extends JFrame implements PropertyChangeListener {
	
	private Logger logger;	
	private UpdateTableModel updateTableModel;
	private Container container;
	/**
	 * Package-visible, unlike the other fields, and set as the root pane's default button so Enter
	 * starts a download.
	 */
	JButton upgrade;
 
    /**
     * Both are replaced on every Upgrade press, since a SwingWorker runs only once; propertyChange
     * reads whichever pair was created last.
     */
    private ProgressMonitor progressMonitor;
    private DownloadTask task;
	/**
	 * Set to true by read_updates when a listed build is above the running one, meaning it is
	 * neither older nor the same.
	 */
	public boolean has_new = false;
	private ResourceBundle messages;
	public String UPDATE_URL;
	/**
	 * A relative path, so the jar lands in the process's working directory; the download task, its
	 * cancel path and the restart dialog all keep or delete this same file.
	 */
	public static final String NEW_FILENAME = "peer_new.jar";
	
	public UpdateFrame(Configuration configuration) {
		// disable resize & maximize
        setResizable(false);
		logger = Logger.getLogger("pCDN.peergui.UpdateFrame");
		UPDATE_URL = configuration.getString(Configuration.UPDATE_URL);
        messages = configuration.getResourceBundle();
        setLocale(configuration.getLocale());
		// Must exist before read_updates fills it and before the table is built on it.
		updateTableModel = new UpdateTableModel(configuration);
		// gray cell renderer for the table columns
		GrayRenderer gray_render = new GrayRenderer();
		// reads the updating info
		read_updates();
		
		JComponent update_panel = new JPanel();
		JComponent button_panel = new JPanel();
		button_panel.setBorder(new TitledIconBorder("  Actions",new ImageIcon(getClass().getResource("/resources/action.png"),"Actions")));
		
		final JTable update_table = new JTable();
		update_table.setModel(updateTableModel);
		// setModel above already created the columns from the model; turning auto-creation off
		// keeps these three columns, with their renderers and widths, even if the model fires a
		// structure change.
		update_table.setAutoCreateColumnsFromModel(false);
		update_table.setColumnSelectionAllowed(false);
		update_table.setRowSelectionAllowed(true);
		update_table.setName("Update");
		update_table.setShowVerticalLines(false);
		update_table.setShowHorizontalLines(false);
		update_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// set new update text in red
		update_table.setSelectionForeground(Color.red);
		
		// set up cell renderer for different columns
		update_table.getColumnModel().getColumn(0).setCellRenderer(gray_render);
		update_table.getColumnModel().getColumn(1).setCellRenderer(gray_render);
		update_table.getColumnModel().getColumn(2).setCellRenderer(gray_render);
		// Widths in pixels are 50 for build, 100 for version and 320 for feature; AUTO_RESIZE_OFF
		// keeps them as set.
		update_table.getColumnModel().getColumn(0).setPreferredWidth(50);
		update_table.getColumnModel().getColumn(1).setPreferredWidth(100);
		update_table.getColumnModel().getColumn(2).setPreferredWidth(320);
		
		// Only the first row is checked. Column 4 lies outside getColumnCount, but the model still
		// returns the whole UpdateItem there. The preselected row is what Upgrade downloads unless
		// the user picks another.
		if (updateTableModel.getRowCount() > 0) {
			if (((UpdateItem) update_table.getModel().getValueAt(0, 4)).isOlder() == false)
			  update_table.setRowSelectionInterval(0, 0);
		}
		JScrollPane update_scroll = new JScrollPane(update_table);
	    update_panel.setLayout(new BorderLayout());
	    update_panel.add(update_scroll, BorderLayout.CENTER);
		// buttons
		JButton reload = new JButton(messages.getString("Update_Reload"),new ImageIcon(getClass().getResource("/resources/reload.png"),"Reload"));
		upgrade = new JButton(messages.getString("Update_Download_Upgrade"),new ImageIcon(getClass().getResource("/resources/upgrade.png"),"Download and Upgrade"));
		
		// update control panel controls layout
		button_panel.setLayout(new GridLayout(1, 2));
		button_panel.add(reload);
		button_panel.add(upgrade);
		// add listeners
		reload.addActionListener(
				new ActionListener() {
		            public void actionPerformed(ActionEvent ev) {
		            	read_updates();
		        
		        		// Same preselection as in the constructor, redone because read_updates
		        		// cleared and refilled the model.
		        		if (updateTableModel.getRowCount() > 0) {
		        			if (((UpdateItem) update_table.getModel().getValueAt(0, 4)).isOlder() == false)
		        			  update_table.setRowSelectionInterval(0, 0);
		        		}
		            }
				}
		);
		// on "upgrade" button press
		upgrade.addActionListener(
				new ActionListener() {
		            public void actionPerformed(ActionEvent ev) {
		            	// The view row is used as a model row, which holds because no sorter is
		            	// set; -1 means nothing is selected, so the press does nothing.
		            	int row = update_table.getSelectedRow();		  
		            	// only if there is a select to download
		            	if (row >= 0) {
		            		// get selected url
		            		String url_str = (String) update_table.getModel().getValueAt(row, 3);
		            		// disable UI
		            		setEnabled(false);
		            		// Closing the frame is blocked while the download runs; propertyChange
		            		// restores HIDE_ON_CLOSE.
		            		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		            		// set watch cursor
		            		setCursor(Cursor.getPredefinedCursor(
		            				Cursor.WAIT_CURSOR));

		            		// Instances of javax.swing.SwingWorker are not reusuable, so
		            		// we create new instances as needed.
		            		progressMonitor = new ProgressMonitor(container,
		            				messages.getString("Update_Downloading"),
		            				"", 0, 100);
		            		progressMonitor.setProgress(0);

		            		// Column 3 of the selected row supplies the download URL.
		            		task = new DownloadTask(url_str);
		            		task.addPropertyChangeListener(UpdateFrame.this);
		            		task.execute();
		                }
		            }
				}
		);
		// upgrade is the default button
		this.getRootPane().setDefaultButton(upgrade);
		
		// Assigned here, after the listeners are added but before any button can be pressed, so
		// the ProgressMonitor gets the content pane as its parent.
		container = this.getContentPane();
		
		// set layout
		this.setTitle(messages.getString("Update_Title"));
	    this.setIconImage( new ImageIcon(getClass().getResource("/resources/update.png"),"Updates").getImage() );

	    container.setLayout(new BorderLayout());
	    container.add(update_panel,BorderLayout.CENTER);
	    container.add(button_panel,BorderLayout.SOUTH);
	    
	    initUpdate();
	}
	
	/**
	 * Packs to the preferred sizes set above and centers the frame on screen; call it after all
	 * components are added.
	 */
	public void initUpdate() {
		this.pack();
		this.setLocationRelativeTo(null);
	}
	
	public void read_updates() {
		// Emptied first, so a reload replaces the rows rather than adding to them.
		updateTableModel.clear();
		BufferedReader reader = null;
		
		try {
			URLConnection connection = (new URL(UPDATE_URL)).openConnection();
			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			UpdateItem ui;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#"))
					continue;

				// A kept line must split into exactly four fields, build|version|feature|url: '12
				// | 1.4 | fixes | u' gives build 12 and trimmed strings, while lines with more or
				// fewer fields are skipped.
				String[] sl = line.split("\\|");
				if (sl.length == 4) {
					ui = new UpdateItem(Integer.parseInt(sl[0].trim()),
							sl[1].trim(), sl[2].trim(), sl[3].trim());
					updateTableModel.addUpdate(ui);
					// A row counts as new only when its build is above the running build, since
					// equal and lower builds are excluded.
					if (ui.isOlder() == false && ui.same() == false)
						has_new = true;
				}
			}

			reader.close();
		} catch (IOException e) {
			logger.info("Unable to open update file: " + UPDATE_URL);
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
			// add null update
			if (updateTableModel.getRowCount() == 0) {
				// A placeholder row appears only when the fetch fails before any row was read; its
				// Integer.MAX_VALUE build never counts as older. Rows read before a failure are
				// kept.
				updateTableModel.addUpdate(new UpdateItem(Integer.MAX_VALUE,
						"Null",
						"Unable to fetch update list due to network issues",
						"Null"));
			}
		}

		// Notifies the table once, after all rows are in, on the event thread whatever thread
		// called this.
		updateTableModel.updateTable();
		this.setLocationRelativeTo(null);
	}

    public void propertyChange(PropertyChangeEvent evt) {
        // the task's last event may be its state change to DONE
        if ("progress" == evt.getPropertyName() || task.isDone()) {
            // Runs on the event thread, where SwingWorker delivers its property events. Progress
            // is read from the task rather than from the event, so the final state event also
            // updates the bar.
            int progress = task.getProgress();
            progressMonitor.setProgress(progress);
            String message =
                messages.getString("Update_Completed")+String.format(": %d%%.\n", progress);
            progressMonitor.setNote(message);
            // A cancel in the monitor is noticed only when the next event arrives; cancelling the
            // task interrupts it, and its loop stops at the next isCancelled check.
            if (progressMonitor.isCanceled() || task.isDone()) {
                if (progressMonitor.isCanceled())
                	task.cancel(true);
                progressMonitor.close();
        		// enable UI
        		setEnabled(true);
        		// Undoes what the upgrade handler set: enabled frame, closable again and the
        		// default cursor.
        		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        		// set default cursor
        		setCursor(null);
            }
        }
    }

	class DownloadTask extends SwingWorker<Void, Void> {
		String url_string;

		public DownloadTask(String url_string) {
			this.url_string = url_string;
		}

		/*
		 * Main task. Executed in background thread.
		 */
		@Override
		public Void doInBackground() {
			InputStream in = null;
			OutputStream out = null;
			int read = 0;

			try {
				// remove old download file
				new File(NEW_FILENAME).delete();
				URL url = new URL(url_string);
				out = new BufferedOutputStream(
						new FileOutputStream(NEW_FILENAME));
				URLConnection conn = url.openConnection();
				// The byte count the server declares, or -1 when unknown; it only affects the
				// progress updates.
				int filesize = conn.getContentLength();
				in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int numRead;
				setProgress(0);
				
				while ((numRead = in.read(buffer)) != -1) {
					// Checked after each read, so a cancelled download stops within one 1024-byte
					// buffer, and the bytes just read are not written.
					if (isCancelled()) {
						break;
					}
					out.write(buffer, 0, numRead);
					// Progress is the percent of the declared length: with 512 of 2048 bytes read,
					// 512/2048*100 gives 25. Math.min holds it at 100 when the server sends more
					// than it declared.
					read += numRead;
					// content length is -1 when the server does not send it
					if (filesize > 0)
						setProgress(Math.min(100, (int) (((float) read / filesize) * 100f)));
				}
				System.err.println("File size: " + read
						+ " has been downloaded from: " + url_string
						+ " total size: " + filesize);
				logger.info("File size: " + read
						+ " has been downloaded from: " + url_string
						+ " total size: " + filesize);

				in.close();
				out.close();
				// Both streams are closed before the file is deleted or offered for restart, so
				// the jar on disk is complete.
				if (isCancelled()) {
					(new File(NEW_FILENAME)).delete();
				}
				else {
					// Called on the worker thread; restart_dialog moves the dialog to the event
					// thread.
					restart_dialog();
				}

			} catch (IOException e) {
				logger.info("Unable to download file: "
						+ url_string + " downloaded bytes: "+read);
				(new File(NEW_FILENAME)).delete();
			} finally {
				try {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e) {
					logger.info(e.toString());
					System.err.println("It is not closed properly.");
				}
			}
			return null;
		}

		/*
		 * Executed in event dispatching thread
		 */
		@Override
		public void done() {
		}
	}
	
	public void restart_dialog() {
		// Posted to the event thread because the download worker calls this method.
		SwingUtilities.invokeLater(
			    new Runnable() {
			        public void run() {  
						int opt = JOptionPane.showConfirmDialog(UpdateFrame.this,
								messages.getString("Update_Download_Complete"),
								messages.getString("Update_Restart_Client"),
								JOptionPane.YES_NO_CANCEL_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						// YES exits the process with status 124 and keeps the new jar; CANCEL
						// deletes it; NO or closing the dialog keeps both the file and the running
						// client.
						switch(opt){
							case JOptionPane.YES_OPTION:
								System.exit(124);
								break;
							case JOptionPane.CANCEL_OPTION:
								(new File(NEW_FILENAME)).delete();
								break;
						}
			        }
			    }
			);
	}

}
