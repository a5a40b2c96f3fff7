/*
 * Lets the user correct the city, region and country the tracker holds for this peer. The
 * constructor builds a small fixed-size window and prefills its fields from the tracker, reached
 * through ConnMgr. A click on the Update button checks the input, then sends an UpdateIPGeoLocMsg
 * naming the tracker's own peer and hides the window.
 */
package ui;

import core.Configuration;
import core.ConnMgr;
import core.Tracker;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.FileId;
import util.Peer;
import util.msg.UpdateIPGeoLocMsg;

@SuppressWarnings("serial")
public class UpdateLocationFrame extends JFrame {

    /**
     * Three rows of label and field, for city, region and country. The latitude and longitude
     * widgets exist but are hidden and never added to the panel.
     */
    private GridLayout gridLayout = new GridLayout(3, 2);
    private JTextField CityText = new JTextField();
    private JTextField CountryText = new JTextField();
    private JTextField LatitudeText = new JTextField(); 
    private JTextField LongitudeText = new JTextField(); 
    private JTextField RegionText = new JTextField();  
    private JButton UpdateButton = new JButton();
    private JLabel cityLabel = new JLabel();
    private JLabel regionLabel = new JLabel();
    private JLabel countryLabel = new JLabel();
    private JLabel latitudeLabel = new JLabel();
    private JLabel longitudeLabel = new JLabel();
    Tracker tracker;
    private ConnMgr connMgr;
    private Configuration configuration;
    private ResourceBundle messages;
    
    /**
     * Constructs the frame.
     */
    public UpdateLocationFrame(Configuration configuration, ConnMgr connMgr) {
    	this.connMgr = connMgr;
    	this.configuration = configuration; 
    	messages = this.configuration.getResourceBundle();
        // disable resize & maximize
        setResizable(false);
        setTitle(messages.getString("UpdateLocation_Title"));
        // add Components of UpdateLocationFrame to content pane of JFrame
        addComponentsToPane(this.getContentPane());     
        
        // Fixed at 320 by 125 pixels, set after the components are added, with resizing turned
        // off.
        setSize(new Dimension(320,125));
        setIconImage(new ImageIcon(getClass().getResource("/resources/globe.gif")).getImage());

        setLocationRelativeTo(null);
    }

    /**
     * Adds Components to content pane.
     * @param contentPane Contains content panel
     */
    private void addComponentsToPane(final Container contentPane) {
        final JPanel fieldsPanel = new JPanel();
        cityLabel.setText("\t"+messages.getString("UpdateLocation_City"));
        // The two-character hint in these labels matches the check in UpdateButtonMouseClicked.
        regionLabel.setText("\t"+messages.getString("UpdateLocation_Region")+" (2 characters)");
        countryLabel.setText("\t"+messages.getString("UpdateLocation_Country")+" (2 characters)"); 
        latitudeLabel.setText("\t"+messages.getString("UpdateLocation_Latitude")); 
        longitudeLabel.setText("\t"+messages.getString("UpdateLocation_Longitude")); 
        UpdateButton.setText(messages.getString("UpdateLocation_Update"));	
        
        fieldsPanel.setLayout(gridLayout);
        fieldsPanel.add(cityLabel);
        fieldsPanel.add(CityText);
        fieldsPanel.add(regionLabel);
        fieldsPanel.add(RegionText);
        fieldsPanel.add(countryLabel);
        fieldsPanel.add(CountryText);
        
        latitudeLabel.setVisible(false);
        longitudeLabel.setVisible(false);
        LongitudeText.setVisible(false);
        LatitudeText.setVisible(false);
        
        /**
         * Get the city, region and country for a peer from the tracker
         */
        CityText.setText(connMgr.getTracker().getCity());
        RegionText.setText(connMgr.getTracker().getRegion());
        CountryText.setText(connMgr.getTracker().getCountry());
        
        contentPane.add(fieldsPanel, BorderLayout.CENTER);
        contentPane.add(UpdateButton, BorderLayout.SOUTH);
        
        /**
         * listen mouse event to update
         * the location
         */
        UpdateButton.addMouseListener(
        		new MouseAdapter() {
        			// Attached as a mouse listener, so only mouse clicks on the button start the
        			// update.
        			public void mouseClicked(MouseEvent evt) {
        				UpdateButtonMouseClicked(evt);
        			}
        		});
        	
    }

    /**
     * Process mouse click event 
     * on "Update" button
     * @param evt the mouse event
     */
    private void UpdateButtonMouseClicked(MouseEvent evt) {
    	
    	// Region and country must each be exactly two characters after trimming: ' ca ' passes and
    	// 'cal' fails. The city may be empty.
    	if(RegionText.getText().trim().length() == 2 && CountryText.getText().trim().length() == 2){
        	
                /**
                 * Create an UpdateIPGeoLocMsg object
                 * and send it to the tracker
                 */
                tracker = connMgr.getTracker();
            	// The tracker is fetched again at click time and stored in the tracker field; its
            	// own peer is the sender named in the message.
            	Peer peer = tracker.getPeer();
            	FileId fileId = new FileId();
            	String city = CityText.getText().trim();
            	String region = RegionText.getText().trim();
            	String country = CountryText.getText().trim();
            	
            	// Latitude and longitude are sent as 0 because their fields are hidden.
            	UpdateIPGeoLocMsg msg = new UpdateIPGeoLocMsg(peer, fileId, city, region, country, 0.0F, 0.0F );
            	tracker.sendUpdateGeolocation(msg);
            	// The notice appears after the send call returns; the frame is then hidden, not
            	// disposed, so it can be shown again.
            	JOptionPane.showMessageDialog(null, messages.getString("UpdateLocation_Request"));
            	setVisible(false);
        }
        else {
        	// On bad input the frame stays open with the values as typed.
        	JOptionPane.showMessageDialog(null, messages.getString("UpdateLocation_Message"));
        }	
    }
    
}
