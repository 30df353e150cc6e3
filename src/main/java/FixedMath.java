/* 16.16 fixed-point arithmetic helpers. */
public class FixedMath {
	public static int FRACTION_BITS = 16;
	public static int FRACTION_MASK = 65535;

	public static int toInt(int x) {
		return x >> FRACTION_BITS;
	}

	public static int toFixed(int x) {
		return x << FRACTION_BITS;
	}

	public static int add(int a, int b) {
		return a + b;
	}

	public static int addPixels(int fixed, int pixels) {
		return fixed + (pixels << FRACTION_BITS);
	}

	public static int multiply(int a, int b) {
		// Widening to long keeps the full product before shifting back, e.g. 131072 * 196608 >> 16
		// = 393216, two times three giving six.
		return (int) (((long) a * b) >> FRACTION_BITS);
	}

	public static int divide(int a, int b) {
		// Same as a shifted left 16, then divided by b; b must be nonzero.
		return (int) ((((long) a << 32) / b) >> FRACTION_BITS);
	}
}
