/*
 * Tracks one connection's connected state and its time, and counts control and data traffic in
 * both directions. connected() and disconnected() open and close sessions, and each closed
 * session's length is added to a running total. The inc, rst and get methods keep plain counters,
 * but each data-byte increment also logs a time-stamped sample. getSndRate and getRcvRate sum
 * those samples over the last SAMPLE_RATE seconds. Only the data-byte and rate methods are
 * synchronized, because they share the sample vectors.
 */
package util.monitor;

import java.util.Iterator;
import java.util.Vector;

public class ConnMonitor
implements TimeMonitor, TrafficMonitor {

    private boolean connected = false;
    private long connTime = 0;          // connection time for this session
    private long durTime = 0;           // duration time from all sessions

    /**
     * Message counts are ints and byte counts are longs.
     */
    private int sndCtrlMsg = 0, rcvCtrlMsg = 0;
    private long sndCtrlByte = 0, rcvCtrlByte = 0;
    private int sndDataMsg = 0, rcvDataMsg = 0;
    private long sndDataByte = 0, rcvDataByte = 0;

    /**
     * Samples are appended in time order, oldest first, and both the pruning loops and the rate
     * loops rely on that order.
     */
    private Vector<RateRec> sndDataVec = new Vector<RateRec>();
    private Vector<RateRec> rcvDataVec = new Vector<RateRec>();
    /**
     * One traffic sample, stamped with the wall-clock time at which it is created.
     */
    class RateRec {
        public long time;   // time stamp
        public long bytes;  // how many bytes have sent/received

        public RateRec(long bytes) {
            this.time = System.currentTimeMillis();
            this.bytes = bytes;
        }
    }

    // Time Monitor
    public final boolean isConnected() { return connected; }

    public final void connected() {
        // A repeated connected() while already connected keeps the first start time, so the
        // current session is not restarted.
        if (!connected)
            connTime = System.currentTimeMillis();
        connected = true;
    }

    public final void disconnected() {
        if (connected)      // only record time if you was connected
            durTime += System.currentTimeMillis() - connTime;
        connected = false;
    }

    /**
     * Returns the milliseconds since connected() for the open session, or 0 when disconnected.
     */
    public final long getConnTime() {
        if (connected)
            return System.currentTimeMillis() - connTime;
        else
            return 0;
    }

    public final long getDurTime() {
        // Adds the open session's time to the closed-session total, so the figure grows while
        // connected; for example, a total of 5000 plus a connection made 2000 ms ago gives 7000.
        if (connected)
            return durTime + getConnTime();
        else
            return durTime;
    }

    // Traffic Monitor
    public final void incSndCtrlMsg() { sndCtrlMsg++; }
    public final void incRcvCtrlMsg() { rcvCtrlMsg++; }
    public final void incSndCtrlByte(long nbytes) { sndCtrlByte += nbytes; }
    public final void incRcvCtrlByte(long nbytes) { rcvCtrlByte += nbytes; }
    public final void incSndDataMsg() { sndDataMsg++; }
    public final void incRcvDataMsg() { rcvDataMsg++; }

    public final synchronized void incSndDataByte(long nbytes) {
        sndDataByte += nbytes;
        // remember current statistics
        sndDataVec.add(new RateRec(nbytes));
        // remove samples older than 1 second
        long time = System.currentTimeMillis();
        Iterator itor = sndDataVec.iterator();
        // The loop stops at the first sample from the last second, so only a leading run of old
        // samples is removed; the && means that sample is read but kept.
        while (itor.hasNext() && time - ((RateRec)itor.next()).time > 1000)
            itor.remove();  // remove samples older than 1 second
    }

    public final synchronized void incRcvDataByte(long nbytes) {
        rcvDataByte += nbytes;
        // remember current statistics
        rcvDataVec.add(new RateRec(nbytes));
        // remove samples older than 1 second
        long time = System.currentTimeMillis();
        Iterator itor = rcvDataVec.iterator();
        while (itor.hasNext() && time - ((RateRec)itor.next()).time > 1000)
            itor.remove();  // remove samples older than 1 second
    }

    public final void rstSndCtrlMsg() { sndCtrlMsg = 0; }
    public final void rstRcvCtrlMsg() { rcvCtrlMsg = 0; }
    public final void rstSndCtrlByte() { sndCtrlByte = 0; }
    public final void rstRcvCtrlByte() { rcvCtrlByte = 0; }
    public final void rstSndDataMsg() { sndDataMsg = 0; }
    public final void rstRcvDataMsg() { rcvDataMsg = 0; }
    /**
     * Resets only the running total; the rate samples stay, so getSndRate is unaffected.
     */
    public final void rstSndDataByte() { sndDataByte = 0; }
    public final void rstRcvDataByte() { rcvDataByte = 0; }

    public final int getSndCtrlMsg() { return sndCtrlMsg; }
    public final int getRcvCtrlMsg() { return rcvCtrlMsg; }
    public final long getSndCtrlByte() { return sndCtrlByte; }
    public final long getRcvCtrlByte() { return rcvCtrlByte; }
    public final int getSndDataMsg() { return sndDataMsg; }
    public final int getRcvDataMsg() { return rcvDataMsg; }
    public final long getSndDataByte() { return sndDataByte; }
    public final long getRcvDataByte() { return rcvDataByte; }

    public synchronized float getSndRate() {
        // remove samples older than SAMPLE_RATE second
        long time = System.currentTimeMillis();
        boolean found = false;
        // Drops stale leading samples, then sums every later sample without checking its age. The
        // sum is divided by 1000 and by SAMPLE_RATE, so 3000 bytes with SAMPLE_RATE 1 gives 3.0.
        long bytes = 0;
        Iterator itor = sndDataVec.iterator();
        while (itor.hasNext()) {
            RateRec rec = (RateRec)itor.next();
            if (!found && time - rec.time > 1000*SAMPLE_RATE)
                itor.remove();  // remove samples older than SAMPLE_RATE second
            else {
                found = true;   // first recent sample found
                bytes += rec.bytes;
            }
        }
        // sndDataByte is in byte
        // getting rate per second : use SAMPLE_RATE
        return bytes/1000.0f/(float)SAMPLE_RATE;
    }

    /**
     * Mirrors getSndRate on the receive samples.
     */
    public synchronized float getRcvRate() {
        // remove samples older than SAMPLE_RATE second
        long time = System.currentTimeMillis();
        boolean found = false;
        long bytes = 0;
        Iterator itor = rcvDataVec.iterator();
        while (itor.hasNext()) {
            RateRec rec = (RateRec)itor.next();
            if (!found && time - rec.time > 1000*SAMPLE_RATE)
                itor.remove();
            else {
                found = true;
                bytes += rec.bytes;
            }
        }
        // rcvDataByte is in byte
        // getting rate per second : use SAMPLE_RATE
        return bytes/1000.0f/(float)SAMPLE_RATE;
    }
}
