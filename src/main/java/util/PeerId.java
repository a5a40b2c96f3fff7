/*
 * Holds a 16-byte peer identifier. It is random by default, drawn from one Random that all
 * instances share, or it is copied from a byte array. Hex output, equality and hashing follow the
 * FileId scheme.
 */
package util;

import java.util.Random;

public class PeerId {
	private byte[] id = new byte[16];
	private static Random random = new Random();
	private static char[] hexChar = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public PeerId(byte[] data) {
		this(data, 0);
	}

	public PeerId(byte[] data, int offset) {
		System.arraycopy(data, offset, id, 0, 16);
	}

	public PeerId() {
	 // Fills the 16-byte array that is already allocated, so every byte comes from the generator.
	 random.nextBytes(id);
	}
	
	public byte[] toByteArray() {
		return id;
	}
	
	public String toHexArray() {
		StringBuffer sb = new StringBuffer(id.length * 2);
		for (int i = 0; i < id.length; ++i) {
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
		if (!(aThat instanceof PeerId)) return false;
		PeerId that = (PeerId)aThat;
		
		for(int i = 0; i < 16; i++){
			if(that.id[i] != this.id[i]) return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int result = id[0];
		for(int i = 1; i < 16; i++){
			// Each step doubles the running value and adds the next signed byte. For bytes 1, 2
			// and then zeros, this gives 1*2+2=4, which keeps doubling after that.
			result = (result << 1) + id[i];
		}
		return result;
	}
}
