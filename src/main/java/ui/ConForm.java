/*
 * Builds a preferences window that edits a working copy of a Configuration through three tabs of
 * spinners and an IP combo box, then commits the copy when Apply is pressed. The constructor first
 * copies the passed configuration into new_conf and seeds every spinner model from that copy. The
 * Apply listener writes each widget back into new_conf, asks configuration.require_reboot whether
 * a restart dialog is needed, and then copies, stores and possibly exits. Cancel discards edits by
 * re-copying the live configuration. initConf must run after every component is added so that pack
 * measures the final layout.
 */
package ui;

import core.Configuration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

/**
 * Preferences window
 */

public class ConForm extends JFrame {

   /**
    * Live configuration shared with the caller; it changes only through copy_conf in the Apply
    * listener.
    */
   private Configuration configuration;
   /**
    * Working copy the widgets are seeded from and Apply writes into; it is replaced with a fresh
    * copy of configuration after every commit or cancel, so stale edits never carry over.
    */
   private Configuration new_conf;
   /**
    * Content pane, kept as a field because the Apply listener also uses it as the parent of its
    * dialogs.
    */
   private Container c;
   /**
    * Passed to storeFile whenever the configuration is written out.
    */
   private Logger logger;
   /**
    * Supplies every visible string except the success dialog's text; getString throws
    * MissingResourceException for an absent key, so each key used below must exist in the bundle.
    */
   private ResourceBundle message;


   /**
    * Constructor
    */
    public ConForm (	Configuration conf)
     {

      // The window is sized once by pack in initConf and cannot be resized afterwards.
      setResizable(false);

      configuration = conf;
      // The copy is made before any widget reads values, so editing never touches the live
      // configuration until Apply commits.
      new_conf = new Configuration(configuration);

      message = configuration.getResourceBundle();
      setLocale(configuration.getLocale());

        // Logger
       logger = Logger.getLogger("pCDN."+"peergui"+"."+"ConForm");
        
      // Create a panel
      JPanel panel = new JPanel();

      // Create the tab pages
      JTabbedPane tabpane = new JTabbedPane();

      // Icons come from the classpath under /resources; the second argument becomes the icon's
      // description.
      ImageIcon clientIcon = new ImageIcon( getClass().getResource("/resources/server.png"),
                                             message.getString("ConForm_Client"));
      ImageIcon connectionIcon = new ImageIcon(getClass().getResource("/resources/connection.png"), 
                                             message.getString("ConForm_Connection"));
      ImageIcon resourceIcon = new ImageIcon(getClass().getResource("/resources/resource.png"),
                                             message.getString("ConForm_Resource"));

      JComponent cl_panel1 = new JPanel();
      // Tabs appear in insertion order: Client, Connection, Resource.
      tabpane.addTab(message.getString("ConForm_Client"),clientIcon,cl_panel1);

      JComponent co_panel2 = new JPanel();
      tabpane.addTab(message.getString("ConForm_Connection"),connectionIcon,co_panel2);

      JComponent cp_panel3 = new JPanel();
      tabpane.addTab(message.getString("ConForm_Resource"),resourceIcon,cp_panel3);

      // create sub panels in Connection and Computer Resources
      JComponent co_panel2_sub1 = new JPanel();
      JComponent co_panel2_sub2 = new JPanel();
      JComponent cp_panel3_sub1 = new JPanel();
      JComponent cp_panel3_sub2 = new JPanel();

      // set title and icons
      co_panel2_sub1.setBorder(new TitledIconBorder(
			    "  " + message.getString("ConForm_Download"), 
                            new ImageIcon(getClass().getResource("/resources/download.png"), 
					  message.getString("ConForm_Download"))));
      co_panel2_sub2.setBorder(new TitledIconBorder(
			    "  " + message.getString("ConForm_Upload"), 
                            new ImageIcon(getClass().getResource("/resources/upload.png"),
					  message.getString("ConForm_Upload"))));
      cp_panel3_sub1.setBorder(new TitledIconBorder(
			    "  " + message.getString("ConForm_System"), 
                            new ImageIcon(getClass().getResource("/resources/system.png"),
				          message.getString("ConForm_System"))));
      cp_panel3_sub2.setBorder(new TitledIconBorder(
			    "  " + message.getString("ConForm_UI"), 
                            new ImageIcon(getClass().getResource("/resources/ui.png"),
					  message.getString("ConForm_UI"))));

      // Each tab stacks its two bordered sub-panels in one column: download occupies grid rows 0
      // to 5 (gridheight 6) and upload rows 6 to 7, mirroring their six and two spinner rows.
      co_panel2.setLayout(new GridBagLayout());
      cp_panel3.setLayout(new GridBagLayout());
      // One constraints object is reused for all four adds; GridBagLayout clones the constraints
      // on each add, so later changes do not affect panels already added, but every field that
      // differs must be reset before the next add.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor  = GridBagConstraints.CENTER;
      gbc.fill    = GridBagConstraints.HORIZONTAL;
      gbc.gridx   = 0;
      gbc.gridy   = 0;
      gbc.gridwidth  = 1;
      gbc.gridheight = 6;
      co_panel2.add(co_panel2_sub1,gbc);
      gbc.gridx   = 0;
      gbc.gridy   = 6;
      gbc.gridwidth  = 1;
      gbc.gridheight = 2;
      co_panel2.add(co_panel2_sub2,gbc);

      // Resource tab: system panel at rows 0 to 1 and UI panel at rows 2 to 3; anchor and fill
      // still carry over from the values set above.
      gbc.gridx   = 0;
      gbc.gridy   = 0;
      gbc.gridwidth  = 1;
      gbc.gridheight = 2;
      cp_panel3.add(cp_panel3_sub1,gbc);
      gbc.gridx   = 0;
      gbc.gridy   = 2;
      gbc.gridwidth  = 1;
      gbc.gridheight = 2;
      cp_panel3.add(cp_panel3_sub2,gbc);

      // With more tabs than fit, the tab row scrolls instead of wrapping onto several lines.
      tabpane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

      panel.add(tabpane);


	// bottom
        JPanel p = new JPanel();

	JButton b_apply = new JButton(message.getString("ConForm_Apply"));
	JButton b_cancel = new JButton(message.getString("ConForm_Cancel"));

	p.setLayout( new FlowLayout(FlowLayout.CENTER) );
	p.add(b_apply);
	p.add(b_cancel);

        // Pressing Enter anywhere in the window triggers Apply.
        getRootPane().setDefaultButton(b_apply); // default button

        c = this.getContentPane();

	setTitle(message.getString("ConForm_Title"));
        // set Icon for this window
        Image im = new ImageIcon(getClass().getResource("/resources/preferences.png"), "Preferences").getImage();
        this.setIconImage(im);

        // Tabs fill the centre and the Apply and Cancel row sits along the bottom.
        c.setLayout(new BorderLayout());
        c.add(panel,  BorderLayout.CENTER);
        c.add(BorderLayout.SOUTH, p);


	// Client-tab, address (generated in this constructor)

        JLabel l_1 = new JLabel(message.getString("ConForm_Port"));
	// SpinnerNumberModel rejects a starting value outside its minimum and maximum with
	// IllegalArgumentException, so the stored port must lie in 1 to 65535 or the window fails to
	// open; the same holds for every spinner below.
	SpinnerNumberModel sp_model_1_3 = new SpinnerNumberModel(	
							new_conf.getInteger(Configuration.CLIENT_PORT),
							1,
							65535,
							1);
	JSpinner tab_1_sp_3 = new JSpinner(sp_model_1_3);

	JLabel l_ip = new JLabel(message.getString("ConForm_IP"));

	// find all active IPs
	Vector avstrings = new Vector();
	// Counts only addresses that pass the filter, so it always equals the index the next accepted
	// address gets in avstrings.
	int av_count = 0;  //# of listed addresses
	// Stays 0 when no address matches the stored preference, so the first listed address is
	// selected by default.
	int avsel = 0;  //pre-select what user last had
	try {
		// Walks every interface and every address on it, keeping only usable IPv4 addresses.
		for ( Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); )
                {
			for (Enumeration addresses = (((NetworkInterface)interfaces.nextElement()).getInetAddresses()); addresses.hasMoreElements(); )
			{
				InetAddress a = (InetAddress)addresses.nextElement();
				// Loopback, multicast and IPv6 addresses are skipped and take no index.
				if (a.isLoopbackAddress() || a.isMulticastAddress() || !(a instanceof Inet4Address))
				{
					continue;
				}
				avstrings.addElement(a.toString().replaceAll("/",""));

				//preselect last one
				String lc = new_conf.getString(Configuration.PREFERRED_CLIENT_IP);
				// A null preference means nothing was stored, so no address is pre-selected beyond
				// index 0.
				if (lc != null) {
					if (lc.equals(a.toString().replaceAll("/",""))) {
						avsel = av_count;
					}
				}
				// Incremented after the comparison so that avsel receives the index of the element
				// just added; for example, a match on the third kept address sets avsel to 2.
				av_count++;
			}
		}
	} catch (Exception e) {
		// NetworkInterface.getNetworkInterfaces can throw SocketException; the error is printed
		// and the combo shows whatever addresses were collected before the failure.
		e.printStackTrace();
	}

        JComboBox tab_1_combo = new JComboBox(avstrings);
	// setSelectedIndex(0) on an empty combo throws IllegalArgumentException, hence the guard; with
	// no addresses nothing is selected and Apply stores null as the preferred IP.
	if (!avstrings.isEmpty()) {
		tab_1_combo.setSelectedIndex(avsel);
	}

	cl_panel1.add(l_ip);
	cl_panel1.add(tab_1_combo);


	// handle invisible GUI stuff
        JLabel hid1 = new JLabel("");
        JLabel hid2 = new JLabel("");
        JLabel hid3 = new JLabel("");
        JLabel hid4 = new JLabel("");
        JLabel hid5 = new JLabel("");
        JLabel hid6 = new JLabel("");
        JLabel hid7 = new JLabel("");
        JLabel hid8 = new JLabel("");
        JLabel hid9 = new JLabel("");
        hid1.setVisible(false);
        hid2.setVisible(false);
        hid3.setVisible(false);
        hid4.setVisible(false);
        hid5.setVisible(false);
        hid6.setVisible(false);
        hid7.setVisible(false);
        hid8.setVisible(false);
        hid9.setVisible(false);

        // A nine-row GridLayout computes its columns as (components + 8) / 9, which is two for the
        // ten components added below; they fill the first five rows, and the preferred height
        // still covers all nine rows.
        cl_panel1.setLayout(new GridLayout(9,2));
        // Adding a component that already has a parent first removes it, so these re-adds move the
        // IP row to the start of the new grid instead of duplicating it.
        cl_panel1.add(l_ip);
        cl_panel1.add(tab_1_combo);
        cl_panel1.add(l_1);
        cl_panel1.add(tab_1_sp_3);
        // the second argument is passed as layout constraint, GridLayout ignores it
        JLabel blank1 = new JLabel("");
        JLabel blank2 = new JLabel("");
        JLabel blank3 = new JLabel("");
        cl_panel1.add(blank1, blank2);
        cl_panel1.add(blank3, hid5);
        cl_panel1.add(hid1, hid6);
        cl_panel1.add(hid2, hid7);
        cl_panel1.add(hid3, hid8);
        cl_panel1.add(hid4, hid9);


	// Connection-tab-1 (download)

        // Items
	JLabel l_2_1 = new JLabel(message.getString("ConForm_Max_Senders"));
	JLabel l_2_2 = new JLabel(message.getString("ConForm_Min_Senders"));
	JLabel l_2_3 = new JLabel(message.getString("ConForm_Retries"));
	JLabel l_2_4 = new JLabel(message.getString("ConForm_Retry_Interval"));
	JLabel l_2_5 = new JLabel(message.getString("ConForm_Time_Out"));
	JLabel l_2_6 = new JLabel(message.getString("ConForm_Min_HTTP_Time"));

        // Spinner
	SpinnerNumberModel sp_model_2_1_1 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MAX_CONN_SERVER),
							1,
							32,
							1);
	// Sender counts range from 1 to 32; the same pattern of label plus bounded spinner repeats for
	// retries (1 to 50), retry interval (1 to 60), timeout (1 to 180) and switchover time (1 to
	// 60).
	JSpinner subtab_2_1_sp_1 = new JSpinner(sp_model_2_1_1);
	SpinnerNumberModel sp_model_2_1_2 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MIN_CONN_SERVER),
							1,
							32,
							1);
	JSpinner subtab_2_1_sp_2 = new JSpinner(sp_model_2_1_2);

	SpinnerNumberModel sp_model_2_1_3 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.NUM_OF_RETRIES),
							1,
							50,
							1);
	JSpinner subtab_2_1_sp_3 = new JSpinner(sp_model_2_1_3);

	SpinnerNumberModel sp_model_2_1_4 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.RETRY_INTERVAL_IN_SEC),
							1,
							60,
							1);
	JSpinner subtab_2_1_sp_4 = new JSpinner(sp_model_2_1_4);

	SpinnerNumberModel sp_model_2_1_5 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.CONN_TIMEOUT_IN_SEC),
							1,
							180,
							1);
	JSpinner subtab_2_1_sp_5 = new JSpinner(sp_model_2_1_5);
	SpinnerNumberModel sp_model_2_1_6 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MIN_HTTP_SWITCHOVER_IN_SEC),
							1,
							60,
							1);
	JSpinner subtab_2_1_sp_6 = new JSpinner(sp_model_2_1_6);

	// GUI
	co_panel2_sub1.setLayout(new GridLayout(6,2));
	co_panel2_sub1.add(l_2_1);
	co_panel2_sub1.add(subtab_2_1_sp_1);
	co_panel2_sub1.add(l_2_2);
	co_panel2_sub1.add(subtab_2_1_sp_2);
	co_panel2_sub1.add(l_2_3);
	co_panel2_sub1.add(subtab_2_1_sp_3);
	co_panel2_sub1.add(l_2_4);
	co_panel2_sub1.add(subtab_2_1_sp_4);
	co_panel2_sub1.add(l_2_5);
	co_panel2_sub1.add(subtab_2_1_sp_5);
	co_panel2_sub1.add(l_2_6);
	co_panel2_sub1.add(subtab_2_1_sp_6);

	// Connection-tab-2 (upload)
	// Upload rate

        // Items
	JLabel l_3_1 = new JLabel(message.getString("ConForm_Max_Rate"));
	JLabel l_3_2 = new JLabel(message.getString("ConForm_Max_Burst_Size"));

        // Spinner
	SpinnerNumberModel sp_model_2_2_1 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MAX_UPLOAD_RATE_IN_KBPS),
							5,
							100000,
							5);
	JSpinner subtab_2_2_sp_1 = new JSpinner(sp_model_2_2_1);
	SpinnerNumberModel sp_model_2_2_2 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MAX_UPLOAD_BURST_SIZE_KB),
							5,
							100000,
							5);
	JSpinner subtab_2_2_sp_2 = new JSpinner(sp_model_2_2_2);

	// GUI
	co_panel2_sub2.setLayout(new GridLayout(2,2));
	co_panel2_sub2.add(l_3_1);
	co_panel2_sub2.add(subtab_2_2_sp_1);
	co_panel2_sub2.add(l_3_2);
	co_panel2_sub2.add(subtab_2_2_sp_2);

	// Computer Resources-tab-1 (system)
	// Usage (Memory, Disk)

        // Items
	JLabel l_4_1 = new JLabel(message.getString("ConForm_Max_Memory_Usage"));
	JLabel l_4_2 = new JLabel(message.getString("ConForm_Max_Disk_Usage"));
        // Spinner
	SpinnerNumberModel sp_model_3_1_1 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MAX_MEM_IN_MB),
							4,
							2048,
							1);
	JSpinner subtab_3_1_sp_1 = new JSpinner(sp_model_3_1_1);
	SpinnerNumberModel sp_model_3_1_2 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.MAX_DISK_IN_MB),
							512,
							16384,
							1);
	JSpinner subtab_3_1_sp_2 = new JSpinner(sp_model_3_1_2);

	// GUI
        JLabel hid_5_1 = new JLabel("");
        JLabel hid_5_2 = new JLabel("");
        JLabel hid_5_3 = new JLabel("");
        JLabel hid_5_4 = new JLabel("");
        JLabel hid_5_5 = new JLabel("");
        JLabel hid_5_6 = new JLabel("");
        JLabel hid_5_7 = new JLabel("");
        JLabel hid_5_8 = new JLabel("");
        hid_5_1.setVisible(false);
        hid_5_2.setVisible(false);
        hid_5_3.setVisible(false);
        hid_5_4.setVisible(false);
        hid_5_5.setVisible(false);
        hid_5_6.setVisible(false);
        hid_5_7.setVisible(false);
        hid_5_8.setVisible(false);

	// Two spinner rows plus two rows of hidden labels fill this 4 by 2 grid. A component can have
	// only one parent, so hid_5_1 to hid_5_4 go here and hid_5_5 to hid_5_8 go to the UI panel.
	cp_panel3_sub1.setLayout(new GridLayout(4,2));
	cp_panel3_sub1.add(l_4_1);
	cp_panel3_sub1.add(subtab_3_1_sp_1);
	cp_panel3_sub1.add(l_4_2);
	cp_panel3_sub1.add(subtab_3_1_sp_2);
        cp_panel3_sub1.add(hid_5_1); cp_panel3_sub1.add(hid_5_3);
        cp_panel3_sub1.add(hid_5_2); cp_panel3_sub1.add(hid_5_4);

	// Computer Resources-tab-2 (ui)

        // Items
	JLabel l_5_1 = new JLabel(message.getString("ConForm_Session_Memory"));
	JLabel l_5_2 = new JLabel(message.getString("ConForm_Session_History"));
        // Spinner
	SpinnerNumberModel sp_model_3_2_1 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.NUM_OF_SESSION_MEMORY),
							1,
							10,
							1);
	JSpinner subtab_3_2_sp_1 = new JSpinner(sp_model_3_2_1);
	SpinnerNumberModel sp_model_3_2_2 = new SpinnerNumberModel(
							new_conf.getInteger(Configuration.NUM_OF_SESSION_HISTORY),
							10,
							10000,
							1);
	JSpinner subtab_3_2_sp_2 = new JSpinner(sp_model_3_2_2);

	// GUI
	cp_panel3_sub2.setLayout(new GridLayout(4,2));
	cp_panel3_sub2.add(l_5_1);
	cp_panel3_sub2.add(subtab_3_2_sp_1);
	cp_panel3_sub2.add(l_5_2);
	cp_panel3_sub2.add(subtab_3_2_sp_2);
        cp_panel3_sub2.add(hid_5_5); cp_panel3_sub2.add(hid_5_7);
        cp_panel3_sub2.add(hid_5_6); cp_panel3_sub2.add(hid_5_8);


        //  Listener for Apply Button
	b_apply.addActionListener (
          new ActionListener() {
            // Reads every spinner's current Number, truncates it to int and stores its decimal
            // text. A port spinner showing 8080 is stored as "8080". All values land in new_conf
            // before require_reboot is consulted.
            public void actionPerformed(ActionEvent e) {
		// get Configuration Items
		new_conf.set(Configuration.CLIENT_PORT, (new Integer(((SpinnerNumberModel)tab_1_sp_3.getModel()).getNumber().intValue())).toString());

		new_conf.set(Configuration.MAX_CONN_SERVER, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_1.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.MIN_CONN_SERVER, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_2.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.NUM_OF_RETRIES, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_3.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.RETRY_INTERVAL_IN_SEC, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_4.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.CONN_TIMEOUT_IN_SEC, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_5.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.MIN_HTTP_SWITCHOVER_IN_SEC, (new Integer(((SpinnerNumberModel)subtab_2_1_sp_6.getModel()).getNumber().intValue())).toString());

		new_conf.set(Configuration.MAX_UPLOAD_RATE_IN_KBPS, (new Integer(((SpinnerNumberModel)subtab_2_2_sp_1.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.MAX_UPLOAD_BURST_SIZE_KB, (new Integer(((SpinnerNumberModel)subtab_2_2_sp_2.getModel()).getNumber().intValue())).toString());

		new_conf.set(Configuration.MAX_MEM_IN_MB, (new Integer(((SpinnerNumberModel)subtab_3_1_sp_1.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.MAX_DISK_IN_MB, (new Integer(((SpinnerNumberModel)subtab_3_1_sp_2.getModel()).getNumber().intValue())).toString());

		new_conf.set(Configuration.NUM_OF_SESSION_MEMORY, (new Integer(((SpinnerNumberModel)subtab_3_2_sp_1.getModel()).getNumber().intValue())).toString());
		new_conf.set(Configuration.NUM_OF_SESSION_HISTORY, (new Integer(((SpinnerNumberModel)subtab_3_2_sp_2.getModel()).getNumber().intValue())).toString());

		// Null when the combo has no addresses.
		new_conf.set(Configuration.PREFERRED_CLIENT_IP, (String) tab_1_combo.getSelectedItem());

              boolean require_reboot;
	      // Compares through the live configuration against the edited copy; the result alone
	      // decides whether the three-way restart dialog or the plain confirmation is shown.
	      require_reboot = configuration.require_reboot(new_conf);


	      if ( require_reboot==true ) {
                              // Closing this dialog with the window control returns CLOSED_OPTION,
                              // which matches no case, so nothing is copied or stored, yet the
                              // window is still disposed below.
                              switch ( JOptionPane.showConfirmDialog(c,
				                  message.getString("ConForm_Pref_Reboot_Message"),
                                                  message.getString("ConForm_Pref_Reboot_Header"),
                                                  JOptionPane.YES_NO_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE) ) {
                                // Reboot
                              case JOptionPane.YES_OPTION :
				// Commit order matters: copy the edits into the live configuration, take a fresh
				// copy so new_conf no longer shares pending edits, then write the file before
				// System.exit ends the JVM, since anything not stored by then is lost.
				configuration.copy_conf(new_conf);
				new_conf = new Configuration(configuration);
				configuration.storeFile( logger);
				System.exit(123);
				break;

                              case JOptionPane.NO_OPTION :
				// Do not reboot, but keep the changes.
				configuration.copy_conf(new_conf);
				new_conf = new Configuration(configuration);
				configuration.storeFile(logger);
				break;

                              case JOptionPane.CANCEL_OPTION :
                                // Drops all edits; the live configuration and the file are left
                                // untouched.
                                new_conf = new Configuration(configuration);
                                break;

                              }
	      } else {
				// No restart needed: commit and store immediately, then confirm with a fixed
				// English message that does not come from the bundle.
				configuration.copy_conf(new_conf);
				new_conf = new Configuration(configuration);
				configuration.storeFile( logger);
			// display message
			JOptionPane.showMessageDialog(c, "Changes are valid and in affect.",
			    "Preferences Updated", JOptionPane.INFORMATION_MESSAGE);

	      }


              // Runs after every branch that returns from the dialogs, including the one that
              // cancels the restart dialog.
              dispose(); // close window

            }
          }
          );

        //  Listener for Cancel Button
	b_cancel.addActionListener (
          new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Cancel never touches configuration; replacing the copy simply forgets the
                // spinner edits.
                new_conf = new Configuration(configuration);
                dispose(); // close window


            }
          }
          );


        // Must stay the last step so pack sizes the window around every tab and button.
        initConf();

    }


    /**
     * Sizes the window to its layout's preferred size and then centres it on the screen, since
     * null is passed as the reference component.
     */
    public void initConf() {

      pack();
      setLocationRelativeTo(null);
    }


} // end of class
