/*
 * Carries per-neighbor traffic statistics for a file transfer, with a transfer status code, a file
 * length and a peer id. The sending constructor sizes the payload at 74 bytes per report plus the
 * fixed fields, and packPayload writes peer id, reports, status and file length in that order. The
 * receiving constructor keeps only the payload length, from which parsePayload works out how many
 * reports to read before it rebuilds each Peer and StatsReport. Writer and reader must keep the
 * same field order and widths.
 */
package util.msg;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import util.FileId;
import util.Peer;
import util.monitor.StatsReport;

public class UpdateMsg extends Msg {
	/**
	 * Set by the sending constructor or rebuilt by parsePayload; its length fixes the payload
	 * size.
	 */
	private StatsReport[] stats;
	private byte          status;
	private long          file_length;
	
	/**
	 * Codes carried in the single status byte that follows the reports.
	 */
	public static final byte ONGOING  = 0;
	public static final byte ABORTED  = 1;
	public static final byte COMPLETED= 2;
	
	/**
	 * Written first with a one-byte length, so it holds at most 255 chars.
	 */
	String peerid;
	
	// sending message
	public UpdateMsg(Peer    sender,
	                 FileId  fileIdentifer,
	                 StatsReport[] stats,	// statistical log for each neigbor
	                 byte               status,	// status of streaming job
	                 long  file_length,
	                 String peerid
	             ){
		// Each report takes 3×(4 address + 2 port) = 18 bytes, 8 for durTime, 4×4 for the message
		// counts and 4×8 for the byte counts, 74 in all; then come 1 status byte, 8 file length
		// bytes and the length-prefixed peer id. Two reports with peer id "ab" give 148+1+8+3 =
		// 160.
		this(sender,
			 fileIdentifer,
			 74*stats.length+1+8+(1+peerid.length())
		);		// payload_length
		
		this.stats       = stats;
		this.status      = status;
		this.file_length = file_length;
		this.peerid = peerid;
	}
	
	public UpdateMsg(Peer    sender,
	                 FileId  fileIdentifier,
	                 int     payload_length
	             ){
		super(sender, fileIdentifier, UPDATEMSG, payload_length);
	}
	
	public StatsReport[] getStats() {
		return stats;
	}
	
	public byte getStatus() {
		return status;
	}
	
	/**
	 * Lists each report through its own toString before the status and file length.
	 */
	public String toString() {
		String s = "MsgType=UpdateMsg; ";
		for(int i=0; i<stats.length; i++)
			s += "stats[" + i + "]=" + stats[i] + "; ";
		return s + "status=" + status + "; " +
		    "file_length=" + file_length + "; " +
		    super.toString();
	}

	// return [HEADER_LENGTH : ]
	protected int packPayload(byte[] buf) {
		int pos = HEADER_LENGTH;
			
		// The peer id leads the payload so parsePayload can read it first and size the report
		// section from what remains; each char keeps only its low 8 bits.
		buf[pos++] = (byte)(peerid.length() & 0xff);
		for(int k=0; k<peerid.length(); k++)
			buf[pos++] = (byte) peerid.charAt(k);
		
		for(int k=0; k<stats.length; k++) {
			// Addresses come from each report's sender Peer in the order public, private, TCP,
			// which parsePayload uses to rebuild the Peer.
			InetAddress ia = stats[k].sender.getPubAddr().getAddress();
			int pNum = stats[k].sender.getPubAddr().getPort();
			
			InetAddress pri = stats[k].sender.getPriAddr().getAddress();
			int pNum2 = stats[k].sender.getPriAddr().getPort();
			
			InetAddress tcp = stats[k].sender.getTcpAddr().getAddress();
			int pNum3 = stats[k].sender.getTcpAddr().getPort();
			
			// Exactly four address bytes are copied, so the layout assumes IPv4 addresses.
			System.arraycopy(ia.getAddress(), 0, buf, pos, 4);
			pos += 4;
			
			// Ports go out as two big-endian bytes, covering 0–65535.
			buf[pos+0] = (byte)((pNum>>8) & 0xff);
			buf[pos+1] = (byte)( pNum     & 0xff);
			pos += 2;
			
			System.arraycopy(pri.getAddress(), 0, buf, pos, 4);
			pos += 4;
			
			buf[pos+0] = (byte)((pNum2>>8) & 0xff);
			buf[pos+1] = (byte)( pNum2     & 0xff);
			pos += 2;
			
			System.arraycopy(tcp.getAddress(), 0, buf, pos, 4);
			pos += 4;
			
			buf[pos+0] = (byte)((pNum3>>8) & 0xff);
			buf[pos+1] = (byte)( pNum3     & 0xff);
			pos += 2;
			
			// Counters follow in a fixed wire order: durTime, the four message counts as 4-byte
			// ints, then the four byte counts as 8-byte longs, all big-endian; parsePayload reads
			// them back in exactly this order.
			buf[pos+0] = (byte)((stats[k].durTime>>56) & 0xFF);
			buf[pos+1] = (byte)((stats[k].durTime>>48) & 0xFF);
			buf[pos+2] = (byte)((stats[k].durTime>>40) & 0xFF);
			buf[pos+3] = (byte)((stats[k].durTime>>32) & 0xFF);
			buf[pos+4] = (byte)((stats[k].durTime>>24) & 0xFF);
			buf[pos+5] = (byte)((stats[k].durTime>>16) & 0xFF);
			buf[pos+6] = (byte)((stats[k].durTime>> 8) & 0xFF);
			buf[pos+7] = (byte)( stats[k].durTime      & 0xFF);
			pos += 8;
			
			buf[pos+0] = (byte)((stats[k].sndCtrlMsg>>24) & 0xff);
			buf[pos+1] = (byte)((stats[k].sndCtrlMsg>>16) & 0xff);
			buf[pos+2] = (byte)((stats[k].sndCtrlMsg>> 8) & 0xff);
			buf[pos+3] = (byte)( stats[k].sndCtrlMsg      & 0xff);
			pos += 4;
			buf[pos+0] = (byte)((stats[k].rcvCtrlMsg>>24) & 0xff);
			buf[pos+1] = (byte)((stats[k].rcvCtrlMsg>>16) & 0xff);
			buf[pos+2] = (byte)((stats[k].rcvCtrlMsg>> 8) & 0xff);
			buf[pos+3] = (byte)( stats[k].rcvCtrlMsg      & 0xff);
			pos += 4;
			
			buf[pos+0] = (byte)((stats[k].sndDataMsg>>24) & 0xff);
			buf[pos+1] = (byte)((stats[k].sndDataMsg>>16) & 0xff);
			buf[pos+2] = (byte)((stats[k].sndDataMsg>> 8) & 0xff);
			buf[pos+3] = (byte)( stats[k].sndDataMsg      & 0xff);
			pos += 4;
			buf[pos+0] = (byte)((stats[k].rcvDataMsg>>24) & 0xff);
			buf[pos+1] = (byte)((stats[k].rcvDataMsg>>16) & 0xff);
			buf[pos+2] = (byte)((stats[k].rcvDataMsg>> 8) & 0xff);
			buf[pos+3] = (byte)( stats[k].rcvDataMsg      & 0xff);
			pos += 4;
			
			buf[pos+0] = (byte)((stats[k].sndCtrlByte>>56) & 0xFF);
			buf[pos+1] = (byte)((stats[k].sndCtrlByte>>48) & 0xFF);
			buf[pos+2] = (byte)((stats[k].sndCtrlByte>>40) & 0xFF);
			buf[pos+3] = (byte)((stats[k].sndCtrlByte>>32) & 0xFF);
			buf[pos+4] = (byte)((stats[k].sndCtrlByte>>24) & 0xFF);
			buf[pos+5] = (byte)((stats[k].sndCtrlByte>>16) & 0xFF);
			buf[pos+6] = (byte)((stats[k].sndCtrlByte>> 8) & 0xFF);
			buf[pos+7] = (byte)( stats[k].sndCtrlByte      & 0xFF);
			pos += 8;
			buf[pos+0] = (byte)((stats[k].rcvCtrlByte>>56) & 0xFF);
			buf[pos+1] = (byte)((stats[k].rcvCtrlByte>>48) & 0xFF);
			buf[pos+2] = (byte)((stats[k].rcvCtrlByte>>40) & 0xFF);
			buf[pos+3] = (byte)((stats[k].rcvCtrlByte>>32) & 0xFF);
			buf[pos+4] = (byte)((stats[k].rcvCtrlByte>>24) & 0xFF);
			buf[pos+5] = (byte)((stats[k].rcvCtrlByte>>16) & 0xFF);
			buf[pos+6] = (byte)((stats[k].rcvCtrlByte>> 8) & 0xFF);
			buf[pos+7] = (byte)( stats[k].rcvCtrlByte      & 0xFF);
			pos += 8;

			buf[pos+0] = (byte)((stats[k].sndDataByte>>56) & 0xFF);
			buf[pos+1] = (byte)((stats[k].sndDataByte>>48) & 0xFF);
			buf[pos+2] = (byte)((stats[k].sndDataByte>>40) & 0xFF);
			buf[pos+3] = (byte)((stats[k].sndDataByte>>32) & 0xFF);
			buf[pos+4] = (byte)((stats[k].sndDataByte>>24) & 0xFF);
			buf[pos+5] = (byte)((stats[k].sndDataByte>>16) & 0xFF);
			buf[pos+6] = (byte)((stats[k].sndDataByte>> 8) & 0xFF);
			buf[pos+7] = (byte)( stats[k].sndDataByte   & 0xFF);
			pos += 8;
			buf[pos+0] = (byte)((stats[k].rcvDataByte>>56) & 0xFF);
			buf[pos+1] = (byte)((stats[k].rcvDataByte>>48) & 0xFF);
			buf[pos+2] = (byte)((stats[k].rcvDataByte>>40) & 0xFF);
			buf[pos+3] = (byte)((stats[k].rcvDataByte>>32) & 0xFF);
			buf[pos+4] = (byte)((stats[k].rcvDataByte>>24) & 0xFF);
			buf[pos+5] = (byte)((stats[k].rcvDataByte>>16) & 0xFF);
			buf[pos+6] = (byte)((stats[k].rcvDataByte>> 8) & 0xFF);
			buf[pos+7] = (byte)( stats[k].rcvDataByte   & 0xFF);
			pos += 8;
		} // k
		
		// Status and file length come after all reports, so the reader reaches them only after
		// consuming num×74 bytes.
		buf[pos++] = status;
		
		buf[pos+0] = (byte)((file_length>>56) & 0xFF);
		buf[pos+1] = (byte)((file_length>>48) & 0xFF);
		buf[pos+2] = (byte)((file_length>>40) & 0xFF);
		buf[pos+3] = (byte)((file_length>>32) & 0xFF);
		buf[pos+4] = (byte)((file_length>>24) & 0xFF);
		buf[pos+5] = (byte)((file_length>>16) & 0xFF);
		buf[pos+6] = (byte)((file_length>> 8) & 0xFF);
		buf[pos+7] = (byte)( file_length      & 0xFF);
		pos += 8;
		
		// pos now equals HEADER_LENGTH plus the payload length computed in the sending
		// constructor.
		return pos;
	}

	// return new pos
	protected int parsePayload(byte[] buf, int pos) throws UnknownHostException {
		int         pNum;
		int pNum2;
		int pNum3;
		Peer        sender;
		
		// The peer id is read first because its length is needed to work out how many reports
		// follow.
		peerid = parsePeerid(buf, pos);
		pos += 1 + peerid.length();
		
		// each report takes 74 bytes
		int num = (payload_length-1-peerid.length()-1-8) / 74;
		
		stats = new StatsReport[num];
		
		byte[] b1 = new byte[4];
		byte[] b2 = new byte[4];
		byte[] b3 = new byte[4];
		for(int k=0; k<num; k++) {
			System.arraycopy(buf, pos, b1, 0, 4);
			pos += 4;
			
			// The port is rebuilt from two big-endian bytes, masked so that bytes above 127 don't
			// turn negative.
			pNum = ((buf[pos+0]&0xff)<<8) + (buf[pos+1]&0xff);
			pos += 2;
			
			System.arraycopy(buf, pos, b2, 0, 4);
			pos += 4;
			
			pNum2 = ((buf[pos+0]&0xff)<<8) + (buf[pos+1]&0xff);
			pos += 2;
			
			System.arraycopy(buf, pos, b3, 0, 4);
			pos += 4;
			
			pNum3 = ((buf[pos+0]&0xff)<<8) + (buf[pos+1]&0xff);
			pos += 2;
			
			// Built from the three address-port pairs in the order they were written: public,
			// private, TCP.
			sender = new Peer(new InetSocketAddress(InetAddress.getByAddress(b1), pNum),
					          new InetSocketAddress(InetAddress.getByAddress(b2), pNum2),
					          new InetSocketAddress(InetAddress.getByAddress(b3), pNum3));
			
			// Each byte is masked with 0xFFL so it becomes a long before shifting; with an int
			// mask a shift of 56 would act as 24, because int shifts use only the low five bits of
			// the count.
			long durTime = ((buf[pos+0]&0xFFL)<<56) +
			               ((buf[pos+1]&0xFFL)<<48) +
			               ((buf[pos+2]&0xFFL)<<40) +
			               ((buf[pos+3]&0xFFL)<<32) +
			               ((buf[pos+4]&0xFFL)<<24) +
			               ((buf[pos+5]&0xFFL)<<16) +
			               ((buf[pos+6]&0xFFL)<< 8) +
			                (buf[pos+7]&0xFFL);
			pos += 8;
			
			// Masking with 0xff keeps each byte unsigned, and + gives the same result as | because
			// the shifted bytes never overlap.
			int sndCtrlMsg = ((buf[pos+0]&0xff)<<24) +
			                 ((buf[pos+1]&0xff)<<16) +
			                 ((buf[pos+2]&0xff)<< 8) +
			                  (buf[pos+3]&0xff);
			pos += 4;
			int rcvCtrlMsg = ((buf[pos+0]&0xff)<<24) +
			                 ((buf[pos+1]&0xff)<<16) +
			                 ((buf[pos+2]&0xff)<< 8) +
			                  (buf[pos+3]&0xff);
			pos += 4;

			int sndDataMsg = ((buf[pos+0]&0xff)<<24) +
			                 ((buf[pos+1]&0xff)<<16) +
			                 ((buf[pos+2]&0xff)<< 8) +
			                  (buf[pos+3]&0xff);
			pos += 4;
			int rcvDataMsg = ((buf[pos+0]&0xff)<<24) +
			                 ((buf[pos+1]&0xff)<<16) +
			                 ((buf[pos+2]&0xff)<< 8) +
			                  (buf[pos+3]&0xff);
			pos += 4;

			long sndCtrlByte = ((buf[pos+0]&0xFFL)<<56) +
		                       ((buf[pos+1]&0xFFL)<<48) + 
		                       ((buf[pos+2]&0xFFL)<<40) +
		                       ((buf[pos+3]&0xFFL)<<32) +
		                       ((buf[pos+4]&0xFFL)<<24) +
		                       ((buf[pos+5]&0xFFL)<<16) +
		                       ((buf[pos+6]&0xFFL)<< 8) +
		                        (buf[pos+7]&0xFFL);
			pos += 8;

			long rcvCtrlByte = ((buf[pos+0]&0xFFL)<<56) +
                               ((buf[pos+1]&0xFFL)<<48) +
                               ((buf[pos+2]&0xFFL)<<40) +
                               ((buf[pos+3]&0xFFL)<<32) +
                               ((buf[pos+4]&0xFFL)<<24) +
                               ((buf[pos+5]&0xFFL)<<16) +
                               ((buf[pos+6]&0xFFL)<< 8) +
                                (buf[pos+7]&0xFFL);
			pos += 8;
			
			long sndDataByte = ((buf[pos+0]&0xFFL)<<56) +
		                       ((buf[pos+1]&0xFFL)<<48) +
		                       ((buf[pos+2]&0xFFL)<<40) +
		                       ((buf[pos+3]&0xFFL)<<32) +
		                       ((buf[pos+4]&0xFFL)<<24) +
		                       ((buf[pos+5]&0xFFL)<<16) +
		                       ((buf[pos+6]&0xFFL)<< 8) +
		                        (buf[pos+7]&0xFFL);
			pos += 8;
			
			long rcvDataByte = ((buf[pos+0]&0xFFL)<<56) +
		                       ((buf[pos+1]&0xFFL)<<48) +
		                       ((buf[pos+2]&0xFFL)<<40) +
		                       ((buf[pos+3]&0xFFL)<<32) +
		                       ((buf[pos+4]&0xFFL)<<24) +
		                       ((buf[pos+5]&0xFFL)<<16) +
		                       ((buf[pos+6]&0xFFL)<< 8) +
		                        (buf[pos+7]&0xFFL);
			pos += 8;

			// Arguments go in a different order than they were read, with the control byte counts
			// before the data message counts, so keep each variable matched to its parameter by
			// name when editing.
			stats[k] = new StatsReport(sender,        durTime,
					                   sndCtrlMsg, rcvCtrlMsg,
					                   sndCtrlByte, rcvCtrlByte,
					                   sndDataMsg, rcvDataMsg,
					                   sndDataByte, rcvDataByte);
		} // k
		
		// Status and file length follow the last report; the file length is a big-endian long.
		status = buf[pos++];
		
		file_length = ((buf[pos+0]&0xFFL)<<56) +
		              ((buf[pos+1]&0xFFL)<<48) +
                      ((buf[pos+2]&0xFFL)<<40) +
                      ((buf[pos+3]&0xFFL)<<32) +
                      ((buf[pos+4]&0xFFL)<<24) +
                      ((buf[pos+5]&0xFFL)<<16) +
                      ((buf[pos+6]&0xFFL)<< 8) +
                       (buf[pos+7]&0xFFL);
		pos += 8;

		return pos;
	}
}
