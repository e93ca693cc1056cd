package unnamed;

// Pools of the ids that resource 20 (the career's chapters and events) names by an index byte:
// chapter names and event tracks, the sprites and text ids of the dialog lines, the racers' cars
public interface CareerIds
{

	/**
	 * Entries are looked up by their position, so reordering them changes what the index bytes in
	 * resource 20 mean.
	 */
	public static final short careerIds[] = { 2, 3, 1, 4, 154, 11, 12, 13, 14, 15, 156, 5, 6, 7, 8, 9, 10, 155, 16, 17,
			18, 19, 20, 21, 22, 157, 0, 2 };

	public static final short speakerSprites[] = { 42, 43, 39, 40, 41, 20 };

	public static final short dialogTextIds[] = { 212, 213, 211, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224,
			225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 199, 202 };

	public static final short racerCars[] = { 0, 1, 2, 3, 4, 5, 6, 7 };

}
