/*
 * Maps keys to values by identity. Each key is stored once in a growing key array, and each value
 * in a separate value pool. Each bucket is an int array: slot 0 holds the next free slot, followed
 * by (key index, value index) pairs. Buckets are chosen by hashCode, but a key only matches by ==.
 * putValue replaces a value in place or appends a new pair; a full bucket first triggers a rebuild
 * of the buckets and the value pool. Nothing is ever removed.
 */
package velroNo;

/**
 * Hash table based implementation of a Map between Object keys (compared by identity)
 * and Object values (returns null when the value is missing).
 *
 */
public final class IdentityObjectMap {

	/**
	 * Every key ever stored, at keyCount and below; buckets refer to keys only by index.
	 */
	private Object[] keys;
	private Object[] values;
	/**
	 * Index of the last used slot in keys, -1 when empty; valueCount does the same for values.
	 */
	private int keyCount;
	private int valueCount;
	/** int[buckets][...][values] */
	private int[][] buckets;
	/**
	 * A bucket is full when its next free slot equals this: 21 is slot 0 plus ten pairs.
	 */
	private int bucketLimit;

	public IdentityObjectMap() {
		this(500);
	}

	private IdentityObjectMap(int initialCapacity) {
		this(initialCapacity, 24);
	}

	private IdentityObjectMap(int initialCapacity, int initialBucketSize) {
		this.keyCount = -1;
		this.valueCount = -1;
		this.keys = new Object[initialCapacity];
		this.values = new Object[initialCapacity];
		this.buckets = new int[initialBucketSize][];
		this.bucketLimit = 21;
		int i = initialBucketSize;

		while(--i >= 0) {
			this.buckets[i] = new int[this.bucketLimit];
			this.buckets[i][0] = 1;
		}
	}

	public final Object getValue(Object key) {
		int[][] buckets = this.buckets;
		Object[] keys = this.keys;
		// Clearing the sign bit keeps the index non-negative: a hashCode of -1 becomes 2147483647,
		// which is bucket 7 of the initial 24. A null key throws NullPointerException here.
		int hashCode = key.hashCode() & Integer.MAX_VALUE;
		int index = hashCode % buckets.length;
		int[] bucket = buckets[index];
		int i = bucket[0];

		// Walks the pairs from the last added to the first: with bucket[0] = 5, the keys at slots
		// 3 then 1 are compared, and reaching 0 means absent. A null result also covers a stored
		// null value.
		do {
			if(--i <= 0) return null;
			--i;
		} while(key != keys[bucket[i]]);

		return this.values[bucket[i + 1]];
	}

	public final void putValue(Object key, Object value) {
		int[] bucket;
		int size;

		while(true) {
			int hashCode = key.hashCode() & Integer.MAX_VALUE;   // keep positive only
			int index = hashCode % this.buckets.length;
			bucket = this.buckets[index];
			size = bucket[0];
			int i = size;

			while(--i > 0) {
				--i;
				if(key == this.keys[bucket[i]]) {
					this.values[bucket[i + 1]] = value;
					return;
				}
			}

			if(size != this.bucketLimit) {
				break;
			}

			// The bucket is full: rebuild, trying a doubled bucket count first; the outer loop
			// then rehashes the key and checks again.
			boolean doubleSize = true;
			boolean bucketLimitChanged;

			do {
				bucketLimitChanged = false;
				Object[] oldValues = this.values;
				// The value pool is refilled in bucket order, so value indices change while key
				// indices stay put.
				this.values = new Object[this.keys.length];
				this.valueCount = -1;
				int[][] oldBuckets = this.buckets;
				int newBucketCount;
				int newBucketLength;

				if(doubleSize) {
					newBucketCount = this.buckets.length << 1;
					newBucketLength = oldBuckets[0].length;
				} else {
					newBucketCount = this.buckets.length;
					// Widening keeps the bucket count and roughly doubles the pairs per bucket: a
					// limit of 21 becomes 43.
					newBucketLength = 2 * this.bucketLimit + 1;
					this.bucketLimit = newBucketLength;
				}

				this.buckets = new int[newBucketCount][];
				int i1 = newBucketCount;

				while(--i1 >= 0) {
					this.buckets[i1] = new int[newBucketLength];
					this.buckets[i1][0] = 1;
				}

				int i2 = oldBuckets.length;

				while(--i2 >= 0) {
					int[] oldBucket = oldBuckets[i2];
					int slot = oldBucket[0];

					while(--slot > 0) {
						--slot;
						int keyIndex = oldBucket[slot];
						Object oldKey = this.keys[keyIndex];   // retrieve each old key
						int oldKeyHash = oldKey.hashCode() & Integer.MAX_VALUE;
						int newBucketIndex = oldKeyHash % newBucketCount;

						int[] newBucket = this.buckets[newBucketIndex];   // fetch the corresponding new bucket

						int newSize = newBucket[0];

						// A target bucket down to its last free pair makes the pass overfull. The
						// first such bucket flips between doubling and widening, and the
						// redistribution repeats from the buckets just built.
						if(newSize == newBucket.length - 2) {   // is bucket full?
							if(!bucketLimitChanged) {
								doubleSize = !doubleSize;
								bucketLimitChanged = true;
							}

							int[] enlarged = new int[newSize + 2];
							System.arraycopy(newBucket, 0, enlarged, 0, newSize);
							newBucket = this.buckets[newBucketIndex] = enlarged;
						}

						newBucket[newSize] = keyIndex;   // copy the key index
						newBucket[newSize + 1] = this.addValue(oldValues[oldBucket[slot + 1]]);   // copy the old value to the bucket
						newBucket[0] += 2;   // one more entry
					}
				}
			} while(bucketLimitChanged);
		}

		// add the key to the main key storage
		try {
			// On overflow the key array doubles: the 501st key lands at index 500 of a new
			// 1000-slot array.
			this.keys[++this.keyCount] = key;
		} catch(ArrayIndexOutOfBoundsException e) {
			System.arraycopy(this.keys, 0, this.keys = new Object[this.keyCount << 1], 0, this.keyCount);
			this.keys[this.keyCount] = key;
		}
		bucket[size] = this.keyCount;
		bucket[size + 1] = this.addValue(value);
		bucket[0] = size + 2;
	}

	/**
	 * Adss a new value to the internal value pool.
	 * @param value the value to be added
	 * @return the index of the value
	 */
	private int addValue(Object value) {
		try {
			this.values[++this.valueCount] = value;
		} catch(ArrayIndexOutOfBoundsException e) {
			System.arraycopy(this.values, 0, this.values = new Object[this.valueCount << 1], 0, this.valueCount);
			this.values[this.valueCount] = value;
		}

		return this.valueCount;
	}

	public final String toString() {
		int[][] buckets = this.buckets;
		Object[] keys = this.keys;
		Object[] values = this.values;
		StringBuffer builder = new StringBuffer();
		builder.append("{ ");
		int bucketIndex = buckets.length;

		while(--bucketIndex >= 0) {
			int[] bucket = buckets[bucketIndex];
			int slot = bucket[0];

			// slot first points at a value index, and slot - 1 holds its key; a single entry a to
			// b prints as "{ a=b, }".
			while(--slot > 0) {
				if(bucket[slot] >= 0) {
					builder.append(keys[bucket[slot - 1]] == null ? "null" : keys[bucket[slot - 1]].toString())
					.append('=')
					.append(values[bucket[slot]] == null ? "null": values[bucket[slot]].toString())
					.append(", ");
				}

				--slot;
			}
		}

		builder.append('}');
		return builder.toString();
	}
}
