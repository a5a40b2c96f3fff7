/*
 * Carries a NAT traversal command for connection reversal or hole punching: a request, relay or
 * response. Along with the command it sends a peer id and the three address/port pairs of another
 * peer. The payload is the length-prefixed peer id, then the other peer's public, private and TCP
 * IPv4 addresses each followed by a 2-byte port, then one command byte. packPayload and
 * parsePayload walk this same sequence in the same order.
 */
package util.msg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import util.FileId;
import util.Peer;

public class NATConnMsg extends Msg{

	/**
	 * The peer the command refers to, which is distinct from the requesting peer in the header.
	 */
	private Peer other;
	/**
	 * One of the five command constants below.
	 */
	private byte command;
	String peerid;
	
	public static final byte CONN_REVERSAL_REQUEST = 0;
	public static final byte CONN_REVERSAL_RELAY = 1;
	
	public static final byte HOLE_PUNCHING_REQUEST = 2;
	public static final byte HOLE_PUNCHING_RELAY = 3;
	public static final byte HOLE_PUNCHING_RESPONSE = 4;
	
	
	public NATConnMsg(Peer reqPeer, FileId reqMedia, Peer other, byte command, String peerid)
	{
		// The payload is 1 length byte, the id, three 6-byte address/port pairs and the command
		// byte. For example, the id "p7" gives 1+2+18+1 = 22.
		this(reqPeer, reqMedia, 1+peerid.length()+4+2+4+2+4+2+1);
		this.other = other;
		this.command = command;
		this.peerid = peerid;
	}
	
	/**
	 * Decoding constructor. Msg.createMsg calls it, and parsePayload fills other, command and
	 * peerid afterwards.
	 */
	public NATConnMsg(Peer reqPeer, FileId reqMedia, int payload_length)
	{
		super(reqPeer, reqMedia, Msg.NATCONNMSG, payload_length);
		
	
	}
	
	public Peer getOther() {
		return other;
	}

	public byte getCommand(){
		return command;
	}
	

	public String toString() {
		return "MsgType=NATConnMsg; peerid=" + peerid + "other=" + other + "; "
				+ "command=" + command + "; " + super.toString();
	}


	protected int packPayload(byte[] payload) {
		int offset = Msg.HEADER_LENGTH;
		
		// One length byte, then each character cast to a single byte, which is the layout
		// parsePeerid reads back.
		payload[offset] = (byte)(peerid.length()&0xff); offset++;
		for(int i = 0; i < peerid.length(); i++)
		{
			payload[offset++] = (byte)peerid.charAt(i);
		}
		InetAddress addr = other.getPubAddr().getAddress();
		int port = other.getPubAddr().getPort();
		InetAddress addr_pri = other.getPriAddr().getAddress();
		int port_pri = other.getPriAddr().getPort();
		InetAddress addr_tcp = other.getTcpAddr().getAddress();
		int port_tcp = other.getTcpAddr().getPort();
		System.arraycopy(addr.getAddress(), 0, payload, offset, 4); offset+= 4;
		payload[offset] = (byte)((port>>8)&0xff); offset++; payload[offset] = (byte)(port&0xff); offset++;
		System.arraycopy(addr_pri.getAddress(), 0, payload, offset, 4); offset+= 4;
		payload[offset] = (byte)((port_pri>>8)&0xff); offset++; payload[offset] = (byte)(port_pri&0xff); offset++;
		System.arraycopy(addr_tcp.getAddress(), 0, payload, offset, 4); offset+= 4;
		payload[offset] = (byte)((port_tcp>>8)&0xff); offset++; payload[offset] = (byte)(port_tcp&0xff); offset++;
		// The command is the last payload byte, and the returned offset points just past it.
		payload[offset] = command; offset++;
		return offset;
	}



	protected int parsePayload(byte[] payload, int offset)
			throws UnknownHostException {
		// Skips the length byte plus the id's characters, which reaches the other peer's public
		// address.
		peerid = parsePeerid(payload, offset); offset += 1 + peerid.length();
		byte[] addr = new byte[4];
		byte[] addr_pri = new byte[4];
		byte[] addr_tcp = new byte[4];
		System.arraycopy(payload, offset, addr, 0, 4); offset+=4;
		int port = (payload[offset] & 0xff) << 8; offset++; port += (payload[offset]&0xff); offset++;
		System.arraycopy(payload, offset, addr_pri, 0, 4); offset+=4;
		int port_pri = (payload[offset] & 0xff) << 8; offset++; port_pri += (payload[offset]&0xff); offset++;
		System.arraycopy(payload, offset, addr_tcp, 0, 4); offset+=4;
		int port_tcp = (payload[offset] & 0xff) << 8; offset++; port_tcp += (payload[offset]&0xff); offset++;
		other = new Peer(new InetSocketAddress(InetAddress.getByAddress(addr), port), new InetSocketAddress(InetAddress.getByAddress(addr_pri), port_pri), new InetSocketAddress(InetAddress.getByAddress(addr_tcp), port_tcp));
		command = payload[offset];offset++;
		
		
		return offset;
	}
}
