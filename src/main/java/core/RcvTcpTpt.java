package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import util.Piece;
import util.exception.PeerException;
import util.msg.CloseMsg;
import util.msg.DataMsg;
import util.msg.Msg;
import util.msg.ScheduleMsg;

/**
 * Outbound half of a connection. A pump thread sends the pieces named by the latest ScheduleMsg,
 * paced by a token bucket, and a reader thread handles inbound control messages.
 */
public class RcvTcpTpt implements Runnable {
	
	private OutputStream os;
	private InputStream is;
	private Socket socket;
	private OutSession outSession;
	private RcvPeer rcvPeer;
	
	private boolean isDone;
	private Thread pumpThread;
	private Thread readThread;
	private Logger logger;
	private ConnMgr connMgr;
	
	// WRR scheduling state
	private ScheduleMsg scheduleMsg;
	/**
	 * The pump idles whenever current_piece >= last_piece; setSchedule moves both and wakes it.
	 */
	private int current_piece = 0;
	private int last_piece = 0;
	
	// used to indicate whether the first piece in WRR ordering has been sent or not
	// after received a new"ScheduleMsg" from its associated outsession.
	private boolean first_piece_flag = false;
	
	private Piece  buffer_piece; 
	
	/* 
	 *  shaping
	 */
	Timer timer = new Timer(true);
	TimerTask tokenGenerator;
	
	/**
	 * Token count is in bits: a piece costs its data size times 8. It is filled once a second by
	 * TokenGenerator on a daemon timer.
	 */
	private int token;
	Configuration configuration;
	
	/**
	 * Contructor
	 * @param os output stream
	 * @param is input stream
	 * @param socket socket
	 * @param outSession associated output session
	 * @param rcvPeer associated RcvPeer
	 * @param connMgr ConnMgr
	 * @param configuration configuration
	 */
	public RcvTcpTpt(OutputStream os,
			         InputStream is,
			         Socket socket,
			         OutSession outSession,
			         RcvPeer rcvPeer,
			         ConnMgr connMgr,
			         Configuration configuration)
	{
		this.os = os;
		this.is = is;
		this.socket = socket;
		this.outSession = outSession;
		this.rcvPeer = rcvPeer;
		this.connMgr = connMgr;
		this.configuration = configuration;
		
		token = 0;
		tokenGenerator = null;
		
		isDone = false;
		logger = Logger.getLogger("pCDN.peer.RcvTcpTpt");
		
		this.buffer_piece = PiecePool.getInstance().getPiece
			(PiecePool.BUFFER_PIECE_NUM, Piece.UNIT_PIECE_SIZE, 
			 Piece.getPieceSize(0,
						        Piece.UNIT_PIECE_SIZE,
						        this.outSession.getBufMgr().getLength(),
				                Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, this.outSession.getBufMgr().getLength())));

		// create pump thread
		pumpThread = new Thread(this);
		// create read thread
		readThread = new Thread(new MsgReceiver());
	}
	
	/**
	 * Start the internal threads.
	 */
	public void ptStart() {
		// Threads can be started only once, so a finished transport is never restarted here.
		if (pumpThread.isAlive() || readThread.isAlive())
			return;
		
		try {
			pumpThread.start();
			readThread.start();
		} catch(IllegalThreadStateException e) {
			logger.info("The pumpThread has been completed: " + e + " ignore the event.");
		}
	}
	
	/**
	 * Pump thread. For each scheduled piece, fetch the piece from the buffer manager,
	 * send out the DataMsg, collect stats, and release the piece.
	 */
	public void run() {
		Piece piece = null;
		
		while (!isDone) {

			synchronized (this) {
				
				if(current_piece >= last_piece){
					// The schedule is exhausted, so refilling stops until setSchedule creates a
					// new generator. Tokens already earned are kept.
					if(tokenGenerator != null){
						tokenGenerator.cancel();
						tokenGenerator = null;
					}
					
					if(!isDone){
						try { wait();} catch(InterruptedException e){}
					}
				}
				else if (outSession.getBufMgr().hasPiece(current_piece)) {
					try {
						// The flag is cleared on fetch. If setSchedule runs while this piece waits
						// for tokens or is being sent, the flag is true again, and the new
						// schedule's first piece is not skipped by the advance below.
						piece = outSession.getBufMgr().getPiece(current_piece, buffer_piece);
						// a schedule that came while idle starts with this piece
						first_piece_flag = false;
						// The scratch piece now holds data and is released after sending, so a
						// fresh one is taken for the next fetch.
						if(piece == buffer_piece){
							this.buffer_piece = PiecePool.getInstance().getPiece
							(PiecePool.BUFFER_PIECE_NUM, Piece.UNIT_PIECE_SIZE, 
							 Piece.getPieceSize(0,
									            Piece.UNIT_PIECE_SIZE,
									            this.outSession.getBufMgr().getLength(),
							                    Piece.getNumberPieces(Piece.UNIT_PIECE_SIZE, this.outSession.getBufMgr().getLength())));
						}
					} catch (PeerException e) {
						logger.info("Piece number out of bound: " + e);
					}
				} else {
					// A scheduled piece the buffer lacks ends the connection. The remote SndPeer
					// prunes itself on CONTENT_NOT_AVAILABLE.
					logger.info("Piece " + current_piece + " is not ready yet.");
					
					// the scheduled piece is missing, tell the other peer we're closing
					this.rcvPeer.sendCtrlMsg(new CloseMsg(connMgr.getSelf(), outSession.getMedia(), CloseMsg.CONTENT_NOT_AVAILABLE));
					this.shutdown();
				}
				if (piece == null) {
					continue;
				}
				/*
				 * shaping : need enough number of token
				 */
				while (piece.getDataSize() * 8> token && !isDone){
					// For example, a 1000-byte piece waits until 8000 tokens are available; at 500
					// kbps the generator adds 500000 per second.
					try { wait();} catch(InterruptedException e){}
				}
			}
			
			// if the peer has been shut down, don't try to send out the msg
			if(!isDone){
				// The send runs outside the lock, so setSchedule and the token generator are not
				// held up by a slow socket.
				this.sendDataMsg(piece);
				 
				synchronized(this) {
					if(!first_piece_flag){
						// advance to the next piece in the current schedule
						if(scheduleMsg != null) {
							current_piece = scheduleMsg.getNextPiece(current_piece);					
						}
					} else{
						// the first piece of the new schedule has just been sent; reset the flag.
						// The next "current_piece" has already been initialized by "setSchedule".
						first_piece_flag = false;
					}
					/*
					 *  shaping
					 */
					token -= piece.getDataSize() * 8;
				}
				outSession.getBufMgr().releasePiece(piece);
				// Collect stats
				rcvPeer.incSndDataMsg();
				rcvPeer.incSndDataByte(piece.getDataSize());
			}
			else{
				// we are done, release the piece we were holding onto
				outSession.getBufMgr().releasePiece(piece);
			}
			
			// clean up
			piece = null;
		}
		logger.info("Stopping the token generator!");
		// stop the token generator
		timer.cancel();
		
		// release a piece that is still held
		if(piece != null){
			if(piece.getBufMgr() == null) 
				piece.decInUse();
			else
				piece.getBufMgr().releasePiece(piece);
		}
	}
	
	/**
	 * Compute schedule
	 * @param scheduleMsg schedule
	 */
	public synchronized void setSchedule(ScheduleMsg scheduleMsg) {
		this.scheduleMsg = scheduleMsg;
		this.current_piece = scheduleMsg.getFirstPiece();
		this.last_piece = scheduleMsg.getLastPiece();		
		
		this.first_piece_flag = true;
	
		// start token generater
		if (tokenGenerator == null) {
			tokenGenerator = new TokenGenerator();
			// The first tick runs immediately, then once a second, so the first piece of a
			// schedule can go out without a full second's delay.
			timer.scheduleAtFixedRate(tokenGenerator, 0, 1000);
		}

		// This wakes the pump whether it is idle between schedules or waiting for tokens.
		notifyAll();
	}

	/**
	 * Transmit a DataMsg to the peer.
	 * @param piece the piece to send
	 */
	public void sendDataMsg(Piece piece) {
		try {
			DataMsg msg = new DataMsg(connMgr.getSelf(),
					                  this.outSession.getMedia(),
				                      piece);
						
			byte[] bytes = msg.toByteArray();
			
			os.write(bytes);
			os.flush();
		} catch (IOException e) {
			logger.info("Unable to send data piece: " + piece.getNumber() + " exception: " + e);
			shutdown();
		}
	}
	
	/**
	 * Shutdown the RcvTcpTpt
	 */
	public void shutdown() {
		if(isDone)
			return;
		
		isDone = true;
		
		logger.info("Shutting down a RcvTcpTpt");
		
		// intterup the pumpThread and readThread if it's in the sleep mode
		// so that it can wake up.
		pumpThread.interrupt();
		readThread.interrupt();
		
		// shutdown the outstream
		try {
			if(os != null) {
				os.flush();
				os.close();
			}
		} catch (IOException e) {}
		
		// shutdown the instream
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
		readThread.interrupt();
		
		// remove myself from the OutSession
		outSession.rmvPeer(rcvPeer);
	}
	
	/**
	 * Transmit a control msg and collect stats
	 * @param msg msg to send 
	 */
	public void sendCtrlMsg(Msg msg) {
		try {
			byte[] bytes = msg.toByteArray();
			os.write(bytes);
			os.flush();
			
			// Collect stats
			rcvPeer.incSndCtrlMsg();
			rcvPeer.incSndCtrlByte(msg.getLength());
		} catch (IOException e) {
			logger.info("Unable to send control msg: " + msg);
			shutdown();
			return;
		}
		logger.info("CtrlSnt: to="    + rcvPeer.getPeer() +
                    "; media=" + outSession.getMedia() +
                    "; msg="   + msg);
	}
	
	/**
	 * MsgReceiver handling inbound traffic from a peer.
	 */
	class MsgReceiver implements Runnable {
		public void run() {
			Msg msg = null;
			byte[] header = new byte[ Msg.HEADER_LENGTH ];
			byte[] body = new byte[ 63960 ];
			
			while (!isDone) {
				try {
					int count = 0;
					int n = 0;
					
					// read header
					while(count < Msg.HEADER_LENGTH && !isDone) {
						// read may return fewer bytes than asked, so it loops until the header is
						// complete.
						n = is.read(header, count, Msg.HEADER_LENGTH - count);
						
						// reached the end of the stream
						if((n == -1) || isDone) {
							logger.info("Reaching the end of stream, shutting down (1)");
							shutdown();
							return;
						}
						count = count + n;
					}
					
					// did we get an entire headerful?
					if(count < Msg.HEADER_LENGTH) {
						// couldn't read an entire header, shutdown
						shutdown();
						return;
					}
					
					// get length from the header
					int length = Msg.getLengthFromByteArray(header);
					// A length outside 0..body.length closes the connection instead of overrunning
					// the body buffer.
					if(length < 0 || length > body.length) {
						logger.info("Invalid message length " + length + ", shutting down");
						shutdown();
						return;
					}
					count = 0;
					
					// get the entire body of the message
					while(count < length && !isDone) {
						n = is.read(body, count, length - count);
						
						// reached the end of stream, shutdown
						if((n == -1) || isDone) {
							logger.info("Reaching the end of stream, shutting down (2)");
							shutdown();
							return;
						}
						count = count + n;
					}
					
					// did we read the entire body?
					if(count < length) {
						// corrupted packet, shutdown
						logger.info("Corrupted packet header, shutting down");
						shutdown();
						return;
					}
					
					// we've got an object
					msg = Msg.fromByteArray(header, body);
					
					// data messages are not expected on this side and are ignored
					if(!(msg instanceof DataMsg)){
						logger.info("MsgRcv: " + 
								    "from="   + msg.getReqPeer() +
						            " regarding file: "   + msg.getReqMedia()  +
						            "; msg="   + msg.toString());
						// this method is already from the peer's perspective
						rcvPeer.procCtrlMsg(msg);
					}
					
				} catch (IOException e) {
					logger.warning("Unable to read an object: " + e);
					shutdown();
				} catch (PeerException e) {
					logger.warning("PeerException: " + e);
					shutdown();
				}
			}
		}
	}
	
	/**
	 * TokenGenerator, generate tokens at intervals to insure outbound traffic
	 * meets the desired bandwidth
	 */
	class TokenGenerator extends TimerTask {
		public void run() {
			// Both settings are read on every tick, so a configuration change takes effect within
			// a second. KBPS times 1000 gives bits per second, the token unit; for example, 500
			// gives 500000 tokens per tick.
			int max_rate = configuration.getInteger(Configuration.MAX_UPLOAD_RATE_IN_KBPS) * 1000;
			int max_burst = configuration.getInteger(Configuration.MAX_UPLOAD_BURST_SIZE_KB) * 1000;
			synchronized(RcvTcpTpt.this) {
				token += max_rate / 1;   // divide 1 second
				
				if ( token > max_burst )
					token = max_burst;
				
				RcvTcpTpt.this.notifyAll();
			}
		}
	}
}
