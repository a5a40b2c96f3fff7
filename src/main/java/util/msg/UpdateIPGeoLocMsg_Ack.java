/*
 * Reads a geolocation reply: an unsigned status byte and, only when it is 1, a city, region and
 * country, each a one-byte length followed by one byte per char. toString reports status 1 as
 * success and any other value as failure.
 */
package util.msg;

import java.net.UnknownHostException;

import util.FileId;
import util.Peer;

public class UpdateIPGeoLocMsg_Ack extends Msg {
	// result code
	public int    status;
	public String city, region, country;
	
	public UpdateIPGeoLocMsg_Ack(Peer sender, FileId FID, int payload_length) {
		super(sender, FID, UPDATEIPGEOLOCACKMSG, payload_length);
	}

	protected int parsePayload(byte[] buf, int pos) throws UnknownHostException {
		status = buf[pos] & 0xff;
		pos++;
		
		// On any other status the names stay null and only the status byte is consumed, so the
		// returned pos is one past where parsing began.
		if(status == 1) {
			byte lengthC = buf[pos];
			pos++;
			
			char[] city = new char[lengthC];
			for(int k=0; k<lengthC; k++) city[k] = (char)buf[pos+k];
			pos += lengthC;
			
			this.city = new String(city);
			
			byte lengthR = buf[pos];
			pos++;
			char[] region = new char[lengthR];
			for(int k=0; k<lengthR; k++) region[k] = (char)buf[pos+k];
			pos += lengthR;
			
			this.region = new String(region);
			
			byte lengthC2 = buf[pos];
			pos++;
			char[] country = new char[lengthC2];
			for(int k=0; k<lengthC2; k++) country[k] = (char)buf[pos+k];
			this.country = new String(country);
			
			pos += lengthC2;
		}
			
		return pos;
	}
	
	protected int packPayload(byte[] buf) {
		return 1;
	}

	public String toString() {
		if (status == 1) {
			return "MsgType=UpdateIPGeoLocMsg_Ack; " +
					"status=Successful;" +
					super.toString();
		}
		else {
			return "MsgType=UpdateIPGeoLocMsg_Ack; " +
					"status=Failure;" +
					super.toString();
		}
	}
}
