package velroNo;

/**
 * The address rule of the 32-bit target: a byte address runs from 0 to 0xFFFFFFFF, and an
 * exclusive end address may be 2^32.
 */
public final class Addresses {
   /**
    * @param address a byte address or an exclusive end address
    * @throws IllegalArgumentException when the address lies outside 0..2^32
    */
   public static void checkAddress(long address) {
      if (address < 0 || address > 1L << 32) {
         throw new IllegalArgumentException("Address 0x" + Long.toHexString(address) + " is outside 0..0x100000000");
      }
   }
}
