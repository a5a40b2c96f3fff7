/*
 * Carries a query for the media named in the header, with the requester's peer id as a
 * length-prefixed payload (one length byte, then one byte per character).
 */
package util.msg;

import util.FileId;
import util.Peer;

public class QueryMsg extends Msg{

	String peerid;
	public QueryMsg(Peer reqPeer, FileId reqMedia, String peerid)
	{
		// For example, the id "abc" gives a payload length of 1+3 = 4.
		this(reqPeer, reqMedia, 1+peerid.length());
		this.peerid = peerid;
	}
	
	public QueryMsg(Peer reqPeer, FileId reqMedia, int payload_length)
	{
		super(reqPeer, reqMedia, Msg.QUERYMSG, payload_length);
	}

	public String toString() {
		return "MsgType=QueryMsg; peerid=" + peerid + "; " + super.toString();
	}

	protected int packPayload(byte[] payload) {
		int offset = Msg.HEADER_LENGTH;
		payload[offset] = (byte)(peerid.length()&0xff); offset++;
		for(int i = 0; i < peerid.length(); i++)
		{
			payload[offset++] = (byte)peerid.charAt(i);
		}
		
		return offset;
	}

	@Override
	protected int parsePayload(byte[] payload, int offset) {
		return offset; // no parse payload for query msg
	}

}
