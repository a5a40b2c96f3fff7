package util;

import core.Configuration;
import core.ConnMgr;

import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import util.msg.HeartBeatMsg;
import util.msg.Msg;

/**
 * A generator for send a heart beat message
 * @see HeartBeatMsg
 * @see HeartBeatSender
 */
public class HeartBeatGen{
	private ConnMgr connmgr;
	/* receiver of this heart beat message */
	private InetSocketAddress other;
	/** timer for generation of this message */
	private Timer genTimer;
	/** heartbeat gap using stun server */
	private int hbg_interval;
	/** timeout threshold using stun server */
	private int hbg_timeout;
	
	/** a log agent */
	private Logger logger;
	/** observer for timeout event */
	private HeartBeatObserver ob;
	/** msg sender */
	private HeartBeatSender snder;
	/** periodically sent message */
	private volatile Msg msg;
	/** NAT keep-alive interval taken from the configuration */
	private int nat_interval;
	
	/** time, in milliseconds, when the other side was last seen */
	private long last_seen;
	/** time, in milliseconds, when the last heart beat was sent */
	private long last_sent;
	
	/**
	 * Volatile because the Generator task reads it on the timer thread.
	 */
	private volatile boolean isRunning = false;

	/**
	 * 
	 * @param connmgr connection manager see connnection manager
	 * @param ob observer for timeout event
	 * @param snder message send for sending heart beat messages
	 * @param other heart beat receiver
	 * @param msg heart beat message
	 * @param hbg_timeout timeout time using stun server
	 * @param hbg_interval time interval for heartbeat using stun server
	 */
	public HeartBeatGen(ConnMgr connmgr, HeartBeatObserver ob, HeartBeatSender snder, InetSocketAddress other, HeartBeatMsg msg, int hbg_timeout, int hbg_interval){
		this.connmgr = connmgr;
		this.ob = ob;
		this.snder = snder;
		this.other = other;
		this.msg = msg;
		this.hbg_timeout = hbg_timeout;
		this.hbg_interval = hbg_interval;
		this.genTimer = new Timer(true);
		System.out.println("New timer heartbeat timer.");
		this.logger = Logger.getLogger("pCDN.common.HeartBeatGen");
		last_seen = last_sent = System.currentTimeMillis();
		
		nat_interval = connmgr.getConfiguration().getInteger(Configuration.NAT_INTERVAL);
		// The task starts at once but does nothing until startTimer sets isRunning.
		this.genTimer.scheduleAtFixedRate(new Generator(), 0, this.hbg_interval);
	}
	/**
	 * start the timer
	 */
	public void startTimer(){
		isRunning = true;
	}
	/**
	 * stop the timer
	 */
	public void stopTimer(){
		isRunning = false;
	}
	
	/**
	 * gradually decrease hbg_interval using stun server
	 */
	public void updateTimer(){
		// A cancelled Timer cannot take new tasks, so a fresh one replaces it.
		this.cancelTimer();
		this.genTimer = new Timer(true);
		// Example: an interval above nat_interval drops to nat_interval. Otherwise each call steps
		// down by 5000 ms to a floor of 5000: 20000→15000→10000→5000→5000.
		if(hbg_interval > nat_interval){
			hbg_interval = nat_interval;
		}else{
			hbg_interval = hbg_interval > 10000 ? 
					(hbg_interval - 5000) : 5000;
		}
		System.out.println("hbg_interval="+hbg_interval);
		this.genTimer.scheduleAtFixedRate(new Generator(), 0, hbg_interval);
	}
	/**
	 * cancel timer
	 */
	public void cancelTimer(){
		// Leaves genTimer unusable; only updateTimer schedules again after this.
		this.genTimer.cancel();
		this.genTimer.purge();
	}
	/**
	 * mark the time that we update the last message 
	 */
	public void updateLastSeen(){
		last_seen = System.currentTimeMillis();
	}
	/**
	 * mark the time that the heart beat message is sent
	 */
	public void updateLastSent(){
		last_sent = System.currentTimeMillis();
	}
	/**
	 * 
	 * @param msg use to replace the message 
	 */
	public void updateMsg(Msg msg) {
		this.msg = msg;
	}
	/**
	 * 
	 * @param other use to replace the peer info
	 */
	public void updateOther(InetSocketAddress other){
		this.other = other;
	}
	
	/**
	 * generate the message
	 */
	class Generator extends TimerTask{
		@Override
		public void run() {
			if(!isRunning)return;
			long curtime = System.currentTimeMillis();
			// Resetting last_seen makes recover fire at most once per hbg_timeout while the other
			// side stays silent.
			if(curtime - last_seen >= (long)hbg_timeout){
				// nothing heard from the other side: tell the observer
				last_seen = curtime;
				ob.recover();
			}
			// Nothing is sent when the receiver is our own public address. The interval check
			// stops a send when last_sent was set less than hbg_interval ago.
			if(curtime - last_sent >= (long)hbg_interval 
					&& !connmgr.getSelf().getPubAddr().equals(other)){
				snder.sendHeartBeat(msg);
				last_sent = curtime;
			}
		}
	}
}
