package cn.fenvefen.xsqlite.util;

/**
 * Ordering keys for lists kept in ascending sequence: new items take growing values (the clock in
 * milliseconds, never repeated), and an item moved to either end takes one step beyond it.
 */
public class MySquence {

	private static final long STEP = 1000;
	private static long last = 0;

	public static synchronized long getSequence() {
		long now = System.currentTimeMillis();
		if (now <= last) {
			now = last + 1;
		}
		last = now;
		return now;
	}

	/**
	 * A value to go ahead of the first item (its sequence given).
	 */
	public static long getSequenceAfter(long sequence) {
		return sequence - STEP;
	}

	/**
	 * A value to go behind the last item (its sequence given).
	 */
	public static long getSequenceBefore(long sequence) {
		return sequence + STEP;
	}
}
