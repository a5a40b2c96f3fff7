package core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import util.msg.WRR_ScheduleMsg;

/** This is responsible for scheduling of pieces on all peers. */
public class WRR_SScheduler implements SScheduler {
  /** Connection manager */
  private ConnMgr connMgr;
  /** Buffer manager */
  private BufMgr bufMgr;
  /** in session */
  private InSession inSession;
  /** logger */
  private Logger logger;
  /** last attempt system time in millis */
  private long last_attempt;
  /** last schedule is the final schedule */
  private boolean final_schedules;
  /** timer */
  private Timer timer;

  /** Period to do the reschedule in milliseconds. */
  private static int RESCHEDULE_PERIOD_MSEC = 1000;

  /**
   * Schedule manager. Initialize and setup rescheduling.
   * 
   * @param connMgr in connection manager
   * @param bufMgr buffer manager
   * @param inSession in session
   */
  public WRR_SScheduler(ConnMgr connMgr, BufMgr bufMgr, InSession inSession) {
    this.connMgr = connMgr;
    this.bufMgr = bufMgr;
    this.inSession = inSession;

    logger = Logger.getLogger("pCDN.peer.WRR_SScheduler");
    last_attempt = 0;
    final_schedules = false;
    // Daemon timer, so it never keeps the JVM alive. The first check runs after 3 periods (3000
    // ms), then one every 1000 ms.
    timer = new Timer(true);
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        chk_reschedule();
      }
    }, 3 * RESCHEDULE_PERIOD_MSEC, RESCHEDULE_PERIOD_MSEC);
  }

  /**
   * Called every period to decide whether to reschedule. A forced reschedule happens 3 seconds
   * after the final schedules were flagged, or once a minute at the latest. Otherwise a
   * non-forced reschedule is attempted after 5 seconds if some sender is still warming up, or
   * after 15 seconds if none is.
   */
  public void chk_reschedule() {
    if (false == bufMgr.isReady()) {
      /** no data come so far */
      return;
    }
    boolean warming_up = false;
    // last_attempt starts at 0, so the first check after the buffer is ready sees a huge gap and
    // forces a reschedule. The cast truncates: 2999 ms counts as 2 s.
    int sec_since_last_attempt = (int) ((System.currentTimeMillis() - last_attempt) / 1000f);
    // && binds tighter than ||, so this reads (final && elapsed >= FINAL_CHK_FREQ) || elapsed >=
    // MANDATORY_FREQ.
    if (final_schedules && sec_since_last_attempt >= WRR_ScheduleMsg.FINAL_CHK_FREQ || sec_since_last_attempt >= WRR_ScheduleMsg.MANDATORY_FREQ) {
      reschedule(true);
      return;
    }

    Map actPeers = inSession.getActPeers();
    // Locks bkupPeers before actPeers, the same order as reschedule(). Keep both methods in this
    // order so they cannot deadlock.
    synchronized (inSession.getBkupPeers()) {
      synchronized (actPeers) {
        for (Object hp : actPeers.keySet()) {
          SndPeer peer = (SndPeer) actPeers.get(hp);
          WRR_PScheduler peer_scheduler = (WRR_PScheduler) peer.getPScheduler();

          // Ends true if any active sender is warming up, because the loop stops at the first one.
          warming_up = peer_scheduler.is_warming_up();
          if (warming_up) break;
        }
      }
    }

    if (warming_up && sec_since_last_attempt >= WRR_ScheduleMsg.WARM_UP_CHK_FREQ || !warming_up && sec_since_last_attempt >= WRR_ScheduleMsg.NORMAL_CHK_FREQ) {
      reschedule(false);
    }
  }

  /** Reschedule. Last piece is inexact. */
  @Override
  public void reschedule(boolean asap) {
    // Set before the early returns, so even a reschedule that sends nothing restarts every
    // interval in chk_reschedule().
    last_attempt = System.currentTimeMillis();
    final_schedules = false;

    if (bufMgr.nextNeededNumber() == -1) {
      return;
    }

    SortedMap avail_bitmap_skip_pairs =
        WRR_ScheduleMsg.construct_skip_pairs(bufMgr.getAvailBitSet(), bufMgr.getNumberPieces());

    SndPeer[] sndPeers;
    int actPeerCnt;
    int first;
    WRR_PScheduler[] peers;
    int i, k;
    int number_pieces;
    Map actPeers = inSession.getActPeers();
    Set bkupPeers = inSession.getBkupPeers();
    int next_piece = bufMgr.nextNeededNumber();
    int last_piece = bufMgr.getNumberPieces();

    float throughput_ttl = 0;
    float[] sender_throughput = null;

    /** collect the bandwidth of every active sender, in scheduler sort order */
    synchronized (bkupPeers) {
      synchronized (actPeers) {
        actPeerCnt = actPeers.size();
        logger.info("Plan to reschedule for actPeers size: "+actPeerCnt+" first piece number: "+next_piece+" last piece number: "+last_piece+" forced: "+asap);
        if (actPeerCnt <= 0) {
          return;
        } else if (next_piece == -1 || next_piece >= last_piece) {
          return;
        }
        sndPeers = (SndPeer[]) actPeers.values().toArray(new SndPeer[actPeerCnt]);
        peers = new WRR_PScheduler[sndPeers.length];
        for (k = 0; k < peers.length; k++) {
          peers[k] = (WRR_PScheduler) sndPeers[k].getPScheduler();
        }
        // Needs WRR_PScheduler to be Comparable. The sorted order fixes which sender gets which
        // consecutive range of pieces below.
        Arrays.sort(peers);
        throughput_ttl = 0;
        sender_throughput = new float[actPeerCnt];
        for(i=0;i<peers.length;i++){
          sender_throughput[i] = peers[i].getBandwidth();
          throughput_ttl+=sender_throughput[i];
          logger.info("Checking sender, "+i+" bandwidth is "+sender_throughput[i]+"KBps");
        }
      }
    }

    /** pieces still unavailable after next_piece, capped at the total weight */
    int number_of_piece_requests = last_piece - next_piece;
    for (Iterator iter = avail_bitmap_skip_pairs.keySet().iterator(); iter.hasNext();) {
      int skip = ((Integer) iter.next()).intValue();
      if (skip <= next_piece) {
        continue;
      }
      number_of_piece_requests -= ((Integer) avail_bitmap_skip_pairs.get(new Integer(skip)))
          .intValue();
    }
    number_of_piece_requests = Math.min(WRR_ScheduleMsg.TOTAL_WEIGHT, number_of_piece_requests);


    /** split the requests in proportion to bandwidth; the last sender gets the remainder */
    number_pieces = bufMgr.getNumberPieces();
    int piece_requests[] = new int[peers.length];
    piece_requests[peers.length-1] = number_of_piece_requests;
    for (i = 0; i < peers.length-1; i++) {
      // Ceil can over-assign to early senders. With five equal senders and 2 requests, each of the
      // first four gets 1 and the last gets -2, which is clamped to 0 below. If every bandwidth is
      // 0, 0/0 is NaN and casts to 0, so the last sender gets all requests.
      piece_requests[i] = (int)Math.ceil(sender_throughput[i] / throughput_ttl * number_of_piece_requests);
      piece_requests[peers.length-1] -= piece_requests[i];
    }
    if(piece_requests[peers.length-1]<0) piece_requests[peers.length-1]=0;
    
   
    // A non-forced run sends only if at least one sender's current share deviates from its new
    // share.
    if (asap == false) {
      boolean should_reschedule = false;
      for (k = 0; k < peers.length; k++ ) {
        if (peers[k].is_deviated(piece_requests[k], number_of_piece_requests)) {
          should_reschedule = true;
          break;
        }
      }
      if (!should_reschedule) return;
    }

    logger.info("Reschedule for actPeers size: "+actPeerCnt+" first piece number: "+next_piece+" last piece number: "+last_piece);
    int shift = 0;
    for (k = 0; k < peers.length; k++) {
      // The start offset is next_piece plus the shares of all earlier senders. Available runs at
      // or before it push it further. Keys ascend, so the scan stops at the first run beyond it.
      first = next_piece;
      first += shift;
      shift += piece_requests[k];
      for (Iterator iter = avail_bitmap_skip_pairs.keySet().iterator(); iter.hasNext();) {
        int skip = ((Integer) iter.next()).intValue();
        if (skip <= next_piece) {
          continue;
        }
        if (skip <= first) {
          first += ((Integer) avail_bitmap_skip_pairs.get(new Integer(skip))).intValue();
        } else {
          break;
        }
      }
      // An offset past the end falls back to next_piece.
      first = first < number_pieces ? first : next_piece;
      (new Thread(new ScheduleSender(peers[k], new WRR_ScheduleMsg(connMgr
          .getSelf(), inSession.getMedia(), (byte) 1, first, number_pieces, 
          number_of_piece_requests, piece_requests[k], avail_bitmap_skip_pairs)))).start();
    }
  }

  /** Set final schedule flag up (we just reschedule). */
  @Override
  public void set_final_schedules() {
    // Read by chk_reschedule() and cleared by the next reschedule().
    final_schedules = true;
  }

  /** Shutdown this instance. */
  @Override
  public void shutdown() {
    // The null check makes repeated shutdown calls harmless.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
