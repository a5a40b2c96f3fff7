/*
 * Plain value holder for one peer's totals: the duration time and the message and byte counts,
 * sent and received, for control and data traffic. Its fields are public, and toString renders
 * them for logs.
 */
package util.monitor;

import util.Peer;

public class StatsReport {

    public Peer sender;
    public long durTime = 0;
    public int sndCtrlMsg = 0, rcvCtrlMsg = 0;
    public long sndCtrlByte = 0, rcvCtrlByte = 0;
    public int sndDataMsg = 0, rcvDataMsg = 0;
    public long sndDataByte = 0, rcvDataByte = 0;

    /**
     * Copies each argument as given, with no checks; the argument order matches the field order.
     */
    public StatsReport(Peer sender,
                       long durTime,
                       int sndCtrlMsg,
                       int rcvCtrlMsg,
                       long sndCtrlByte,
                       long rcvCtrlByte,
                       int sndDataMsg,
                       int rcvDataMsg,
                       long sndDataByte,
                       long rcvDataByte
                    ) {
        this.sender = sender;
        this.durTime = durTime;
        this.sndCtrlMsg = sndCtrlMsg;
        this.rcvCtrlMsg = rcvCtrlMsg;
        this.sndCtrlByte = sndCtrlByte;
        this.rcvCtrlByte = rcvCtrlByte;
        this.sndDataMsg = sndDataMsg;
        this.rcvDataMsg = rcvDataMsg;
        this.sndDataByte = sndDataByte;
        this.rcvDataByte = rcvDataByte;
    }

    /**
     * Writes each field as "name=value; ", including after the last one, with sender shown through
     * its own toString.
     */
    public String toString() {
        return "sender="+sender+"; "
            + "durTime="+durTime+"; "
            + "sndCtrlMsg="+sndCtrlMsg+"; "
            + "rcvCtrlMsg="+rcvCtrlMsg+"; "
            + "sndCtrlByte="+sndCtrlByte+"; "
            + "rcvCtrlByte="+rcvCtrlByte+"; "
            + "sndDataMsg="+sndDataMsg+"; "
            + "rcvDataMsg="+rcvDataMsg+"; "
            + "sndDataByte="+sndDataByte+"; "
            + "rcvDataByte="+rcvDataByte+"; ";
    }
}
