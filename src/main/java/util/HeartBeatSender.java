package util;

import java.net.InetSocketAddress;

import util.msg.Msg;

/**
 * Sender interface for heartbeat messages.
 * 
 * @see HeartBeatGen
 */
public interface HeartBeatSender {
	/**
	 * inject heart beat message to the network
	 * @param msg message to send
	 * @param dst the destination address
	 */
	public void sendMsg(Msg msg, InetSocketAddress dst);
	
	/**
	 * inject heart beat message to the network
	 * @param msg message to send
	 */
	public void sendHeartBeat(Msg msg);
}
