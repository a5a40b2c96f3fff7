/*
 * Runs queued probe jobs on one daemon worker thread and reports the results to the tracker.
 * addTarget appends a job and wakes the worker, which takes jobs oldest first. For each peer it
 * traces the path if asked, then pings; it then sends one host message with every ping line and
 * one path message per traced peer. Because a single worker runs all jobs, probes from different
 * jobs never overlap on the shared PingSocket.
 */
package core;

import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

import util.FileId;
import util.Peer;
import util.msg.StatMsg;

// maintain a queue of pending ping requests
public class Probe { 

  private PingSocket ping;
  private Vector<PingTarget> targets;
  private Peer self;
  private Tracker tracker;
  private Logger logger;

  public Probe(Peer self_, Tracker t, Logger l, boolean plab) throws IOException{
    self = self_;
    tracker = t;
    logger = l;
    ping = new PingSocket(self.getPriAddr().getAddress(), logger, plab);
    targets = new Vector<PingTarget>();

    Thread thread = new Thread( new Runnable(){

      public void run(){
        while(true){
          PingTarget target;
          synchronized(Probe.this){
            // Waiting on the Probe monitor releases it, so addTarget can enqueue and notify.
            while(targets.size() <= 0) 
              try{ Probe.this.wait();} catch(InterruptedException e){}
            target = targets.get(0);
            targets.remove(0);
          }
          
          // send a request
          if (target.peers != null){
	    PingResult[] prs = new PingResult[target.peers.length];
	    PathResult[] pr = new PathResult[target.peers.length];
            for(int l = 0; l < target.peers.length; l++){
              if(target.path){
                try {
                  pr[l] = ping.traceroute(target.peers[l]);
                } catch(IOException e){
                  logger.info("Unable to generate path result: " + e);
		  // A failed probe is replaced by the NULL_PR sentinel, and sentinels are skipped when the
		  // messages are built.
		  pr[l] = PathResult.NULL_PR;
                }
		pr[l].self = self;
		pr[l].media = target.media;
              }

              try {
                prs[l] = ping.ping(target.peers[l]);
              }catch(IOException e){
                logger.info("Unable to generate ping result: " + e);
		prs[l] = PingResult.NULL_PR;
              }
	      prs[l].self = self;
	      prs[l].media = target.media;
             
            }
            String output = new String(); 
            for(int l = 0; l < target.peers.length; l++){
              if(prs[l] != PingResult.NULL_PR) 
                output+=prs[l].toString()+"\n";
              }
              // Removes the final newline, so two results give "a\nb".
              if(output.endsWith("\n")) output = output.substring(0, output.lastIndexOf("\n"));
              logger.info("Sending: \n"+output+" \n");

              // Sent for every job with non-null peers, even when all pings failed and output is
              // empty.
              tracker.sendStatMsg(new StatMsg(self, StatMsg.TYPE_HOST, output,tracker.getPeerid()));
              if(target.path){
                for(int l = 0; l < target.peers.length; l++){
                  if(pr[l] != PathResult.NULL_PR) {
		    String pp = pr[l].toString();
                    logger.info("Sending: \n"+pp+"\n");
                    
                    tracker.sendStatMsg(new StatMsg(self, StatMsg.TYPE_PATH, pp, tracker.getPeerid()));
                  }
                }
              }
        }

        }
      }
    }); // Thread(new Runnable())

    thread.setDaemon(true);
    thread.start();
    
  }

  /**
   * Only enqueues and wakes the worker; the peers array is stored by reference and probed later on
   * the worker thread.
   */
  public synchronized void addTarget(Peer[] peers, FileId media, boolean path){
    PingTarget target = new PingTarget();
    target.media = media;
    target.peers = peers;
    target.path = path;
    targets.add(target);
    notifyAll();
  }

}
