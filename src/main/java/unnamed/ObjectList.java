/*
 * A growable array of objects: add and insert add 5 slots when full, and get and set read and
 * write slots directly. removeAt fills the gap with the last element, while removeAtShift and
 * remove keep the order. remove and indexOf find items with equals. selection, growStep, marker
 * and lastIndex are public fields that nothing here reads.
 */
package unnamed;

public final class ObjectList {

	/**
	 * Only the first size entries are live.
	 */
	private Object[] items;
	public int size;

	public int selection;

	public int growStep;

	public int marker;
	public int lastIndex;

	public ObjectList() {
		// Starts with room for 20 items.
		this(20);
	}

	private ObjectList(int initialCapacity) {
		this.items = new Object[initialCapacity];
	}

	/**
	 * Checks only the array capacity, not size, so an index between size and capacity returns a
	 * stale or null slot.
	 */
	public final Object get(int index) {
		return this.items[index];
	}

	public final void add(Object obj) {
		if (this.size == this.items.length) {
			// Example: adding a 21st item grows the array from 20 to 25 slots.
			Object[] newItems = new Object[this.items.length + 5];
			System.arraycopy(this.items, 0, newItems, 0, this.size);
			this.items = newItems;
		}
		this.items[this.size++] = obj;
	}

	public final void set(int index, Object obj) {
		this.items[index] = obj;
	}

	/**
	 * The index may equal size, which appends; items from index onward move up one place.
	 */
	public final void insert(int index, Object obj) {
		if (this.size == this.items.length) {
			Object[] newItems = new Object[this.items.length + 5];
			System.arraycopy(this.items, 0, newItems, 0, index);
			System.arraycopy(this.items, index, newItems, index + 1, this.size - index);
			this.items = newItems;
		} else {
			System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
		}
		this.items[index] = obj;
		this.size++;
	}

	public final void swap(int i, int j) {
		Object tmp = items[i];
		items[i] = items[j];
		items[j] = tmp;
	}

	// Removes by moving the last element into the gap (order not kept).
	public final void removeAt(int index) {
		this.items[index] = this.items[this.size - 1];
		this.items[this.size - 1] = null;
		this.size--;
	}

	public final void removeAtShift(int index) {
		int nextIndex = index + 1;
		System.arraycopy(this.items, nextIndex, this.items, index, this.size - nextIndex);
		this.size--;
		this.items[this.size] = null;
	}

	/**
	 * Only the first equal item is removed. equals is called on the stored items, so the live
	 * entries must not be null.
	 */
	public final void remove(Object obj) {
		int index = -1;

		for (int i = 0; i < this.size; i++) {
			if (this.items[i].equals(obj)) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			removeAtShift(index);
		} else {
			System.out.println("Wrong in removeElement! do not find the fix Object");
		}
	}

	/**
	 * The old references stay in the array until add or insert overwrites them.
	 */
	public final void clear() {
		this.size = 0;
	}

	public final int indexOf(Object obj) {
		int index = -1;

		for (int i = 0; i < this.size; i++) {
			if (this.items[i].equals(obj)) {
				index = i;
				break;
			}
		}
		return index;
	}
}
