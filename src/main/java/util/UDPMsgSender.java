/*
 * Sends a message as one UDP datagram through a socket supplied by the caller, to the
 * destination's public address, and counts and logs it. An instance does this when run() is
 * called. The static send methods do the same right away on the calling thread.
 */
package util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.logging.Logger;

import util.monitor.TrafficMonitor;
import util.msg.Msg;

public class UDPMsgSender implements Runnable {
	private DatagramSocket ds;
	private Msg msg;
	private Peer dst;

	private Peer sender;
	private FileId media;
	private TrafficMonitor tm;

	private static Logger logger = Logger.getLogger("pCDN.common.UDPMsgSender");

	public UDPMsgSender(DatagramSocket ds, Msg msg, InetSocketAddress dst,
			TrafficMonitor tm) {
		// The InetSocketAddress is wrapped in a Peer whose three addresses all equal it, so the
		// datagram goes to that address.
		this(ds, msg, new Peer(dst), tm);
	}

	public UDPMsgSender(DatagramSocket ds, Msg msg, Peer dst, TrafficMonitor tm) {
		this.ds = ds;
		this.msg = msg;
		this.dst = dst;
		this.tm = tm;
		this.sender = this.msg.getReqPeer();
		this.media = this.msg.getReqMedia();
	}

	@Override
	public void run() {
		byte[] buf = msg.toByteArray();

		/* use UDP sockets for data transmission */
		try {
			// Only the public address is used; the private and TCP addresses of dst play no part.
			DatagramPacket dp = new DatagramPacket(buf, buf.length, dst.getPubAddr());
			ds.send(dp);
			// The counters are updated only when send returns without an IOException.
			tm.incSndCtrlMsg();
			tm.incSndCtrlByte(msg.getLength());
		} catch (IOException e) {
			logger.warning("Unable to send control msg: " + msg + " to: "
					+ dst + " exception: " + e);
			return;
		}
		logger.info("MsgSnt (UDP):" 
				+ " sender=" + sender.toString()
				+ ";media=" + media
				+ ";msg=" + msg.toString()
				+ ";dst=" + dst);
	}
	
	public static void send(DatagramSocket d, Msg m, InetSocketAddress p, TrafficMonitor tm) {
		UDPMsgSender.send(d, m, new Peer(p), tm);
	}
	
	public static void send(DatagramSocket d, Msg m, Peer p, TrafficMonitor tm) {
		// Works the same way as run(), but takes the socket, message and destination as arguments
		// instead of fields.
		byte[] b = m.toByteArray();
		try {
			DatagramPacket dp = new DatagramPacket(b, b.length, p.getPubAddr());

			d.send(dp);
			tm.incSndCtrlMsg();
			tm.incSndCtrlByte(m.getLength());
		} catch(IOException ioex) {
			logger.warning("Unable to send control msg: " + m + " to: " + p + " exception: " + ioex);
			return;
		}
		
		logger.info("MsgSnt (UDP):" 
				+ " sender=" + m.getReqPeer().toString()
				+ ";media=" + m.getReqMedia().toString()
				+ ";msg=" + m.toString()
				+ ";dst=" + p);
	}
}
