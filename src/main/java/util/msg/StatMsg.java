/*
 * Carries a status event with one of four type codes, a text message and a peer id. The sending
 * constructor sizes the payload from the two strings and packPayload writes it, while the
 * receiving constructor leaves the fields empty for parsePayload to fill. setSequence numbers
 * messages from a counter shared by every instance. Both methods must keep one order: peer id
 * length and chars, big-endian sequence, type, big-endian message length, message chars.
 */
package util.msg;

import util.FileId;
import util.Peer;

public class StatMsg extends Msg {
	/**
	 * Written on the wire as a big-endian 32-bit value; stays 0 on an outgoing message until
	 * setSequence runs.
	 */
	public int sequence;
	public static int global_sequence = 0;
	
	private byte  type;
	public final static byte TYPE_SESSION          = 1;	// Message Type
	public final static byte TYPE_HOST             = 2;	// Message Type
	public final static byte TYPE_PATH             = 3;	// Message Type
	public final static byte TYPE_UPNP             = 4;	// Message Type
	
	public String message;
	private String peerid;
	
	// sending message
	public StatMsg(Peer sender, byte type, String message, String peerid) {
		// The 9 bytes are 4 for the sequence, 1 for the type and 4 for the message length, plus
		// the message chars, 1 peer id length byte and the id chars; message "abc" with id "p1"
		// gives 9+3+1+2 = 15.
		this(sender, FileId.nullMedia, 9+message.length()+1+peerid.length());
		
		this.type = type;
		this.peerid = peerid;
		this.message = message;
	}
	
	// receiving message
	public StatMsg(Peer sender, FileId fid, int payload_length){
		super(sender, fid, STATMSG, payload_length);
	}

	public void setSequence() {
		// The class lock makes read-then-increment atomic across all instances, so concurrent
		// senders get distinct numbers.
		synchronized (StatMsg.class) {
			sequence = global_sequence;
			global_sequence ++;
		}
	}
	
	// Returns the sequence number of the message
	public int getSequence() {
		return sequence;
	}
	
	// Returns the type of the event
	public byte getType() {
		return type;
	}
	
	// Returns the content of the message
	public String getMessage() {
		return message;
	}
	
	public String toString() {
		return "MsgType=StatMsg; " +
			"peerid="+ peerid + "; " +
			"type="+ type +"; " +
			"sequence="+ sequence +"; "+
			"message.length="+ message.length() +
			super.toString();
	}

	// return [HEADER_LENGTH : ]
	protected int packPayload(byte[] buf) {
		int pos = HEADER_LENGTH;
		
		// The one-byte length limits the peer id to 255 chars, and each char keeps only its low 8
		// bits.
		buf[pos++] = (byte)(peerid.length() & 0xff);
		for(int k=0; k<peerid.length(); k++)
			buf[pos++] = (byte) peerid.charAt(k);
		
		buf[pos+0] = (byte)((sequence>>24) & 0xff);
		buf[pos+1] = (byte)((sequence>>16) & 0xff);
		buf[pos+2] = (byte)((sequence>> 8) & 0xff);
		buf[pos+3] = (byte)( sequence      & 0xff);
		pos += 4;
		
		buf[pos++] = type;
		
		int length = message.length();
		buf[pos+0] = (byte)((length>>24) & 0xff);
		buf[pos+1] = (byte)((length>>16) & 0xff);
		buf[pos+2] = (byte)((length>> 8) & 0xff);
		buf[pos+3] = (byte)( length      & 0xff);
		pos += 4;
		
		for(int k=0; k<message.length(); k++)
			buf[pos+k] = (byte) message.charAt(k);
		pos += message.length();
			
		return pos;
	}

	// return new pos
	protected int parsePayload(byte[] buf, int pos) {
		peerid = parsePeerid(buf, pos);
		pos += 1 + peerid.length();
		
		sequence = ((buf[pos]&0xff)<<24)
				  |((buf[pos+1]&0xff)<<16)
				  |((buf[pos+2]&0xff)<<8)
				  | (buf[pos+3]&0xff);
		pos += 4;
		
		type = buf[pos++];
		
		int len = ((buf[pos]&0xff)<<24)
				  |((buf[pos+1]&0xff)<<16)
				  |((buf[pos+2]&0xff)<<8)
				  | (buf[pos+3]&0xff);
		pos += 4;
		
		message = new String(buf, pos, len);
	
		return pos + len;
	}
}
