/*
 * When run, sends one message over a new TCP connection to the destination's TCP address and then
 * closes the connection. It counts sent messages and bytes in the traffic monitor and logs the
 * send. The sender peer and media are read from the message when the object is built.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

import util.monitor.TrafficMonitor;
import util.msg.Msg;

public class TCPMsgSender implements Runnable{
	private Msg msg;
	private Peer dst;
	
	private Peer sender;
	private FileId media;
	private TrafficMonitor tm;
	
	private Logger logger;
	
	public TCPMsgSender(Msg msg, InetSocketAddress dst, TrafficMonitor tm){
		this(msg, new Peer(dst), tm);
	}
	public TCPMsgSender(Msg msg, Peer dst, TrafficMonitor tm){
		this.logger = Logger.getLogger("pCDN.common.TCPMsgSender");
		this.msg = msg;
		this.dst = dst;
		this.tm = tm;
		this.sender = this.msg.getReqPeer();
		this.media = this.msg.getReqMedia();
	}
	@Override
	public void run(){
		Socket s = new Socket();
		OutputStream os = null;
		InputStream is = null;
		
		try {
			// Binding to null picks an ephemeral local port and any local address. connect waits
			// up to 60 seconds.
			s.bind(null);
			s.connect(dst.getTcpAddr(), 60000);	
		}catch (IOException e) {
			logger.warning("Unable to connect to peer: "+dst + " exception: " + e);
		}
		// A failed connect only logs a warning, so this check is what stops the send.
		if(!s.isConnected()){
			try {s.close();} catch (IOException e) {}
			return;
		}
	
		/* use TCP sockets for data transmission */
		try {
			
			os = s.getOutputStream();
			is = s.getInputStream();
			
			os.write(msg.toByteArray());
			os.flush();
			os.close();
			is.close();
			s.close();
			
			// The counters change only after the write and the closes succeed. A failed write logs
			// a warning and returns without counting.
			tm.incSndCtrlMsg();
			tm.incSndCtrlByte(msg.getLength());
		} catch (IOException e) {
			logger.warning("Unable to send control msg: " + msg + " to: "+dst + " exception: " + e);
			try {s.close();} catch (IOException e2) {}
			return;
		}
		logger.info("MsgSnt (TCP):" 
				+ " sender=" + sender.toString()
				+ ";media=" + media
				+ ";msg=" + msg.toString()
				+ ";dst=" + dst
				);
	}
}
