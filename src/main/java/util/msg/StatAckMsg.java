/*
 * Acknowledges a stat message with a 4-byte big-endian sequence number. The convenience
 * constructor fills the header with FileId.nullMedia and a payload length of 4. packPayload and
 * parsePayload write and read the same four bytes. For example, sequence 258 travels as 00 00 01
 * 02.
 */
package util.msg;

import util.FileId;
import util.Peer;

public class StatAckMsg extends Msg{

	public int sequence;
	public StatAckMsg(Peer reqPeer, int sequence)
	{
		this(reqPeer, FileId.nullMedia, 4);
		this.sequence = sequence;
	}
	
	public StatAckMsg(Peer reqPeer, FileId reqMedia, final int payload_length)
	{
		super(reqPeer, reqMedia, Msg.STATACKMSG, payload_length);
	}
	
	public int getSequence() { return sequence; }
	
	public String toString() {
		return "MsgType=StatAckMsg; sequence=" + sequence + ";" + super.toString();
	}


	protected int packPayload(byte[] payload) {
		int offset = Msg.HEADER_LENGTH;
		
		payload[offset] = (byte)((sequence>>24)&0xff);
		payload[offset+1] = (byte)((sequence>>16)&0xff);
		payload[offset+2] = (byte)((sequence>>8)&0xff);
		payload[offset+3] = (byte)(sequence&0xff);
		offset += 4;
		return offset;
	}


	protected int parsePayload(byte[] payload, int offset) {
		// Reassembles the sequence. Negative values survive the round trip because shifting the
		// top byte left by 24 sets the sign bit. For example, FF FF FF FF gives
		// -16777216+16711680+65280+255 = -1.
		sequence = (payload[offset]&0xff)<<24;
		sequence += (payload[offset+1]&0xff)<<16;
		sequence += (payload[offset+2]&0xff)<<8;
		sequence += payload[offset+3]&0xff;
		offset+=4;
		return offset;
	}
}
