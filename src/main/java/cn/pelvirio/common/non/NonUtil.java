package cn.pelvirio.common.non;

public class NonUtil {
	/**
	 * True for null and for an empty string.
	 */
	public static boolean isNon(Object obj) {
		return obj == null || "".equals(obj);
	}

	public static boolean isNotNon(Object obj) {
		return !isNon(obj);
	}
}
