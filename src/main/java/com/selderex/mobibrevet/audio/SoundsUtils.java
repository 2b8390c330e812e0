package com.selderex.mobibrevet.audio;

/**
 * Conversions between a player position and the 0-100 seek bar.
 */
public class SoundsUtils {

	/** Position in percent (0-100); 0 while the total is unknown. */
	public static int getProgressPercentage(long currentMs, long totalMs) {
		if (totalMs <= 0) return 0;
		return (int) Math.max(0, Math.min(100, currentMs * 100 / totalMs));
	}

	/** Bar position (0-100) to a position in ms. */
	public static int progressToTimer(int progress, int totalMs) {
		progress = Math.max(0, Math.min(100, progress));
		return (int) ((long) progress * Math.max(0, totalMs) / 100);
	}
}
