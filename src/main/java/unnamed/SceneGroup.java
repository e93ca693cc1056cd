package unnamed;

public final class SceneGroup
{
	// Fixed-point matrix (Q16)
	private int[] m;
	private static final int[] IDENTITY = { 65536, 0, 0, 0, 65536, 0, 0, 0, 65536 };

	public SceneGroup()
	{
		m = new int[9];
		reset();
	}

	public final void reset()
	{
		System.arraycopy(IDENTITY, 0, m, 0, 9);
	}

	public final void set(SceneGroup source)
	{
		System.arraycopy(source.m, 0, m, 0, 9);
	}

	public final void translate(int x, int y)
	{
		m[2] += (int)(((long)m[0] * x + (long)m[1] * y) >> 16);
		m[5] += (int)(((long)m[3] * x + (long)m[4] * y) >> 16);
		m[8] += (int)(((long)m[6] * x + (long)m[7] * y) >> 16);
	}

	public final void scale(int scaleX, int scaleY)
	{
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
		int t1 = (int)(((long)m[0] * cos + (long)m[1] * sin) >> 16);
		int t2 = (int)(((long)m[0] * -sin + (long)m[1] * cos) >> 16);
		int t3 = (int)(((long)m[3] * cos + (long)m[4] * sin) >> 16);
		int t4 = (int)(((long)m[3] * -sin + (long)m[4] * cos) >> 16);
		int t5 = (int)(((long)m[6] * cos + (long)m[7] * sin) >> 16);
		int t6 = (int)(((long)m[6] * -sin + (long)m[7] * cos) >> 16);
		m[0] = t1;
		m[1] = t2;
		m[3] = t3;
		m[4] = t4;
		m[6] = t5;
		m[7] = t6;
	}

	public final void multiply(SceneGroup other)
	{
		long t0 = m[0], t1 = m[1], t2 = m[2], t3 = m[3], t4 = m[4], t5 = m[5], t6 = m[6], t7 = m[7], t8 = m[8];
		int o0 = other.m[0], o1 = other.m[1], o2 = other.m[2], o3 = other.m[3], o4 = other.m[4], o5 = other.m[5],
				o6 = other.m[6], o7 = other.m[7], o8 = other.m[8];
		m[0] = (int)((t0 * o0 + t1 * o3 + t2 * o6) >> 16);
		m[1] = (int)((t0 * o1 + t1 * o4 + t2 * o7) >> 16);
		m[2] = (int)((t0 * o2 + t1 * o5 + t2 * o8) >> 16);
		m[3] = (int)((t3 * o0 + t4 * o3 + t5 * o6) >> 16);
		m[4] = (int)((t3 * o1 + t4 * o4 + t5 * o7) >> 16);
		m[5] = (int)((t3 * o2 + t4 * o5 + t5 * o8) >> 16);
		m[6] = (int)((t6 * o0 + t7 * o3 + t8 * o6) >> 16);
		m[7] = (int)((t6 * o1 + t7 * o4 + t8 * o7) >> 16);
		m[8] = (int)((t6 * o2 + t7 * o5 + t8 * o8) >> 16);
	}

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
			int tx = (int)((m00 * vx + m01 * vy) >> 16) + m02;
			int ty = (int)((m10 * vx + m11 * vy) >> 16) + m12;
			coords[idx] = (short)(tx >> 16);
			coords[idx + 1] = (short)(ty >> 16);
			idx += 2;
		}
	}
}
