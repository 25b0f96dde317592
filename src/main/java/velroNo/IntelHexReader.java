package velroNo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the dump of the RAM in the Intel Hex format and load the content of the memory to a {@link SegmentedMemory} object.
 * Only data records (type 0) and extended linear address records (type 4) are read; record types 1 and 5 are ignored.
 * The base address must be defined before the first data record.
 */
public final class IntelHexReader {

   /**
    * Range covered by data records; maxAddress is exclusive.
    */
   private long minAddress;
   private long maxAddress;
   private SegmentedMemory memory;
   private long baseAddress;

   /**
    * Data records that follow each other in address order are gathered here and become one
    * segment.
    */
   private ByteArrayOutputStream buffer;
   private long bufferStart;

   /**
    * Loads the provided file into the specified {@link SegmentedMemory} object.
    *
    * @param memory the memory that receives the content of the file.
    * @param file the file in Intel Hex format to be loaded.
    * @return the address range covered by the data of the file.
    *
    */
   public final AddressRange loadFile(SegmentedMemory memory, File file) {
		try (InputStream in = new FileInputStream(file)) {
			return this.parseStream(memory, in);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
   }

   /**
    * These fields are reset on each call, so one reader must not parse two streams at once.
    */
   private AddressRange parseStream(SegmentedMemory memory, InputStream in) throws IOException {
      this.minAddress = Long.MAX_VALUE;  // initialize high enough
      this.maxAddress = 0;
      this.memory = memory;
      // -1 marks that no type 4 record has been read yet.
      this.baseAddress = -1;
      // A run left pending by a load that failed midway is dropped.
      this.buffer = null;

      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
         // parse each line
         do {
            String line = reader.readLine();
            if (line != null) {
               this.parseLine(line);
            }
            if (line == null) {
               break;
            }

         } while (true);
         // The last pending run is added here.
         if (this.buffer != null) {
            this.flushBuffer();
         }
      }
      return new SimpleAddressRange(this.minAddress, this.maxAddress);
   }

   /** Parses a single Intel HEX line
    * @throws IOException */
   private void parseLine(String line) throws IOException {
      // Lines not starting with ':' are skipped. The record layout is ':', then count (2 hex
      // digits), address (4), type (2), and data from position 9.
      line = line.trim();
      if(line.startsWith(":")){
            // byte count
            final int byteCount = parseHex(line, 1, 2);
            // address in 16 bits (needs another address to address more than 64k)
            final int address = parseHex(line, 3, 4);
            final int recordType = parseHex(line, 7, 2);
            switch(recordType) {
               case 0:
                  parse00(line, 9, byteCount, address);
                  break;
               case 1:
               case 5:
                  // ignored
                  break;
               case 4:
            	   parse04(line, byteCount);
                  break;
               default:
                  // Any other record type aborts the load.
                  throw new IOException("Unkown line type: " + recordType);
            }
      }
   }
   
   private void parse04(String line, int byteCount) throws IOException {
      if(byteCount != 2) {
         throw new IOException("[parse04] Number of bytes for a line type '2' must be 2. Found " + byteCount);
      } else {
         // Sets the upper 16 address bits, e.g. data 2000 gives a base of 0x20000000.
         this.baseAddress = (long)parseHex(line, 9, 4) << 16;
      }
   }


   private void parse00(String line, int offset, int byteCount, int address) throws IOException {
      this.addDataLine(line, offset, byteCount, address);
   }

   private void addDataLine(String line, int offset, int byteCount, int address) throws IOException {
      // Data before any type 4 record has no full address.
      if(this.baseAddress == -1L) throw new IOException("Invalid file, base address is not defined.");

      long addressInLong = this.baseAddress + address;
      if(this.buffer == null) {
         // Initial capacity of 512 KiB; the stream grows past it if needed.
         this.buffer = new ByteArrayOutputStream(524288);
         this.bufferStart = addressInLong;
      } else if(this.bufferStart + this.buffer.size() != addressInLong) {
         this.flushBuffer();
         this.buffer = new ByteArrayOutputStream(524288);
         this.bufferStart = addressInLong;
      }

      for(int i = 0; i < byteCount; i = i + 1) {
         this.buffer.write(parseHex(line, offset, 2));
         offset = offset + 2;
      }

      Addresses.checkAddress(addressInLong);
      if (addressInLong < this.minAddress) this.minAddress = addressInLong;

      long lastAddress = addressInLong + byteCount;
      if(lastAddress > this.maxAddress) this.maxAddress = lastAddress;


   }

   private void flushBuffer() {
      // Takes the endianness of the target memory. An overlap with existing data throws the
      // IOException from addSegment.
      ByteArraySegment seg = new ByteArraySegment(this.bufferStart, this.buffer.toByteArray(), this.memory.isBigEndian());
      this.memory.addSegment(seg);
      this.bufferStart = -1L;
      this.buffer = null;
   }

   /** This method parses an integer value at the specified position in the line. */
   private static int parseHex(String line, int offset, int nbChar) {
      // Short lines throw StringIndexOutOfBoundsException, and non-hex text throws
      // NumberFormatException.
      return Integer.parseInt(line.substring(offset, offset + nbChar), 16);
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
