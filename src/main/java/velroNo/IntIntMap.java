package velroNo;

/**
 * Map like class between int keys and int values.
 * <ul>
 * <li> Keys are int values.
 * <li> Values are non-zero int (0 is reserved to indicate a missing value; putting 0 does nothing).
 * </ul>
 * 
 */
public final class IntIntMap {
   /**
    * Each bucket is an int array whose slot 0 holds the next free index (1 when empty), followed
    * by key,value pairs. The 21 slots fit 10 pairs.
    */
   private int[][] buckets;
   private int bucketCount;

   /**
    * Creates a map with a default initial capacity.
    */
   public IntIntMap() {
      this(50);
   }

   /**
    * Creates a map with an initial capacity.
    */
   public IntIntMap(int initialCapacity) {
      this.buckets = new int[initialCapacity][];
      this.bucketCount = this.buckets.length;
      int i = initialCapacity;

      while(--i >= 0) {
         this.buckets[i] = new int[21];
         this.buckets[i][0] = 1;
      }
   }

   public final int getValue(int key) {
      int[][] buckets = this.buckets;
      // Clearing the sign bit keeps the index non-negative, e.g. key -1 hashes to 0x7FFFFFFF.
      int hashCode = key & Integer.MAX_VALUE;
      int index = hashCode % this.bucketCount;
      int[] bucket = buckets[index];
      int i = bucket[0];

      // Scans pairs from the newest back. A result of 0 means absent, since 0 values are never
      // stored.
      do {
         if (--i <= 0) {
            return 0;
         }

         --i;
      } while(bucket[i] != key);

      return bucket[i + 1];
   }

   public final void putValue(int key, int value) {
      // A zero value leaves the map unchanged. The loop retries the insert after a rehash.
      while(value != 0) {
         int hashCode = key & Integer.MAX_VALUE;
         int index = hashCode % this.bucketCount;
         int[] bucket = this.buckets[index];
         int size = bucket[0];
         int i = size;

         while(--i > 0) {
            --i;
            if (bucket[i] == key) {
               bucket[i + 1] = value;

               return;
            }
         }

         // A size of 21 means all 10 pairs are used.
         if (size != 21) {
            bucket[size] = key;
            bucket[size + 1] = value;
            bucket[0] += 2;
            return;
         }

         // the bucket is full: rehash into twice as many buckets, then retry
         boolean expand;
         int[][] oldBuckets;
         do {
            expand = false;
            oldBuckets = this.buckets;
            this.buckets = new int[this.bucketCount = this.buckets.length << 1][];
            int i1 = this.bucketCount;

            while(--i1 >= 0) {
               this.buckets[i1] = new int[21];
               this.buckets[i1][0] = 1;
            }

            int i2 = oldBuckets.length;

            while(--i2 >= 0) {
               int[] oldBucket = oldBuckets[i2];
               int slot = oldBucket[0];

               while(--slot > 0) {
                  --slot;
                  hashCode = oldBucket[slot] & Integer.MAX_VALUE;
                  index = hashCode % this.bucketCount;
                  bucket = this.buckets[index];
                  i = bucket[0];
                  // A new bucket that fills is grown by one pair so this pass completes. expand
                  // then makes the table double again.
                  if (i == bucket.length) {
                     expand = true;
                     int[] enlarged = new int[i + 2];
                     System.arraycopy(bucket, 0, enlarged, 0, i);
                     bucket = this.buckets[index] = enlarged;
                  }

                  bucket[i] = oldBucket[slot];
                  bucket[i + 1] = oldBucket[slot + 1];
                  bucket[0] += 2;
               }
            }
         } while(expand);
      }
   }
}
