package unnamed;

public interface Closeable
{

	public static final short SEQUENCE_A[] = { 2, 3, 1, 4, 154, 11, 12, 13, 14, 15, 156, 5, 6, 7, 8, 9, 10, 155, 16, 17,
			18, 19, 20, 21, 22, 157, 0, 2 };

	public static final short SEQUENCE_B[] = { 42, 43, 39, 40, 41, 20 };

	public static final short SEQUENCE_C[] = { 212, 213, 211, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224,
			225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 199, 202 };

	public static final short SEQUENCE_D[] = { 0, 1, 2, 3, 4, 5, 6, 7 };

}
