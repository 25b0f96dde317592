package velroNo;

import java.util.Comparator;

/**
 * Ascending by start address. The explicit comparison avoids the int overflow that subtracting two
 * longs could cause.
 */
public final class AddressComparator implements Comparator {
   public final int compare(Object o0, Object o1) {
      MemorySegment s0 = (MemorySegment)o0;
      MemorySegment s1 = (MemorySegment)o1;

      long addr0 = s0.start();
      long addr1 = s1.start();

      if (addr0 > addr1)  {
         return 1;
      } else if (addr0 < addr1) {
         return -1;
      } else {
         return 0;
      }
   }
}
