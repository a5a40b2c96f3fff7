/*
 * Keeps this peer's control channel to one tracker picked from a list, resending queued UDP
 * messages once a second until the matching acknowledgement arrives. Pending messages sit in
 * reliableMsgs: procCtrlMsg removes them through ackReliableMsg and reacts to each reply type,
 * while the reliable timer task counts down their retries and moves to the next tracker through
 * inc_prim when one runs out. After every listed tracker has failed, stopSending is set and the
 * queue is dropped, and a second timer task later refetches the list and rejoins. Heartbeats from
 * hbg follow the tracker chosen by set_prim.
 */
package core;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import ui.SessionItem;

import util.FileId;
import util.HeartBeatGen;
import util.HeartBeatObserver;
import util.HeartBeatSender;
import util.Peer;
import util.PeerId;
import util.monitor.ConnMonitor;
import util.msg.HeartBeatMsg;
import util.msg.JoinAckMsg;
import util.msg.JoinMsg;
import util.msg.LeaveAckMsg;
import util.msg.LeaveMsg;
import util.msg.Msg;
import util.msg.NATConnMsg;
import util.msg.QueryMsg;
import util.msg.ResponseMsg;
import util.msg.StatAckMsg;
import util.msg.StatMsg;
import util.msg.UpdateIPGeoLocMsg;
import util.msg.UpdateIPGeoLocMsg_Ack;

/**
 * This class maintains the peer's connection to the primary tracker and the backup tracker.
 *
 */
public class Tracker extends ConnMonitor implements HeartBeatObserver, HeartBeatSender {
	/** timer for the reliable transmission */
	Timer timer;
	/** logger */
	private Logger logger;
	/**
	 * Holds the tracker passed to the constructor, not the list head; setTrackerList falls back to
	 * it when a new list is empty.
	 */
	private Peer self;
	/** 主服务器 address and public port */
	private Peer tracker;
	/** 备份服务器 */
	private Peer backup_tracker;

	/** 当前使用的服务器*/
	private Peer current_tracker;

	/**
	 * Candidate trackers, tried in order; prim_index points at the one in use.
	 */
	private Vector<Peer> tracker_list;
	private int prim_index ;
	/**
	 * Each tick sends a message and then decrements this count, so a message goes out 13 times (12
	 * down to 0) before its count reaches -1 and the next tracker is tried, about 13 seconds per
	 * tracker.
	 */
	private static int RETRIES_LIMIT = 12;

	/** peer media session */
	private Map<FileId, InSession> inSsn;
	/** connection manager */
	private ConnMgr connMgr;
	/** local disk manager */
	private DiskMgr diskMgr;
	/** the core */
	private Core core;
	private Configuration configuration;
	private PeerId peerId;
	/**
	 * Read from the configuration and carried in every join, leave, query and heartbeat message
	 * this class builds.
	 */
	private String peerid;

	/** UDP messages that should be sent reliably */
	private Vector<PendingReliableMsg> reliableMsgs;

	/**
	 * The location fields stay empty until a JoinAckMsg with a country, or a successful
	 * UpdateIPGeoLocMsg_Ack, fills them.
	 */
	private String city="";
	private String region="";
	private String country="";
	/**
	 * True once every tracker has failed or none is configured; it makes the reliable task idle
	 * while the queue is empty, triggers the rejoin task, and makes connectionStatus report 0.
	 */
	public boolean  stopSending = false ;

	/**
	 * Stays null until registerProbe is called; every use checks for null first.
	 */
	private Probe probe;

	private HeartBeatGen hbg;

	/**
	 * When true, query responses add no row to the session table.
	 */
	private boolean plab;

	private ResourceBundle messages;
	
	public void registerProbe(Probe p) {
		this.probe = p;
	}

	public String getCity() {
		return this.city;
	}
	public String getRegion() {
		return this.region;
	}
	public String getCountry() {
		return this.country;
	}
	public String getPeerid() {
		return this.peerid;
	}

	// set prim_index and reset the retries, under reliableMsgs as the timer's inc_prim
	boolean set_prim( int prim_index ) {
		synchronized ( reliableMsgs ) {
			if ( prim_index >= 0 && prim_index < tracker_list.size() ) {
				logger.info("Set prim tracker, old prim_index: " + this.prim_index + " new_prim_index: " + prim_index + " tracker_list.size(): " + tracker_list.size());
				this.prim_index = prim_index; 			
				current_tracker = tracker_list.get(this.prim_index);
				// Points heartbeats at the newly chosen tracker.
				hbg.updateOther(current_tracker.getPubAddr());
				stopSending = false;
				// Gives every pending message a full retry budget against the new tracker.
				reset_retry();
				return true;
			} else {
				logger.info("Unable to set prim tracker, old prim_index: " + this.prim_index + " new_prim_index: " + prim_index + " tracker_list.size(): " + tracker_list.size() + " ignore it.");
				return false;
			} 
		}
	}

	// return true if all tr is tried
	boolean inc_prim() {
		boolean is_tried_all_trackers = false;
		prim_index++;
		
		if ( prim_index == tracker_list.size() ) {
			stopSending = true;
			disconnected();
			prim_index = 0;
			// With the queue emptied and stopSending set, later ticks return at once until
			// something is queued again or the rejoin task runs.
			reliableMsgs.removeAllElements();
			core.displayMessage(messages.getString("Tray_No_Server"));
			logger.info("All trackers tried and failed, dropped all reliable UDP messages.");
			is_tried_all_trackers = true;
		}
		
		current_tracker = tracker_list.get(prim_index);
		reset_retry();

		return is_tried_all_trackers;
	} 

	void reset_retry() {
		synchronized ( reliableMsgs ) {		
			if ( reliableMsgs.size() <= 0 ) {
				return ;
			}
			Iterator<PendingReliableMsg> iter = reliableMsgs.iterator();
			while (iter.hasNext()) {
				PendingReliableMsg pendingMsg = iter.next();
				pendingMsg.retries = RETRIES_LIMIT;
			}
		}
	}

	/**
	 * Tracker 's constructor.
	 *
	 * @param inSsn
	 * @param connMgr
	 * @param core
	 * @param diskMgr
	 */
	public Tracker(Map<FileId, InSession> inSsn, ConnMgr connMgr, Core core, DiskMgr diskMgr, Configuration configuration, boolean plab, Vector<Peer> tracker_list, Peer current_tracker ) {
		prim_index = 0;
		this.tracker_list = tracker_list;
		this.logger = Logger.getLogger("pCDN.peer.Tracker");
		// An empty list falls back to the tracker given as an argument.
		if (this.tracker_list.size() > 0 ) {
			this.current_tracker = this.tracker_list.get(prim_index);			
		} else {
			this.current_tracker = current_tracker;
		}

		this.inSsn = inSsn;
		this.connMgr = connMgr;
		this.core = core;
		this.diskMgr = diskMgr;
		this.configuration = configuration;
		this.plab = plab;
		this.probe = null;
		self = current_tracker; 
		messages = this.configuration.getResourceBundle();
		this.peerid = configuration.getString(Configuration.PEERID);
		int hbg_timeout = configuration.getInteger("hbg_timeout");
		int hbg_interval = configuration.getInteger("hbg_interval");
		// Heartbeats start only after a JoinAckMsg is accepted, when startTimer is called.
		hbg = new HeartBeatGen( connMgr, this, this, this.current_tracker.getPubAddr(), new HeartBeatMsg(current_tracker, this.peerid), hbg_timeout, hbg_interval );

		// A daemon timer, so it does not keep the JVM alive.
		timer = new Timer(true); 
		reliableMsgs = new Vector<PendingReliableMsg>();			
		TimerTask reliableTask = new TimerTask() {
			public void run() {
				synchronized( reliableMsgs ) {
					// No trackers at all: the peer stays disconnected and nothing queued is kept.
					if ( Tracker.this.tracker_list.size() == 0 ) {
						/*
 						 * This is for trackerless operations, when the cmd line
							specifies NO TRACKER, including backup trackers.
						 */
						stopSending = true;
						disconnected();
						prim_index = 0;
						reliableMsgs.removeAllElements();
						return;						
					}
					if ( stopSending && reliableMsgs.size() <= 0 ) {
						// dont send any msg for dormant
						return;
					} 

					// Dormant, but messages are queued: a join is forged at the head so the
					// tracker registers the peer before the other messages in the same pass.
					if ( stopSending ) {
						stopSending = false;
						// forge a join message
						PendingReliableMsg pendingMsg = new PendingReliableMsg();
						// A null preloaded list is sent as an empty array.
						FileId[] preloaded = diskMgr.getPreloaded();
						if (preloaded != null) {
							pendingMsg.msg = new JoinMsg(connMgr.getSelf(), peerid, preloaded);
						} else {
							pendingMsg.msg = new JoinMsg(connMgr.getSelf(), peerid, new FileId[0]);
						}
						pendingMsg.retries = RETRIES_LIMIT;
						reliableMsgs.insertElementAt(pendingMsg, 0); 						
					}

					Iterator<PendingReliableMsg> iter = reliableMsgs.iterator(); 
					while (iter.hasNext()) {
						/* for each msg do the following:
						 *
						 * count down the ttl retry,
						 * resend the msg to the tracker,
						 * reset prim_index if ttl runs out
						 */
						PendingReliableMsg pendingMsg = iter.next();
						/* send the msg indiscriminately, based on the assumption
						 * that the msg handlers will process repetitive messages
						 * gracefully */
						sendMsg(pendingMsg.msg);
						pendingMsg.retries--;

						if (pendingMsg.retries < 0) {
							// when this tracker fail, increase prim_index, pick another tracker
							inc_prim();
							// inc_prim may have emptied the queue, so iterating further could
							// fail. The remaining messages are sent on the next tick to the new
							// tracker.
							break;
						}
					}
				} // synchronized
			}
		};
		// First run after one second, then every second.
		timer.scheduleAtFixedRate(reliableTask, 1000, 1000);

		//timer to fetch the tracker_list again and rejoin when sending has stopped
		TimerTask joinTask = new TimerTask() {
			public void run() {
				// Acts only while dormant. It clears the flag, refetches the list from the
				// connection manager and, if the list has entries, queues a join.
				if ( stopSending ) {
					stopSending = false;
					//send join msg
					setTrackerList( connMgr.getTrackerListFromURL());
					if (Tracker.this.tracker_list.size() == 0 ) {
						core.displayMessage(messages.getString("Tray_No_Server"));
					} else {
						join();
					}
				}
			}
		};
		//first run after 2 minutes, then every 10 minutes
		timer.scheduleAtFixedRate( joinTask, 2*60*1000, 10*60*1000);

	}

	public Peer getPeer() {
		return current_tracker;
	}

	/**
	 * Processes messages from the tracker.
	 *
	 * @param msg
	 */
	public void procCtrlMsg(Msg msg) {
		Peer reqPeer = msg.getReqPeer();
		FileId reqMedia = msg.getReqMedia();
		incRcvCtrlMsg();
		incRcvCtrlByte(msg.getLength());
		System.out.println("Some msg rcvd: " + msg.toString());

		// Any message from the tracker counts as proof of liveness for the heartbeat generator.
		hbg.updateLastSeen();
		if (msg instanceof ResponseMsg) {
			/* clear the msg from the reliable sending buffer */
			ackReliableMsg(msg);
			procResponseMsg((ResponseMsg) msg);
		}
		else if (msg instanceof JoinAckMsg) {
			ackReliableMsg(msg);
			// Connection setup runs only when the tracker's chosen index is valid for the current
			// list.
			if ( true == set_prim( ((JoinAckMsg)msg).getPrimaryTrackerIndex() ) ) {
				// An empty country means no location was resolved, so earlier values are kept.
				if(!((JoinAckMsg) msg).getCountry().equals("")) {
					this.city = ((JoinAckMsg) msg).getCity();
					this.region = ((JoinAckMsg) msg).getRegion();
					this.country = ((JoinAckMsg) msg).getCountry();
				}		
				// before connected set correct pub_addr
				InetSocketAddress pub_addr = ((JoinAckMsg)msg).getPubAddr();
				Peer self = connMgr.getSelf();

				System.out.println("Self pub addr = " + self.getPubAddr());
				System.out.println("Actual pub addr = " + pub_addr);

				// The tracker reports the address it actually sees. When that differs from the
				// local view, self is updated before heartbeats are rebuilt from it.
				if ( false == self.getPubAddr().equals( pub_addr )) {
					self.setPubAddr( pub_addr );
					hbg.updateTimer();
				}

				connected();
				hbg.updateMsg( new HeartBeatMsg( connMgr.getSelf(), peerid));
				hbg.startTimer();
			}
		}
		else if (msg instanceof LeaveAckMsg) {
			ackReliableMsg(msg);
			logger.info("Tracker removes us from the active peer list.");
			disconnected();
		}
		else if ( msg instanceof HeartBeatMsg ) {
			// The reply only stops resending of pending heartbeats.
			ackReliableMsg(msg);
			//do nothing except for stopping reliableMsg resending
		}
		else if (msg instanceof NATConnMsg && ((NATConnMsg) msg).getCommand() == NATConnMsg.CONN_REVERSAL_RELAY) {
			// Only the reversal-relay command is handled; other NAT messages fall through to the
			// discard log.
			connMgr.startRevPokePeer(((NATConnMsg) msg).getOther(), reqMedia);
		}
		else if ( msg instanceof StatAckMsg ) {
			ackReliableMsg(msg);
		}
		else if ( msg instanceof UpdateIPGeoLocMsg_Ack) {
			ackReliableMsg(msg);
			UpdateIPGeoLocMsg_Ack uMsg_Ack = (UpdateIPGeoLocMsg_Ack) msg;

			// Status 1 means the location lookup succeeded.
			if (uMsg_Ack.status == 1) {
				this.city = uMsg_Ack.city;
				this.region = uMsg_Ack.region;
				this.country = uMsg_Ack.country;
				core.displayMessage(messages.getString("Tray_UpdateLocation_Success"));
			} else {
				core.displayMessage(messages.getString("Tray_UpdateLocation_Failure"));
			}
		}
		else {
			logger.info("Msg from: " + reqPeer.toString() + " regarding file: " + reqMedia.toString() + " is discarded by Tracker.procCtrlMsg().");
		}
	}

	/**
	 * Restarts at the head of the new list. Pending messages keep their current retry counts.
	 */
	public void setTrackerList(Vector<Peer> tracker_list) {
		this.tracker_list = tracker_list;
		prim_index = 0;
		if (this.tracker_list.size() > 0 ) {
			current_tracker = this.tracker_list.get(prim_index);			
		} else {
			current_tracker = self;
		}
	}

	/**
	 * Processes a response regarding the last QUERY sent to the server. Also sets up the
	 * BufMgr for the session if it is not ready.
	 *
	 * @param msg
	 */
	private void procResponseMsg(ResponseMsg msg) {
		// A denial is shown to the user, and no session is touched.
		if ( msg.getStatusCode() == ResponseMsg.STATUS_DENY_GENERIC) {
			core.displayMessage(messages.getString("Tray_No_Permission"));
			return;
		}
		FileId reqMedia = msg.getReqMedia();
		Peer[] senders = msg.getSenders();
		char statsCode = msg.getStatsCode();
		// FINE and FINEST both register the senders with the probe; only FINEST passes true.
		if (statsCode == ResponseMsg.FINE) {
			if (probe != null) {
				probe.addTarget(senders, reqMedia, false);
			}
		} else if (statsCode == ResponseMsg.FINEST) {
			if (probe != null) {
				probe.addTarget(senders, reqMedia, true);
			}
		}
		String mediaURL = msg.getMediaURL();
		long contentLength = msg.getMediaLength();
		String contentType = msg.getContentType();

		if (mediaURL != null && contentType != null) {
			synchronized (inSsn) {
				// A response for media without an open session is ignored.
				if (!inSsn.containsKey(reqMedia)) {
					logger.info("InSsn does not contain the subject media.");
					return;
				}

				InSession session = inSsn.get(reqMedia);
				BufMgr bMgr = session.getBufMgr();
				// Metadata is set only on the first response that finds the buffer not ready.
				if (!bMgr.isReady()) {
					bMgr.setMeta(mediaURL, contentLength, contentType, diskMgr);
				}
				// Progress is 100 when nextNeededNumber is -1, otherwise the next needed piece as
				// a share of all pieces; for example, 25 of 100 pieces gives 25.
				if (!plab) {
					connMgr.getInSessionTableModel().addActSession(
							new SessionItem(
								reqMedia, bMgr.getURL(), session.getSessionTime(),
								(bMgr.nextNeededNumber() == -1)?100:
								(int) ((double) bMgr.nextNeededNumber() * 100 / bMgr.getNumberPieces()),
								true, session.getPeerTableModel()
								)
							);
				}

				if (senders.length > 0) {
					for (int i = 0; i < senders.length; i++) {
						// A sender already active or on backup for this session is not added
						// twice.
						if (session.hasActPeer(senders[i]) || session.hasBkupPeer(senders[i])) {
							logger.info("Skipped peer: " + senders[i]);
						} else {
							session.addPeer(new SndPeer(senders[i], connMgr, this.configuration ));
							logger.info("Added peer: " + senders[i]);
						}
					}
				}

				// With no senders, or only this peer itself, the session is allowed to take new
				// content.
				if (senders.length == 0 || ( senders.length == 1 && connMgr.getSelf().equals(senders[0]))) { 
					session.enableNewContent();
				}

				session.switchToDownload();
				session.poke();
			}
		}
	}

	public void sendStatMsg(StatMsg msg) {
		// The sequence number is what a StatAckMsg is matched against in ackReliableMsg.
		msg.setSequence();
		/*
		 * We need to ensure reliable sending for stats msg.
		 */
		sendReliableMsg(msg);
	}

	/**
	 * Only queues the message; its first send happens on the next reliable tick, up to a second
	 * later.
	 */
	public void sendReliableMsg(Msg msg) {
		PendingReliableMsg pendingMsg = new PendingReliableMsg();
		pendingMsg.msg = msg;
		pendingMsg.retries = RETRIES_LIMIT;
		synchronized( reliableMsgs ) {		
			reliableMsgs.add(pendingMsg);
		}
	}

	public void ackReliableMsg(Msg msg) {
		/*
		 * an ack removes every pending msg that it acknowledges.
		 */
		synchronized( reliableMsgs ) {
			Iterator<PendingReliableMsg> iter = reliableMsgs.iterator();
			while (iter.hasNext()) {
				PendingReliableMsg pendingMsg = iter.next();
				// Replies match by type pair and requested media, and every match is removed. For
				// example, one JoinAckMsg clears both a queued join and a forged join for the same
				// media.
				if (((msg instanceof ResponseMsg && pendingMsg.msg instanceof QueryMsg) ||
					 (msg instanceof JoinAckMsg && pendingMsg.msg instanceof JoinMsg) ||
					 (msg instanceof LeaveAckMsg && pendingMsg.msg instanceof LeaveMsg) || 
					 (msg instanceof HeartBeatMsg && pendingMsg.msg instanceof HeartBeatMsg) ||
					 (msg instanceof UpdateIPGeoLocMsg_Ack && pendingMsg.msg instanceof UpdateIPGeoLocMsg)) &&
					 msg.getReqMedia().equals(pendingMsg.msg.getReqMedia())) {

					iter.remove();
				} else if (msg instanceof StatAckMsg && pendingMsg.msg instanceof StatMsg) {
					check: {
						if ( ((StatAckMsg)msg).getSequence() == ((StatMsg)pendingMsg.msg).getSequence() ) {
							iter.remove();
							break check;
						}
					}
				}
			}
		} // synchronized
	}

	/**
	 * Sends join message to the current tracker.
	 */
	public void join() {
		FileId[] preloaded = diskMgr.getPreloaded();
		if (preloaded != null) {
			sendReliableMsg(new JoinMsg(connMgr.getSelf(), peerid, preloaded));
		} else {
			sendReliableMsg(new JoinMsg(connMgr.getSelf(), peerid, new FileId[0]));
		}

		// The tracker itself is added as a probe target under the null media id.
		if (probe != null) {
			Peer[] p = new Peer[1];
			p[0] = current_tracker;
			probe.addTarget(p, FileId.nullMedia, true);
		}
	}

	/**
	 * Send leave message to the tracker.
	 */
	public void leave() {
		/*
		 * LEAVE is sent in UNRELIABLE mode.
		 */
		sendMsg( new LeaveMsg(connMgr.getSelf(), new FileId[0], peerid));
	}

	/**
	 * Send a file query message to the tracker.
	 *
	 * @param file
	 */
	public void query(FileId file) {
		// The query stays queued until a ResponseMsg for the same file arrives.
		sendReliableMsg(new QueryMsg(connMgr.getSelf(), file, peerid));
	}

	/**
	 * Heartbeats go through the reliable queue and are cleared when the tracker echoes a
	 * HeartBeatMsg.
	 */
	public void sendHeartBeat(Msg msg) {
		sendReliableMsg(msg);	
	}

	public void sendUpdateGeolocation(UpdateIPGeoLocMsg msg) {
		sendReliableMsg(msg);
	}

	/**
	 * Marks the peer disconnected and queues a fresh join to the current tracker.
	 */
	public void recover() {
		logger.info("Disconnected from the tracker, rejoin the network");
		disconnected();
		join();		
	}	

	public void sendMsg(Msg msg) {
		sendMsg( msg, current_tracker.getPubAddr() );		
	}

	public void sendMsg(Msg msg, InetSocketAddress destination_pub_addr) {
		// Records the send time for the heartbeat generator.
		hbg.updateLastSent();
		connMgr.sendUDPMsg(msg, current_tracker, this);
	}

	/**
	 * True while any queued message still awaits its acknowledgement.
	 */
	public boolean is_outstanding_msg() {
		return reliableMsgs.size() > 0 ;
	}

	public int connectionStatus() {
		synchronized( reliableMsgs ) {			
			// Returns 0 when dormant, 2 when active with nothing pending, and 1 while a message is
			// still being retried.
			if ( stopSending == true ) {
				// connection is lost
				return 0;
			} else if ( stopSending == false && reliableMsgs.size() == 0 ) { 
				// connection is established
				return 2;
			} else {
				// another try is on
				return 1;
			}
		}
	}


}
