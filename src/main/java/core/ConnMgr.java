package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import ui.History;
import ui.PeerItem;
import ui.SessionItem;

import util.FileId;
import util.InetLister;
import util.Peer;
import util.monitor.TrafficMonitor;
import util.msg.CloseMsg;
import util.msg.ConnMsg;
import util.msg.DataMsg;
import util.msg.HeartBeatMsg;
import util.msg.JoinAckMsg;
import util.msg.LeaveAckMsg;
import util.msg.Msg;
import util.msg.NATConnMsg;
import util.msg.ResponseMsg;
import util.msg.ScheduleMsg;
import util.msg.StatAckMsg;
import util.msg.StatMsg;
import util.msg.UpdateIPGeoLocMsg_Ack;
import util.msg.UpdateMsg;

public class ConnMgr implements Runnable 
{
	// Port numbers used by socket connections
	private int 				serverPort;
	private int					ext_port = -1;
	// Map containing current out sessions.
	private Map<FileId,OutSession> outSsn;
	// Map containing current in sessions.
	private Map<FileId,InSession> inSsn;

	private Map<FileId,DlSession> dlSsn;
	// Main core
	private Core				core;
	// Own peer.
	public Peer					self;
	// Tracker module to this tracker.
	private Tracker				tracker;
	// Flag set to true when quitting. Used in all threads.
	private boolean				isDone = false;
	// The house keeping thread to keep session state up to date.
	private Thread				hkThread;
	// The daemon that reads incoming connections.
	private TCPDaemon			tcpDaemon;
	// UDP always-on connection.
	private UDPDaemon			udpDaemon;
	private Thread				tcpDaemonThread;
	private Thread				udpDaemonThread;
	// Configuration information.
	private Configuration		configuration;
	// Logging.
	private Logger				logger;
	// Flags to control network behavior.
	private boolean				uPNP_OK;
	private boolean				plab;
	private boolean 			intranet;
	// The probing module
	Probe 						probe;
	// Session table models
	private SessionTableModel inSessionTableModel;
	private SessionTableModel outSessionTableModel;
	// History of sessions
	private History inHistory;
	private History outHistory;
	/**
	 * Constructor
	 */

	public ConnMgr(Configuration configuration, Core core, DiskMgr diskmgr, boolean plab, boolean intranet)
	{
		// Get configuration info.
		
		this.configuration = configuration;
		this.core = core;
		this.plab = plab;
		this.intranet = intranet;
		int clientPort = configuration.getInteger(Configuration.CLIENT_PORT);
		// Logger
		logger = Logger.getLogger("pCDN.peer.ConnMgr");
		// Creates empty hashtables for sessions.
		outSsn = Collections.synchronizedMap(new HashMap<FileId,OutSession>());
		inSsn = Collections.synchronizedMap(new HashMap<FileId,InSession>());
		dlSsn = Collections.synchronizedMap(new HashMap<FileId,DlSession>());
		// Finds a free port for the TCP and UDP server sockets.
		ServerSocket serverSocket = null;
		DatagramSocket datagramSocket = null;
		serverPort = clientPort;
		
		// Binds TCP and UDP to the same port number because self advertises serverPort for both.
		// If only the ServerSocket binds, it is closed again so both sockets move to the next port
		// together, e.g. CLIENT_PORT 6000 busy for UDP gives 6001 for both.
		while (serverSocket == null || datagramSocket == null)
		{
			try
			{
				serverSocket = new ServerSocket(serverPort);
				datagramSocket = new DatagramSocket(serverPort);
			}
			catch (IOException e)
			{
				logger.info("Server port is in use: " + e);
		    	try
		    	{
		    		if (serverSocket != null)
		    		{
		    			serverSocket.close();
		    			serverSocket = null;
		    		}
		    	}
		    	catch (IOException ee)
		    	{
		    	}
	    		if (datagramSocket != null)
	    		{
	    			datagramSocket.close();
	    			datagramSocket = null;
	    		}
	    		serverPort++;
			}	
		}
		
		// Determine own peer address and set up the tracker module.
		self = null;
		tracker = null;

		uPNP_OK = false;

		try
		{	
			InetAddress ip;
			
			if (null == this.configuration.getString(Configuration.PREFERRED_CLIENT_IP))
				ip = InetLister.getLocalIP();
			else
			{
				ip = InetAddress.getByName(this.configuration.getIp(Configuration.PREFERRED_CLIENT_IP));
				if (false == InetLister.check(ip))
					ip = InetLister.getLocalIP();
			}
			
			// Configure the uPNP interface.
			
			if (false == intranet)
			{
				PortForwarder.discover(logger);
				PortForwarder.map_udp(ip.getHostAddress(), serverPort, PingSocket.PROBE_PORT, logger);
				ext_port = PortForwarder.map(ip.getHostAddress(), serverPort, logger);
			}
			
			// -1 means no mapping was made, either in intranet mode or because map() failed. The
			// external port then equals the internal one, and uPNP_OK stays false.
			if (ext_port == -1)
			{
				logger.info("Unable (or no need) to configure uPNP with internal port number: " + serverPort);
				ext_port = serverPort;
			}
			else
			{
				logger.info("uPNP is configured with internal port number: " + serverPort + " and external port number: " + ext_port);
				uPNP_OK = true;
			}
			
			// Obtain the IP address of the Tcp Address and Udp address
			self		= new Peer(new InetSocketAddress(ip, serverPort), new InetSocketAddress(ip, serverPort), new InetSocketAddress(ip,ext_port));
			logger.info("My peer address=" + self);

			Vector<Peer> trackerList = getTrackerListFromURL();
			
			// Create the Tracker module.
			tracker = new Tracker(inSsn, this, this.core, diskmgr, this.configuration, plab, trackerList, self); 
			probe = new Probe(self, tracker, logger, plab);
			tracker.registerProbe(probe);
			
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
			logger.warning("Unable to generate our (or tracker's) Id: " + e);
		} catch (Exception e) {
			e.printStackTrace();
			logger.warning("Unable to create the probe module: " + e);
		}  
		
		// Spawn off the TCP listening server daemon.
		tcpDaemonThread		= new Thread(tcpDaemon = new TCPDaemon(serverSocket));
		tcpDaemonThread.start();
		
		// Spawn off the UDP message server daemon.
		udpDaemonThread 	= new Thread(udpDaemon = new UDPDaemon(datagramSocket));
		udpDaemonThread.start();
		
		// Join the tracker.
		if (tracker != null)
			tracker.join();
		// Report our start-up status to the tracker
		String peerid = configuration.getString(Configuration.PEERID);
		StatMsg statMsg = new StatMsg(getSelf(), StatMsg.TYPE_UPNP, PortForwarder.toString(uPNP_OK, ext_port), peerid);
		sendTrackerStatMsg(statMsg);
		// Spawn off the house keeping thread.
		hkThread	= new Thread(this);

		// History 
		// INBOUND, download history
		inHistory = new History(this.configuration, "download_history.dat", 2);

		// INBOUND, download active
		inSessionTableModel = new SessionTableModel(this.configuration, 2, getInHistoryTableModel());

		//OutFileHistory
		outHistory = new History(this.configuration, "upload_history.dat", 1);

		// OUTBOUND
		outSessionTableModel = new SessionTableModel(this.configuration, 1, getOutHistoryTableModel());
	}

	public Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Expects a body like "a:1;b:2". Entries without ':' are skipped, and an entry whose host or
	 * port cannot be parsed is logged and skipped. On any failure the result is an empty Vector,
	 * never null.
	 */
	public Vector<Peer> getTrackerListFromURL() {
	
		String listurl = configuration.getString(Configuration.TRACKERLIST_URL);
		
		InputStreamReader in = null;
		HttpURLConnection conn = null;

		Vector<Peer> trackerlist = new Vector<Peer>();
		
		try 
		{
			URL url = new URL(listurl); 
			System.out.println("Trying to connect to " + listurl);
			conn = (HttpURLConnection) url.openConnection();
		// Any status other than 200 leaves the list empty.
		if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				System.out.println("Failed to connect..");
			}
			else
			{
				System.out.println("Connected..");
				in = new InputStreamReader(conn.getInputStream());
	
				// print response to stdout and parse it at the same time...
				int c;
				String str="";
				
				while( ( c = in.read())  !=  -1)
				{
					str += ""+(char)c;
				}
				in.close();
				str = str.trim();
				System.out.println("Trackerlist=" + str);
				// parse them and build a list of IP:PORT
			    StringTokenizer tokenizer = new StringTokenizer(str, ";");

			    String ip = "";
			    String port = "";

			    while (tokenizer.hasMoreTokens())
			    {
			    	String trackerinfo = tokenizer.nextToken().trim();
			    	// The entry is split at its first ':' into host and port.
			    	if(!trackerinfo.equals("") && (trackerinfo.indexOf(':') != -1))
				    {
			    		port = trackerinfo.substring(trackerinfo.indexOf(':')+1);
			    		ip = trackerinfo.substring(0,trackerinfo.indexOf(':'));
			    		try
			    		{
			    			trackerlist.add(new Peer(InetAddress.getByName(ip), Integer.parseInt(port)));

			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    		}
				    }
			    }
			    
			 
			}
				
		} catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
			if (conn != null)
				conn.disconnect();
		}

		return trackerlist;
	}

	public void hkStart()
	{
		hkThread.start();
	}
	
	/**
	 * Method to enqueue a UDP outbound msg.
	 * 
	 * @param msg Msg to send to the UDP socket.
	 * @param dstPeer Destination peer.
	 */
	public void sendUDPMsg(Msg msg, Peer dstPeer, TrafficMonitor monitor)
	{
		if (udpDaemon != null)
		{
			System.out.println("sending msg " + msg);
			udpDaemon.send(msg, dstPeer, monitor);
		}
		else
		{
			System.out.println("could not find udp");
			logger.info("Unable to find the udp daemon instance for msg: " + msg);
		}
	}
	
	/**
	 * Handler for all Msgs received by the 
	 * Connection Manager module. Msgs can be either
	 * requests for establishing an outbound 
	 * connection to this peer, or Msgs from other peers
	 * containing dyadic data (like status/sync msgs).
	 * @param msg
	 * @param writer
	 * @param reader
	 * @param connection
	 * @throws Exception
	 */
	public void procMsg(Msg msg, OutputStream writer, InputStream reader, Socket connection) throws Exception
	{
		
		System.out.println("Now in procMsg..");
		// A ConnMsg that arrives with a full stream triple hands its socket and streams to a
		// session and returns before the close block. From UDP the triple is null, so it only
		// falls through to the close block, which then has nothing to close.
		if (((msg instanceof ConnMsg) && ((ConnMsg) msg).getCommand() == ConnMsg.FORWARD))
		// ConnectNotify Msg from another peer.
		{
			if (writer != null && reader != null && connection != null) {
				// Connect Notify Msg: process this outgoing connection
				procConnMsg(msg, writer, reader, connection);
				// writer, reader and connection are automatically added into OutSession table
				// so they should _not_ be closed. 
				return;	// return here
			}
		}
		else 
		if ((msg instanceof ConnMsg) && ((ConnMsg) msg).getCommand() == ConnMsg.REVERSE)
		// Backup notify Msg from the tracker.
		{
			if (writer != null && reader != null && connection != null) {
				// Backup notify Msg from the tracker: process this incoming connection
				procRevConnMsg(msg, writer, reader, connection);
				// writer, reader and connection are automatically added into InSession table
				// so they should _not_ be closed. 
				return;
			}
		}
		else
		if ((msg instanceof HeartBeatMsg) ||
			(msg instanceof JoinAckMsg) ||
			(msg instanceof ResponseMsg) ||	
			(msg instanceof LeaveAckMsg) ||
			(msg instanceof StatAckMsg) || 
			(msg instanceof UpdateIPGeoLocMsg_Ack) ||
			((msg instanceof NATConnMsg) && (((NATConnMsg) msg).getCommand() == NATConnMsg.CONN_REVERSAL_RELAY)))
		{
			System.out.println("Processing a message..");
			tracker.procCtrlMsg(msg);
		}
		else
		// Control msgs from Receiver to Sender
		if (((msg instanceof CloseMsg) && ((CloseMsg) msg).getReasonCode() == CloseMsg.COMPLETED) || 
			(msg instanceof ScheduleMsg))
		{
			procR2SCtrlMsg(msg);
		}
		else
		// Control msgs from Sender to Receiver 
		if (((msg instanceof CloseMsg) && ((CloseMsg) msg).getReasonCode() == CloseMsg.CONTENT_NOT_AVAILABLE) ||
				(msg instanceof DataMsg))
		{
			procS2RCtrlMsg(msg);
		}
		else
		{
			Peer pr;
			FileId f;
			pr = msg.getReqPeer();
			f = msg.getReqMedia();
			logger.info("Msg: " + msg + " from: " + pr.toString() + " regarding file: " + f.toString() + " is discarded by ConnMgr.procMsg().");
		}
		// Every other message is one-shot: after handling, the TCP connection that carried it is
		// closed here.
		if (writer != null) {
			writer.flush();
			writer.close();
		}
		if (reader != null) {
			reader.close();
		}
		if (connection != null) {
			connection.close();
		}
	}
	
	/**
	 * Method to process an outgoing ConnMsg from a peer.
	 * @param msg The Msg to be processed.
	 * @param connection The socket where the Msg was received.
	 */
	public void procConnMsg(Msg msg, OutputStream out, InputStream in, Socket connection)
	{
		ConnMsg cMsg = (ConnMsg) msg;
		addOutConnection(cMsg.getReqPeer(), cMsg.getReqMedia(), out, in, connection);
	}

	/**
	 * Method to add a requesting peer to the OutSession of a media file,
	 * creating the OutSession if needed.
	 * 
	 * @param reqPeer Requesting peer to be added.
	 * @param reqMedia Media requested.
	 * @param out The OutputStream
	 * @param in The InputStream
	 * @param connection The socket
	 */
	public void addOutConnection(Peer reqPeer, FileId reqMedia, OutputStream out, InputStream in, Socket connection)
	{
		// The check, creation and insert all run under the outSsn lock, so two ConnMsgs for the
		// same media cannot each create an OutSession.
		synchronized(outSsn)
		{
			OutSession ser = null;
			// Check if there is already an out session for this file.
			if (outSsn.containsKey(reqMedia))
			{
				ser = outSsn.get(reqMedia);
				if (ser != null)
				{
					// A second connection from a peer already being served is closed, and the
					// existing RcvPeer is kept.
					if (ser.containsPeer(reqPeer))
					{
						// Duplicated connection request, close and ignore this request. 
						try
						{
							if (out != null)
							{
								out.flush();
								out.close();
							}
							if (in != null)
							{
								in.close();
							}
							if (connection != null)
							{
								connection.close();
							}
						}
						catch(IOException e)
						{
							logger.info("Unable to close a duplicated connection: " + e);
						}
						return;
					}
				}
			}
			BufMgr buf = null;
			// If this peer not already being served create a OutSession to manage it.
			if (ser == null)
			{
				// Create new OutSession.
				buf = core.findBufMgr(reqMedia);
				// With no BufMgr, or one still initializing, the request cannot be served, so the
				// connection is closed.
				if (buf == null || (false == buf.isReady()))
				{
					// Here we should close the connection, since either 1) we do not have the buf manager, or 
					// 2) the bufMgr/fileMgr initialization is incomplete. 
					logger.info("Unable to initialize bufMgr/fileMgr, close the connection.");
					try
					{
						if (out != null)
						{
							out.flush();
							out.close();
						}
						if (in != null)
						{
							in.close();
						}
						if (connection != null)
						{
							connection.close();
						}
					}
					catch(IOException e)
					{
						logger.info("Unable to close a connection for a non-existing media file: " + e);
					}
					// The in-use count taken with this BufMgr is given back, because no OutSession
					// will hold it.
					if (buf != null)
					{
						buf.dec_in_use();
					}	
					return;
				}
				// The session is put into outSsn before the lock is released, so a second request
				// for this media finds it.
				ser = new OutSession(reqMedia, buf, this, plab);
				//avoid two threads create the same OutSession
				outSsn.put(reqMedia, ser);

			}
			// Insert new RcvPeer to the OutSession list.
			ser.addPeer(reqPeer, new RcvPeer(reqPeer, out, in, connection, ser, this, this.configuration));
		}
	}
	
	/**
	 * Method to process a incoming Rev ConnMsg from the tracker.
	 * @param msg The Msg to be processed.
	 * @param connection The socket where the Msg was received.
	 */
	public void procRevConnMsg(Msg msg, OutputStream out, InputStream in, Socket connection)
	{
		addInConnection(msg.getReqPeer(), msg.getReqMedia(), out, in, connection);
	}
	
	/**
	 * Method to add a new InSession that receive data from a BKUP peer. 
	 * 
	 * @param reqPeer Requesting peer to be added.
	 * @param reqMedia Media requested.
	 * @param out The OutputStream
	 * @param in The InputStream
	 * @param connection The socket
	 */
	public void addInConnection(Peer reqPeer, FileId reqMedia, OutputStream out, InputStream in, Socket connection)
	{
		// An inbound connection is kept only if an InSession for the media exists and the sender
		// is one of its backup peers. The connection then promotes that peer, and every other
		// connection is closed.
		synchronized(inSsn)
		{
			InSession rcv = null;
		
			// Check if there is already an in session for this file.
			if (inSsn.containsKey(reqMedia))
			{
				rcv = inSsn.get(reqMedia);
			}
			if (rcv != null)
			{
				// We have an in-session, just set up the connection and tell the InSession obj. 
				SndPeer sp = rcv.getBkupPeer(reqPeer); 
				// Only a peer already listed as a backup for this session can supply the
				// connection.
				if (sp != null)
				{
					sp.connsetup(out, in, connection, rcv);
					rcv.promotePeer(sp);
					return;
				}
			}
			try
			{
				// close the connection, we do not have a matching SndPeer Object.
				if (out != null)
				{
					out.flush();
					out.close();
				}
				if (in != null)
				{
					in.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch(IOException e)
			{
				logger.info("Unable to find interested inSession: " + e);
			}	
			return; 
		}
	}
	/**
	 * Method to handle control msgs from Receiver to Sender.
	 * 
	 * @param msg
	 */
	public void procR2SCtrlMsg(Msg msg)
	{
		Peer pr;
		FileId f;
		OutSession ser;
		
		pr = msg.getReqPeer();
		f = msg.getReqMedia();
		synchronized(outSsn)
		{
			// A message for media with no OutSession is logged and dropped.
			if (outSsn.containsKey(f))
			{
				ser = outSsn.get(f); 
				ser.procCtrlMsg(msg);
			}
			else
			{
				logger.info("Msg from: " + pr.toString() + " regarding file: " + f.toString() + " is discarded by ConnMgr.procR2SCtrlMsg().");
			}
		}	
	}
	
	/**
	 * Method to handle control msgs from Sender to Receiver.
	 * 
	 * @param msg
	 */
	public void procS2RCtrlMsg(Msg msg)
	{
		Peer pr;
		FileId f;
		InSession rcv;
		
		pr = msg.getReqPeer();
		f = msg.getReqMedia();
		synchronized(inSsn)
		{
			if (inSsn.containsKey(f))
			{
				rcv = inSsn.get(f); 
				rcv.procCtrlMsg(msg);
			}
			else
			{
				logger.info("Msg from: " + pr.toString() + " regarding file: " + f.toString() + " is discarded by ConnMgr.procS2RCtrlMsg().");
			}
		}	
	}
	
	/**
	 * Method to run the house keeping thread for the 
	 * connection manager.
	 */
	public void run()
	{
		long lastTrackerUpdate = 0;
		
		while (!isDone)
		{
			// Download sessions
			synchronized(inSsn)
			{
				// one check a pass, so that every session sends its update
				long lastUpdatePass = lastTrackerUpdate;
				// Every session in this pass is checked against the time the pass started, not
				// against lastTrackerUpdate. That way all unfinished sessions send an update
				// together rather than only the first one. On the first pass the value is 0, so
				// they all send at once.
				InSession[] inSession = inSsn.values().toArray(new InSession[inSsn.size()]);
				for (int i = 0; i < inSession.length; i++)
				{
					inSession[i].chkInactPeers();
					// switch to download
					if (false == inSession[i].isFinished())
				   		inSession[i].switchToDownload();
					// send an update to the tracker every 10 minutes
					if (System.currentTimeMillis() - lastUpdatePass > 600000
							&& ! inSession[i].isFinished()) 
					{
						inSession[i].sendUpdateMsg(UpdateMsg.ONGOING);
						lastTrackerUpdate = System.currentTimeMillis();
					}

					// Progress is the next needed piece index over the piece count, e.g. piece 50
					// of 200 shows 25. A -1 from nextNeededNumber means every piece is present and
					// shows 100. All GUI updates are skipped in plab mode.
					if (! this.plab)
					{
						// update the progress bar and history
						inSessionTableModel.updateProgress(inSession[i].getMedia(), inSession[i].getBufMgr().nextNeededNumber() == -1 ? 100 : (int) ((float) inSession[i].getBufMgr().nextNeededNumber() * 100.0/ (float) inSession[i].getBufMgr().getNumberPieces()));
						// Update the peer's progress bar
						inSession[i].updateProgress();
					}
				}
					
					
				}
				// Update the progress bar of upload peers
				synchronized(outSsn) {
					// The inSsn lock has already been released here, so the session locks are
					// never nested in this thread.
					OutSession[] outSession = outSsn.values().toArray(new OutSession[outSsn.size()]);
					if (! this.plab)
					{
						for (int i = 0; i < outSession.length; i++) 
						{
							outSession[i].updateProgress();
						}

					}
				}

				// Update the progress bar of every dl peer
				synchronized(dlSsn) {
					DlSession[] dlSession = dlSsn.values().toArray(new DlSession[dlSsn.size()]);
					if (! this.plab)
					{
						for (int i = 0; i < dlSession.length; i++) 
						{
							inSessionTableModel.updateProgress(dlSession[i].getMedia(), dlSession[i].getBufMgr().nextNeededNumber() == -1 ? 100 : (int) ((float) dlSession[i].getBufMgr().nextNeededNumber() * 100.0/ (float) dlSession[i].getBufMgr().getNumberPieces()));
						}

					}
				}
			
			try
			{
				// wakeHkThread() interrupts this sleep to start the next pass at once. The loop
				// ends on the first check after shutdown() sets isDone.
				Thread.sleep(2500);
			}
			catch (InterruptedException e)
			{
			}
			
		}
	}
	
	/**
	 * Method to remove a InSession from the session table.
	 * @param ssn The InSession to be removed.
	 */
	public void removeInSession(InSession ssn)
	{
		// The progress row is updated one last time before the session leaves the table.
		FileId media = ssn.getMedia();
		logger.info("Remove InSession: " + media);
		synchronized(inSsn)
		{
			inSsn.remove(media);
			if (! plab)
			{
				// Only a complete download moves to the inactive rows; a partial one stays active.
				inSessionTableModel.updateProgress(ssn.getMedia(), ssn.getBufMgr().nextNeededNumber() == -1 ? 100 : (int) ((float) ssn.getBufMgr().nextNeededNumber() * 100.0/ (float) ssn.getBufMgr().getNumberPieces()));
				// if download just start, we should not clear it
				if (ssn.getBufMgr().nextNeededNumber() < 0)
					inSessionTableModel.retireActSession(media);
			}

		}
		
	}

	
		/**
	 * Method to initialize a DlSession.
	 * @param media The media file to be downloaded. 
	 * @param url The file URL.
	 * @param len The exact file length.
	 * @param file_type The content type of the file.
	 */
	public void initDlSession(FileId media, String url, long len, String file_type)
	{
		synchronized(dlSsn)
		{
			DlSession ser;
			
			// If there is no previous DlSession for this media file then create a new one.
			if (!dlSsn.containsKey(media))	
			{
				// A DlSession is created only when pieces are missing. If none are, the BufMgr's
				// in-use count is given back and nothing is started.
				BufMgr buf = core.findBufMgr(media, url, len, file_type);
				// If the piece number is less than 0, then we do not need to download anything, just quit. 
				if (buf.nextNeededNumber() < 0)
				{
					// We already have all pieces, do not create a DlSession
					buf.dec_in_use();
					return;
				}
				logger.info("Initialize a DlSession, file: " + media + ", file_URL: " + url + ", file_length: " + len);
				ser = new DlSession(buf, this, plab);
				dlSsn.put(media, ser);
				
			}	
			// Else there is already a DlSession for this media file supply more resources.
			else
			{
				ser = dlSsn.get(media);
			}
			
			// For an existing DlSession this starts another transfer on it instead of creating a
			// second session.
			ser.initXfer();

		}
	}

	/**
	 * Method to remove a DlSession from the session table.
	 * @param media The media file for which we want to 
	 * remove the DlSession.
	 */
	public void removeDlSession(FileId media)
	{
		logger.info("Remove a DlSession");
		synchronized(dlSsn)
		{
			dlSsn.remove(media);
		}
	}

	/**
	* Return own peer.
	* 
	* @return Own peer.
	*/
	public Peer getSelf()
	{
		return self;
	}
	
	/**
	 * Method to wake the Housekeeping thread immediately.
	 */
	public void wakeHkThread()
	{
		hkThread.interrupt();
	}
	
	/**
	 * Method to disconnect gracefully.
	 */
	public void shutdown()
	{
		// Makes shutdown idempotent; the daemons, the port mappings and the history file are
		// handled only once.
		if (isDone)
		{
			return;
		} 
		// Set the quitting flag.
		isDone = true;
		// Quit the daemons.
		tcpDaemon.shutdown();
		tcpDaemonThread.interrupt();
		udpDaemon.shutdown();
		udpDaemonThread.interrupt();
		// Save the history upon shutting down.
		inHistory.write_to_file();
		outHistory.write_to_file();
	}
	
	/**
	 * Download a file if a InSession does not exist.
	 * @param buf Buffer manager of the file.
	 */
	public void initGet(BufMgr buf)
	{	 
		// -1 means every piece is already present.
		if (buf.nextNeededNumber() == -1)
		{
			// We already have all pieces, do not create a InSession
			logger.info("All pieces are locally available, do not create an InSession.");
			return;
		}
        FileId media = buf.getMedia();
		logger.info("Before checking the existence of InSession object of: " + media);
		// An existing InSession only gains a consumer count. The tracker query is made after the
		// inSsn lock is released, and for a new session only.
		synchronized(inSsn)
		{
			// There is already a download session for this media buf
           	if (inSsn.containsKey(media))
			{
				logger.info("InSession object exists for: " +  media + ", increase the ref count.");
				inSsn.get(media).incNbConsumer();
				return;
			}
           	logger.info("Creating InSession object for: " +  media);
			// Create a new InSession
			InSession inSession = new InSession(media, buf, this, configuration, plab);
			logger.info("Created InSession object for: " +  media);
			inSsn.put(media, inSession);
			// add a new active sesion to the gui (in case we are a real peer)
			if(! plab && buf.isReady()) {
				inSessionTableModel.addActSession(new SessionItem(media, buf.getURL(), inSession.getSessionTime(),
					buf.nextNeededNumber() == -1 ? 100 : (int) (buf.nextNeededNumber() * 100.0 / buf.getNumberPieces()), true, inSession.getPeerTableModel()));

			}
		}

		// send a query message to tracker
		tracker.query(media);
    }
	/**
	 * Stop downloading a file.
	 * @param buf Buffer manager of the file.
	 */
	public void stopGet(BufMgr buf)
	{	 
        FileId media = buf.getMedia();
		synchronized(inSsn)
		{
			InSession rcv = null;
			// There is no download session for this media file just return.
           	if (inSsn.containsKey(media))
			{
				// Only the consumer count drops here; the session stays in inSsn.
				rcv = inSsn.get(media);
				// Release one consumer of this download session.
				if (rcv.decNbConsumer() <= 0)
				{
				}
			}
		}
    }

	public void checkInSession(BufMgr buf) {
		// Without an InSession, the file is fetched through a DlSession instead.
		FileId media = buf.getMedia();
        
		// There is already a download session for this media buf
		if(inSsn.containsKey(media))
			return;
		else {
			initDlSession(media, buf.getURL(), buf.getLength(), buf.getContentType());
		}
	}

	public void startRevPokePeer(Peer peer, FileId file)
	{
		Thread th = new Thread(new RevPokePeer(peer, file));
		th.start();
	}
	
	/**
	 * Connects out to a peer and sends it a REVERSE ConnMsg. The socket it opened is then
	 * registered as an outbound connection, so this peer sends data over a connection it started
	 * itself.
	 */
	public class RevPokePeer implements Runnable{
	    Socket socket = null;
	    OutputStream out = null;
		InputStream in = null;
		Peer dstPeer;
		FileId reqMedia;

	 public RevPokePeer(Peer dstPeer, FileId reqMedia)
	 {
		 this.dstPeer = dstPeer;
		 this.reqMedia = reqMedia;
	 }
	 public void run()
	 {
		 socket = new Socket();
		 try
		 {
			  // Open a TCP connection to the destination peer.
			socket.bind(null);
			logger.info("Connecting to peer: " + dstPeer.getTcpAddr());
	    	// The timeout is RETRY_INTERVAL_IN_SEC in milliseconds, e.g. 5 gives 5000.
	    	socket.connect(dstPeer.getTcpAddr(),configuration.getInteger(Configuration.RETRY_INTERVAL_IN_SEC) * 1000);
		 }
		 catch (IOException e1)
		 {
			logger.info("Connection setup timeout, peer: " + dstPeer.getTcpAddr());			
		 }
		 if (socket.isConnected())
		 {
			 try
			 {
				// Open the streams of the socket
				out	= socket.getOutputStream();
				in = socket.getInputStream();
				// Send a connection msg
				Msg revMsg = new ConnMsg(getSelf(), reqMedia, ConnMsg.REVERSE);
				// The REVERSE message is written before the socket is added to the OutSession. The
				// receiving side uses this message to match the connection to its backup peer.
				out.write(revMsg.toByteArray());
				out.flush();	
				// Rev connect successfully, so add it to outSession.
				if (out	 != null && in != null && socket != null)
					addOutConnection(dstPeer, reqMedia, out, in, socket);
			 }
			 catch (IOException e)
			 {
				 try
			 	 {
				 	if (out != null)
				 	{
				 		out.flush();
				 		out.close();
				 		out = null;
				 	}
			 	}
				catch (IOException ee)
				{}
				try
				{ 
				 	if (in != null)
					{
						in.close();
						in = null;
					}
				}
				catch (IOException ee) 
				{}
				try 
				{
					if (socket != null)
					{
						socket.close();
						socket = null;
					}
				}
				catch (IOException ee)
				{}
					
			 }
		 }
		 else
		 {	
			 // Connection failed, close the socket
			 try
			 {
				 if (socket != null)
				 {
					 socket.close();
					 socket = null;
				 }
		 	}
		 	catch (IOException e1)
		 	{}
		 }
	 }
	}
 	
	void sendTrackerMsg(Msg msg)
	{
		if (tracker != null)
		{
			tracker.sendMsg(msg);
		}
	}

	void sendTrackerStatMsg(StatMsg msg)
	{
		if (tracker != null)
		{
			tracker.sendStatMsg(msg);
		}
	}

	void sendLeaveMsg()
	{
		if (tracker != null)
		{
			tracker.leave();
		}
	}

	/**
	 * Returns the tracker module.
	 */
	public Tracker getTracker()
	{
		return tracker;
	}
	
	/**
	 * Daemon to read all UDP traffic.
	 */
	class UDPDaemon implements Runnable
	{
		private DatagramSocket srvSkt;	// Server socket.
		private volatile boolean isDone;	// Quitting flag.
		byte[] buf;
		
		UDPDaemon(DatagramSocket srvSkt)
		{
			this.srvSkt = srvSkt;
			this.isDone = false;
			this.buf = new byte[64000]; 
		}
		
		public void run()
		{
			DatagramPacket rcvPkt = null; 		// Received UDP packet
			
			// Loops receiving datagrams from the socket.
			// Used a flag to exit gracefully.
			while (!isDone)
			{
				// Read incoming message from the UDP socket.
				try
				{
					rcvPkt = new DatagramPacket(buf, buf.length);
					srvSkt.receive(rcvPkt);
					// getData() returns the whole shared 64000-byte buffer, not just
					// rcvPkt.getLength() bytes, so bytes past this packet may remain from an
					// earlier, longer one.
					Msg msg = Msg.fromByteArray(rcvPkt.getData());
					logger.info("MsgRcv: from=" + msg.getReqPeer() + "; to=" + self + " regarding file: " + msg.getReqMedia() + "; msg=" + msg.toString());

					procMsg(msg, null, null, null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// When shutdown() closes the socket, receive() throws and isDone is already
					// true, so the socket is not reopened.
					logger.info("Client closes the UDP port, local server port=" + srvSkt.getLocalPort() + "; " + e);
					//the exception is mainly due to the problem of udp socket
					//we need to re-open it, unless shutdown closed it
					if (!isDone)
						reopenUDP(e);
				}
			}
			logger.info("UDPdaemon quits");
		}
		/**
		 * when accident problems of udp socket occurs, we need to re-open it
		 * @param e
		 */
		public synchronized void reopenUDP(Exception e) {
			// Log first
			StringWriter sw1 = new StringWriter();
			PrintWriter pw1 = new PrintWriter(sw1);  
			e.printStackTrace(pw1);
			logger.severe("Before reopening UDP socket, error code: " +  sw1.toString());
			try {
				sw1.close();
			} catch (IOException e1) {
			}
			pw1.close();
			
			// Disconnect the udp socket
			try {
				// This is synchronized because the receive thread and the sending threads can both
				// reach it.
				if(srvSkt.isConnected())
					srvSkt.disconnect();
				logger.info("Disconnected UDP socket");
				// Close the udp socket
				if(!srvSkt.isClosed())
					srvSkt.close();
				// The socket is rebound to the same serverPort so the UDP address this peer
				// advertised stays valid.
				logger.info("Closed UDP socket");
				// Reopen
				srvSkt = new DatagramSocket(serverPort);
			} catch (SocketException e2) {
				// Log.
				StringWriter sw2 = new StringWriter();
				PrintWriter pw2 = new PrintWriter(sw2);  
				e2.printStackTrace(pw2);
				logger.severe("Unable to reopen the reliable UDP socket: " +  sw2.toString());
				try {
					sw2.close();
				} catch (IOException e1) {
				}
				pw2.close();
			}
			logger.info("Reopen UDP socket at port: " + serverPort);

		}
		public void send(Msg msg, Peer dstPeer, TrafficMonitor monitor)
		{
			DatagramPacket sndPkt = null; 		// Outgoing UDP packet
			byte[] sndbuf = msg.toByteArray();
			int retries = 0;
			
			while (true) {
				try {
					// Send the message through the UDP socket.
					sndPkt = new DatagramPacket(sndbuf, sndbuf.length, dstPeer.getPubAddr());
					// Control messages always go to the destination's public address.
					srvSkt.send(sndPkt);
					monitor.incSndCtrlMsg();
					monitor.incSndCtrlByte(msg.getLength());
				} catch (IOException e) {
					logger.warning("Unable to send control msg, retry now: " + msg + " to: " + dstPeer + " exception: " + e);
					// Re-open the UDP socket and retry once: a second failure is not the socket's
					reopenUDP(e);
					// The first failure reopens the socket and retries once; the second failure
					// reopens it again and drops the message. The traffic counters count only
					// messages that were sent.
					if (retries++ < 1)
						continue;
					return;
				}
				logger.info("MsgSnt (UDP): sender=" + msg.getReqPeer().toString() + ";media=" + msg.getReqMedia().toString() + ";msg=" + msg.toString() + ";dst=" + dstPeer);
				break;
			}
		}
		
		public void shutdown()
		{
			// Makes shutdown idempotent; the socket is closed only once, which also ends a blocked
			// receive().
			if (isDone)
			{
				return;
			}
			// Set the quitting flag.
			isDone = true;
			// Force values on the server socket.
			srvSkt.close();
		}
	}

	/**
	 * Daemon accepting incoming TCP connections.
	 */
	class TCPDaemon implements Runnable
	{
		private ServerSocket srvSkt;	// Server socket.
		private boolean isDone;			// Quitting flag.
		
		TCPDaemon(ServerSocket srvSkt)
		{
			this.srvSkt = srvSkt;
			this.isDone = false;
		}
		
		public void run()
		{
			Socket conn = null;					// The connection socket.
			OutputStream out = null;			// The output stream.
			InputStream in = null;				// The input stream.
			Msg msg = null;						// Received control msg
			
			// Fixed-length header and maximal body of a TCP message
			byte[] hdrbuf = new byte[Msg.HEADER_LENGTH];
			// The body buffer is reused for every connection; the header buffer has the fixed
			// Msg.HEADER_LENGTH.
			byte[] bodybuf = new byte[63960];

			// Loops forever accepting new connections from 
			// the socket. Used a flag to exit gracefully.
			while (!isDone)
			{
				// Accept incoming TCP connection; the last one belongs to its session now
				conn = null; out = null; in = null;
				try
				{
					conn	= srvSkt.accept();
					out	= conn.getOutputStream();
					in = conn.getInputStream();
					
					// A single read may return part of the header, so reads repeat until it is
					// complete.
					int tot_len = hdrbuf.length;
					int rcv_len = 0;
					
					// read the header (fixed-length)
					while (rcv_len < tot_len && !isDone)
					{
						int rl = in.read(hdrbuf, rcv_len, tot_len - rcv_len);
						
						if ((rl == -1) || isDone)
						{
							if (out != null)
							{
								try
								{
									out.flush();
									out.close();
								}
								catch(IOException e)
								{
								}
							}
							if (in != null)
							{
								try
								{
									in.close();
								}
								catch(IOException e)
								{
								}
							}
							if (conn != null)
							{
								try
								{
									conn.close();
								}
								catch(IOException e)
								{
								}
							}
							
							break;
						}
						
						rcv_len += rl;
					}
					
					// The header read stopped early on end of stream or shutdown. The connection
					// is already closed, so the loop goes back to accept().
					if (rcv_len < tot_len)
						continue;
					
					// read the body
					int len = Msg.getLengthFromByteArray(hdrbuf);
					// The length comes from the peer's header, so anything outside 0..63960 is
					// rejected before the read. The catch block then closes the connection.
					if (len < 0 || len > bodybuf.length)
					{
						throw new IOException("Invalid message body length: " + len);
					}
					rcv_len = 0;
					
					while (rcv_len < len && !isDone)
					{
						int rl = in.read(bodybuf, rcv_len, len - rcv_len);
						
						if ((rl == -1) || isDone)
						{
							if (out != null)
							{
								try
								{
									out.flush();
									out.close();
								}
								catch(IOException e)
								{
								}
							}
							if (in != null)
							{
								try
								{
									in.close();
								}
								catch(IOException e)
								{
								}
							}
							if (conn != null)
							{
								try
								{
									conn.close();
								}
								catch(IOException e)
								{
								}
							}
							
							break;
						}
						
						rcv_len += rl;
					}
					
					if (rcv_len < len)
						continue;
					
					// extract the message
					msg = Msg.fromByteArray(hdrbuf, bodybuf); 
					logger.info("MsgRcv: from=" + msg.getReqPeer() + "; to=" + self + " regarding file: " + msg.getReqMedia() + "; msg=" + msg.toString());
					
					// The message is handled on the accept thread, so the next connection is not
					// accepted until procMsg returns.
					procMsg(msg, out, in, conn);
				}
				catch (Exception e)
				{
					logger.info("Client closes the TCP connection, local server port=" + srvSkt.getLocalPort() + "; " + e);
					e.printStackTrace();
					if (out != null)
					{
						try
						{
							out.flush();
							out.close();
						}
						catch(IOException e2)
						{
						}
					}
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch(IOException e2)
						{
						}
					}
					if (conn != null)
					{
						try
						{
							conn.close();
						}
						catch(IOException e2)
						{
						}
					}
				}
			}
			logger.info("TCP daemon quits");
		}
		
		public void shutdown()
		{
			if (isDone)
			{
				return;
			}
			// Set the quitting flag.
			isDone = true;
			// Close the port mapping.
			if (!intranet) {
				// Both the TCP and the UDP probe port mappings are removed here; the intranet path
				// never created them.
				PortForwarder.unmap_udp(self.getPubAddr().getPort(), PingSocket.PROBE_PORT, logger);
				PortForwarder.unmap(self.getTcpAddr().getPort(), logger); 
			}
			// Force values on the server socket.
			try
			{
				// Closing the server socket makes a blocked accept() throw, which lets run() see
				// isDone and quit.
				srvSkt.close();
			}
			catch (IOException e)
			{
				logger.info("Unable to close the server socket port " + srvSkt.getLocalPort() + ":" + e);
			}
		}
	}
	
	public SessionTableModel getInSessionTableModel() {
		return inSessionTableModel;
	}

	public SessionTableModel getOutSessionTableModel() {
		return outSessionTableModel;
	}
	
	public History.HistorySessionTableModel getInHistoryTableModel() {
		return inHistory.getHistorySessionTableModel();
	}

	public History.HistorySessionTableModel getOutHistoryTableModel() {
		return outHistory.getHistorySessionTableModel();
	}

	/**
	 * 
	 * Data model for the sessions table on the main pane.
	 * Sessions are added from various threads.
	 * SessionTableModel keeps 2 internal sets actSet and inActSet which hold the active and inactive sessions respectively.
	 */
	public class SessionTableModel extends AbstractTableModel
	{
		LinkedList<SessionItem> actSet = new LinkedList<SessionItem>();
		LinkedList<SessionItem> inActSet = new LinkedList<SessionItem>();
		/**
		 * 1 means an outbound table and 2 an inbound one. retireActSession picks the
		 * PeerTableModel type from this value.
		 */
		int column_number = 2;
		Configuration configuration;
		History.HistorySessionTableModel history_table;
		ResourceBundle messages;

		public SessionTableModel(Configuration configuration, int column_number, History.HistorySessionTableModel history_table) {
			this.configuration = configuration;
			this.column_number = column_number;
			this.history_table = history_table;
			messages = this.configuration.getResourceBundle();
		}
		public int getColumnCount()
		{
			return column_number;
		}
	
		public String getColumnName(int col_idx)
		{
			
			switch (col_idx)
			{
			case 0: return messages.getString("Session_Session");
			case 1: return messages.getString("Session_Progress");
			case 2: return "SessionItem";
			default: return "Unknown";
			}				
		}
	
		public synchronized int getRowCount()
		{
			// Rows list active sessions first and inactive ones after them.
			return actSet.size() + inActSet.size();
		}
	  
		public Class getColumnClass(int col_idx)
		{
			// An empty table reports String for every column.
			if(getRowCount() <= 0)
				return String.class;
			
			switch(col_idx)
			{
				case 0: return String.class;
				case 1: return JProgressBar.class;
				case 2: return SessionItem.class;
				default: return Object.class;
			}	
		}
		/**
		 * return value in a <b>ROW-BY-ROW</b> order, just like a 2-D array
		 */
		public synchronized Object getValueAt(int row_idx, int col_idx)
		{
			Object actSSN = null;
			int i = 0;		
			if(row_idx < actSet.size()) {
				// Active sessions
				Iterator iActSet = actSet.iterator();
				while(iActSet.hasNext()) {
					actSSN = (SessionItem) iActSet.next();
					if(i == row_idx)
						break;
					i += 1;
					
				}
			} else {
				// Inactive rows are offset by the active count, e.g. with 3 active sessions, row 4
				// is the second inactive item.
				int j = i + actSet.size();
				Iterator iInActSet = inActSet.iterator();
				while(iInActSet.hasNext()) {
					actSSN = (SessionItem) iInActSet.next();
					if(j == row_idx)
						break;
					j += 1;
				}					
			}
				
			// Only an empty set leaves actSSN null.
			if(actSSN == null)	
				return "Un-initialized";
			
			switch (col_idx)
			{
			// Get the file name.
			case 0:
				return ((SessionItem)actSSN).getFilename();
				
			// Get the JProgressBar.
			case 1: 
			{
				return ((SessionItem)actSSN).getProgressBar();
			}

			case 2:
				return (SessionItem)actSSN;

			default: return "Unknown";	// Error.
			}			
		}
		// Session addition, to active, destruction will be done through history 
		public synchronized void addActSession(SessionItem _item) {
			final SessionItem item = _item;
			// The lists are changed only inside runnables on the Swing thread; the method lock
			// covers only the scheduling.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()	
				{
					SessionItem itemTmp = null;
					// Check if item already in active set
					Iterator iActSet = actSet.iterator();
					while(iActSet.hasNext()) {
						itemTmp = (SessionItem) iActSet.next();
						if(itemTmp.getMedia().equals(item.getMedia()))
							break;
					}
					// Only add non duplicate sessions
					if(itemTmp == null || (itemTmp != null && ! itemTmp.getMedia().equals(item.getMedia()))) {
						// New sessions go to row 0, and an item whose media is already active is
						// not added again.
						actSet.add(0, item);
						fireTableRowsInserted(0, actSet.size() - 1);
					}

					// Remove from inactive set
					itemTmp = null;
					Iterator iInActSet = inActSet.iterator();
					while(iInActSet.hasNext()) {
						itemTmp = (SessionItem) iInActSet.next();
						if(itemTmp.getMedia().equals(item.getMedia()))
							break;
					}
					if(itemTmp != null && itemTmp.getMedia().equals(item.getMedia())) {
						inActSet.remove(item);
						int lowerRow = actSet.size() - 1;
						int upperRow = actSet.size() + inActSet.size() - 1;
						if(lowerRow < 0)
							lowerRow = 0;
						if(upperRow < 0)
							upperRow = 0;

						fireTableRowsInserted(actSet.size(), actSet.size() + inActSet.size());
					}

				}
			});
			
		}

		// Move FileId, _media, from active to inactive set from active table
		public synchronized void retireActSession(FileId _media) {
			final FileId media = _media;
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					SessionItem itemTmp = null;
					// Retire active session
					Iterator iActSet = actSet.iterator();
					while(iActSet.hasNext()) {
						itemTmp = (SessionItem) iActSet.next();
						if(itemTmp.getMedia().equals(media)) {
							iActSet.remove();
							itemTmp.clrActive();

							break;
						}
					}
					// Add to the front of the inactive set
					if(itemTmp != null && itemTmp.getMedia().equals(media)) {
						// Retired items go to the front of the inactive rows, and the oldest are
						// dropped beyond NUM_OF_SESSION_MEMORY.
						inActSet.add(0, itemTmp);
						// Maximal number of sessions in history, we use configuration here
						while(inActSet.size() > configuration.getInteger(Configuration.NUM_OF_SESSION_MEMORY)) {
							SessionItem itemTobeDeleted = inActSet.getLast(); 
							inActSet.remove(itemTobeDeleted);
						}
						// If this item has peers and subpieces, it's worth putting it into history
						if(itemTmp.getTableModel() instanceof OutSession.PeerTableModel || itemTmp.getTableModel() instanceof InSession.PeerTableModel) {
							// Peer items are copied into the item before it goes to the history
							// table.
							if(column_number == 1) {
								PeerItem[] peerItems = ((OutSession.PeerTableModel)itemTmp.getTableModel()).getActPeerItems();
								for(int i = 0; i < peerItems.length; i += 1)
									itemTmp.addPeerItem(peerItems[i]);
								peerItems = ((OutSession.PeerTableModel)itemTmp.getTableModel()).getInActPeerItems();
								for(int i = 0; i < peerItems.length; i += 1)
									itemTmp.addPeerItem(peerItems[i]);
							} else {
								PeerItem[] peerItems = ((InSession.PeerTableModel)itemTmp.getTableModel()).getActPeerItems();
								for(int i = 0; i < peerItems.length; i += 1)
									itemTmp.addPeerItem(peerItems[i]);
								peerItems = ((InSession.PeerTableModel)itemTmp.getTableModel()).getInActPeerItems();
								for(int i = 0; i < peerItems.length; i += 1)
									itemTmp.addPeerItem(peerItems[i]);
							
							}
							//history file management
							history_table.addSession(itemTmp);
						}
					}
					updateTable();
				}
			});
		}
		
		// Move SessionItem, _item, from inactive to active set from inactive SessionTableModel
		public synchronized void revRetireInActSession(FileId _media, SessionItem _sessionItem) {
			final FileId media = _media;
			final SessionItem sessionItem = _sessionItem;
	
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()	
				{
					SessionItem itemTmp = null;
					Iterator iInActSet = inActSet.iterator();
					while(iInActSet.hasNext()) {
						itemTmp = (SessionItem) iInActSet.next();
						if(itemTmp.getMedia().equals(media)) {
							iInActSet.remove();
							itemTmp.setActive();
							break;
						}
					}
					// If the media is not among the inactive rows, it is added as a new active
					// session instead.
					if(itemTmp != null && itemTmp.getMedia().equals(media)) {
						actSet.add(0, itemTmp);
					} else {
						addActSession(sessionItem);
					}
					updateTable();
				}
			});
		}
		
		public synchronized void updateProgress(FileId _media, int _progress) {
			final FileId media = _media;
			final int progress = _progress;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					SessionItem item = null;
					int index = 0;
					// The row index counts active items only, which matches the table because
					// active rows come first. Media not among them is ignored.
					Iterator itr = actSet.iterator();
					while(itr.hasNext()) {
						item = (SessionItem) itr.next();
						if(item.getMedia().equals(media)) {
							item.setProgress(progress);
							fireTableCellUpdated(index, 1);
							break;
						}
						index += 1;
					}
				}
			});
			
		}

		// Update table, in fact change the content of active and inactive table
		public void updateTable()
		{	
			// Events are fired directly when already on the Swing thread, and posted to it
			// otherwise.
			if(SwingUtilities.isEventDispatchThread()){
				fireTableDataChanged();
			} else {
				SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							fireTableDataChanged();
						}
					});
			}
		}
	}
	
}
