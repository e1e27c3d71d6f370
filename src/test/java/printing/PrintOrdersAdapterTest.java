/*
 * Checks the bytes that PrintOrdersAdapter.format produces for a printer. They begin with an
 * ESC/POS reset and a code table selection, then the lines as cp866 text, and end with the cut
 * command.
 */
package printing;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the print screen sends to an ESC/POS printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintOrdersAdapterTest {
    @Test
    public void printerGetsResetCodePageTextAndCut() {
        byte[] bytes = PrintOrdersAdapter.format(Arrays.asList("Итого", "1"));
        // Each line ends in a newline, and three more newlines follow before the cut.
        byte[] text = "Итого\n1\n\n\n\n".getBytes(Charset.forName("cp866"));
        // ESC @ resets the printer, then ESC t selects code table 17.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x74, 17}, Arrays.copyOfRange(bytes, 0, 5));
        assertArrayEquals(text, Arrays.copyOfRange(bytes, 5, 5 + text.length));
        // The last three bytes are GS V with 1, the cut command.
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x01}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }
}
