/*
 * Identifies a media file by a 16-byte value that is copied from a byte array, hashed from a name
 * with MD5, or parsed from 32 hex digits, and it turns the value back into uppercase hex. Equality
 * and hashing use all 16 bytes, so ids built in different ways are equal when their bytes match.
 */
package util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileId implements Serializable{
	private byte[] id = new byte[16];
	private static char[] hexChar = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	public static FileId nullMedia = new FileId();

	public FileId() {
		for(int i = 0; i < 16; i++) id[i] = 0;
	}
	
	public FileId(byte[] data) {
		this(data, 0);
	}

	/**
	 * Copies the 16 bytes that start at offset, so the source needs at least offset+16 bytes or
	 * arraycopy throws.
	 */
	public FileId(byte[] data, int offset) {
		System.arraycopy(data, offset, id, 0, 16);
	}

	public FileId(String name) throws NoSuchAlgorithmException {
		MessageDigest digester = MessageDigest.getInstance("MD5");
		byte[] tmp = null;
		try {
			// ISO-8859-1 maps each char below 256 to a single byte; if that charset is not
			// supported, the platform default charset is used instead.
			tmp = name.getBytes("ISO8859_1");
		} catch (UnsupportedEncodingException unsend) {
			tmp = name.getBytes();
		}
		id = digester.digest(tmp);
	}

	public static FileId fromHex(String media) {
		// Any length other than 32 returns the shared nullMedia instance. Non-hex characters make
		// parseInt throw NumberFormatException.
		if (32 != media.length()){return nullMedia;}
		byte[] m_byte = new byte[16];
		for (int i = 0; i < m_byte.length; i++)
			m_byte[i] = (byte)(Integer.parseInt(media.substring(i*2, i*2+2), 16));
		
		return new FileId(m_byte);
	}
	
	public byte[] toByteArray() {
		return id;
	}
	
	public String toHexArray() {
		StringBuffer sb = new StringBuffer(id.length * 2);
		for (int i = 0; i < id.length; ++i) {
			// The high nibble comes first, so the byte 0xAB gives 'A' and then 'B'.
			sb.append(hexChar[ (id[i] & 0xf0) >>> 4]);
			sb.append(hexChar[ id[i] & 0x0f ]);
		}
		return sb.toString();
	}
	@Override
	public String toString(){
		return toHexArray();
	}

	@Override
	public final boolean equals(Object aThat) {
		if (this == aThat) return true;
		if (!(aThat instanceof FileId)) return false;
		FileId that = (FileId)aThat;
		
		for(int i = 0; i < 16; i++){
			if(that.id[i] != this.id[i]) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int result = id[0];
		for(int i = 1; i < 16; i++){
			result = (result << 1) + id[i];
		}
		return result;
	}
}
