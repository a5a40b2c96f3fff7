package util;

/**
 * Helpers to build hashCode() values field by field.
 */
public final class HashCodeUtil {
	private static final int PRIME = 37;

	private HashCodeUtil() {
	}

	public static int hash(int seed, Object o) {
		return seed * PRIME + (o == null ? 0 : o.hashCode());
	}

	public static int hash(int seed, long v) {
		return seed * PRIME + (int) (v ^ (v >>> 32));
	}
}
