package unnamed;

// Quad whose overlap with another is tested with the separating axis theorem on the x/z plane
final class Polygon {

	/**
	 * Four corners of x, y, z. The overlap test uses only x and z.
	 */
	private int[][] vertices = new int[4][3];

	public Polygon() {
	}

	/**
	 * Copies the values, so later changes to src do not move the quad.
	 */
	public final void setVertex(int i, int[] src) {

		int x = src[0];
		int y = src[1];
		int z = src[2];

		vertices[i][0] = x;
		vertices[i][1] = y;
		vertices[i][2] = z;
	}

	/**
	 * These static scratch buffers are shared by every call, so overlaps must not run on two
	 * threads at once.
	 */
	private static int scratchA[] = new int[2];
	private static int scratchB[] = new int[2]; // edge normal

	public static boolean overlaps(Polygon first, Polygon second) {

		final int[][] firstVertices = first.vertices, secondVertices = second.vertices;
		int side = 0;
		int i;
		int j;

		// j trails i, so the edges run 3 to 0, 0 to 1, 1 to 2 and 2 to 3, which closes the quad.
		for (i = 0, j = firstVertices.length - 1; i < firstVertices.length; j = i++) {
			int edgeX; // edge vector on the x/z plane
			int edgeZ;
			edgeX = firstVertices[i][0] - firstVertices[j][0];
			edgeZ = firstVertices[i][2] - firstVertices[j][2];
			scratchA[0] = edgeX;
			scratchA[1] = edgeZ;
			FixedMath.perpendicular(scratchA, scratchB);
			scratchA[0] = firstVertices[i][0];
			scratchA[1] = firstVertices[i][2];
			side = FixedMath.polygonSide(secondVertices, scratchB, scratchA);
			// separating axis found
			if (side == 1) {
				return false;
			}
		}

		// A separating axis may come from either quad, so the second quad's edges are tested too.
		for (i = 0, j = secondVertices.length - 1; i < secondVertices.length; j = i++) {
			int edgeX; // edge vector on the x/z plane
			int edgeZ;
			edgeX = secondVertices[i][0] - secondVertices[j][0];
			edgeZ = secondVertices[i][2] - secondVertices[j][2];
			scratchA[0] = edgeX;
			scratchA[1] = edgeZ;
			FixedMath.perpendicular(scratchA, scratchB);
			scratchA[0] = secondVertices[i][0];
			scratchA[1] = secondVertices[i][2];
			side = FixedMath.polygonSide(firstVertices, scratchB, scratchA);
			if (side == 1) {
				return false;
			}
		}

		return true;
	}
}
