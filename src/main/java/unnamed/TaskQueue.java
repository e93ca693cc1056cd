/*
 * Runs queued screens one at a time; the current screen stays at the head of pending until it
 * finishes. When its tick returns -1, advance() calls its onShow, drops it, resets the next screen
 * and makes it current. tick returns -1 once none is left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TaskQueue {

	private static Vector pending;

	static Screen current;

	public static void clear() {
		pending.removeAllElements();
	}

	public static void enqueue(Screen screen) {
		pending.addElement(screen);
	}

	// drops the finished head of the queue before returning the next screen
	private static Screen nextTask() {
		if (pending.size() > 0) {
			if (current != null) {
				current = null;
				pending.removeElementAt(0);
				// Recursion happens once at most, since current is now null.
				return nextTask();
			} else {
				return (Screen) pending.elementAt(0);
			}
		} else {
			return null;
		}
	}

	private static boolean advance() {
		if (current != null) {
			current.onShow();
		}

		Screen task = nextTask();
		if (task == null) {
			current = null;
			return false;
		} else {
			task.reset();
			current = task;
			return true;
		}
	}

	public static int tick() {
		if (current != null) {

			// Returns -1 only when the finished screen has no successor.
			if (current.tick(System.currentTimeMillis()) == -1 && !advance()) {
				return -1;
			}
		} else if (!advance()) {
			return -1;
		}
		return 0;
	}

	public static void dispatchKey(int key) {
		if (current != null) {
			current.handleKey(key);
		}
	}

	public static void paint(Graphics g) {
		if (current != null) {
			current.paint(g);
		}
	}

	public static boolean hasPending() {
		if (!pending.isEmpty()) {
			return true;
		}
		return false;
	}

	static {
		pending = new Vector();
	}
}
