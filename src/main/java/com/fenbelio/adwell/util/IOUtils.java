package com.fenbelio.adwell.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils
{
    /** Converts an InputStream to a byte array.  The InputStream MUST be closed manually. */
    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        // Reads in 16 × 1024 = 16384-byte chunks, but holds the whole stream in memory.
        byte[] temp = new byte[16 * 1024];

        // Blocks until end of stream, so the source must eventually end.
        while ((nRead = input.read(temp, 0, temp.length)) != -1)
        {
            buffer.write(temp, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /** Converts data from an InputStream to a byte array of a given size.  The InputStream MUST be closed manually. */
    public static byte[] toByteArray(InputStream input, int size) throws IOException, IllegalArgumentException
    {
        if (size < 0)
        {
            throw new IllegalArgumentException("Size must be non-negative");
        }

        byte[] buffer = new byte[size];

        int nRead;
        int totalRead = 0;

        // read() may return fewer bytes than asked for, so the loop accumulates them. A size of 0
        // returns an empty array without reading.
        while ((totalRead < size) && (nRead = input.read(buffer, totalRead, size - totalRead)) != -1)
        {
            totalRead += nRead;
        }

        // An early end of stream raises an IOException. Any bytes beyond size are left unread in
        // the stream.
        if (totalRead != size)
        {
            throw new IOException("Could not read expected number of bytes");
        }

        return buffer;
    }
}
