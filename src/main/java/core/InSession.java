/*
 * Runs the peer-to-peer receiving side of one media download. Known senders wait in a backup set.
 * PokePeer threads connect to the best backup, send a request, and promote it into the active map;
 * timed-out or demoted peers go back or drop out. Every method that locks both collections takes
 * bkupPeers before actPeers. When too few usable senders remain, the session tears itself down,
 * reports per-sender statistics to the tracker and hands the download over to HTTP through the
 * connection manager. PeerTableModel mirrors the senders for a Swing table unless plab is set.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import ui.PeerItem;

import util.FileId;
import util.Peer;
import util.Piece;
import util.monitor.ConnMonitor;
import util.monitor.StatsReport;
import util.msg.ConnMsg;
import util.msg.Msg;
import util.msg.NATConnMsg;
import util.msg.StatMsg;
import util.msg.UpdateMsg;

/**
 * Inherits connection timing from ConnMonitor: connected() and disconnected() bracket the session,
 * and getDurTime()/getRcvDataByte() used below come from there.
 */
public class InSession extends ConnMonitor
{
    private ConnMgr connMgr;

    private FileId mediaFile;

    private BufMgr bufMgr;

    
    /**
     * Connected senders keyed by their Peer; procCtrlMsg only delivers messages to senders held
     * here.
     */
    private Map<Peer, SndPeer> actPeers;
    
    
    /**
     * Senders that are not connected; pruned ones still count in getNbBkupPeers but not in
     * getNbValidBkupPeers.
     */
    private Set<SndPeer> bkupPeers; 

	/**
	 * Starts at 1 for the creating consumer; adjusted by incNbConsumer/decNbConsumer.
	 */
	private int nbConsumer;

    private Logger logger;

    // set once the session has been torn down
    private boolean isDone; 

    /**
     * When set, switchToDownload no longer waits for the minimum switchover time.
     */
    private boolean newContent;

    /**
     * Wall-clock milliseconds at construction.
     */
    private long sessionTime;
    
    Configuration configuration;
    
    SScheduler sScheduler;
    
    /**
     * When true, every peer table update is skipped.
     */
    private boolean plab;
    
    String peerid;
    
    /**
     * Created at the end of the constructor, after connected() has run.
     */
    private PeerTableModel peerTableModel;

    public boolean isNewContent(){
        return newContent;
    }

    public void enableNewContent() {
        newContent = true;
    }

    // initial media and connection manager
    public InSession(FileId mediaFile, BufMgr bufMgr, ConnMgr connMgr, Configuration configuration, boolean plab)
    {
    	this.mediaFile = mediaFile;
    	this.bufMgr = bufMgr;
    	this.connMgr= connMgr;
    	this.configuration = configuration;
        this.plab = plab;
    	logger = Logger.getLogger("pCDN.peer.InSession");
    	actPeers = Collections.synchronizedMap(new HashMap<Peer, SndPeer>());
    	bkupPeers = Collections.synchronizedSet(new HashSet<SndPeer>());
    	nbConsumer = 1;
    	isDone = false;
        newContent = false;

    	peerid = this.configuration.getString(Configuration.PEERID);
    	
		// The scheduler gets this session before the constructor has finished.
		sScheduler = new WRR_SScheduler(this.connMgr, this.bufMgr, this);
		
	    sessionTime = System.currentTimeMillis();
        connected();

        peerTableModel = new PeerTableModel();
    }

    public long getSessionTime()
    {
    	return sessionTime;
    }
    
    /**
     * Hands a control message to the active sender matching its requesting peer. Messages from
     * backup or unknown peers are only logged and dropped.
     */
    public void procCtrlMsg(Msg msg)
    {	
    	Peer reqPeer	= msg.getReqPeer();
	    FileId reqMedia	= msg.getReqMedia();
        
        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
               if (actPeers.containsKey(reqPeer))
               {
                   actPeers.get(reqPeer).procCtrlMsg(msg);
               } else {
                   logger.info("Msg from: " + reqPeer.toString() + " regarding " +
                           "file: " + reqMedia.toString() + " is discarded by InSession.");
               }        
            }
        }
    }

	// add the peer into bkupPeers unless it is already there
    public void addPeer(SndPeer peer)
    {
        // Never lists the local node as a sender of its own session.
        if (connMgr.getSelf().equals(peer.getPeer()))
            return;

        synchronized (bkupPeers)
        {
            // Duplicates are detected through SndPeer equality, so re-adding an existing backup
            // does nothing.
            if (false == bkupPeers.contains(peer))
            {
                bkupPeers.add(peer);

                if (!plab)
                    peerTableModel.addInActPeer(new PeerItem(peer.getPeer(), peer.getDurTime(), peer.getRcvDataByte(), false));
            }
        }
    }

	// promote a peer from bkupPeers into activePeers
    public void promotePeer(SndPeer peer)
    {
        // Moves a backup into the active map once PokePeer has connected it. The scheduler
        // counters are reset even if the peer turns out not to be a backup.
        logger.info("Promoting peer: " + peer);
        
        // reset the scheduler counters of the peer
        peer.getPScheduler().resetCounters();

        synchronized (bkupPeers)
        {   
            // Only current backups can be promoted; otherwise both collections are left untouched.
            if (hasBkupPeer(peer.getPeer()) == false)
                return;

            // remove the peer from bkupPeers
            bkupPeers.remove(peer);
            synchronized (actPeers)
            {
                // add it into activePeers
                actPeers.put(peer.getPeer(), peer);
                // Forces the scheduler to redistribute requests over the new set of active
                // senders.
                reschedule(true);

                if (!plab)
                    peerTableModel.addActPeer(new PeerItem(peer.getPeer(),
                        peer.getDurTime(), peer.getRcvDataByte(), true));
            }
        }

        // Checked after the locks are released. isFinished shuts the session down if all pieces
        // are present; otherwise poke tries to fill the remaining slots and switchToDownload
        // checks whether HTTP fallback is due.
        if (false == isFinished())
        {
            poke();
            switchToDownload();
        }
    }

	// demote a peer from activePeers into bkupPeers
    public void demotePeer(SndPeer peer)
    {
        // Closes an active sender and returns it to the backups so a later poke can try it again.
        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
                if (actPeers.containsKey(peer.getPeer()) == false)
                    return;

                // remove the peer from actPeers
                actPeers.remove(peer.getPeer());

                if (!plab)
                {
                    peerTableModel.updateProgress(peer.getPeer(), peer.getDurTime(),
                            peer.getRcvDataByte());

                    peerTableModel.retireActPeer(peer.getPeer());
                }

                // The peer is shut down and the scheduler rerun before the peer reappears as a
                // backup.
                peer.shutdown();
                reschedule(true);

                // add it into bkupPeers
            }
            bkupPeers.add(peer);
        }
        
        if (false == isFinished())
        {
            poke();
            switchToDownload();
        }
    }

    // check whether poke is needed to hook on new peers
    public void poke()
    {
        // MAX_CONN_SERVER caps the number of active senders; nothing is started once the cap is
        // reached.
        if (getNbActPeers() >= configuration.getInteger(Configuration.MAX_CONN_SERVER)) {
            logger.info("Current number of connected senders: " + getNbActPeers() +
                    "is larger than the desired number: " + configuration.getInteger(Configuration.MAX_CONN_SERVER) +
                    " do not poke other senders!");
        	return;
        }

        // try to fill the connection slots
        for (int i=0; i<configuration.getInteger(Configuration.MAX_CONN_SERVER) - getNbActPeers(); i++)
        {
        	// find some sender that can provide the segment
        	logger.info("Before calling getPotSender() to find next potential sender, where i = " + i);
        	// The loop bound is recomputed each pass, so it shrinks if a PokePeer thread promotes
        	// a peer meanwhile. For example, a cap of 4 with 1 active allows up to 3 attempts.
        	// setProbing keeps getPotSender from picking the same candidate twice.
        	SndPeer potSender = getPotSender();
            if (potSender == null)
            {
                logger.info("Unable to find potential senders, candidate is null!");
                return;
            }
            
            potSender.setProbing();
            
            // send out the connection request
            logger.info("Starting poking peer: " + potSender);
            new Thread(new PokePeer(potSender, this)).start();
            
            // For a NATed candidate the tracker is also asked for a connection reversal.
            // decreaseRetry is called here and again at the end of PokePeer.run.
            if (potSender.getPeer().isNATed()){    
            	// start NATopen!
            	connMgr.sendTrackerMsg(new NATConnMsg(connMgr.getSelf(),
                		getMedia(), potSender.getPeer(), NATConnMsg.CONN_REVERSAL_REQUEST, peerid));
            	potSender.decreaseRetry();
            	switchToDownload();
            }    
        }
    }
    
    /**
     * Runs on its own thread, one per candidate. It connects, sends the request and promotes the
     * candidate, then always lets the session poke for further senders.
     */
    public class PokePeer implements Runnable
    {
    	Socket socket = null;
    	OutputStream os	= null;
    	InputStream is = null;
    	SndPeer candidate;
    	InSession inSession;
    	
    	public PokePeer(SndPeer candidate, InSession inSession)
    	{
    		this.candidate = candidate;
    		this.inSession = inSession;
    	}

        @Override
    	public void run()
    	{
    		socket = new Socket();
    	
    		try
    		{
    			// Binding to null picks an ephemeral local port and address.
    			socket.bind(null);

    			logger.info("Connecting to peer: " + candidate.getPeer().getTcpAddr());
    			// The timeout is RETRY_INTERVAL_IN_SEC converted to milliseconds, e.g. 5 gives
    			// 5000. A failure is only logged, which leaves isConnected() false.
    			socket.connect(candidate.getPeer().getTcpAddr(),
                        configuration.getInteger(Configuration.RETRY_INTERVAL_IN_SEC)*1000);
    		} catch (IOException e) {
                logger.info("Connection setup timeout, peer: "
                        + candidate.getPeer().getTcpAddr());
    		}
    	
    		// A candidate pruned while connecting, for example by shutdown, gets its socket closed
    		// without a request.
    		if (socket.isConnected() && candidate.isPruned() == false)
    		{
    			try
    			{
    				os = socket.getOutputStream();
    				is = socket.getInputStream();
    				
                    // send the request to the candidate
    				Msg msg = new ConnMsg(connMgr.getSelf(),
                                        mediaFile,
                                        ConnMsg.FORWARD);

                    // The FORWARD ConnMsg is the first thing written on the new connection, before
                    // the streams are handed over.
                    os.write(msg.toByteArray());
                    os.flush();

    				// The SndPeer takes over the socket and streams before it becomes active, so
    				// the scheduler can use it at once.
    				candidate.connsetup(os, is, socket, inSession);                    
                    promotePeer(candidate);
                } catch (IOException e) {
                    // close the streams
		    		if (os != null) {
                    	try {
                        	os.flush();
							os.close();
							os = null;
						} catch (IOException e1) {
						}
                    }
		    		
		    		if (is != null) {
						try {
							is.close();
							is = null;  
						} catch (IOException e1) {
						}
		            }
		    		
		    		if (socket != null) {
                    	try {
                        	socket.close();
                        	socket = null;
						} catch (IOException e1) {
						}
                    }
                }
    		}
    		else {
    			if (socket != null) {
                	try {
                    	socket.close();
                    	socket = null;
					} catch (IOException e) {
					}
                }
    		}
    		
    		// Reached on every path, success or failure. The retry count is decremented and
    		// probing cleared, so the peer can be picked again while retries remain, and the next
    		// poke chains a fresh attempt.
    		candidate.decreaseRetry();
    		candidate.clearProbing();
    		poke();
    		switchToDownload();
    	}	
    }

    /**
     * Takes both locks in the usual order just to read, so the lookup cannot interleave with a
     * promote or demote.
     */
    public SndPeer getActPeer(Peer peer)
    {
    	SndPeer result;
    	
        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
            	result = actPeers.get(peer);
            }
        }
        
        return result;
    }
    
    
    /**
     * Linear scan that compares the underlying Peer, not SndPeer identity; returns the first match
     * or null.
     */
    public SndPeer getBkupPeer(Peer peer)
    {
	    synchronized (bkupPeers)
	    {	
	        Iterator<SndPeer> iter = bkupPeers.iterator();

	        while (iter.hasNext())
	        {
	        	SndPeer tmp = iter.next();
	        	
	        	if (tmp.getPeer().equals(peer))
	        		return tmp;
	        }

	        return null;
	    }
    }

	public boolean hasActPeer(Peer peer)
	{
		if (getActPeer(peer) == null)
			return false;
		else
			return true;
	}
	
	public boolean hasBkupPeer(Peer peer)
	{
		if (getBkupPeer(peer) == null)
			return false;
		else
			return true;
	}
		
	
	/**
	 * Read without the outer locks, relying only on the synchronized map, so the count can change
	 * right after.
	 */
	public int getNbActPeers()
	{
		return actPeers.size();
	}	
	
	public int getNbBkupPeers()
	{
		return bkupPeers.size();
	}	
	
	/**
	 * Counts non-pruned backups, including ones currently being probed.
	 */
	public int getNbValidBkupPeers()
	{
		int nb = 0;
		
		synchronized (bkupPeers){
			Iterator<SndPeer> iter = bkupPeers.iterator();
			
			while (iter.hasNext()){
				SndPeer sndPeer = iter.next();
				
				if (false == sndPeer.isPruned())
					nb ++;
			}
		}
		
		return nb;
	}	

	/**
	 * Picks the non-pruned, non-probing backup with the highest retry count above zero. Ties keep
	 * the first seen in set iteration order: with retries 2, 3, 3 the first 3 wins. Peers at 0
	 * retries are never chosen; null means no candidate.
	 */
	public SndPeer getPotSender(){
	    SndPeer sendPeer = null;
        int retry = 0;
	    
	    synchronized (bkupPeers)
	    {
	        Iterator<SndPeer> iter = bkupPeers.iterator();
        
	        while (iter.hasNext())
	        {
	        	SndPeer tmp = iter.next();
	        
	        	if (tmp.isPruned() == false && tmp.getRetry() > retry && !tmp.isProbing())
	        	{	
	        		sendPeer = tmp;
                    retry = tmp.getRetry();
                    
                    logger.info("SendPeer is: " + tmp + "retry is: " + retry);
	        	}	
	        }	
	    }
	    
	    logger.info("Returned sendPeer is: " + sendPeer + "retry is: " + retry);

	    return sendPeer;
	}
	
	public boolean pushPiece(Piece piece)
	{
		// Attaches the buffer manager to the piece before handing it over.
		piece.setBufMgr(bufMgr);
		return bufMgr.pushPiece(piece);
	}

	public int nextNeededNumber()
	{
		// A negative value marks the whole file as received, as tested in isFinished and shutdown.
		return bufMgr.nextNeededNumber();
	}


	
	/**
	 * Removes active senders whose chkLastSeen() reports a timeout, through the key-set iterator
	 * so the map is not changed behind it. poke and switchToDownload run while both locks are
	 * held. A nested shutdown on the same thread re-enters these monitors without blocking, since
	 * Java monitors are reentrant.
	 */
	public void chkInactPeers()       
    {
        SndPeer tmp;
        
        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
                Iterator<Peer> iter = actPeers.keySet().iterator();
			
                while (iter.hasNext()) {
                    tmp = actPeers.get(iter.next());
							
                    if (true == tmp.chkLastSeen())    
                    {
                        logger.info("Connection timeout, peer: " + tmp.getPeer());
                        
                	// remove it from actPeers
	                	iter.remove();
	                	tmp.shutdown();
			
                        if (false == isFinished()){
                            poke();
                            switchToDownload();
                        }

                        if (!plab)
                        {
                            peerTableModel.updateProgress(tmp.getPeer(), tmp.getDurTime(), tmp.getRcvDataByte());

                            peerTableModel.retireActPeer(tmp.getPeer());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each active sender's current duration and byte count into the table.
     */
    public void updateProgress(){
        if (plab)
            return;

        SndPeer tmp;

        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
                Iterator<Peer> iter = actPeers.keySet().iterator();

                while (iter.hasNext()) {
                    tmp = actPeers.get(iter.next());
                        
                    peerTableModel.updateProgress(tmp.getPeer(),
                            tmp.getDurTime(), tmp.getRcvDataByte());
                }
            }
        }
    }

    // true when this call tore the session down, false when it was already done
    public boolean shutdown()
    {
    	// Test-and-set under this object's monitor, so exactly one caller tears down and all later
    	// callers get false.
    	synchronized (this) {
    		if (isDone)
    			return false;
    		isDone = true;
    	}

        logger.info("Tearing down an inSession!");
    	
    	// if has any, turn down the schedulers
    	sScheduler.shutdown();
    	
        // if has any, shut down backup peers
        synchronized (bkupPeers)
        {
            // Peers are marked pruned but stay in both collections, so the final sendUpdateMsg
            // still reports them.
            for (SndPeer peer : bkupPeers) {
                peer.setPruned();
            }

            // if has any, shut down active peers
            synchronized (actPeers)
            {
                // The values are copied to an array so each peer can be shut down without
                // iterating the live view.
                SndPeer tmp[] = actPeers.values()
                        .toArray(new SndPeer[actPeers.size()]);

                if (tmp != null) {
                    for (int i = 0; i < tmp.length; i++) {
                        tmp[i].setPruned();
                        tmp[i].shutdown();

                        if (!plab)
                        {
                            peerTableModel.updateProgress(tmp[i].getPeer(),
                                    tmp[i].getDurTime(), tmp[i].getRcvDataByte());

                            peerTableModel.retireActPeer(tmp[i].getPeer());

                        }
                    }
                }                            
            }
        }

    	// Deregistration happens only after every sender is pruned.
    	connMgr.removeInSession(this);

        disconnected();

        // status COMPLETED reports that the media download is complete
        if(bufMgr.nextNeededNumber() < 0)
	    	sendUpdateMsg(UpdateMsg.COMPLETED);
        else
         	sendUpdateMsg(UpdateMsg.ABORTED);         
        return true;
    }

    /**
     * Builds one StatsReport per sender: active senders fill indexes 0..nbAct-1, backups follow at
     * nbAct+i. For example, 2 active and 3 backups give 5 reports, with backups at 2, 3 and 4.
     * Both sizes are read under both locks so the arrays match.
     */
    public void sendUpdateMsg(byte status)                     
 	{
        synchronized (bkupPeers)
        {
            synchronized (actPeers)
            {
                // Any status other than ONGOING also builds a text line per sender for a StatMsg.
                int withStats = (status == UpdateMsg.ONGOING) ? 0 : 1;

                int nbAct = actPeers.size();               
                int nbBkup = bkupPeers.size();
                int nbReport = nbAct + nbBkup;

                StatsReport[] reports = new StatsReport[nbReport];
                StatsReport tmp;

                String s = new String();

                SndPeer[] na = actPeers.values()
                        .toArray(new SndPeer[nbAct]);

                // for each active sender    
                for (int i = 0; i < na.length; i++) {
                    tmp = na[i].getStatsReport();
                    reports[i] = tmp;

                    // Pipe-separated fields: file id in hex, file length, own IP, sender IP,
                    // sender duration, sender bytes, sender control messages, session duration and
                    // session bytes.
                    if(withStats == 1)
                        s = s
                            + mediaFile.toHexArray()
                            + " | "
                            + (bufMgr != null ? bufMgr.getLength() : 0)
                            + " | "
                            + connMgr.getSelf().get_ip_string()
                            + " | "
                            + reports[i].sender.get_ip_string()
                            + " | "
                            + reports[i].durTime
                            + " | "
                            + reports[i].rcvDataByte
                            + " | "
                            + reports[i].sndCtrlMsg
                            + " | "
                            + getDurTime()
                            + " | "
                            + getRcvDataByte() + "\n";
                }

                na = bkupPeers
                        .toArray(new SndPeer[nbBkup]);

                // for each backup sender
                for (int i = 0; i < na.length; i++) {
                    tmp = na[i].getStatsReport();
                    reports[i + nbAct] = tmp;

                    if(withStats == 1)
                        s = s
                            + mediaFile.toHexArray()
                            + " | "
                            + (bufMgr != null ? bufMgr.getLength() : 0)
                            + " | "
                            + connMgr.getSelf().get_ip_string()
                            + " | "
                            + reports[i+nbAct].sender.get_ip_string()
                            + " | "
                            + reports[i+nbAct].durTime
                            + " | "
                            + reports[i+nbAct].rcvDataByte
                            + " | "
                            + reports[i+nbAct].sndCtrlMsg
                            + " | "
                            + getDurTime()
                            + " | "
                            + getRcvDataByte() + "\n";
                }

                // The file length falls back to 0 when there is no buffer manager.
                connMgr.sendTrackerMsg(new UpdateMsg(connMgr.getSelf(),
                                                     getMedia(),
                                                     reports,
                                                     status,
                                                     (bufMgr != null ? bufMgr.getLength() : 0),
                                                     peerid));
                if(withStats == 1)
                    connMgr.sendTrackerStatMsg(new StatMsg(connMgr.getSelf(), StatMsg.TYPE_SESSION, s, peerid));
            }
        }
    }

 	/**
 	 * Falls back to HTTP when active plus valid backup senders are below MIN_CONN_SERVER, the
 	 * session is older than MIN_HTTP_SWITCHOVER_IN_SEC seconds or new content is flagged, and the
 	 * file is incomplete. For example, a minimum of 2, 1 active, 0 valid backups, a 30 s threshold
 	 * and a durTime of 45000 ms switches. isFinished is evaluated last and may itself shut the
 	 * session down.
 	 */
 	public void switchToDownload()
 	{
 		if ((getNbActPeers() + getNbValidBkupPeers())  
				< configuration.getInteger(Configuration.MIN_CONN_SERVER) && 
				(getDurTime() > configuration.getInteger(Configuration.MIN_HTTP_SWITCHOVER_IN_SEC) * 1000
                        || isNewContent()) && !isFinished())
		{
            // Without a ready buffer manager no URL, length or content type can be taken for the
            // HTTP session, so the P2P session stays up.
            if (!bufMgr.isReady())
            {
                // buffer is not ready, don't switch over
                logger.info("Do not switching to download mode, because the bufMgr " +
                        "is not ready: " + bufMgr);

                return;
            }

	 		logger.info("Switching to download mode: " +
	 				"actpeers="
					+ getNbActPeers() + "; " +
					"validbkuppeers="
					+ getNbValidBkupPeers() + "; " +
					"durTime="
					+ getDurTime());

	        // stop session; another thread that stopped it first also switched
	 		if (!shutdown())
	 			return;
			
	 		// start downloading through HTTP
	        connMgr.initDlSession(mediaFile, bufMgr.getURL(),
                bufMgr.getLength(),
	            bufMgr.getContentType());
    	}
 	}
 	
 	/**
 	 * Has a side effect: a complete file shuts the session down before true is returned.
 	 */
 	public boolean isFinished()
 	{
        if(bufMgr.nextNeededNumber() < 0){   
	        shutdown();
        	return true;
 		}

 		return false;
 	}   	

 	public void incNbConsumer()
 	{
 		nbConsumer ++;
 	}
 	
 	/**
 	 * Returns the new count; from the initial 1, a single call returns 0.
 	 */
 	public int decNbConsumer()
 	{
 		return -- nbConsumer;
 	}
 	
 	public FileId getMedia()
 	{
 		return mediaFile;
 	}
 	
 	public Map<Peer, SndPeer> getActPeers()
 	{
 		return actPeers;
 	}
 	
 	public Set<SndPeer> getBkupPeers()
 	{
 		return bkupPeers;
 	}
 	
    public void reschedule(boolean force)
    {
    	sScheduler.reschedule(force);
    }

    public void set_final_schedules()
    {
    	sScheduler.set_final_schedules();
    }
    
    public BufMgr getBufMgr()
    {
    	return bufMgr;
    }

    public PeerTableModel getPeerTableModel() {
        return peerTableModel;
    }

    /**
     * A TableModel listing the active and inactive senders of this session.
     */
    public class PeerTableModel extends AbstractTableModel
    {
        /**
         * Active rows come first, then inactive ones; the add methods insert at the front, so the
         * newest rows appear first.
         */
        LinkedList<PeerItem> actSet = new LinkedList<PeerItem>();
        LinkedList<PeerItem> inActSet = new LinkedList<PeerItem>();

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int i)
        {
            switch(i)
            {
                case 0 : return "Sender";
                case 1 : return "Location";
                case 2 : return "Time";
                case 3 : return "Bytes";
                case 4 : return "Active";
                default : return "Unknown";
            }
        }


        @Override
        public synchronized int getRowCount() {
            return actSet.size() + inActSet.size();
        }
        
        @Override
        public Class getColumnClass(int i) {

            // With no rows, every column reports String.
            if (getRowCount() <= 0)
               return java.lang.String.class;

            switch(i)
            {
                case 0 : return java.lang.String.class;
                case 1 : return javax.swing.JLabel.class;
                case 2 : return java.lang.String.class;
                case 3 : return java.lang.String.class;
                case 4 : return PeerItem.class;
                default : return java.lang.Object.class;
            }
        }

        /**
         * Rows below actSet.size() index actSet; later rows index inActSet at row minus
         * actSet.size(). For example, with 2 active rows, row 3 is the second inactive item. Each
         * call walks the list linearly.
         */
        @Override
        public synchronized Object getValueAt(int row, int column) {

            Object result = null;
            Iterator iterator;

            int counter = 0;
            if(row < actSet.size())
            {
                iterator = actSet.iterator();
                while(iterator.hasNext())
                {
                    result = iterator.next();
                    if(counter == row)
                        break;
                    counter++;
                }
            }
            else
            {
                counter = actSet.size();
                iterator = inActSet.iterator();
                while(iterator.hasNext())
                {
                    result = iterator.next();
                    if(counter == row)
                        break;
                    counter++;
                }
            }

            // result stays null only when the selected list is empty.
            if(result == null)
                return "Un-initialized";

            switch(column)
            {
                case 0 : 
                {
                    InetSocketAddress remote = ((PeerItem) result).getPeer().getPubAddr();
                    byte[] addr = remote.getAddress().getAddress();
                    int port = remote.getPort();

                    return String.format("%03d.%03d.%03d.%03d:%05d",
                            addr[0] & 0xff, addr[1] & 0xff, addr[2] & 0xff, addr[3] & 0xff, port);

                }
                case 1 :
                {
                    return ((PeerItem) result).getCountry();
                }
                case 2 :
                {
                    // Milliseconds become seconds, then hours, minutes and seconds: 3725000 ms
                    // gives 1 hr 2 min 5 sec.
                    long value = ((PeerItem) result).getDurTime() / 1000;

                    long hrs = value / 3600;
                    value -= hrs * 3600;

                    long min = value / 60;
                    value -= min * 60;

                    return hrs + " hr(s) "
                            + min + " min(s) "
                            + value + " sec(s)";
                }
                case 3 :
                {
                    // Decimal units: 2345678 bytes gives 2 MB 345 KB 678 B.
                    long value = ((PeerItem) result).getTransferSize();

                    long MB = value / 1000000;
                    value -= MB * 1000000;

                    long KB = value / 1000;
                    value -= KB * 1000;

                    return MB + " MB(s) "
                            + KB + " KB(s) "
                            + value + " B(s)";
                }
                case 4 : return (PeerItem)result;
                default : return "Unknown";
            }
        }

        /**
         * synchronized only guards scheduling. The list changes run later on the event dispatch
         * thread, which also reads the lists through the table. Any inactive row for the same peer
         * is removed first so each peer has one row.
         */
        public synchronized void addActPeer(final PeerItem _item)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    Iterator iterator = inActSet.iterator();
                    while(iterator.hasNext())
                    {
                        PeerItem peerItem = (PeerItem) iterator.next();
                        if(peerItem.getPeer().equals(_item.getPeer()))
                        {
                            iterator.remove();
                            break;
                        }
                    }
                    actSet.add(0, _item);

                    // one row moved from the inactive to the active rows
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Mirror of addActPeer: drops any active row for the peer before adding the inactive one.
         */
        public synchronized void addInActPeer(final PeerItem _item)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    Iterator iterator = actSet.iterator();
                    while(iterator.hasNext())
                    {
                        PeerItem peerItem = (PeerItem) iterator.next();
                        if(peerItem.getPeer().equals(_item.getPeer()))
                        {
                            iterator.remove();
                            break;
                        }
                    }
                    inActSet.add(0, _item);

                    // one row moved from the active to the inactive rows
                    fireTableDataChanged();
                }
            });
        }

        /**
         * Moves the peer's active row to the front of the inactive rows and clears its active
         * flag.
         */
        public synchronized void retireActPeer(final Peer _peer)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    Iterator iterator = actSet.iterator();
                    PeerItem tmpItem = null;

                    while(iterator.hasNext())
                    {
                        tmpItem = (PeerItem) iterator.next();
                        if(tmpItem.getPeer().equals(_peer))
                        {
                            iterator.remove();
                            tmpItem.clrActive();
                            break;
                        }
                    }
                    // Guards the case where no row matched: tmpItem is then null or the last row
                    // of another peer.
                    if(tmpItem!=null && tmpItem.getPeer().equals(_peer))
                        inActSet.add(0, tmpItem);

                    if (!plab)
                        updateTable();
                }
            });
        }

        /**
         * The counter equals the table row because active rows come first; only the Time and Bytes
         * cells are refreshed. Peers without an active row are ignored.
         */
        public synchronized void updateProgress(final Peer _peer, final long _durTime, final long _transferSize){
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run(){
                    Iterator iterator = null;
                    PeerItem tmpItem = null;
                    int counter = 0;

                    iterator = actSet.iterator();
                    while (iterator.hasNext()) {
                        tmpItem = (PeerItem) iterator.next();
                        if (tmpItem.getPeer().equals(_peer)) {
                            tmpItem.setDurTime(_durTime);
                            tmpItem.setTransferSize(_transferSize);

                            fireTableCellUpdated(counter, 2);
                            fireTableCellUpdated(counter, 3);
                            
                            break;
                        }
                        else
                            counter++;
                    }
                }
            });
        }

        /**
         * Fires directly when already on the event dispatch thread, otherwise queues the event
         * there.
         */
        public void updateTable(){
            if (SwingUtilities.isEventDispatchThread()){
                fireTableDataChanged();
            }
            else {
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run(){
                        fireTableDataChanged();
                    }
                });
            }
         }

        /**
         * Returns snapshot arrays, so callers can iterate without holding the model's lock.
         */
        public synchronized PeerItem[] getActPeerItems()
        {
            return actSet.toArray(new PeerItem[actSet.size()]);
        }

        public synchronized PeerItem[] getInActPeerItems()
        {
            return inActSet.toArray(new PeerItem[inActSet.size()]);
        }
     }
}
