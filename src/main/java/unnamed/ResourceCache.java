package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

// Caches loaded images and M3G objects in fixed slots, evicting per priority class
public final class ResourceCache implements
	CodeLookup,
	GlyphLookup,
	SoundTable, ResourceTable,
	KeyMap,
	Drawable, ModelIds,
	UpgradeTextIds, CarDataIds,
	Closeable {

	private Object[] cache;
	private byte[] cacheTypes;
	private short[] cacheKeys;
	private byte[] refsA; // loaded entries per priority class
	private byte[] lockCounts; // capacity per priority class
	private byte[] lockLimits; // last slot used per priority class

	public ResourceCache() {
		this.cache = new Object[100];
		cacheTypes = new byte[100];
		cacheKeys = new short[100];
		refsA = new byte[7];
		lockCounts = new byte[7];
		lockLimits = new byte[7];

		GameEngine.fillShorts(cacheKeys, -1);
		GameEngine.fillBytes(refsA, 0);

		GameEngine.fillBytes(lockCounts, 100);
		GameEngine.fillBytes(lockLimits, 0);
	}

	public static Image loadImage(int path) {
		try {

			return Image.createImage(ResourceTable.resourcePaths[path]);

		} catch (Throwable e) {
			return null;
		}
	}

	public final InputStream getResourceStream(int path) {
		return getClass().getResourceAsStream(
				ResourceTable.resourcePaths[path]);
	}

	// always reads resource 37
	public final byte[] readResource(int id) {
		final byte[] data =
			new byte[(ResourceTable.sizes[37])];
		final InputStream stream;
		try {
			if ((stream = getResourceStream(37)) == null) {
				return null;
			}
			stream.read(data);
			stream.close();
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	private static Object3D[] loadObject3Ds(int id) {
		final String path = ResourceTable.resourcePaths[id];
		Object3D[] setOfObjects = null;
		try {
			setOfObjects = Loader.load(path);
		} catch (Throwable e) {
		}
		return setOfObjects;
	}

	public final void lockSlot(int type) {
		lockCounts[type - 1] = 99;
	}

	private Object acquire(int taskIndex, int startingCost) {
		Object b = null;

		final int flags = GameEngine.getInstance().getKeyType(taskIndex);
		final int keysIndex = GameEngine.indexOfShort(taskIndex, cacheKeys);

		// not cached yet
		if (keysIndex == -1) {

			final int setOfWeights = flags & 0x07, weightIndex = setOfWeights - 1;

			// priority class is full: evict one of its entries
			if (setOfWeights != 0 &&
					refsA[weightIndex] >= lockCounts[weightIndex]) {

				// prefer an entry after the class's last used slot
				int lowestWeightPairIndex;
				if ((lowestWeightPairIndex =
					GameEngine.indexOfByteFrom(setOfWeights,
							cacheTypes,
							lockLimits[weightIndex] + 1)) == -1) {
					lowestWeightPairIndex =
						GameEngine.indexOfByte(setOfWeights,
								cacheTypes);
				}

				// unload it
				final int evictedType;
				if ((evictedType = cacheTypes[lowestWeightPairIndex] & 0x07) != 0) {

					// decrement counter
					--refsA[evictedType - 1];

				}

				cacheTypes[lowestWeightPairIndex] =
					(byte) 0;
				cacheKeys[lowestWeightPairIndex] =
					(short) -1;
				cache[lowestWeightPairIndex] = null;

			}

			// find a free slot
			Object3D[] setOfObjects = null;
			int localeIndex;
			if (setOfWeights != 0) {
				if ((localeIndex =
					GameEngine.indexOfShortFrom(-1,
							cacheKeys,
							lockLimits[weightIndex])) == -1) {
					localeIndex =
						GameEngine.indexOfShort(-1,
								cacheKeys);
				}
				lockLimits[weightIndex] = (byte) localeIndex;

			} else {
				localeIndex =
					GameEngine.indexOfShort(-1,
						cacheKeys);
			}

			if (startingCost == 0) {
				setOfObjects = ResourceCache.loadObject3Ds(taskIndex);
				b = (setOfObjects != null) ? (Image2D) setOfObjects[0] : null;
			} else if (startingCost == 1) {
				setOfObjects =
					ResourceCache.loadObject3Ds(taskIndex);
				b =
					(setOfObjects != null) ? ((Node) setOfObjects[0]) : null;
			} else {
				b =
					ResourceCache.loadObject3Ds(taskIndex);
			}

			if (b != null) {

				// insert new resource to available slot
				cacheTypes[localeIndex] = (byte) flags;
				cacheKeys[localeIndex] = (short) taskIndex;
				cache[localeIndex] = b;
			}

			if (b != null && setOfWeights != 0) {

				// increment counter
				++refsA[weightIndex];
			}
		} else {
			b = cache[keysIndex];
		}

		return b;
	}

	public final Image2D getImage2D(int id) {
		return (Image2D) acquire(id, 0);
	}

	public final Node getNode(int id) {
		Node node = (Node) acquire(id, 1);
		Node copy = (node != null) ? (Node) (((Object3D) node).duplicate()) : null;
		return copy;
	}

	// high byte selects the model file, low byte the object in it
	public final Node getNodeById(int id) {
		return (Node) ((Object3D[]) acquire(ModelIds.modelFiles[id >> 8 & 0xFF], 2))[id & ~0xFF00].duplicate();
	}
}
