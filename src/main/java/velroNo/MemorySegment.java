/*
 * Combines IMemory reads with start, end and length bounds.
 */
package velroNo;

import com.is2t.microjvm.model.IMemory;

public interface MemorySegment extends IMemory, AddressRange {}
