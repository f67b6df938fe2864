package com.fenbelio.adwell.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values from a stream. The stream is read to its end up front and served
 * from memory; it is not closed here.
 */
public class LittleEndianDataInputStream extends LittleEndianByteArrayDataInputStream {

   public LittleEndianDataInputStream(InputStream in) throws IOException {
      super(IOUtils.toByteArray(in));
   }
}
