package core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

import util.FileId;
import util.Peer;
import util.Piece;
import util.TCPMsgSender;
import util.monitor.ConnMonitor;
import util.monitor.StatsReport;
import util.msg.CloseMsg;
import util.msg.Msg;

/**
 * Remote peer this node downloads from. It owns the receiving transport, the connection retry
 * budget and a WRR_PScheduler.
 */
public class SndPeer extends ConnMonitor {
	
	private Peer peer;
	Configuration configuration;
	private int retry;
	private boolean pruned;
	private SndTcpTpt tpt;
	ConnMgr connMgr;
	InSession inSession;
	private boolean probing;
	
	private long lastSeen;
	PScheduler pScheduler;
	private Logger logger;
	private boolean isDone;
	
	/**
	 * Constructor
	 * @param peer specifying the peer's <info, <public, private>>
	 * @param connMgr connection manager
	 * @param configuration configuration object
	 */
	public SndPeer(Peer peer, ConnMgr connMgr, Configuration configuration) {
		this.peer = peer;
		this.connMgr = connMgr;
		tpt = null;
		logger = Logger.getLogger("pCDN.peer.SndPeer");
		this.configuration = configuration;
		// Retry budget: decreaseRetry counts it down and marks the peer pruned at zero.
		retry = this.configuration.getInteger(Configuration.NUM_OF_RETRIES);
		pruned = false;
		this.updateLastSeen();
		probing = false;
		isDone = false;
		this.pScheduler = new WRR_PScheduler(this);
	}
	
	/**
	 * Connection set up: create SndTcpTpt
	 * @param os outstream
	 * @param is inputstream
	 * @param socket socket
	 * @param inSession associated in session
	 */
	public void connsetup(OutputStream os,
			              InputStream is,
			              Socket socket,
			              InSession inSession)
	{
		// mark this connection as connected
		this.connected();
		logger.info("Creating a new SndTcpTpt!");
		tpt = new SndTcpTpt(os, is, socket, inSession, this, connMgr);
		tpt.ptStart();
		this.inSession = inSession;
		this.updateLastSeen();
		// Reset so a peer that was shut down earlier can be connected again with a new transport.
		isDone = false;
	}
	
	/**
	 * Process an inbound control message.
	 * @param msg the inbound control message
	 */
	public void procCtrlMsg(Msg msg) {
		Peer reqPeer = msg.getReqPeer();
		FileId reqMedia = msg.getReqMedia();
		
		// update statistics
		this.incRcvCtrlMsg();
		this.incRcvCtrlByte(msg.getLength());
		inSession.incRcvCtrlMsg();
		inSession.incRcvCtrlByte(msg.getLength());
		
		this.updateLastSeen();
		
		if (msg instanceof CloseMsg && ((CloseMsg)msg).getReasonCode() == CloseMsg.CONTENT_NOT_AVAILABLE) {
			// The sender does not have the content, so all retries are dropped and the peer is
			// pruned.
			retry = 0;
			pruned = true;
			this.shutdown();
			return;
		}
		
		logger.info("Msg from: " +  reqPeer.toString() +
				            " regarding file: " + reqMedia.toString() +
			                " is discarded by SndPeer.procCtrlMsg().");
	}
	
	/**
	 * Return pruned flag
	 * @return pruned
	 */
	public boolean isPruned() {
		return pruned;
	}
	
	/**
	 * Return current number of conn retry
	 * @return retry the # of retry
	 */
	public int getRetry() {
		return retry;
	}
	
	/**
	 * Decrease the number of connection retry
	 */
	public void decreaseRetry() {
		// The count stops at zero. With a budget of 1, the first call prunes; a count already at
		// zero prunes on every call.
		if (retry > 0) {
			retry--;
		}
		
		if (retry == 0) {
			pruned = true;
		}
	}
	
	/**
	 * set pruned
	 */
	public void setPruned() {
		this.pruned = true;
	}
	
	/**
	 * Send control message and collect stats
	 * @param msg the control message
	 */
	public void sendCtrlMsg(Msg msg) {
		// check if we already have a transport
		if(tpt != null){
			tpt.sendCtrlMsg(msg);
		} else {
			// there is no transport, send the message from a separate thread
			new Thread(new TCPMsgSender(msg, peer, this)).start();
		}
	}
	
	public void updateLastSeen()
	{
		lastSeen = System.currentTimeMillis();
	}
	
	public boolean chkLastSeen()
	{
		// While the scheduler warms up, a recently sent schedule also counts as activity. For
		// example, with a 30 s timeout, last seen 40 s ago and a schedule sent 10 s ago, the peer
		// is kept.
		if(System.currentTimeMillis() - 
				(pScheduler.is_warming_up() ? Math.max(lastSeen, pScheduler.getLastSentTime()) : lastSeen)
				> configuration.getInteger(Configuration.CONN_TIMEOUT_IN_SEC) * 1000)
		{
			logger.info("About to shutting this SndPeer: " + peer + 
			            " current time: " + System.currentTimeMillis() +
			            " lastSeen time: " + lastSeen);
			return true;
		}
		return false;
	}
	
	/**
	 * Shutdown the SndPeer
	 */
	public void shutdown() {
		if(isDone)
			return;
		
		isDone = true;
		
		logger.info("Tearing down a SndPeer!");
		
		if (tpt != null) {
			tpt.shutdown();
		}
		
		// Later sendCtrlMsg calls then fall back to TCPMsgSender on a new thread.
		tpt = null;
		
		this.disconnected();
		probing = false;
	}
	
	/**
	 * Determine the peer is being probed.
	 * @return probing
	 */
	public synchronized boolean isProbing() {
		return probing;
	}
	
	/**
	 * set probing
	 */
	public synchronized void setProbing() {
		probing = true;
	}
	
	/**
	 * Reset the probing flag.
	 */
	public synchronized void clearProbing() {
		probing = false;
	}
	
	/**
	 * Return peer
	 * @return peer
	 */
	public Peer getPeer() {
		return peer;
	}
	
	/**
	 * toString method
	 */
	public String toString() {
		return peer.toString();
	}
	
	/**
	 * Report stats
	 */
	public StatsReport getStatsReport() {
		return new StatsReport(peer, getDurTime(),
					           getSndCtrlMsg(),
					           getRcvCtrlMsg(),
					           getSndCtrlByte(),
					           getRcvCtrlByte(),
					           getSndDataMsg(),
					           getRcvDataMsg(),
					           getSndDataByte(),
					           getRcvDataByte());
	}
	
	public void receivedPiece(Piece piece){
		// A negative next needed number means the session needs nothing more. The reschedule check
		// below still runs after the shutdown.
		if(inSession.nextNeededNumber()<0)
		{
			this.shutdown();
		}
		
		if(true == pScheduler.needReschedule(piece)){
			inSession.set_final_schedules();
		}
	}
	
	public PScheduler getPScheduler(){
		return this.pScheduler;
	}
}
