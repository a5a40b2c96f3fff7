/*
 * Sets the Swing look and feel, then, on the event dispatch thread, puts an icon with a popup menu
 * in the system tray and builds the hidden preference, session, location and (outside intranet
 * mode) update windows that the menu items and icon clicks reveal. updateIcon swaps the tray image
 * and tooltip according to a connection state. Outside intranet mode a daemon timer checks once a
 * day whether the update window reports something new; if so it shows a tray balloon and makes the
 * next icon click open that window.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Core;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Tray {
	Locale currentLocale;
	ResourceBundle messages;

	private Core core;
	private ConnMgr connMgr; // The connection manager

	private ConForm conForm; // Preference Dialog

	public SessionFrame sessionFrame;

	private UpdateFrame updateFrame = null; // Update Available Noti Dialog
	/**
	 * Set whenever an update balloon is shown; the next click on the tray icon opens updateFrame
	 * instead of toggling sessionFrame, and that click clears it again.
	 */
	private boolean showUpdate = false;

	private UpdateLocationFrame updateLocationFrame; // Change Location Dialog

	private boolean intranet;

	private Timer timer;

	private Configuration configuration;

	private TrayIcon trayIcon;

	/**
	 * 0 means disconnected, 1 connecting, and anything else connected; it starts at 0 to match the
	 * disconnected image the icon is created with.
	 */
	int connection_state;

	private ImageIcon connectingImageIcon = new ImageIcon(getClass().getResource("/resources/cbc_ani.gif"), "Sending");
	private ImageIcon connectedImageIcon = new ImageIcon(getClass().getResource("/resources/cbc.gif"), "Connected");
	private ImageIcon disconnectedImageIcon = new ImageIcon(getClass().getResource("/resources/cbc_dc.gif"),
			"Disconnected");
	private ImageIcon connectingImageIcon_intra = new ImageIcon(getClass().getResource("/resources/intranet_ani.gif"),
			"Sending");
	private ImageIcon connectedImageIcon_intra = new ImageIcon(getClass().getResource("/resources/intranet.png"),
			"Connected");

	/**
	 * Does nothing while trayIcon is null, which is the case before createAndShowTray runs or when
	 * the system tray is unsupported.
	 */
	public void displayMessage(String message) {
		if (trayIcon != null)
			trayIcon.displayMessage("", message, TrayIcon.MessageType.INFO);
	}

	public Tray(ConnMgr connMgr, Core core, Configuration configuration, boolean intranet) {

		this.messages = configuration.getResourceBundle();
		this.currentLocale = configuration.getLocale();

		this.core = core;
		this.connMgr = connMgr;
		this.configuration = configuration;
		this.intranet = intranet;

		// A failure here only prints the stack trace, and Swing keeps whatever look and feel it
		// already had.
		try {
			if (System.getProperty("os.name").startsWith("Windows")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} else {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			}
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		UIManager.put("swing.boldMetal", Boolean.FALSE);

		UIManager.put("ProgressBar.selectionBackground", Color.RED);
		UIManager.put("ProgressBar.selectionForeground", Color.BLUE);

		// Schedule a job for the event dispatch thread:
		// creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			// createAndShowTray runs first so that trayIcon exists when createUpdate may show its
			// balloon; if the tray is unsupported it returns early, but the windows are still
			// built.
			public void run() {
				createAndShowTray();
				createConf();
				createSession();
				createUpdateLocation();
				if (!intranet)
					createUpdate();
			}
		});

		// create a timer task which will be triggered daily
		if (!intranet) {
			// A daemon timer, so it does not keep the JVM alive; it first fires one day after
			// start, then every 3600 * 1000 * 24 = 86,400,000 ms, which still fits in an int.
			timer = new Timer(true);
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// Hands the check to the event dispatch thread, because updateFrame and
					// showUpdate are also read and written by the Swing listeners.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (updateFrame != null && updateFrame.has_new) {
								if (trayIcon != null)
									trayIcon.displayMessage(messages.getString("Tray_Update_Header"),
											messages.getString("Tray_Update_Message"), TrayIcon.MessageType.INFO);
								showUpdate = true;
							}
						}
					});
				}
			}, new Date(System.currentTimeMillis() + 3600 * 1000 * 24), 3600 * 1000 * 24);
		}
	}

	private void createAndShowTray() {

		// When unsupported, trayIcon stays null and connection_state keeps its default of 0.
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported on this System");
			return;
		}

		JComponent.setDefaultLocale(configuration.getLocale());
		// Localizes the cancel button text for every JOptionPane shown later.
		UIManager.put("OptionPane.cancelButtonText", messages.getString("ConForm_Cancel"));

		// A final local copy is needed because the anonymous exit listener captures it.
		final TrayIcon trayIcon = new TrayIcon(disconnectedImageIcon.getImage());
		this.trayIcon = trayIcon;
		this.connection_state = 0; // default: disconnected

		final SystemTray tray = SystemTray.getSystemTray();

		// Simple popup menu;
		PopupMenu popup = new PopupMenu();
		MenuItem about = new MenuItem(messages.getString("Tray_About"));
		MenuItem update = new MenuItem(messages.getString("Tray_Software_Update"));
		MenuItem sessionInfo = new MenuItem(messages.getString("Tray_Session_Info"));
		MenuItem preference = new MenuItem(messages.getString("Tray_Preferences"));
		MenuItem changeLocation = new MenuItem(messages.getString("Tray_Update_Geo_Location"));
		MenuItem exit = new MenuItem(messages.getString("Tray_Exit"));

		popup.add(about);
		if (!intranet)
			popup.add(update);
		popup.addSeparator();
		popup.add(sessionInfo);
		popup.add(preference);
		popup.addSeparator();
		popup.add(changeLocation);
		popup.addSeparator();
		popup.add(exit);

		// Tray icon
		trayIcon.setPopupMenu(popup);
		trayIcon.setToolTip("pCDN: " + messages.getString("Session_Disconnected"));

		// If adding fails, the icon keeps its listeners and updateIcon still changes it, but it is
		// never shown.
		try {
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}

		trayIcon.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A pending update takes priority over the session window for exactly one click.
				if (showUpdate) {
					updateFrame.setVisible(true);
					showUpdate = false;
				} else {
					if (sessionFrame.isVisible())
						sessionFrame.setVisible(false);
					else
						sessionFrame.setVisible(true);
				}
			}
		});

		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The version comes from the package's manifest information.
				JOptionPane.showMessageDialog(null, messages.getString("Tray_About_Message")
						+ Tray.class.getPackage().getImplementationVersion());

			}
		});

		sessionInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sessionFrame.setVisible(true);
			}
		});

		preference.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				conForm.setVisible(true);
			}
		});

		exit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The icon is removed before exiting so it does not stay behind in the tray.
				tray.remove(trayIcon);
				System.exit(0);
			}
		});

		// The update item is added and wired only outside intranet mode, the same condition under
		// which updateFrame is created.
		if (!intranet) {
			update.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateFrame.setVisible(true);
				}
			});
		}

		changeLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateLocationFrame.setVisible(true);
			}
		});
	}

	private void createConf() {
		conForm = new ConForm(configuration);
		conForm.setVisible(false);
	}

	private void createSession() {
		sessionFrame = new SessionFrame(configuration, core, connMgr, this);
		sessionFrame.setVisible(false);
	}

	private void createUpdate() {
		updateFrame = new UpdateFrame(configuration);
		updateFrame.setVisible(false);
		// Gives the same balloon at startup as the daily timer does; it relies on trayIcon having
		// been created earlier in the same runnable.
		if (updateFrame != null && updateFrame.has_new) {
			if (trayIcon != null)
				trayIcon.displayMessage(messages.getString("Tray_Update_Header"),
						messages.getString("Tray_Update_Message"), TrayIcon.MessageType.INFO);
			showUpdate = true;
		}
	}

	private void createUpdateLocation() {
		updateLocationFrame = new UpdateLocationFrame(configuration, connMgr);
		updateLocationFrame.setVisible(false);
	}

	//
	// connection_state = 0, disconnected
	// connection_state = 1, connecting
	// connection_state = 2, connected
	//
	public void updateIcon(int cstat) {
		// Returns before touching trayIcon, which is null when the tray is unsupported.
		if (!SystemTray.isSupported())
			return;

		// Skips redundant changes; for example, calling updateIcon(1) twice changes the image only
		// on the first call.
		if (this.connection_state == cstat) // no update happen
			return;
		this.connection_state = cstat;

		if (this.connection_state == 0) { // disconnected
			trayIcon.setToolTip("pCDN: " + messages.getString("Session_Disconnected"));
			trayIcon.setImage(disconnectedImageIcon.getImage());
		} else if (this.connection_state == 1) { // connecting
			trayIcon.setToolTip("pCDN: " + messages.getString("Session_Connecting"));
			if (!intranet) {
				trayIcon.setImage(connectingImageIcon.getImage());
			} else {
				trayIcon.setImage(connectingImageIcon_intra.getImage());
			}
		} else { // connected
			trayIcon.setToolTip("pCDN: " + messages.getString("Session_Connected"));
			if (!intranet) {
				trayIcon.setImage(connectedImageIcon.getImage());
			} else {
				trayIcon.setImage(connectedImageIcon_intra.getImage());
			}
		}
	}

}
