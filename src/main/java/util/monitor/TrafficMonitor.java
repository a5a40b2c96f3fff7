package util.monitor;

public interface TrafficMonitor {// remember statistics in Send & Receive control
    /**
     * Length of the rate window in seconds; the rate is the bytes in that window divided by 1000
     * and by SAMPLE_RATE, e.g. 5000 bytes over 1 second gives 5.0.
     */
    public static final int SAMPLE_RATE = 1;
    public void incSndCtrlMsg();
    public void incRcvCtrlMsg();
    public void incSndCtrlByte(long bytes);
    public void incRcvCtrlByte(long bytes);

    // remember statistics in DataMsg & ACKs
    public void incSndDataMsg();
    public void incRcvDataMsg();
    public void incSndDataByte(long bytes);
    public void incRcvDataByte(long bytes);

    // reset statistics back to 0
    // for accumulative monitoring, you don't call this
    public void rstSndCtrlMsg();
    public void rstRcvCtrlMsg();
    public void rstSndCtrlByte();
    public void rstRcvCtrlByte();
    public void rstSndDataMsg();
    public void rstRcvDataMsg();
    public void rstSndDataByte();
    public void rstRcvDataByte();

    // get statistics
    // for accumulative monitoring, this is the statistics from all sessions
    public int getSndCtrlMsg();
    public int getRcvCtrlMsg();
    public long getSndCtrlByte();
    public long getRcvCtrlByte();
    public int getSndDataMsg();
    public int getRcvDataMsg();
    public long getSndDataByte();
    public long getRcvDataByte();

    // get real time statistics: sample SAMPLE_RATE second before current time
    public float getSndRate();
    public float getRcvRate();
}
