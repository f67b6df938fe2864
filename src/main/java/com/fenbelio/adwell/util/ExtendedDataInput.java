package com.fenbelio.adwell.util;

import java.io.DataInput;
import java.io.IOException;

/** An extended {@link DataInput} that supports reading unsigned ints. */
public interface ExtendedDataInput extends DataInput
{
    /**
     * Returned as long because an unsigned int value, up to 4294967295, does not fit in a Java
     * int.
     */
    public long readUnsignedInt() throws IOException;
    public void close() throws IOException;
}
