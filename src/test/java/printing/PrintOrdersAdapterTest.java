package printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The receipt the print screen shows and sends to an ESC/POS printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintOrdersAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void receiptIsHeadedByItsOrderAndWrappedToThePaper() {
        List<String> lines = PrintOrdersAdapter.layout(context, 42, "Fare 350.00\nA line longer than thirty-two characters", 32);
        assertEquals(Arrays.asList("Order #42", "Fare 350.00", "A line longer than thirty-two ch", "aracters"), lines);
        assertEquals(2, PrintOrdersAdapter.layout(context, 42, "A line longer than thirty-two characters", 48).size());
    }

    @Test
    public void printerGetsResetCodePageTextAndCut() {
        byte[] bytes = PrintOrdersAdapter.format(Arrays.asList("Итого", "1"));
        byte[] text = "Итого\n1\n\n\n\n".getBytes(Charset.forName("cp866"));
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x74, 17}, Arrays.copyOfRange(bytes, 0, 5));
        assertArrayEquals(text, Arrays.copyOfRange(bytes, 5, 5 + text.length));
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x01}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }
}
