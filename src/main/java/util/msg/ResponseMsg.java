/*
 * Answers a query. The payload always starts with a 2-byte status code. Only when the status is
 * STATUS_ALLOW does it go on to a stats code, a length-prefixed URL, a 4-byte file length, a
 * length-prefixed content type, and 18-byte entries for the sender peers. The number of senders is
 * not written to the wire; parsePayload derives it from the payload length and the two string
 * lengths, so packing and parsing must agree on every fixed field size.
 */
package util.msg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import util.FileId;
import util.Peer;

public class ResponseMsg extends Msg {
	private Peer[] senders;
	
	/**
	 * Status values carried as 16-bit chars in the first two payload bytes.
	 */
	public static final char STATUS_ALLOW = 0;
	public static final char STATUS_DENY_GENERIC = 1;
	
	private char statusCode;
	
	/**
	 * Values meant for the stats code, which also travels as two bytes.
	 */
	public static final char NORMAL = 0;
	public static final char FINE = 1;
	public static final char FINEST = 2;
	private char statsCode;
	/**
	 * Sent as four bytes, so only the low 32 bits travel. Parsing masks each byte with 0xffL, so
	 * the bytes FF FF FF FF read back as 4294967295.
	 */
	private long fileLength;
	private String urlString;
	private String contentType;
	public ResponseMsg(Peer reqPeer, FileId reqMedia, int payload_length) {
		super(reqPeer, reqMedia, Msg.RESPONSEMSG, payload_length);
	}
	
	public Peer[] getSenders() { return senders; }
	@Override
	public String toString() { 
		// A denied response carries no further fields, so only the status is printed.
		if( statusCode == STATUS_DENY_GENERIC )
			return "MsgType=ResponseMsg;StatusCode=" + (int)statusCode;
		else
		{
			String ans = "MsgType=ResponseMsg;" +
					"StatusCode=" + (int)statusCode + ";" +
					"StatsCode=" + (int)statsCode + ";" +
					"FileLength=" + fileLength + ";"+
					"URL=" + ((urlString!=null)? urlString:"null") + 
					"; ContentType=" + contentType + ";";
			for(int i = 0; i < senders.length; i++)
			{
				ans += "peer["+i+"]=" + senders[i] + "; ";
			}
			return ans + super.toString(); 
		}
	}
	@Override
	protected int packPayload(byte[] payload) {
		int offset = Msg.HEADER_LENGTH;
		payload[offset] = (byte)((statusCode>>8)&0xff); offset++;
		payload[offset] = (byte)(statusCode&0xff);offset++;
		if( statusCode == STATUS_ALLOW )
		{
			payload[offset] = (byte)((statsCode>>8)&0xff); offset++;
			payload[offset] = (byte)(statsCode&0xff); offset++;
			// The URL length is two bytes, big-endian, and each character is then written as one
			// byte.
			payload[offset] = (byte)((urlString.length()>>8)&0xff); offset++;
			payload[offset] = (byte)(urlString.length()&0xff); offset++;
			for(int i = 0; i < urlString.length(); i++)
			{
				payload[offset+i] = (byte)urlString.charAt(i);
			}
			offset += urlString.length();
			payload[offset] = (byte)((fileLength>>24)&0xff); offset++;
			payload[offset] = (byte)((fileLength>>16)&0xff); offset++;
			payload[offset] = (byte)((fileLength>>8)&0xff); offset++;
			payload[offset] = (byte)((fileLength)&0xff); offset++;
			payload[offset] = (byte)((contentType.length()>>8)&0xff); offset++;
			payload[offset] = (byte)((contentType.length())&0xff); offset++;
			for(int i = 0; i < contentType.length(); i++)
			{
				payload[offset+i] = (byte)contentType.charAt(i);
			}
			offset += contentType.length();
			
			
			
			
			// Each sender takes 18 bytes: three 4-byte IPv4 addresses, each followed by a 2-byte
			// port.
			for(int i = 0; i < senders.length; i++)
			{
				InetAddress addr = senders[i].getPubAddr().getAddress();
				int port = senders[i].getPubAddr().getPort();
				InetAddress addr_pri = senders[i].getPriAddr().getAddress();
				int port_pri = senders[i].getPriAddr().getPort();
				InetAddress addr_tcp = senders[i].getTcpAddr().getAddress();
				int port_tcp = senders[i].getTcpAddr().getPort();
				System.arraycopy(addr.getAddress(), 0, payload, offset, 4); offset+= 4;
				payload[offset] = (byte)((port>>8)&0xff); offset++; payload[offset] = (byte)(port&0xff); offset++;
				System.arraycopy(addr_pri.getAddress(), 0, payload, offset, 4); offset+= 4;
				payload[offset] = (byte)((port_pri>>8)&0xff); offset++; payload[offset] = (byte)(port_pri&0xff); offset++;
				System.arraycopy(addr_tcp.getAddress(), 0, payload, offset, 4); offset+= 4;
				payload[offset] = (byte)((port_tcp>>8)&0xff); offset++; payload[offset] = (byte)(port_tcp&0xff); offset++;
			}
		}
		
		return offset;
	}
	@Override
	protected int parsePayload(byte[] payload, int offset) throws UnknownHostException {
		// Rebuilds the big-endian status. For example, the bytes 0x00,0x01 give
		// STATUS_DENY_GENERIC.
		statusCode = (char)((payload[offset]&0xff)<<8); offset++;
		statusCode += payload[offset]&0xff; offset++;
		System.out.println("Response Msg .. statusCode="+(int)statusCode);
		
		if( statusCode == STATUS_ALLOW )
		{
			System.out.println("You are allowed.");
			statsCode = (char)((payload[offset] & 0xff) <<8); offset++;
			statsCode += payload[offset]&0xff;offset++;
			int urlLength = ((payload[offset]&0xff)<<8); offset++;
			urlLength += (payload[offset]&0xff); offset++;
			// The String constructor decodes the bytes with the platform default charset.
			urlString = new String(payload, offset, urlLength);offset+=urlLength;
			fileLength = ((payload[offset]&0xffl)<< 24);offset++;
			fileLength += ((payload[offset]&0xffl)<< 16);offset++;
			fileLength += ((payload[offset]&0xffl)<< 8);offset++;
			fileLength += ((payload[offset]&0xffl));offset++;
			int contentTypeLength = ((payload[offset] & 0xff) << 8 ); offset++;
			contentTypeLength += (payload[offset] & 0xff); offset++;
			contentType = new String(payload, offset, contentTypeLength); offset += contentTypeLength;
			// The bytes left after the fixed fields and strings, divided by 18. For example, a
			// payload of 70 with a 20-byte URL and a 10-byte content type leaves
			// 70-2-2-2-20-4-2-10 = 28, and 28/18 = 1 sender; integer division drops any remainder.
			int senders_length = (payload_length - 2-2-2-urlLength-4-2-contentTypeLength) / (4+2+4+2+4+2);
			senders = new Peer[senders_length];
			byte[] addr = new byte[4];
			byte[] addr_pri = new byte[4];
			byte[] addr_tcp = new byte[4];
			for(int i = 0; i < senders_length; i++)
			{
				System.arraycopy(payload, offset, addr, 0, 4); offset+=4;
				int port = (payload[offset] & 0xff) << 8; offset++; port += (payload[offset]&0xff); offset++;
				System.arraycopy(payload, offset, addr_pri, 0, 4); offset+=4;
				int port_pri = (payload[offset] & 0xff) << 8; offset++; port_pri += (payload[offset]&0xff); offset++;
				System.arraycopy(payload, offset, addr_tcp, 0, 4); offset+=4;
				int port_tcp = (payload[offset] & 0xff) << 8; offset++; port_tcp += (payload[offset]&0xff); offset++;
				senders[i] = new Peer(new InetSocketAddress(InetAddress.getByAddress(addr), port), new InetSocketAddress(InetAddress.getByAddress(addr_pri), port_pri), new InetSocketAddress(InetAddress.getByAddress(addr_tcp), port_tcp));
			}
			
			
		}
		return offset;
	}

	public long getMediaLength(){ return fileLength; }
	
	public String getMediaURL(){ return urlString; }
	
	public char getStatusCode()
	{
		return statusCode;
	}
	
	public char getStatsCode(){ return statsCode; }

	public String getContentType() {
		return contentType;
	}
	
	
}
