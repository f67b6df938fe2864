/*
 * Decodes little-endian primitives from a byte array held in memory, advancing a single shared
 * offset as each value is read. Every multi-byte reader first moves the offset past the value and
 * then rebuilds it from the bytes just behind it, lowest byte first. The wider and floating-point
 * readers build on readInt and readLong, and readFully goes through read. Reads past the end of
 * the array surface as ArrayIndexOutOfBoundsException, except in read and readFully, which report
 * IOException. readLine and readUTF always throw.
 */
package com.fenbelio.adwell.util;

import java.io.IOException;

public class LittleEndianByteArrayDataInputStream implements ExtendedDataInput {

   private byte data[];
   /**
    * Index of the next unread byte; it starts at 0 and is only ever moved forward by the readers
    * and skips.
    */
   int offset;
   
   public LittleEndianByteArrayDataInputStream(byte[] b) {
      data = b;
      offset = 0;
   }
   
   /**
    * Reads a 2 byte, signed, little endian integer
    */
   public final short readShort() throws IOException {
      // The offset is advanced before indexing, so the value's bytes sit at offset-2 (low) and
      // offset-1 (high): bytes 0x34, 0x12 give 0x1234.
      offset += 2;
      return((short)(((data[offset-1] & 0xff) << 8) | ((data[offset-2]) & 0xff)));
   }
   
   /**
    * Reads a 4 byte, unsigned, little endian integer
    */
   public final long readUnsignedInt() throws IOException {
      // Masking the sign-extended int keeps only its low 32 bits: bytes FF FF FF FF give -1 from
      // readInt and 4294967295 here.
      return(((long)readInt()) & 0x00000000FFFFFFFFl);
   }

   /**
    * Reads a 2 byte, unsigned, little endian integer
    */
   public final int readUnsignedShort() throws IOException {
      offset += 2;
      // Unlike readShort there is no narrowing cast, so bytes 0xFF, 0xFF give 65535 rather than
      // -1.
      return((((int)data[offset-1] & 0xff) << 8) | (((int)data[offset-2]) & 0xff));
   }

   
   /**
    * Reads a 2 byte, little endian character
    */
   public final char readChar() throws IOException
   {
      offset += 2;
      return((char)(((((int)data[offset-1]) & 0xff) << 8) | ((((int)data[offset-2]) & 0xff))));
   }

   /**
    * Reads a 4 byte, signed, little endian integer
    */
   public final int readInt() throws IOException {
      offset+=4;
      // The top byte is left unmasked because shifting it by 24 pushes its sign-extension bits
      // out, leaving it to set the sign of the result.
      return ((data[offset-1]   ) <<24 )|
              ((data[offset-2] & 0xff) << 16) |
              ((data[offset-3] & 0xff) << 8 ) |
              ((data[offset-4] & 0xff) << 0 ); 
   }
   /**
    * Reads an 8 byte, signed, little endian integer
    */
   public final long readLong() throws IOException {
      offset += 8;
      // As in readInt, the top byte needs no mask: the shift by 56 discards its sign-extension
      // bits.
      return (((long)data[offset-1]) << 56) |
             (((long)(data[offset-2]) & 0xff) << 48) |
             (((long)(data[offset-3]) & 0xff) << 40) |
             (((long)(data[offset-4]) & 0xff) << 32) |
             (((long)(data[offset-5]) & 0xff) << 24) |
             (((long)(data[offset-6]) & 0xff) << 16) |
             (((long)(data[offset-7]) & 0xff) << 8 ) |
             (((long)(data[offset-8]) & 0xff) << 0 );
   }
   
   /**
    * Reads a 4 byte, signed, little endian float
    */
   public final float readFloat() throws IOException {
      // Reinterprets the four bytes as IEEE 754 bits rather than converting the integer value.
      return(Float.intBitsToFloat(readInt()));
   }
   
   /**
    * Reads an 8 byte, little endian double
    */
   public final double readDouble() throws IOException {
      return(Double.longBitsToDouble(readLong()));
   }
   
   public final int read(byte[] b, int off, int len) throws IOException {
      try {
         // System.arraycopy throws before the offset moves, so a bad range leaves the position
         // unchanged; any failure becomes an IOException with no message or cause.
         System.arraycopy(data, offset, b, off, len);
         offset += len;
      }
      catch (Exception e) {
         throw new IOException();
      }
      // On success all len bytes are copied, so the count returned is always the requested length.
      return(len);
   }

   public final void readFully(byte[] b) throws IOException {
      readFully(b, 0, b.length);
   }

   public final void readFully(byte[] b, int off, int len) throws IOException {
      // Relies on read copying either all len bytes or throwing, which gives the all-or-nothing
      // behaviour readFully needs.
      read(b, off, len);
   }
   
   public final int skipBytes(int n) throws IOException {
      // No range check is made; skipping past the end only shows up when the next read indexes the
      // array.
      offset += n;
      return(n);
   }
   
   /**
    * Reads a single byte, and casts it to a Javan boolean
    */
   public final boolean readBoolean() throws IOException {
      // Any nonzero byte counts as true, not just 1.
      if (readByte() == 0) {
         return(false);
      }
      else {
         return(true);
      }
   }

   public final byte readByte() throws IOException {
      offset++;
      return(data[offset-1]);
   }

   public final int readUnsignedByte() throws IOException {
      return(readByte() & 0xff);
   }
   
   @Deprecated
   public final String readLine() throws IOException {
      throw new IOException("not implemented");
   }
   
   public final String readUTF() throws IOException {
      throw new IOException("not implemented");
   }

   public final void close() throws IOException {
      // Drops the array reference so it can be collected; the offset is left as it was.
      data = null;
   }

   public final long skip(long n) throws IOException {
      // The compound assignment narrows the long sum back to an int offset.
      offset += n;
      return(n);
   }

}
