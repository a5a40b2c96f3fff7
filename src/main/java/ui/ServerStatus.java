/*
 * Builds the bottom status strip, which shows the tracker server address, the connection state as
 * a progress bar, control message counts, online time and location. The constructor lays out
 * etched labels and a progress bar, then starts a daemon timer that fires once a second. Each tick
 * posts a refresh to the Swing event thread. That refresh pulls fresh values from the Tracker,
 * rewrites every label and passes the connection state to the Tray icon. paintComponent adds
 * shaded lines along the top and bottom edges.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Tracker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.net.InetSocketAddress;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * Status panel to display the server, connection state, messages
 * sent/received, connection time and location
 * 
 */
class ServerStatus extends JPanel {

	Tracker tracker;
	Tray tray;
	private String server_name = "Server: default.server.com";
	private boolean has_outstanding_msgs = false;
	private int connection_state = 0;
	private int no_sent_msgs = 0;
	private int no_recv_msgs = 0;
	private long conn_time = 0;
	private String city = "";
	private String region = "";
	private String country = "";
	private JLabel serverLabel;
	private JProgressBar connectionBar;
	private JLabel sentLabel;
	private JLabel receivedLabel;
	private JLabel onlineLabel;
	private JLabel locationLabel;
	private Timer timer;
	private ResourceBundle messages;

	public ServerStatus(Configuration configuration, final ConnMgr _connMgr,
			Tray _tray) {

		tracker = _connMgr.getTracker();
		tray = _tray;
		messages = configuration.getResourceBundle();

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(10, 23));

		JPanel cornerPanel = new JPanel(new BorderLayout());
		cornerPanel.add(new JLabel(new AngledLinesWindowsCornerIcon()),
				BorderLayout.SOUTH);
		cornerPanel.setOpaque(false);
		JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
		serverLabel = new JLabel(server_name);
		connectionBar = new JProgressBar(0, 100);
		sentLabel = new JLabel(
				messages.getString("Session_Messages_Sent") + ": "
						+ no_sent_msgs);
		receivedLabel = new JLabel(messages.getString("Session_Messages_Received")
				+ ": " + no_recv_msgs);
		onlineLabel = new JLabel(messages.getString("Session_Online") + ": "
				+ time_to_string(conn_time));
		locationLabel = new JLabel(messages.getString("Session_Location") + ": "
				+ city + "," + region + "," + country);

		serverLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		connectionBar.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		connectionBar.setString(messages.getString("Session_Disconnected"));
		connectionBar.setStringPainted(true);
		sentLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		receivedLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		onlineLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		locationLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		statusPanel.add(serverLabel);
		statusPanel.add(connectionBar);
		statusPanel.add(sentLabel);
		statusPanel.add(receivedLabel);
		statusPanel.add(onlineLabel);
		statusPanel.add(locationLabel);
		statusPanel.setOpaque(false);

		add(cornerPanel, BorderLayout.EAST);
		add(statusPanel, BorderLayout.CENTER);

		setBackground(SystemColor.control);

		// A daemon timer does not keep the JVM alive; the first run is immediate and later runs
		// follow every 1000 ms.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				// Timer ticks run on the timer thread, so Swing components are touched only inside
				// this posted task.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						InetSocketAddress sv_peer_addr = tracker.getPeer()
								.getPubAddr();
						// When the tracker's peer has the same public address as this node, the
						// server is shown as not available instead of an address.
						if (_connMgr.getSelf().getPubAddr()
								.equals(sv_peer_addr)) {
							server_name = String
									.format("<html><FONT COLOR=BLUE><B>"
											+ messages
													.getString("Session_Server")
											+ ":</B></FONT>Not available</html>");
						} else {
							// Same zero-padded dotted format as the peer table, built from the
							// first four address bytes.
							byte[] bytes = sv_peer_addr.getAddress()
									.getAddress();
							int port = sv_peer_addr.getPort();
							server_name = String
									.format("<html><FONT COLOR=BLUE><B>"
											+ messages
													.getString("Session_Server")
											+ ":</B></FONT> %03d.%03d.%03d.%03d:%05d</html>",
											bytes[0] & 0xFF, bytes[1] & 0xFF,
											bytes[2] & 0xFF, bytes[3] & 0xFF,
											port);
						}
						has_outstanding_msgs = tracker.is_outstanding_msg();
						connection_state = tracker.connectionStatus();
						no_sent_msgs = tracker.getSndCtrlMsg();
						no_recv_msgs = tracker.getRcvCtrlMsg();
						conn_time = tracker.getConnTime();
						city = tracker.getCity();
						// Keeps at most ten characters of the city, so a fifteen-character name is
						// cut to its first ten.
						int maxChar = (city.length() < 10) ? city.length() : 10;
						city = city.substring(0, maxChar);
						region = tracker.getRegion();
						country = tracker.getCountry();
						String location = "";
						// An empty city hides the region and country as well and shows Not
						// Available.
						if (city.isEmpty() || city.equals(""))
							location = "Not Available";
						else
							location = city + "," + region + "," + country;
						serverLabel.setText(server_name);
						connectionBar.setForeground(Color.white);
						// State 0 shows an empty bar, state 1 an indeterminate animation, and any
						// other value a full bar with the connected text.
						if (connection_state == 0) {
							connectionBar.setString(messages
									.getString("Session_Disconnected"));
							connectionBar.setIndeterminate(false);
							connectionBar.setValue(connectionBar.getMinimum());
						} else if (connection_state == 1) {
							connectionBar.setString(messages
									.getString("Session_Connecting"));
							connectionBar.setIndeterminate(true);
							connectionBar.setValue(connectionBar.getMinimum());
						} else {
							connectionBar.setString(messages
									.getString("Session_Connected"));
							connectionBar.setIndeterminate(false);
							connectionBar.setValue(connectionBar.getMaximum());
						}
						sentLabel.setText("<html><font color=blue><b>"
								+ messages.getString("Session_Messages_Sent")
								+ ":</b></font> " + no_sent_msgs + "</html>");
						receivedLabel.setText("<html><font color=blue><b>"
								+ messages.getString("Session_Messages_Received")
								+ ":</b></font> " + no_recv_msgs + "</html>");
						onlineLabel.setText("<html><font color=blue><b>"
								+ messages.getString("Session_Online")
								+ ":</b></font> " + time_to_string(conn_time)
								+ "</html>");
						locationLabel.setText("<html><font color=blue><b>"
								+ messages.getString("Session_Location")
								+ ":</b></font> " + location + "</html>");
						// The tray icon gets the same state value on every tick, so it changes
						// along with the bar.
						tray.updateIcon(connection_state);
					}
				});
			}
		}, 0, 1000);
	}

	private String time_to_string(long conn_time) {
		// Converts milliseconds to unpadded h:m:s; 3723500 ms gives 3723 s and the text 1:2:3.
		int total_secs = (int) ((double) conn_time / 1000);
		int hrs = total_secs / 3600;
		total_secs -= hrs * 3600;
		int mins = total_secs / 60;
		total_secs -= mins * 60;
		int secs = total_secs;
		return hrs + ":" + mins + ":" + secs;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// The top four lines fill rows 0 to 3, shading from darker to lighter.
		int y = 0;

		// Draw top four
		g.setColor(new Color(156, 154, 140));
		g.drawLine(0, y, getWidth(), y);
		y++;

		g.setColor(new Color(196, 194, 183));
		g.drawLine(0, y, getWidth(), y);
		y++;

		g.setColor(new Color(218, 215, 201));
		g.drawLine(0, y, getWidth(), y);
		y++;

		g.setColor(new Color(233, 231, 217));
		g.drawLine(0, y, getWidth(), y);

		// The bottom three lines take rows height-3, height-2 and height-1.
		y = getHeight() - 3;

		// Draw bottom three
		g.setColor(new Color(233, 232, 218));
		g.drawLine(0, y, getWidth(), y);
		y++;

		g.setColor(new Color(233, 231, 216));
		g.drawLine(0, y, getWidth(), y);
		y = getHeight() - 1;

		g.setColor(new Color(221, 221, 220));
		g.drawLine(0, y, getWidth(), y);

	}
}
