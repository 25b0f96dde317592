package velroNo;

/**
 * A segment of memory defined by its starting address and its ending address.
 * The segment [start, end[  is inclusive at the start address and exclusive at the 
 * end address.
 * 
 */
public final class SimpleAddressRange implements AddressRange {
   private final long start;
   private final long end;

   /**
    * Holds only the bounds; no memory is attached.
    */
   public SimpleAddressRange(long start, long end) {
      Addresses.checkAddress(start);
      Addresses.checkAddress(end);

      this.start = start;
      this.end = end;
   }

   public final long start() {
      return this.start;
   }

   public final long end() {
      return this.end;
   }

   public final int length() {
      return (int)(this.end - this.start);
   }

   public final String toString() {
      // Formats as, for example, [0x100-0x180](128).
      return "[" + formatAddress(this.start) + '-' + formatAddress(this.end) + "](" + this.length() + ")";
   }

   private static String formatAddress(long address) {
      return "0x" + Long.toHexString(address);
   }

}
