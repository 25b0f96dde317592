package velroNo;

/**
 * A segment of memory that is defined by an starting address and an end address.
 * The start and end address defines the range [start, end[.
 * 
 */
public interface AddressRange {
   /** @return the start address. */
   long start();

   /** @return the end address. */
   long end();

   /** @return the length that is the difference between the end and the start address. */
   int length();
}
