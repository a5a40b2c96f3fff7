/*
 * Packs a city, region and country with a latitude and longitude into the payload of an outgoing
 * message; the other constructor only sets up the header fields. Each name goes out as a one-byte
 * length followed by its ISO-8859-1 bytes, and then both coordinates follow as raw float bits, low
 * byte first.
 */
package util.msg;

import java.nio.charset.StandardCharsets;

import util.FileId;
import util.Peer;

public class UpdateIPGeoLocMsg extends Msg {
	private String city, region, country;
	private float  latitude, longitude;
	
	public UpdateIPGeoLocMsg(Peer sender, FileId FID, int payload_length) {
		super(sender, FID, UPDATEIPGEOLOCMSG, payload_length);
	}
	
	public UpdateIPGeoLocMsg(Peer sender, FileId FID, String city, String region, String country, float latitude, float longitude) {
		// Three length bytes, the name chars and 4 bytes per float; "Rome", "Lazio", "IT" gives
		// 1+4+1+5+1+2+8 = 22.
		super(sender, FID, UPDATEIPGEOLOCMSG, 1 + city.length()+1 + region.length()+1 + country.length() + 4+4);
		
		this.city	= city;
		this.region	= region;
		this.country= country;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	protected int parsePayload(byte[] buf, int pos) {
		return 0;
	}

	protected int packPayload(byte[] buf) {
		int pos = HEADER_LENGTH;
		
		// one byte a character, as the payload length counts them
		byte[] cityBytes	= city.getBytes(StandardCharsets.ISO_8859_1);
		byte[] regionBytes	= region.getBytes(StandardCharsets.ISO_8859_1);
		byte[] countryBytes = country.getBytes(StandardCharsets.ISO_8859_1);
		
		buf[  pos] = (byte) (cityBytes.length & 0xFF);
		// The pre-increment steps past the length byte before the copy, so after adding the name
		// length pos sits on the next length slot.
		System.arraycopy(cityBytes, 0, buf, ++pos, cityBytes.length);
		pos += cityBytes.length;
		buf[  pos] = (byte) (regionBytes.length & 0xFF);
		System.arraycopy(regionBytes, 0, buf, ++pos, regionBytes.length);
		pos += regionBytes.length;
		buf[  pos] = (byte) (countryBytes.length & 0xFF);
		System.arraycopy(countryBytes, 0, buf, ++pos, countryBytes.length);
		pos += countryBytes.length;
		
		int latitude32 = Float.floatToIntBits(latitude); 
		// Written low byte first, unlike the big-endian integers of the other messages here; the
		// byte cast drops the sign bits that >> copies in from the top byte.
		buf[pos++] = (byte) (latitude32 & 0xff); 
		buf[pos++] = (byte)((latitude32 & 0xff00) >> 8); 
		buf[pos++] = (byte)((latitude32 & 0xff0000) >> 16); 
		buf[pos++] = (byte)((latitude32 & 0xff000000) >> 24); 
		
		int longitude32 = Float.floatToIntBits(longitude); 
		buf[pos++] = (byte) (longitude32 & 0xff); 
		buf[pos++] = (byte)((longitude32 & 0xff00) >> 8); 
		buf[pos++] = (byte)((longitude32 & 0xff0000) >> 16); 
		buf[pos++] = (byte)((longitude32 & 0xff000000) >> 24); 
		
		return pos;
	}
}
