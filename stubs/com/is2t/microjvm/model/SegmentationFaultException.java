/*
 * Stand-in for the host runtime's memory model, which no registry serves: only the members that
 * velroNo calls, so that the library builds and runs on its own.
 */
package com.is2t.microjvm.model;

/**
 * Thrown when an address lies in no readable memory.
 */
public class SegmentationFaultException extends RuntimeException {
   /** @param address the address that no memory holds */
   public SegmentationFaultException(long address) {
      super("Segmentation fault at 0x" + Long.toHexString(address));
   }
}
