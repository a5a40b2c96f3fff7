/*
 * Defines the binary wire format that every peer message shares, and decodes bytes back into the
 * right message subclass. The 40-byte header holds the type byte, a 16-bit payload length, the
 * requesting peer's public, private and TCP IPv4 address/port pairs, and a 16-byte media id, and a
 * type-specific payload follows it. toByteArray fills in the header and then calls the subclass's
 * packPayload. On the way in, fromByteArray parses the header and createMsg picks the subclass
 * from the type byte and calls parsePayload. The transient endpoint and UDP length are set by
 * callers and are never written to the wire.
 */
package util.msg;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import util.FileId;
import util.Peer;
import util.exception.PeerException;

public abstract class Msg implements Serializable{
	/**
	 * Type codes stored in header byte 0. Codes 0 to 10 are contiguous, the others sit in separate
	 * ranges, and createMsg switches on every one of them, so each value must stay distinct.
	 */
	public static final byte HEARTBEATMSG = 0;
	public static final byte JOINMSG = 1;
	public static final byte JOINACKMSG = 2;
	public static final byte QUERYMSG = 3;
	public static final byte RESPONSEMSG = 4;
	public static final byte UPDATEMSG = 5;
	public static final byte NATCONNMSG = 6;
	public static final byte STATMSG = 7;
	public static final byte STATACKMSG = 8;
	public static final byte LEAVEMSG = 9;
	public static final byte LEAVEACKMSG = 10;
	public static final byte CONNMSG = 0x30; 
	public static final byte CLOSEMSG = 0x31;
	public static final byte SCHEDULEMSG = 0x32;
	public static final byte DATAMSG = 0x70;
	public static final byte UPDATEIPGEOLOCMSG = 0x33;
	public static final byte UPDATEIPGEOLOCACKMSG = 0x34;
	
	
	/**
	 * Lookup table that dump uses to turn each 4-bit nibble into one uppercase hex digit.
	 */
	private static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	// for header of messages
	private Peer reqPeer;
	private FileId reqMedia;
	private byte type;
	
	public final static int HEADER_LENGTH = 40;
	/**
	 * Payload size in bytes, not counting the header. toByteArray writes only its low 16 bits into
	 * header bytes 1-2, so a payload larger than 65535 bytes cannot be described by the header.
	 */
	protected int payload_length;
	
	/**
	 * Transient, so Java serialization skips these fields, and toByteArray never writes them.
	 */
	private transient InetSocketAddress ep = null;
	private transient int udpLength;
	
	/**
	 * Subclasses must pass the exact payload size, because toByteArray allocates the buffer from
	 * it and packPayload then fills it.
	 */
	protected Msg(Peer peer, FileId media, byte type, int payload_length)
	{
		this.reqPeer = peer;
		this.reqMedia = media;
		this.type = type;
		this.payload_length = payload_length;
	}
	
	public Peer getReqPeer(){
		return reqPeer;
	}
	
	public FileId getReqMedia()
	{
		return reqMedia;
	}

	public String toString() {
		return "reqPeer=" + reqPeer + ";" + 
				"reqmedia=" + reqMedia + ";" +
				"type=" + type + ";";
	}
	
	public void updatePubAddr(InetSocketAddress address){
		reqPeer.setPubAddr(address);
	}
	
	/**
	 * Replaces only the IP and keeps the current public port, so the peer must already have a
	 * public address.
	 */
	public void updatePubIP(InetAddress address){
		reqPeer.setPubAddr(new InetSocketAddress(address,reqPeer.getPubAddr().getPort()));
	}
	
	public InetSocketAddress getEp() {
		return ep;
	}

	public void setEp(InetSocketAddress ep) {
		this.ep = ep;
	}

	public int getUdpLength() {
		return udpLength;
	}

	public void setUdpLength(int udpLength) {
		this.udpLength = udpLength;
	}

	public String dump()
	{
		byte[] bytes = toByteArray();
		StringBuffer strbufr = new StringBuffer(bytes.length*2);
		// Each byte becomes two hex digits and a colon. For example, bytes 0x05 and 0xFF give
		// "05:FF:".
		for(int i = 0; i < bytes.length; i++) {
		    strbufr.append(hexChar[ (bytes[i] & 0x00F0) >>> 4 ]); // mask and transformed to unsigned int
		    strbufr.append(hexChar[ bytes[i] & 0x000F ]);
		 
		    strbufr.append(":");
		}
		
		return strbufr.toString();
		
	}
	
	public byte[] toByteArray()
	{	
		// Java zero-fills the new array, so the unused header bytes 21-23 go out as zeros.
		byte[] bytes = new byte[HEADER_LENGTH+payload_length];
		
		bytes[0] = type;
		// Big-endian length. For example, a payload of 300 (0x012C) is written as bytes 0x01 and
		// 0x2C.
		bytes[1] = (byte)((payload_length>>8)&0xff); bytes[2] = (byte)(payload_length&0xff);
		
		// bytes 3-8 encode the public address and port.
		
		InetAddress addr = reqPeer.getPubAddr().getAddress();
		int port = reqPeer.getPubAddr().getPort();
		// Copies four address bytes, so the layout assumes IPv4 addresses. A port such as 8080
		// (0x1F90) is written as 0x1F, 0x90.
		System.arraycopy(addr.getAddress(), 0, bytes, 3, 4);
		bytes[7] = (byte)((port>>8)&0xff); bytes[8] = (byte)(port&0xff);
		
		// bytes 9-14 encode the private address and port.
		
		addr = reqPeer.getPriAddr().getAddress();
		port = reqPeer.getPriAddr().getPort();
		System.arraycopy(addr.getAddress(), 0, bytes, 9, 4);
		bytes[13] = (byte)((port>>8)&0xff); bytes[14] = (byte)(port&0xff);
		
		// bytes 15-20 encode the tcp address and port.
		
		addr = reqPeer.getTcpAddr().getAddress();
		port = reqPeer.getTcpAddr().getPort();
		System.arraycopy(addr.getAddress(), 0, bytes, 15, 4);
		bytes[19] = (byte)((port>>8)&0xff); bytes[20] = (byte)(port&0xff);

		// The media id occupies bytes 24-39, which ends the 40-byte header.
		System.arraycopy(reqMedia.toByteArray(), 0, bytes, 24,16);
		// Runs last because subclasses write their payload from HEADER_LENGTH onward. The end
		// offset it returns is not used here.
		packPayload(bytes);
		
		return bytes;
	}
	
	/**
	 * Subclasses write their payload starting at HEADER_LENGTH and return the offset just past the
	 * last byte they wrote.
	 */
	protected abstract int packPayload(byte[] bytes);

	/**
	 * Returns only the payload length, not header plus payload. For example, bytes[1]=0x01 and
	 * bytes[2]=0x2C give 300. Needs at least a full header.
	 */
	public static int getLengthFromByteArray(byte[] bytes) throws UnknownHostException, PeerException{
		if (bytes == null || bytes.length < HEADER_LENGTH)
			throw new PeerException(PeerException.CORRUPTED_MSG, "fatal corruption");
		
		return ((bytes[1] & 0xff) << 8 ) + (bytes[2] & 0xff) ;
	}
	
	/**
	 * Used when the header and the payload arrive in separate buffers. header must hold the 40
	 * header bytes, and whole holds the payload starting at index 0.
	 */
	public static Msg fromByteArray(byte[] header, byte[] whole) throws UnknownHostException, PeerException{
		if (whole == null)
			throw new PeerException(PeerException.CORRUPTED_MSG, "fatal corruption");
			
// 1 byte: type
// 2 bytes: length of payload
// 4 bytes: reqPeer public address
// 2 bytes: reqPeer public port
// 4 bytes: reqPeer private address
// 2 bytes: reqPeer private port
// 4 bytes: reqPeer tcp address
// 2 bytes: reqPeer tcp port
// 3 bytes: unused
// 16 bytes: reqmedia

		int offset = 0;
		byte type = header[offset]; offset++;
		int payload_length = (header[offset] & 0xff) << 8 ; offset++; 
		payload_length += (header[offset] & 0xff); offset++;
		
		byte[] pub_bytes = new byte[4];
		System.arraycopy(header, offset, pub_bytes, 0, 4);offset+=4;
		int pub_port = (header[offset] & 0xff) << 8; offset++;
		pub_port += (header[offset] & 0xff); offset++;
		
		byte[] pri_bytes = new byte[4];
		System.arraycopy(header, offset, pri_bytes, 0, 4);offset+=4;
		int pri_port = (header[offset] & 0xff) << 8; offset++;
		pri_port += (header[offset] & 0xff); offset++;
		
		byte[] tcp_bytes = new byte[4];
		System.arraycopy(header, offset, tcp_bytes, 0, 4);offset+=4;
		int tcp_port = (header[offset] & 0xff) << 8; offset++;
		tcp_port += (header[offset] & 0xff); offset++;
		// Skips the three unused bytes, which brings the offset to 24, where the media id starts.
		offset += 3;

		FileId media = new FileId(header, offset);
		
		Msg msg = createMsg(type, new Peer(new InetSocketAddress(InetAddress.getByAddress(pub_bytes), pub_port), new InetSocketAddress(InetAddress.getByAddress(pri_bytes), pri_port), new InetSocketAddress(InetAddress.getByAddress(tcp_bytes), tcp_port)), media, payload_length, whole, 0);
		
		// A null result means the type code is unknown or the declared payload length is longer
		// than whole.
		if( msg == null )
			throw new PeerException(PeerException.CORRUPTED_MSG, "type = "+type);
		else
			return msg;
	}
	
	/**
	 * Used when one buffer holds the header followed by the payload, so the payload is parsed from
	 * HEADER_LENGTH.
	 */
	public static Msg fromByteArray(byte[] bytes) throws UnknownHostException, PeerException{
		if (bytes == null || bytes.length < HEADER_LENGTH)
			throw new PeerException(PeerException.CORRUPTED_MSG, "fatal corruption");
			
// 1 byte: type
// 2 bytes: length of payload
// 4 bytes: reqPeer public address
// 2 bytes: reqPeer public port
// 4 bytes: reqPeer private address
// 2 bytes: reqPeer private port
// 4 bytes: reqPeer tcp address
// 2 bytes: reqPeer tcp port
// 3 bytes: unused
// 16 bytes: reqmedia

		int offset = 0;
		byte type = bytes[offset]; offset++;
		int payload_length = (bytes[offset] & 0xff) << 8 ; offset++; 
		payload_length += (bytes[offset] & 0xff); offset++;
		
		byte[] addr = new byte[4];
		System.arraycopy(bytes, offset, addr, 0, 4);offset+=4;
		int pub_port = (bytes[offset] & 0xff) << 8; offset++;
		pub_port += (bytes[offset] & 0xff); offset++;
		
		byte[] addr_pri = new byte[4];
		System.arraycopy(bytes, offset, addr_pri, 0, 4);offset+=4;
		int pri_port = (bytes[offset] & 0xff) << 8; offset++;
		pri_port += (bytes[offset] & 0xff); offset++;
		
		byte[] addr_tcp = new byte[4];
		System.arraycopy(bytes, offset, addr_tcp, 0, 4);offset+=4;
		int tcp_port = (bytes[offset] & 0xff) << 8; offset++;
		tcp_port += (bytes[offset] & 0xff); offset++;
		offset += 3;

		FileId media = new FileId(bytes, offset);
		
		Msg msg = createMsg(type, new Peer(new InetSocketAddress(InetAddress.getByAddress(addr), pub_port), new InetSocketAddress(InetAddress.getByAddress(addr_pri), pri_port), new InetSocketAddress(InetAddress.getByAddress(addr_tcp), tcp_port)), media, payload_length, bytes, HEADER_LENGTH);
		
		if( msg == null )
			throw new PeerException(PeerException.CORRUPTED_MSG, "type = "+type);
		else
			return msg;
	}
	
	/**
	 * Rejects a declared payload longer than the bytes left after offset. For example, with 50
	 * bytes and offset 40 only 10 remain, so a payloadLen of 12 returns null. Otherwise it builds
	 * the subclass and lets it parse its own fields.
	 */
	public static Msg createMsg(byte type, Peer reqPeer, FileId reqMedia, int payloadLen, byte[] bytes, int offset) throws UnknownHostException{
		if (payloadLen > (bytes.length - offset))
			return null;
		
		Msg msg = null;
		switch( type )
		{
		case HEARTBEATMSG:
			msg = new HeartBeatMsg(reqPeer, reqMedia, payloadLen);
			break;
		case JOINMSG:
			msg = new JoinMsg(reqPeer, reqMedia, payloadLen);
			break;
		case JOINACKMSG:
			msg = new JoinAckMsg(reqPeer, reqMedia, payloadLen);
			break;
		case QUERYMSG:
			msg = new QueryMsg(reqPeer, reqMedia, payloadLen);
			break;
		case RESPONSEMSG:
			msg = new ResponseMsg(reqPeer, reqMedia, payloadLen);
			break;
		case UPDATEMSG:
			msg = new UpdateMsg(reqPeer, reqMedia, payloadLen);
			break;
		case NATCONNMSG:
			msg = new NATConnMsg(reqPeer, reqMedia, payloadLen);
			break;
		case STATMSG:
			msg = new StatMsg(reqPeer, reqMedia, payloadLen);
			break;
		case STATACKMSG:
			msg = new StatAckMsg(reqPeer, reqMedia, payloadLen);
			break;
		case LEAVEMSG:
			msg = new LeaveMsg(reqPeer, reqMedia, payloadLen);
			break;
		case LEAVEACKMSG:
			msg = new LeaveAckMsg(reqPeer, reqMedia, payloadLen);
			break;
		case CONNMSG:
			msg = new ConnMsg(reqPeer, reqMedia, payloadLen);
			break;
		case CLOSEMSG:
			msg = new CloseMsg(reqPeer, reqMedia, payloadLen);
			break;
		case SCHEDULEMSG:
			// Schedule messages are split further by the mode byte at the start of the payload,
			// and an unknown mode also yields null.
			msg = ScheduleMsg.createScheduleMsg(reqPeer, reqMedia, bytes, offset, payloadLen);
			break;
		case UPDATEIPGEOLOCMSG:
			msg = new UpdateIPGeoLocMsg(reqPeer, reqMedia, payloadLen);
			break;
		case UPDATEIPGEOLOCACKMSG:
			msg = new UpdateIPGeoLocMsg_Ack(reqPeer, reqMedia, payloadLen);
			break;
		case DATAMSG:
			msg = new DataMsg(reqPeer, reqMedia, payloadLen);
			break;
			
		}
		
		// unknown types yield null so callers can report the corruption
		if( msg != null )
			msg.parsePayload(bytes, offset);
		return msg;
	}
	
	/**
	 * Reads the subclass's fields starting at offset and returns the offset just past them.
	 */
	protected abstract int parsePayload(byte[] bytes, int offset) throws UnknownHostException;

	// the peer id as the packers write it: a length byte, then one byte a character
	protected static String parsePeerid(byte[] bytes, int offset) {
		// The length byte is read unsigned, so an id can have up to 255 characters. ISO-8859-1
		// maps each byte to the character with the same value. For example, the bytes
		// 3,'a','b','c' give "abc".
		return new String(bytes, offset + 1, bytes[offset] & 0xff, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Total wire size. For example, a 22-byte payload gives 62.
	 */
	public int getLength(){
		return HEADER_LENGTH+payload_length;
	}
	
}
