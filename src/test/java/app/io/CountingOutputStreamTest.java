/*
 * Checks byte counting across the three write forms, and checks that bad ranges throw without
 * changing the count.
 */
package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CountingOutputStreamTest {
    @Test
    public void countsWrittenBytesAndRefusesBadOffsets() {
        CountingOutputStream out = new CountingOutputStream();
        out.write(7);
        out.write(new byte[5]);
        out.write(new byte[10], 2, 6);
        // One single byte, five from the full array and six from the slice: 1 + 5 + 6 = 12.
        assertEquals(12, out.getByteCount());

        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[10], -1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[10], 5, 6));
        // Offset 10 plus Integer.MAX_VALUE overflows int, so the range check must not be fooled by
        // a wrapped sum.
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[10], 10, Integer.MAX_VALUE));
        assertEquals(12, out.getByteCount());
    }
}
