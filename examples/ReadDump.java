import java.io.File;

import velroNo.AddressRange;
import velroNo.IntelHexReader;
import velroNo.SegmentedMemory;

/**
 * Loads an Intel Hex RAM dump into a little-endian memory, prints the range that it covers and
 * its segments, then the int at each further address.
 * Run after mvn -B test: java -cp target/classes examples/ReadDump.java examples/dump.hex 0x20000000
 */
public class ReadDump {
   public static void main(String[] args) {
      SegmentedMemory memory = new SegmentedMemory(false);
      AddressRange range = new IntelHexReader().loadFile(memory, new File(args[0]));
      System.out.println("range: " + range);
      System.out.println("segments: " + memory);
      for (int i = 1; i < args.length; i++) {
         long address = Long.decode(args[i]);
         System.out.printf("int at 0x%x: 0x%08x%n", address, memory.readInt(address));
      }
   }
}
