/*
 * Appends objects to a public array that doubles when full. lastIndex is the last filled index, -1
 * when empty, and addItem returns it.
 */
package velroNo;

public final class ObjectList {
    public Object[] items;
    public int lastIndex;

    public ObjectList() {
        this(10);
    }

    private ObjectList(int initialCapacity) {
	items = new Object[initialCapacity];
	lastIndex = -1;
    }

    public final int addItem(Object newItem) {
    	try {
    		items[++lastIndex] = newItem;
    	} catch(ArrayIndexOutOfBoundsException e) {
    			System.arraycopy(items, 0, items = new Object[lastIndex << 1], 0, lastIndex);
    			items[lastIndex] = newItem;
    	}
	return lastIndex;
    }
}
