/*
 * Holds two fonts in a static array that the lazily built singleton creates, so getInstance must
 * run once before any setter or getter. setSlot disposes any font it replaces.
 */
package unnamed;

public final class ItemSlots {
	private static ItemSlots instance = null;
	private static short accessCount = 0;
	private static Font[] slots;

	private ItemSlots() {
		slots = new Font[2];

		for (int i = 0; i < 2; i++) {
			slots[i] = null;
		}
	}

	public static ItemSlots getInstance() {
		if (instance == null)
			instance = new ItemSlots();

		accessCount++;
		return instance;
	}

	public static void setSlot(int idx, Font f) {
		if (f == null || idx < 0 || idx >= 2)
			return;

		if (slots[idx] != null) {
			slots[idx].dispose();
			slots[idx] = null;
		}

		slots[idx] = f;
	}

	public static Font getFirstSlot() {
		for (int i = 0; i < 2; i++) {
			if (slots[i] != null) {
				return slots[i];
			}
		}

		return null;
	}

	public static Font getSlot(int idx) {
		// An out-of-range or empty index falls back to the first filled slot, or null when both
		// are empty.
		return (idx < 0 || idx >= 2 || slots[idx] == null) ? getFirstSlot() : slots[idx];
	}

	public static int getSlotValue(byte code) {
		return getSlot(code).height;
	}
}
