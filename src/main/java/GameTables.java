/**
 * Holds fixed integer tables as static fields, filled once when the class initializes; nothing
 * here computes, so the meaning of each value comes only from the code that indexes these arrays.
 */
public final class GameTables
{
	public static final int[] carTable;
	/**
	 * Nine rows of four values: the third value of each row counts up from 0 to 8 and the fourth
	 * is always 0.
	 */
	public static final int[] trackTable = { 26, 54, 0, 0, 27, 55, 1, 0, 28, 56, 2, 0, 29, 52, 3, 0, 30, 48, 4, 0, 31, 49, 5, 0, 32, 53, 6, 0, 33, 51, 7, 0, 34, 50, 8, 0 };
	/**
	 * Unlike the other tables this field is not final, so other code may replace the whole array
	 * after class initialization.
	 */
	public static int[] driverTable;
	public static final int[] thresholds;
	public static final int[] speeds;
	public static final int[] palette;
	public static final int[] delays;
	public static final int[] ranges;
	/**
	 * Sprite transforms by index: 0 draws as is, 1 mirrors (drawAnimFrame's mirrored flag).
	 */
	public static final int[] transforms = { 0, 2 };
	static {
		carTable = new int[] { 7, 2, 4, 0, 0, 2, 3, 1, 2, 10, 5, 30, 31, 1, 2, 1, 0, 0, 8, 1, 4, 0, 0, 0, 1, 1, 2, 10, 5, 28, 29, 0, 3, 0, 0, 0, 9, 5, 4, 1, 1, 6, 7, 1, 2, 10, 5, 34, 35, 8, 5, 8, 0, 4, 10, 4, 4, 1, 1, 4, 5, 1, 2, 10, 5, 32, 33, 6, 5, 6, 0, 4, 11, 3, 4, 2, 2, 8, 9, 1, 2, 10, 5, 37, 37, 9, 6, 9, 0, 3, 12, 0, 4, 2, 2, 10, 11, 1, 2, 10, 5, 39, 39, 5, 6, 5, 0, 3, 13, 7, 4, 3, 3, 12, 13, 1, 2, 10, 5, 40, 41, 3, 7, 3, 0, 1, 14, 6, 4, 3, 3, 14, 15, 1, 2, 10, 5, 42, 43, 2, 7, 2, 0, 1, 15, 11, 4, 4, 4, 18, 19, 1, 2, 10, 5, 46, 47, 10, 8, 10, 0, 2, 16, 10, 4, 4, 4, 16, 17, 1, 2, 10, 5, 44, 45, 4, 8, 4, 0, 2, 17, 9, 4, 5, 5, 20, 21, 1, 2, 10, 5, 48, 49, 11, 9, 11, 0, 5, 18, 8, 4, 5, 5, 22, 23, 1, 2, 10, 5, 50, 51, 7, 9, 7, 0, 5, 19, 13, 4, 6, 6, 26, 27, 1, 2, 10, 5, 54, 55, 13, 4, 13, 0, 6, 20, 12, 4, 6, 6, 24, 25, 1, 2, 10, 5, 52, 53, 12, 4, 12, 0, 6 };
		// Fourteen rows of eight values, each row opening with one of the consecutive numbers 39
		// through 52.
		GameTables.driverTable = new int[] { 39, 5, 6, 10, 10, 10, 100, 80, 40, 4, 6, 10, 10, 10, 100, 80, 41, 1, 6, 10, 10, 10, 100, 80, 42, 0, 6, 10, 10, 10, 100, 80, 43, 3, 6, 8, 8, 10, 100, 75, 44, 2, 6, 8, 8, 10, 100, 75, 45, 7, 6, 10, 10, 10, 100, 80, 46, 6, 6, 8, 8, 10, 100, 75, 47, 11, 6, 6, 6, 10, 100, 70, 48, 10, 6, 6, 6, 10, 100, 70, 49, 9, 6, 6, 6, 10, 100, 70, 50, 8, 6, 6, 6, 10, 100, 70, 51, 13, 6, 8, 8, 10, 100, 75, 52, 12, 6, 6, 6, 10, 100, 70 };
		// Holds three ascending entries, as do speeds, delays and ranges below.
		thresholds = new int[] { 145, 155, 160 };
		speeds = new int[] { 50, 70, 1000 };
		palette = new int[] { 37639, 14733332, 10820352, 16488710 };
		delays = new int[] { 10, 30, 60 };
		ranges = new int[] { 20, 50, 120 };
	}
}
