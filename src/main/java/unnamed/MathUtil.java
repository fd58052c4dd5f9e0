package unnamed;

public final class MathUtil {

	static {
		// sine of 0..90 degrees in 5 degree steps, scaled by 1000
		int[] sinTable = {
			0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000
		};
	}

	/** Returns PI/2 minus the arc sine of x, that is the arc cosine of x.
	 * The arc sine is computed as the arc tangent of x / sqrt(1 - x * x).
	 * @param x value in the range (-1 <= x <= 1)
	 * @return Radian angle, or NaN if x is outside the range
	 */
	public static double arcCos(double x) {
		// Worked value: x = .5 gives tan .577, one 30 degree reduction to 0, an angle of pi/6, and
		// a result of 1.0472 (60 degrees).
		final double PI = Math.PI;
		final double PI_BY_TWO = PI / 2;
		double angle;

		if (x < -1 || x > 1) {
			return Double.NaN;
		}
		// Plus or minus 1 is handled directly because x / sqrt(1 - x*x) would divide by zero
		// there.
		if (x == -1) {
			angle = -PI_BY_TWO;
		} else if (x == 1) {
			angle = PI_BY_TWO;
		} else {
			x /= Math.sqrt(1 - (x * x));

			boolean hadNegativeSide = false;
			boolean hadReciprocal = false;
			int chords = 0;

			if (x < 0) {
				x = -x;
				hadNegativeSide = true;
			}

			// Uses atan(x) = pi/2 - atan(1/x) to keep x within [0, 1].
			if (x > 1) {
				x = 1 / x;
				hadReciprocal = true;
			}
			final double SQRT_3 = 1.7320508075688772;
			final double PI_BY_TWELVE = 0.2617993877991494;

			// tan(a - 30 degrees) = (sqrt(3) * tan(a) - 1) / (tan(a) + sqrt(3))
			while (x > PI_BY_TWELVE) {
				x = (SQRT_3 * x - 1) * (1 / (x + SQRT_3));
				chords++;
			}

			double polyvar = x * x;
			// Rational approximation of arctan(x) / x
			final double ESTIMATE = .55913709 / (polyvar + 1.4087812) + .60310579 - (polyvar * .05160454);
			angle = ESTIMATE * x;

			while (chords > 0) {// Add all previously subtracted chords of 30 degrees
				angle += PI / 6;
				chords--;
			}

			if (hadReciprocal) {// Subtract from 90 degrees if inverse function used
				angle = PI_BY_TWO - angle;
			}

			if (hadNegativeSide) {// Restore the sign
				angle = -angle;
			}
		}
		if (angle == Double.NaN) {
			return angle;
		}
		return PI_BY_TWO - angle;
	}

}
