/**
 * Sine and cosine in fixed point: the angle is in radians times 4096 (a full turn is 25736) and
 * the result is times 4096.
 */
public final class MathTable {

	private MathTable() {
	}

	public static int sin(int angle) {
		return (int) (Math.sin(angle / 4096.0) * 4096);
	}

	public static int cos(int angle) {
		return (int) (Math.cos(angle / 4096.0) * 4096);
	}
}
