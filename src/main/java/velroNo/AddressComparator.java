/*
 * Orders memory segments by ascending start address; segments sharing a start compare equal,
 * whatever their ends.
 */
package velroNo;

import java.util.Comparator;

public final class AddressComparator implements Comparator<MemorySegment> {
   public final int compare(MemorySegment s0, MemorySegment s1) {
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
