/*
 * 3x3 matrix in 16.16 fixed point, where 65536 means 1.0. translate, scale, rotate and multiply
 * each right-multiply the current matrix, so every new step acts in the already-transformed space.
 * transformShorts applies only the top two rows to integer point pairs in place.
 */
package unnamed;

public final class Transform2D
{
	// Fixed-point matrix (Q16)
	private int[] m;
	/**
	 * Row-major: m[2] and m[5] hold the x and y translation.
	 */
	private static final int[] IDENTITY = { 65536, 0, 0, 0, 65536, 0, 0, 0, 65536 };

	public Transform2D()
	{
		m = new int[9];
		reset();
	}

	public final void reset()
	{
		System.arraycopy(IDENTITY, 0, m, 0, 9);
	}

	public final void set(Transform2D source)
	{
		System.arraycopy(source.m, 0, m, 0, 9);
	}

	public final void translate(int x, int y)
	{
		// x and y are 16.16. Example: on the identity, translate(10 << 16, 0) sets m[2] to 10 <<
		// 16, so every point shifts 10 units right.
		m[2] += (int)(((long)m[0] * x + (long)m[1] * y) >> 16);
		m[5] += (int)(((long)m[3] * x + (long)m[4] * y) >> 16);
		m[8] += (int)(((long)m[6] * x + (long)m[7] * y) >> 16);
	}

	public final void scale(int scaleX, int scaleY)
	{
		// Scales the first two columns, and the translation column stays as it is. Example:
		// scale(131072, 65536) doubles x only.
		m[0] = (int)(((long)m[0] * scaleX) >> 16);
		m[1] = (int)(((long)m[1] * scaleY) >> 16);
		m[3] = (int)(((long)m[3] * scaleX) >> 16);
		m[4] = (int)(((long)m[4] * scaleY) >> 16);
		m[6] = (int)(((long)m[6] * scaleX) >> 16);
		m[7] = (int)(((long)m[7] * scaleY) >> 16);
	}

	public final void rotate(int angle)
	{
		if (angle == 0)
		{
			return;
		}
		int sin = FixedMath.sin(angle);
		int cos = FixedMath.cos(angle);
		// The results go into temporaries because every row reads the old m[0]/m[1]-style pair.
		int r00 = (int)(((long)m[0] * cos + (long)m[1] * sin) >> 16);
		int r01 = (int)(((long)m[0] * -sin + (long)m[1] * cos) >> 16);
		int r10 = (int)(((long)m[3] * cos + (long)m[4] * sin) >> 16);
		int r11 = (int)(((long)m[3] * -sin + (long)m[4] * cos) >> 16);
		int r20 = (int)(((long)m[6] * cos + (long)m[7] * sin) >> 16);
		int r21 = (int)(((long)m[6] * -sin + (long)m[7] * cos) >> 16);
		m[0] = r00;
		m[1] = r01;
		m[3] = r10;
		m[4] = r11;
		m[6] = r20;
		m[7] = r21;
	}

	public final void multiply(Transform2D other)
	{
		// Copied to locals before writing, so a.multiply(a) still squares correctly; long operands
		// keep the products from overflowing int.
		long a00 = m[0], a01 = m[1], a02 = m[2], a10 = m[3], a11 = m[4], a12 = m[5], a20 = m[6], a21 = m[7], a22 = m[8];
		int b00 = other.m[0], b01 = other.m[1], b02 = other.m[2], b10 = other.m[3], b11 = other.m[4], b12 = other.m[5],
				b20 = other.m[6], b21 = other.m[7], b22 = other.m[8];
		m[0] = (int)((a00 * b00 + a01 * b10 + a02 * b20) >> 16);
		m[1] = (int)((a00 * b01 + a01 * b11 + a02 * b21) >> 16);
		m[2] = (int)((a00 * b02 + a01 * b12 + a02 * b22) >> 16);
		m[3] = (int)((a10 * b00 + a11 * b10 + a12 * b20) >> 16);
		m[4] = (int)((a10 * b01 + a11 * b11 + a12 * b21) >> 16);
		m[5] = (int)((a10 * b02 + a11 * b12 + a12 * b22) >> 16);
		m[6] = (int)((a20 * b00 + a21 * b10 + a22 * b20) >> 16);
		m[7] = (int)((a20 * b01 + a21 * b11 + a22 * b21) >> 16);
		m[8] = (int)((a20 * b02 + a21 * b12 + a22 * b22) >> 16);
	}

	/**
	 * count is the number of points, so coords holds 2 * count shorts in x, y order; the third row
	 * is ignored.
	 */
	public final void transformShorts(short[] coords, int count)
	{
		long m00 = m[0], m01 = m[1];
		int m02 = m[2];
		long m10 = m[3], m11 = m[4];
		int m12 = m[5];

		int idx = 0;
		for (int i = 0; i < count; i++)
		{
			int vx = coords[idx] << 16;
			int vy = coords[idx + 1] << 16;
			// Example: m[2] = 10 << 16 and point (3, 4) give tx = 13 << 16, which stores 13.
			int tx = (int)((m00 * vx + m01 * vy) >> 16) + m02;
			int ty = (int)((m10 * vx + m11 * vy) >> 16) + m12;
			// The arithmetic shift floors negative results, and values are truncated to short.
			coords[idx] = (short)(tx >> 16);
			coords[idx + 1] = (short)(ty >> 16);
			idx += 2;
		}
	}
}
