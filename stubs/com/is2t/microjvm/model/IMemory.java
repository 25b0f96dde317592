/*
 * Stand-in for the host runtime's memory model, which no registry serves: only the members that
 * velroNo calls, so that the library builds and runs on its own.
 */
package com.is2t.microjvm.model;

/**
 * A readable memory. Each method takes an absolute address.
 */
public interface IMemory {
   /** @return the byte at the address. */
   byte readByte(long address);

   /** Copies <code>length</code> bytes from the address into <code>bytes</code> at <code>offset</code>. */
   void readBytes(long address, int length, byte[] bytes, int offset);

   /** @return the 2-byte char at the address. */
   char readChar(long address);

   /** @return the 2-byte short at the address. */
   short readShort(long address);

   /** @return the 4-byte int at the address. */
   int readInt(long address);

   /** @return the 8-byte long at the address. */
   long readLong(long address);

   /** @return the 4-byte float at the address. */
   float readFloat(long address);

   /** @return the 8-byte double at the address. */
   double readDouble(long address);

   /** @return the 4-byte pointer at the address, as an unsigned value. */
   long readPointer(long address);
}
