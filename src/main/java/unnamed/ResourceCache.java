package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

// Caches loaded images and M3G objects in fixed slots, evicting per priority class
public final class ResourceCache implements
	PieceIds,
	LevelIds,
	SoundTable, ResourceTable,
	TrackIds,
	ImageIds, ModelIds,
	UpgradeTextIds, CarDataIds,
	CareerIds {

	/**
	 * Parallel arrays of 100 slots. A key of -1 marks a free slot.
	 */
	private Object[] cache;
	/**
	 * Holds the whole cache flags of each slot. Their low 3 bits are the priority class.
	 */
	private byte[] cacheTypes;
	private short[] cacheKeys;
	private byte[] loadedCounts; // loaded entries per priority class
	private byte[] capacities; // capacity per priority class
	private byte[] lastSlots; // last slot used per priority class

	public ResourceCache() {
		this.cache = new Object[100];
		cacheTypes = new byte[100];
		cacheKeys = new short[100];
		// Priority classes 1 to 7 use indexes 0 to 6. Class 0 is never counted.
		loadedCounts = new byte[7];
		capacities = new byte[7];
		lastSlots = new byte[7];

		GameEngine.fillShorts(cacheKeys, -1);
		GameEngine.fillBytes(loadedCounts, 0);

		// A capacity of 100 equals the slot count, so a class is evicted from only after lockSlot
		// lowers it.
		GameEngine.fillBytes(capacities, 100);
		GameEngine.fillBytes(lastSlots, 0);
	}

	/**
	 * Any failure, including a missing file, gives null.
	 */
	public static Image loadImage(int id) {
		try {

			return Image.createImage(ResourceTable.resourcePaths[id]);

		} catch (Throwable e) {
			return null;
		}
	}

	public final InputStream getResourceStream(int id) {
		return getClass().getResourceAsStream(
				ResourceTable.resourcePaths[id]);
	}

	// always reads resource 37
	public final byte[] readResource(int id) {
		// A single read may return fewer bytes than the listed size, and the rest then stays zero.
		final byte[] data = new byte[ResourceTable.sizes[37]];
		try {
			final InputStream stream = getResourceStream(37);
			if (stream == null) {
				return null;
			}
			stream.read(data);
			stream.close();
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	/**
	 * Load failures are swallowed, so callers get null.
	 */
	private static Object3D[] loadObject3Ds(int id) {
		final String path = ResourceTable.resourcePaths[id];
		Object3D[] objects = null;
		try {
			objects = Loader.load(path);
		} catch (Throwable e) {
		}
		return objects;
	}

	public final void lockSlot(int type) {
		// type is a priority class from 1 to 7. A cap of 99 is one below the slot count.
		capacities[type - 1] = 99;
	}

	// kind: 0 an Image2D, 1 a Node, 2 all the objects of the file
	private Object acquire(int id, int kind) {
		Object resource = null;

		final int flags = GameEngine.getInstance().getCacheClass(id);
		final int cachedSlot = GameEngine.indexOfShort(id, cacheKeys);

		// not cached yet
		if (cachedSlot == -1) {

			final int priorityClass = flags & 0x07, classIndex = priorityClass - 1;

			// priority class is full: evict one of its entries
			if (priorityClass != 0 &&
					loadedCounts[classIndex] >= capacities[classIndex]) {

				// prefer an entry after the class's last used slot
				int victim = GameEngine.indexOfByteFrom(priorityClass, cacheTypes, lastSlots[classIndex] + 1);
				// Otherwise the search falls back to the first matching slot from the start.
				if (victim == -1) {
					victim = GameEngine.indexOfByte(priorityClass, cacheTypes);
				}

				// unload it
				final int evictedClass = cacheTypes[victim] & 0x07;
				if (evictedClass != 0) {

					// decrement counter
					--loadedCounts[evictedClass - 1];

				}

				cacheTypes[victim] = (byte) 0;
				cacheKeys[victim] = (short) -1;
				cache[victim] = null;

			}

			// find a free slot
			Object3D[] objects = null;
			int slot;
			if (priorityClass != 0) {
				// The search starts at the class's last slot and falls back to the start of the
				// cache.
				slot = GameEngine.indexOfShortFrom(-1, cacheKeys, lastSlots[classIndex]);
				if (slot == -1) {
					slot = GameEngine.indexOfShort(-1, cacheKeys);
				}
				lastSlots[classIndex] = (byte) slot;

			} else {
				slot = GameEngine.indexOfShort(-1, cacheKeys);
			}

			if (kind == 0) {
				objects = ResourceCache.loadObject3Ds(id);
				resource = (objects != null) ? (Image2D) objects[0] : null;
			} else if (kind == 1) {
				objects = ResourceCache.loadObject3Ds(id);
				resource = (objects != null) ? ((Node) objects[0]) : null;
			} else {
				resource = ResourceCache.loadObject3Ds(id);
			}

			// A failed load leaves the slot free, so the next request for it tries to load it
			// again.
			if (resource != null) {

				// insert new resource to available slot
				cacheTypes[slot] = (byte) flags;
				cacheKeys[slot] = (short) id;
				cache[slot] = resource;
			}

			if (resource != null && priorityClass != 0) {

				// increment counter
				++loadedCounts[classIndex];
			}
		} else {
			// A hit returns the shared cached object. getNode and getNodeById duplicate it before
			// handing it out.
			resource = cache[cachedSlot];
		}

		return resource;
	}

	/**
	 * The Image2D is shared, not duplicated, so changes to it reach every user.
	 */
	public final Image2D getImage2D(int id) {
		return (Image2D) acquire(id, 0);
	}

	public final Node getNode(int id) {
		Node node = (Node) acquire(id, 1);
		return (node != null) ? (Node) node.duplicate() : null;
	}

	// high byte selects the model file, low byte the object in it
	public final Node getNodeById(int id) {
		// Example: id 0x0203 takes model file entry 2 and object 3 in it.
		return (Node) ((Object3D[]) acquire(ModelIds.modelFiles[id >> 8 & 0xFF], 2))[id & ~0xFF00].duplicate();
	}
}
