package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

import util.Piece;
import util.exception.PeerException;
import util.msg.DataMsg;
import util.msg.Msg;

/**
 * Inbound half of a connection. One pump thread reads messages, pushes data pieces into the
 * InSession and hands control messages to the SndPeer.
 */
public class SndTcpTpt implements Runnable {
	
	private OutputStream os;
	private InputStream is;
	private Socket socket;
	private InSession inSession;
	private SndPeer sndPeer;
	
	/**
	 * It is volatile so the pump loop sees a shutdown started from another thread.
	 */
	private volatile boolean isDone;
	private Thread pumpThread;
	private Logger logger;
	private ConnMgr connMgr;
	
	/**
	 * Constructor
	 * @param os output stream
	 * @param is input stream
	 * @param socket socket
	 * @param inSession associated media input session
	 * @param sndPeer associated sending peer
	 * @param connMgr connection manager
	 */
	public SndTcpTpt(OutputStream os,
			         InputStream is,
			         Socket socket,
			         InSession inSession,
			         SndPeer sndPeer,
			         ConnMgr connMgr)
	{
		this.os = os;
		this.is = is;
		this.socket = socket;
		this.inSession = inSession;
		this.sndPeer = sndPeer;
		this.connMgr = connMgr;
		
		isDone = false;
		logger = Logger.getLogger("pCDN.peer.SndTcpTpt");
		
		// create the pump thread
		pumpThread = new Thread(this);
	}
	
	/**
	 * Start the pump thread.
	 */
	public void ptStart() {
		if (pumpThread.isAlive())
			return;
		
		try {
			pumpThread.start();
		} catch(IllegalThreadStateException e) {
			logger.info("The pumpThread is running: " + e);
		}
	}
	
	/**
	 *  The pump thread. Pull control and data messages from
	 *  the associated socket and process the msg to the corresponding
	 *  In session.
	 */
	public void run() {
		byte[] header = new byte[ Msg.HEADER_LENGTH ];
		byte[] body = new byte[ 63960 ];
		Msg msg = null;
		
		while(!isDone) {
			try {
				int count = 0;
				int n = 0;
				
				// read the header
				while(count < Msg.HEADER_LENGTH && !isDone) {
					// read may return fewer bytes than asked, so it loops until the header is
					// complete.
					n = is.read(header, count, Msg.HEADER_LENGTH - count);
					
					// reached the end of stream
					if((n == -1) || isDone) {
						logger.info("Reaching the end of stream, shutting down (1)");
						shutdown();
						release_data_msg(msg);
						return;
					}
					count = count + n;
				}
				
				// did we get an entire header?
				if(count < Msg.HEADER_LENGTH) {
					// couldn't read an entire header, shutdown
					shutdown();
					release_data_msg(msg);
					return;
				}
				
				// get the length of the msg from the header
				int length = Msg.getLengthFromByteArray(header);
				// Lengths that would overrun the body buffer close the connection.
				if(length < 0 || length > body.length) {
					logger.info("Invalid message length " + length + ", shutting down");
					shutdown();
					release_data_msg(msg);
					return;
				}
				count = 0;
				
				// get the entire body
				while(count < length && !isDone) {
					n = is.read(body, count, length - count);
					
					// reached the end of stream, shutdown
					if((n == -1) || isDone) {
						logger.info("Reaching the end of stream, shutting down (2)");
						shutdown();
						release_data_msg(msg);
						return;
					}
					count = count +n;
				}
				
				// did we get an enetire body?
				if(count < length) {
					// corrupted packet, abort
					logger.info("Corrupted packet header, shutting down");
					shutdown();
					release_data_msg(msg);
					return;
				}
				
				// we've got an object
				msg = Msg.fromByteArray(header, body);
				if (msg != null){
					// Any parsed message, data or control, refreshes the last-seen time that
					// chkLastSeen tests against the timeout.
					sndPeer.updateLastSeen();
				}
				
				if(msg instanceof DataMsg) {
					// we now need to poke the data msg apart
					Piece piece = (((DataMsg)msg).getPiece());
					// push the Piece into the right PieceQueue
					inSession.pushPiece(piece);
					
					// do some presence registering
					sndPeer.receivedPiece(piece);
					
					// receivedPiece may already have shut the peer down or triggered final
					// schedules; the stats are still counted.
					sndPeer.incRcvDataMsg();
					sndPeer.incRcvDataByte(piece.getDataSize());
					// collect stats
					inSession.incRcvDataMsg();
					inSession.incRcvDataByte(piece.getDataSize());
				} else {
					logger.info("MsgRcv: from=" + msg.getReqPeer() +
							" regarding file: " + msg.getReqMedia() +
                            "; msg=" + msg.toString());
					sndPeer.procCtrlMsg(msg);
				}
			} catch (IOException e) {
				logger.warning("Unable to read an object: " + e);
				shutdown();
			} catch (PeerException e) {
				logger.warning("PeerException: " + e);
				shutdown();
			}
		}
		// msg holds only the last message parsed. If it was a DataMsg, its piece goes back to its
		// buffer manager on exit.
		release_data_msg(msg);
	}
	
	private void release_data_msg(Msg msg) {
		if (msg instanceof DataMsg) {
			Piece piece = ((DataMsg)msg).getPiece();
			if (piece != null) {
				piece.getBufMgr().releasePiece(piece);
			}
		}
		
	}
	
	/**
	 * Shutdown the SndTcpTpt, close the associated socket and clean up.
	 */
	public void shutdown() {
		// The check and set happen under the lock, so only the first caller runs the teardown; it
		// ends by demoting the peer in the InSession.
		synchronized (this) {
			if(isDone)
				return;
			
			isDone = true;
		}
		
		logger.info("Shutting down a SndTcpTpt");
		
		pumpThread.interrupt();
		
		// shutdown the out stream
		try {
			if (os != null) {
				os.flush();
				os.close();
			}
		} catch (IOException e) {}
		
		// shutdown the in stream
		try {
			if(is != null)
				is.close();
		} catch (IOException e) {}
		
		// shutdown the socket
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {}
		
		// interrupt again now that the streams are closed
		pumpThread.interrupt();
		
		// remove myself from InSession
		inSession.demotePeer(sndPeer);
		}
	
	/**
	 * Transmit msg to the peer and collect outbound msg stats.
	 * @param msg msg to send
	 */
	public void sendCtrlMsg(Msg msg) {
		try {
			byte[] bytes = msg.toByteArray();
			os.write(bytes);
			os.flush();
			
			// collect stats
			inSession.incSndCtrlMsg();
			inSession.incSndCtrlByte(msg.getLength());
			
			sndPeer.incSndCtrlMsg();
			sndPeer.incSndCtrlByte(msg.getLength());
		} catch (IOException e) {
			shutdown();
		}
		logger.info("CtrlSnt: to=" + 
					sndPeer.getPeer() + 
					"; media=" + inSession.getMedia() +
					"; msg=" + msg);
	}
}
