/*
 * Abstract base holding index 0 and nextIndex 1; nextIndex is set only at construction, so
 * changing index later leaves it as it was.
 */
package unnamed;

public abstract class Slot {

	public int index = 0;

	public int nextIndex = index + 1;

}
