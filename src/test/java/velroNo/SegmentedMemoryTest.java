/*
 * Builds SegmentedMemory instances from ByteArraySegment pieces and checks typed reads in both
 * byte orders, faults on unmapped addresses, and sorted, non-overlapping insertion. It also covers
 * copying, merging touching segments, cutting out a range and the 32-bit address limit of
 * SimpleAddressRange.
 */
package velroNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

import com.is2t.microjvm.model.SegmentationFaultException;

public class SegmentedMemoryTest {

   /** A segment whose byte at each address is the low byte of that address. */
   private static ByteArraySegment segment(long start, long end) {
      // Equal start and end give an empty segment, as the 0x500 case below uses.
      byte[] bytes = new byte[(int)(end - start)];
      // The cast keeps the low byte, so address 0x13F holds 0x3F and 0x180 holds (byte)0x80.
      for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)(start + i);
      return new ByteArraySegment(start, bytes, false);
   }

   /**
    * Bounds come in start/end pairs.
    */
   private static SegmentedMemory memory(long... bounds) {
      SegmentedMemory memory = new SegmentedMemory(false);
      for (int i = 0; i < bounds.length; i += 2) memory.addSegment(segment(bounds[i], bounds[i + 1]));
      return memory;
   }

   @Test
   public void readsTypedValuesInBothByteOrders() {
      // 3F F0 and six zeros sit at 0x100..0x107, and DE AD BE EF at 0x108..0x10B.
      byte[] bytes = { 0x3F, (byte)0xF0, 0, 0, 0, 0, 0, 0, (byte)0xDE, (byte)0xAD, (byte)0xBE, (byte)0xEF };
      SegmentedMemory big = new SegmentedMemory(true);
      big.addSegment(new ByteArraySegment(0x100, bytes, true));
      SegmentedMemory little = new SegmentedMemory(false);
      little.addSegment(new ByteArraySegment(0x100, bytes, false));

      assertEquals((byte)0xF0, big.readByte(0x101));
      assertEquals((short)0x3FF0, big.readShort(0x100));
      assertEquals((char)0xF03F, little.readChar(0x100));
      assertEquals(0xDEADBEEF, big.readInt(0x108));
      assertEquals(0xEFBEADDE, little.readInt(0x108));
      assertEquals(0x3FF0000000000000L, big.readLong(0x100));
      // The bits 0x3FF0000000000000 form the IEEE 754 double 1.0.
      assertEquals(1.0, big.readDouble(0x100), 0);
      // Little-endian reversal puts 3F F0 in the low bytes, giving 0x000000000000F03F.
      assertEquals(Double.longBitsToDouble(0xF03FL), little.readDouble(0x100), 0);
      // The four bytes 3F F0 00 00 form the float 0x3FF00000, which is 1.875.
      assertEquals(1.875f, big.readFloat(0x100), 0);
      assertEquals(Float.intBitsToFloat(0xF03F), little.readFloat(0x100), 0);
      // 3735928559 is 0xDEADBEEF read as unsigned, not the negative int.
      assertEquals(3735928559L, big.readPointer(0x108));
      assertEquals(0xEFBEADDEL, little.readPointer(0x108));
      byte[] out = new byte[4];
      // Copies 0x109..0x10B into out[1..3] and leaves out[0] at zero.
      big.readBytes(0x109, 3, out, 1);
      assertArrayEquals(new byte[] { 0, (byte)0xAD, (byte)0xBE, (byte)0xEF }, out);

      SegmentedMemory gapped = memory(0x100, 0x200, 0x300, 0x400);
      assertThrows(SegmentationFaultException.class, () -> gapped.readInt(0x250));
      // 0x400 is the exclusive end of the last segment.
      assertThrows(SegmentationFaultException.class, () -> gapped.readByte(0x400));
      assertThrows(SegmentationFaultException.class, () -> gapped.readByte(0xFF));
      // The four bytes 0x1FE..0x201 run past the segment end at 0x200.
      assertThrows(SegmentationFaultException.class, () -> gapped.readInt(0x1FE));
   }

   @Test
   public void addsSegmentsSortedWithoutOverlap() {
      // Segments added out of address order still print sorted.
      SegmentedMemory memory = memory(0x300, 0x400, 0x100, 0x200);
      // The empty segment does not appear in the output.
      memory.addSegment(segment(0x500, 0x500));
      // A segment that starts exactly where another ends is accepted.
      memory.addSegment(segment(0x200, 0x280));
      assertEquals("[0x100:0x200][0x200:0x280][0x300:0x400]", memory.toString());
      assertThrows(IOException.class, () -> memory.addSegment(segment(0x380, 0x480)));
      // This segment would cover every existing one.
      assertThrows(IOException.class, () -> memory.addSegment(segment(0x80, 0x500)));

      SegmentedMemory copy = new SegmentedMemory(memory);
      copy.addSegment(segment(0x400, 0x410));
      assertEquals("[0x100:0x200][0x200:0x280][0x300:0x400][0x400:0x410]", copy.toString());
      // Adding to the copy leaves the source memory unchanged.
      assertEquals("[0x100:0x200][0x200:0x280][0x300:0x400]", memory.toString());

      SegmentedMemory all = memory(0x0, 0x10);
      all.addAll(copy);
      assertEquals("[0x0:0x10][0x100:0x200][0x200:0x280][0x300:0x400][0x400:0x410]", all.toString());
      // Bytes 01 02 03 04 at 0x401, read little-endian, give 0x04030201.
      assertEquals(0x04030201, all.readInt(0x401));
   }

   @Test
   public void mergesTouchingSegments() {
      SegmentedMemory memory = memory(0x100, 0x104, 0x104, 0x10A, 0x10A, 0x110, 0x200, 0x204);
      // The three segments from 0x100 to 0x110 touch end to start and merge, while 0x200 stays
      // apart.
      memory.mergeAdjacent();
      assertEquals("[0x100:0x110][0x200:0x204]", memory.toString());
      // This read crosses the former boundary at 0x104 and yields bytes 03 04 05 06.
      assertEquals(0x0605_0403, memory.readInt(0x103));
      // This read crosses the former boundary at 0x10A.
      assertEquals(0x0D0C_0B0A_0908_0706L, memory.readLong(0x106));
      assertEquals(0x03020100, memory.readInt(0x200));

      SegmentedMemory empty = new SegmentedMemory(false);
      empty.mergeAdjacent();
      // Merging and removing on a memory with no segments leave it printing nothing.
      assertEquals("", empty.toString());
      empty.removeRange(0x10, 0x20);
      assertEquals("", empty.toString());
   }

   @Test
   public void removesARange() {
      SegmentedMemory memory = memory(0x100, 0x200);
      memory.removeRange(0x140, 0x180);
      // Cutting the middle of one segment splits it into two.
      assertEquals("[0x100:0x140][0x180:0x200]", memory.toString());
      assertEquals(0x3F, memory.readByte(0x13F));
      assertEquals((byte)0x80, memory.readByte(0x180));
      // 0x140 is gone, while 0x180, the exclusive end of the cut, is still readable.
      assertThrows(SegmentationFaultException.class, () -> memory.readByte(0x140));

      SegmentedMemory three = memory(0x100, 0x200, 0x300, 0x380, 0x400, 0x500);
      three.removeRange(0x140, 0x480);
      // The middle segment 0x300..0x380 lies fully inside the cut and is dropped, while the outer
      // two are trimmed.
      assertEquals("[0x100:0x140][0x480:0x500]", three.toString());

      // The segments that start at or after endPos stay, whether endPos ends a segment or lies in a gap.
      for (long endPos : new long[] { 0x200, 0x250 }) {
         SegmentedMemory two = memory(0x100, 0x200, 0x300, 0x400);
         two.removeRange(0x140, endPos);
         assertEquals("[0x100:0x140][0x300:0x400]", two.toString());
      }

      // A startPos in a gap still drops the segments inside the range.
      for (long endPos : new long[] { 0x450, 0x550 }) {
         SegmentedMemory gap = memory(0x100, 0x200, 0x300, 0x400, 0x500, 0x600);
         gap.removeRange(0x250, endPos);
         // With 0x450 the cut ends in a gap, so 0x500..0x600 stays whole. With 0x550 that segment
         // is trimmed to start at 0x550, and 0x300..0x400 is dropped in both cases.
         assertEquals(endPos == 0x450 ? "[0x100:0x200][0x500:0x600]" : "[0x100:0x200][0x550:0x600]", gap.toString());
      }
   }

   @Test
   public void printsRangesAndRefusesAddressesOutside32Bits() {
      // Prints as [start-end](length), where 0x180 - 0x100 = 128.
      assertEquals("[0x100-0x180](128)", new SimpleAddressRange(0x100, 0x180).toString());
      assertEquals(1L << 32, new SimpleAddressRange(0, 1L << 32).end());
      assertThrows(IllegalArgumentException.class, () -> new SimpleAddressRange(-1, 0));
      assertThrows(IllegalArgumentException.class, () -> new SimpleAddressRange(0, (1L << 32) + 1));
   }
}
