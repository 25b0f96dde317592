/*
 * Writes Intel Hex lines to a temporary file and loads them into a little-endian SegmentedMemory
 * through IntelHexReader. The tests check the returned range, the segments built and the values
 * read, and that malformed or overlapping input raises an IOException.
 */
package velroNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class IntelHexReaderTest {

   private static AddressRange load(SegmentedMemory memory, String... lines) throws IOException {
      return load(new IntelHexReader(), memory, lines);
   }

   /**
    * Takes the reader as a parameter so that one test can reuse a single reader across loads.
    */
   private static AddressRange load(IntelHexReader reader, SegmentedMemory memory, String... lines) throws IOException {
      File file = File.createTempFile("dump", ".hex");
      file.deleteOnExit();
      Files.write(file.toPath(), Arrays.asList(lines));
      return reader.loadFile(memory, file);
   }

   @Test
   public void loadsDataRecordsIntoSegments() throws IOException {
      SegmentedMemory memory = new SegmentedMemory(false);
      // The type 04 record sets the upper address to 0x2000. The two data records at offsets 0 and
      // 8 form one segment up to 0x2000000c, while offset 0x100 starts a second segment.
      AddressRange range = load(memory,
            ":020000042000DA",
            ":0800000078563412EFBEADDEAC",
            ":0400080001000000F3",
            ":040100002A000000D1",
            ":0400000520000000D7",
            ":00000001FF");

      assertEquals(0x20000000L, range.start());
      // The end is that of the last data, 0x20000100 + 4, and not of any later record.
      assertEquals(0x20000104L, range.end());
      assertEquals("[0x20000000:0x2000000c][0x20000100:0x20000104]", memory.toString());
      assertEquals(0xDEADBEEF, memory.readInt(0x20000004L));
      assertEquals(1, memory.readInt(0x20000008L));
      assertEquals(42, memory.readInt(0x20000100L));
   }

   @Test
   public void refusesMalformedOrOverlappingDumps() throws IOException {
      assertThrows(IOException.class, () -> load(new SegmentedMemory(false), ":0400000001000000FB"));
      // An extended linear address record whose byte count is 3 rather than 2.
      assertThrows(IOException.class, () -> load(new SegmentedMemory(false), ":0300000420000000D9"));
      assertThrows(IOException.class, () -> load(new SegmentedMemory(false), ":020000042000DA", ":00000003FD"));

      SegmentedMemory memory = new SegmentedMemory(false);
      load(memory, ":020000042000DA", ":0400000001000000FB");
      // The data at 0x20000002..0x20000006 overlaps the bytes already loaded at
      // 0x20000000..0x20000004.
      assertThrows(IOException.class, () -> load(memory, ":020000042000DA", ":0400020001000000F9"));

      // A reader whose load failed midway loads the next file without the failed file's data.
      IntelHexReader reader = new IntelHexReader();
      assertThrows(IOException.class,
            () -> load(reader, new SegmentedMemory(false), ":020000042000DA", ":0400000001000000FB", ":00000003FD"));
      SegmentedMemory next = new SegmentedMemory(false);
      load(reader, next, ":020000042000DA", ":040100002A000000D1");
      // None of the failed file's bytes at 0x20000000 reach the second memory.
      assertEquals("[0x20000100:0x20000104]", next.toString());
   }
}
