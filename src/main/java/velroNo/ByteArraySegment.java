package velroNo;

import com.is2t.microjvm.model.SegmentationFaultException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A segment holding its bytes in an array, for the range [start, start + bytes.length[. Values are
 * read in the byte order given.
 */
public final class ByteArraySegment implements MemorySegment {
   private final long start;
   private final byte[] bytes;
   private final ByteBuffer buffer;

   /**
    * @param start the address of the first byte
    * @param bytes the content, not copied
    * @param bigEndian true for the big-endian byte order, false for little-endian
    */
   public ByteArraySegment(long start, byte[] bytes, boolean bigEndian) {
      this.start = start;
      this.bytes = bytes;
      this.buffer = ByteBuffer.wrap(bytes).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
   }

   /**
    * @return the index in the array of the byte at address
    * @throws SegmentationFaultException when [address, address + size[ runs outside the segment
    */
   private int index(long address, int size) {
      if (address < this.start || address + size > this.end()) throw new SegmentationFaultException(address);
      return (int)(address - this.start);
   }

   /*==[ IMemory methods ]====================================================*/
   public final byte readByte(long address) {
      return this.bytes[this.index(address, 1)];
   }
   public final void readBytes(long address, int length, byte[] bytes, int offset) {
      System.arraycopy(this.bytes, this.index(address, length), bytes, offset, length);
   }
   public final char readChar(long address) {
      return this.buffer.getChar(this.index(address, 2));
   }
   public final short readShort(long address) {
      return this.buffer.getShort(this.index(address, 2));
   }
   public final int readInt(long address) {
      return this.buffer.getInt(this.index(address, 4));
   }
   public final long readLong(long address) {
      return this.buffer.getLong(this.index(address, 8));
   }
   public final float readFloat(long address) {
      return this.buffer.getFloat(this.index(address, 4));
   }
   public final double readDouble(long address) {
      return this.buffer.getDouble(this.index(address, 8));
   }
   public final long readPointer(long address) {
      return this.readInt(address) & 0xFFFFFFFFL;
   }

   /*==[ AddressRange methods ]===============================================*/
   public final long start() {
      return this.start;
   }

   public final long end() {
      return this.start + this.bytes.length;
   }

   public final int length() {
      return this.bytes.length;
   }
}
