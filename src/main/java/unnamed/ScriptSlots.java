/*
 * Keeps, for one map name, five pairs of ints that start at -1 and a used flag per pair that
 * starts false.
 */
package unnamed;

public final class ScriptSlots {

	public ScriptSlots(String mapName) {
		key = mapName;
		slots = new int[slotCount][2];
		used = new boolean[slotCount];
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = -1;
		}

		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
	}

	private static int slotCount = 5;
	public int slots[][];
	public boolean used[];
	public String key;

}
