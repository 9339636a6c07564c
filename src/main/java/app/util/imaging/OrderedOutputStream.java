/*
 * Writes bytes, shorts and ints to a wrapped stream in a chosen byte order. The one-argument
 * constructor fixes big-endian, and the two-argument one takes the order from the caller. variant
 * only records which constructor ran, and both values take the same path in every method. Writes
 * go directly to the wrapped stream, not through FilterOutputStream's own methods.
 */
package app.util.imaging;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class OrderedOutputStream extends FilterOutputStream {
   public final int variant;
   public final OutputStream out;
   /**
    * Public and mutable, so the order can be switched between writes; it takes effect from the
    * next multi-byte write.
    */
   public ByteOrder byteOrder;

   public OrderedOutputStream(OutputStream stream) {
      super(stream);
      this.variant = 0;
      this.out = stream;
      this.byteOrder = ByteOrder.BIG_ENDIAN;
   }

   public OrderedOutputStream(OutputStream stream, ByteOrder order) {
      super(stream);
      this.variant = 1;
      this.out = stream;
      this.byteOrder = order;
   }

   @Override
   public final void write(byte[] bytes) throws IOException {
      switch(this.variant) {
      case 0:
         this.out.write(bytes);
         break;
      default:
         this.out.write(bytes);
      }

   }

   /**
    * Overridden so array writes reach the wrapped stream in one call, not byte by byte as
    * FilterOutputStream would write them.
    */
   @Override
   public final void write(byte[] bytes, int offset, int length) throws IOException {
      switch(this.variant) {
      case 0:
         this.out.write(bytes, offset, length);
         break;
      default:
         this.out.write(bytes, offset, length);
      }

   }

   /**
    * OutputStream.write(int) keeps only the low eight bits, so 0x1FF writes 0xFF.
    */
   public void writeByte(int value) throws IOException {
      this.out.write(value);
   }

   /**
    * For 0x12345678, big-endian writes 12 34 56 78 and little-endian writes 78 56 34 12.
    */
   public final void writeInt(int value) throws IOException {
      switch(this.variant) {
      case 0:
         if (this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.out.write(value >>> 0 & 255);
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 16 & 255);
            this.out.write(value >>> 24 & 255);
         } else if (this.byteOrder == ByteOrder.BIG_ENDIAN) {
            this.out.write(value >>> 24 & 255);
            this.out.write(value >>> 16 & 255);
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 0 & 255);
         }
         break;
      default:
         if (this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.out.write(value >>> 0 & 255);
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 16 & 255);
            this.out.write(value >>> 24 & 255);
         } else if (this.byteOrder == ByteOrder.BIG_ENDIAN) {
            this.out.write(value >>> 24 & 255);
            this.out.write(value >>> 16 & 255);
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 0 & 255);
         }
      }
   }

   /**
    * The short widens to int with sign extension, but the & 255 masks keep only its two bytes;
    * (short)-2 writes FF FE big-endian.
    */
   public final void writeShort(short value) throws IOException {
      switch(this.variant) {
      case 0:
         if (this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.out.write(value >>> 0 & 255);
            this.out.write(value >>> 8 & 255);
         } else if (this.byteOrder == ByteOrder.BIG_ENDIAN) {
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 0 & 255);
         }
         break;
      default:
         if (this.byteOrder == ByteOrder.LITTLE_ENDIAN) {
            this.out.write(value >>> 0 & 255);
            this.out.write(value >>> 8 & 255);
         } else if (this.byteOrder == ByteOrder.BIG_ENDIAN) {
            this.out.write(value >>> 8 & 255);
            this.out.write(value >>> 0 & 255);
         }
      }
   }
}
