package core;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

import util.FileId;
import util.Peer;
import util.TCPMsgSender;
import util.monitor.ConnMonitor;
import util.msg.CloseMsg;
import util.msg.Msg;
import util.msg.ScheduleMsg;

/**
 * Represents a remote peer that receives data from this node; pieces go out through its RcvTcpTpt,
 * and its control messages come back through procCtrlMsg.
 */
public class RcvPeer extends ConnMonitor {
	
	private Peer peer;
	private RcvTcpTpt tpt;
	ConnMgr connMgr;
	private OutSession outSession;
	private Logger logger;
	private boolean isDone;
	
	/**
	 * Constructor
	 * @param peer indicating peer's <info, <public, private>>
	 * @param os output stream
	 * @param is input stream
	 * @param socket socket
	 * @param outSession associated out session
	 * @param connMgr connection manager
	 * @param configuration configuration object
	 */
	public RcvPeer(Peer peer, 
			       OutputStream os,
			       InputStream is,
			       Socket socket,
			       OutSession outSession,
			       ConnMgr connMgr,
			       Configuration configuration) {
		this.peer = peer;
		this.connMgr = connMgr;
		this.outSession = outSession;
		this.connected();
		
		tpt = new RcvTcpTpt(os,
				            is,
				            socket,
				            outSession,
				            this,
				            this.connMgr,
				            configuration);
		tpt.ptStart();
		logger = Logger.getLogger("pCDN.peer.RcvPeer");
		isDone = false;
	}
	
	/**
	 * Process an inbound control message.
	 * @param msg the inbound control message
	 */
	public void procCtrlMsg(Msg msg) {
		Peer reqPeer = msg.getReqPeer();
		FileId reqMedia = msg.getReqMedia();
		
		// Every inbound message is counted, including ones that end up discarded below.
		this.incRcvCtrlMsg();
		this.incRcvCtrlByte(msg.getLength());
		if(tpt == null){
			logger.info("Msg from: " +  reqPeer.toString() +
                    " regarding file: " + reqMedia.toString() +
                    " is discarded by RcvPeer.procCtrlMsg(), "
                    +" because transport is null.");
			return;
		}
	
		// Only two messages act here: a schedule replaces the transport's schedule, and a
		// COMPLETED close ends the connection. Everything else is just logged.
		if (msg instanceof ScheduleMsg) {
			if(tpt != null){
				tpt.setSchedule((ScheduleMsg) msg);
			}
			return;
		}else if(msg instanceof CloseMsg && ((CloseMsg)msg).getReasonCode() == CloseMsg.COMPLETED){
			// receiver does not want to continue receiving data, close it.
			this.shutdown();
			return;
		}

		logger.info("Msg from: " +  reqPeer.toString() +
				            " regarding file: " + reqMedia.toString() +
			                " is discarded by RcvPeer.procCtrlMsg().");
	}
	
	/**
	 * Send a control message to the peer.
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

	/**
	 * Shutdown this peer.
	 */
	public void shutdown() {
		// Both the transport and this class can trigger shutdown, so the flag makes repeated calls
		// return at once.
		if(isDone){
			return;
		}
		
		isDone = true;
		
		logger.info("Tearing down a RcvPeer!");
		// shutdown the transport (RcvTcpTpt)
		if(tpt != null)
			tpt.shutdown();
		
		// With tpt cleared, later sendCtrlMsg calls go out through TCPMsgSender on a new thread.
		tpt = null;
		
		// mark this connection as disconnected
		this.disconnected();
	}
	
	public Peer getPeer() {
		return peer;
	}
}
