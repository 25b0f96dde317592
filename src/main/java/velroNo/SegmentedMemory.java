package velroNo;

import com.is2t.microjvm.model.IMemory;
import com.is2t.microjvm.model.SegmentationFaultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Sparse memory image made of segments kept sorted by start address and never overlapping. Each
 * read is served by the one segment that holds its address.
 */
public class SegmentedMemory implements IMemory {
   private List<MemorySegment> segments = new ArrayList<MemorySegment>();
   private final AddressComparator comparator = new AddressComparator();
   private final boolean bigEndian;

   public SegmentedMemory(boolean bigEndian) {
      this.bigEndian = bigEndian;
   }

   /**
    * Copies the list but not the segments, so both memories share the same segment objects.
    */
   public SegmentedMemory(SegmentedMemory that) {
      this(that.bigEndian);
      this.segments.addAll(that.segments);
   }

   /**
    * Each segment goes through addSegment. An overlap therefore throws after the earlier segments
    * of that have already been added.
    */
   public final void addAll(SegmentedMemory that) {
      if (that.bigEndian != this.bigEndian) {
    	  throw new AssertionError();
      } else {
         Iterator<MemorySegment> iterator = that.segments.iterator();

         while (iterator.hasNext()) {
            MemorySegment segment = iterator.next();
            this.addSegment(segment);
         }

      }
   }

   public final boolean isBigEndian() {
      return this.bigEndian;
   }

   /**
    * Adds a segment of memory. If a segment already exist at this position
    * or this segment overlaps an existing one, then an exception is thrown
    * 
    * @param newSegment
    * @throws IOException
    */
   public final void addSegment(MemorySegment newSegment) {
      // ignore empty segment
      if (newSegment.start() == newSegment.end()) return;

      // Empty segments return above, so only non-empty ones are checked and stored.
      Addresses.checkAddress(newSegment.start());
      Addresses.checkAddress(newSegment.end());

      // Check for overlap with already existing segment
      for (Iterator<MemorySegment> iterator = this.segments.iterator(); iterator.hasNext();) {
         MemorySegment segment = iterator.next();

         // Half-open ranges overlap exactly when one contains the other's start. For example,
         // [0x100,0x200[ and [0x180,0x300[ overlap, but [0x100,0x200[ and [0x200,0x300[ do not.
         if (SubSegment.containsAddress(segment, newSegment.start())
               || SubSegment.containsAddress(newSegment, segment.start())) {
            // The IOException escapes unchecked, since this method declares no throws.
            throw sneakyThrow(new IOException("memory [" + newSegment.start() + "," + newSegment.end()
                  + "[ overlaps existing memory [" + segment.start() + "," + segment.end() + "["));
         }
      }

      // add only if no overlap
      this.segments.add(newSegment);
      // findSegment's binary search depends on this ordering.
      Collections.sort(this.segments, this.comparator);
   }

   /*==[ Merging of segments ]================================================*/

   /**
    * Merge a number of adjacent segment to produce a single segment.
    * This operation may consume a lot of memory.
    */
   public final void mergeAdjacent() {
      // Joins each run of segments where one ends exactly where the next starts. For example,
      // [0x100,0x200[ and [0x200,0x280[ become one 0x180-byte segment at 0x100. Other segments are
      // kept as they are.
      List<MemorySegment> newList = new ArrayList<MemorySegment>();
      MemorySegment last = null;
      int newLen = 0;
      List<MemorySegment> toMerge = new ArrayList<MemorySegment>();

      MemorySegment seg;
      for(Iterator<MemorySegment> iterator = this.segments.iterator(); iterator.hasNext(); last = seg) {
         seg = iterator.next();
         if(last != null) {
            if(seg.start() == last.end()) {
               if(toMerge.isEmpty()) {
                  // The first segment of a run is only known once its successor touches it.
                  newLen = last.length();
                  toMerge.add(last);
               }

               newLen += seg.length();
               toMerge.add(seg);
            } else if(!toMerge.isEmpty()) {
               // A gap ends the pending run.
               newList.add(mergeSegments(toMerge, newLen, this.bigEndian));
               toMerge.clear();
            } else {
               newList.add(last);
            }
         }
      }

      // The last segment or run, if there are any segments, is still pending after the loop.
      if(toMerge.isEmpty()) { if(last != null) newList.add(last); }
      else newList.add(mergeSegments(toMerge, newLen, this.bigEndian));

      this.segments = newList;
   }

   /**
    * Merges a list of adjacent segments.
    * @param segments the segments
    * @param totalLength the total length of the bytes contained by all the specified segments
    * @param bigEndian specifies the endianness of the memory
    * @return the new segment
    */
   private static MemorySegment mergeSegments(List<MemorySegment> segments, int totalLength, boolean bigEndian) {
      // totalLength must equal the sum of the chunk lengths. Chunks are copied in list order, so
      // each lands at its distance from the first start.
      byte[] bytes = new byte[totalLength];
      int copyAt = 0;

      MemorySegment chunk;

      for(Iterator<MemorySegment> iterator = segments.iterator(); iterator.hasNext(); copyAt += chunk.length()) {
         chunk = iterator.next();
         chunk.readBytes(chunk.start(), chunk.length(), bytes, copyAt);
      }

      return new ByteArraySegment(segments.get(0).start(), bytes, bigEndian);
   }


   /*==[ Reading data in memory ]=============================================*/

   /**
    * Binary search of the segment of memory that contains the address.
    * Note: The end address is exclusive, meaning the address must be less
    * than the end address.
    *
    * @param address the address
    * @return the segment containing the address
    * @throws SegmentationFaultException when no segment contains the address
    */
   private MemorySegment findSegment(long address) {
      // Relies on the list being sorted and non-overlapping.
      Addresses.checkAddress(address);

      List<MemorySegment> segments = this.segments;
      int low = 0;
      int high = segments.size() - 1;

      while(true) {
         if(low <= high) {
            // + binds before >>>, so this is (low + high) >>> 1. The unsigned shift stays
            // non-negative even if the sum overflows.
            int mid = low + high >>> 1;
            MemorySegment seg = segments.get(mid);

            // The segment starts at or below the address but ends at or before it, so the address
            // can only lie further right.
            if(seg.start() <= address) {
               if(seg.end() > address) return seg;

               low = mid + 1;
               continue;
            }

            high = mid - 1;
            continue;
         }

         // Also reached for addresses in a gap between segments.
         throw new SegmentationFaultException(address);
      }
   }

   /*--( IMemory interface )--------------------------------------------------*/

   public int readInt(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readInt(address);
   }

   public long readLong(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readLong(address);
   }

   public byte readByte(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readByte(address);
   }

   public char readChar(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readChar(address);
   }

   public short readShort(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readShort(address);
   }

   public float readFloat(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readFloat(address);
   }

   public double readDouble(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readDouble(address);
   }

   public long readPointer(long address) {
      MemorySegment segment = this.findSegment(address);
      return segment.readPointer(address);
   }

   public void readBytes(long address, int length, byte[] bytesOut, int offset) {
      // The whole range is read from the segment holding its first address.
      MemorySegment segment = this.findSegment(address);
      segment.readBytes(address, length, bytesOut, offset);
   }

   /*==[ Other methods ]======================================================*/

   public String toString() {
      StringBuilder b = new StringBuilder();

      for (Iterator<MemorySegment> i = segments.iterator(); i.hasNext();) {
         MemorySegment seg = i.next();
         // Produces output such as "[0x100:0x200][0x300:0x380]".
         b.append("[0x").append(Long.toHexString(seg.start())).append(":0x").append(Long.toHexString(seg.end())).append(']');
      }

      return b.toString();
   }

   /**
    * Removes all the data in the range [startPos, endPos[.
    * 
    * @param startPos start position of the space to be removed
    * @param endPos end position of the space to be removed
    */
   public final void removeRange(long startPos, long endPos) {

      // Touching segments are joined first, which copies their bytes into new arrays.
      mergeAdjacent();

      List<MemorySegment> currentList = segments;
      List<MemorySegment> newList = new ArrayList<MemorySegment>();

      // true from the segment holding or starting after startPos until one holds endPos; it stays
      // true when endPos ends a segment or lies in a gap, so later segments are kept by their start
      boolean removing = false;
      int lastId = currentList.size();
      // The segment holding startPos keeps its head, the one holding endPos keeps its tail, and
      // the segments between them are dropped. For example, removing [0x140,0x180[ from
      // [0x100,0x200[ leaves [0x100,0x140[ and [0x180,0x200[.
      for(int i = 0; i < lastId; i++) {
         MemorySegment seg = currentList.get(i);
         // A startPos in a gap starts the removal at the first segment inside the range.
         if (seg.start() > startPos && seg.start() < endPos) removing = true;
         if (SubSegment.containsAddress(seg, startPos)) {
            removing = true;
            addSliceIfNonEmpty(newList, seg, seg.start(), startPos);
            // When both ends fall in one segment, it keeps both its head and its tail, and removal
            // stops there.
            if (SubSegment.containsAddress(seg, endPos)) {
               removing = false;
               addSliceIfNonEmpty(newList, seg, endPos, seg.end());
            }
         } else if (SubSegment.containsAddress(seg, endPos)) {
            assert removing;
            removing = false;
            addSliceIfNonEmpty(newList, seg, endPos, seg.end());
         } else if (!removing || seg.start() >= endPos) {
            // copy segment to new list: it lies before startPos or at or after endPos
            newList.add(seg);
         }
      }

      segments = newList;
   }
   private static void addSliceIfNonEmpty(List<MemorySegment> segments, MemorySegment s, long start, long end) {
      // SubSegment requires end > start. A cut at a segment's exact start would otherwise add an
      // empty slice.
      if (start == end) return;
      segments.add(new SubSegment(s, start, end));
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Generics erase the cast, so the checked exception is thrown as is. The return type only
      // lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
