/*
 * Presents a narrower [start, end[ window onto another segment: it reports its own bounds but
 * forwards every read unchanged to the parent segment.
 */
package velroNo;

/**
 * A segment that is contained within another segment.
 * 
 */
public class SubSegment implements MemorySegment {
   private final MemorySegment segment;
   private final long start;
   private final long end;

   /**
    * With assertions enabled, the range must be non-empty and lie inside the parent: for parent
    * [0,100[, (10,100) passes and (10,101) fails.
    */
   public SubSegment(MemorySegment segment, long start, long end) {
      this.segment = segment;
      Addresses.checkAddress(start);
      Addresses.checkAddress(end);

      assert containsAddress(segment, start);
      assert end > start;
      assert containsAddress(segment, end - 1);

      this.start = start;
      this.end = end;
   }
   /*==[ IMemory methods delegation ]=*/
   public byte readByte(long address) {
      // The same absolute address is passed to the parent segment.
      return this.segment.readByte(address);
   }
   public void readBytes(long address, int length, byte[] bytes, int offset) {
      this.segment.readBytes(address, length, bytes, offset);
   }
   public char readChar(long address) {
      return this.segment.readChar(address);
   }
   public double readDouble(long address) {
      return this.segment.readDouble(address);
   }
   public float readFloat(long address) {
      return this.segment.readFloat(address);
   }
   public int readInt(long address) {
      return this.segment.readInt(address);
   }
   public long readLong(long address) {
      return this.segment.readLong(address);
   }
   public long readPointer(long address) {
      return this.segment.readPointer(address);
   }
   public short readShort(long address) {
      return this.segment.readShort(address);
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

   /**
    * Half-open test: for [16,32[, address 16 is inside and 32 is not.
    */
   public static boolean containsAddress(MemorySegment segment, long address) {
      return address >= segment.start() && address < segment.end();
   }
}
