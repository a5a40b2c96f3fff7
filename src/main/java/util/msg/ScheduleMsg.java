/*
 * Abstract base for schedule messages. The payload opens with one mode byte, and each subclass
 * defines the order in which pieces are visited through first, last and next piece.
 * createScheduleMsg looks at the mode byte without consuming it, and parsePayload later reads the
 * same byte into mode. WEIGHTED_ROUND_ROBIN is the only mode it maps to a subclass; any other mode
 * returns null, which leads fromByteArray to throw.
 */
package util.msg;

import util.FileId;
import util.Peer;

public abstract class ScheduleMsg extends Msg{

	public static final byte WEIGHTED_ROUND_ROBIN = 0;
	
	/**
	 * Number of payload bytes the mode takes.
	 */
	public static final int MODE_LENGTH = 1;
	protected byte   mode;
	
	protected ScheduleMsg(Peer reqPeer, FileId reqMedia, byte type,
			int payload_length) {
		super(reqPeer, reqMedia, type, payload_length);
	}
	
	public byte getMode() 
	{ 
		return mode;
	}
	
	/**
	 * Piece order defined by the subclass for the chosen scheduling mode.
	 */
	public abstract int getFirstPiece();
	public abstract int getLastPiece();
	public abstract int getNextPiece(int currentPiece);
	
	@Override
	public String toString() {
		return "MsgType=ScheduleMsg; " +
				"mode=" + mode + "; "+ super.toString();
		
	}

	protected int packPayload(byte[] payload) {
		int offset = Msg.HEADER_LENGTH;
		// The mode is the first payload byte, and the returned offset, HEADER_LENGTH+1, is where
		// any further payload would begin.
		payload[offset] = mode; offset++;
		return offset;
	}

	protected int parsePayload(byte[] payload, int offset) {
		mode = payload[offset]; offset++;
		return offset;
	}
	
	public static ScheduleMsg createScheduleMsg(Peer reqPeer, FileId reqMedia, byte[] bytes, int offset, int payloadLength)
	{
		ScheduleMsg msg = null;
		// Peeks at the mode byte at the start of the payload. It does not advance offset, so
		// parsePayload still sees the mode.
		switch( bytes[offset] )
		{
		case WEIGHTED_ROUND_ROBIN:
			msg = new WRR_ScheduleMsg(reqPeer, reqMedia, payloadLength);
			break;
		}
		return msg;
	}

}
