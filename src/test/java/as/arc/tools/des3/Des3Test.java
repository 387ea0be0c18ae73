package as.arc.tools.des3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class Des3Test {

    @Test
    public void decodesWhatItEncoded() throws Exception {
        String stored = Des3.encode("pässword 1");
        assertNotEquals("pässword 1", stored);
        assertEquals("pässword 1", Des3.decode(stored));
    }

    @Test(expected = Exception.class)
    public void textItDidNotEncodeIsRefused() throws Exception {
        Des3.decode("plain-password");
    }
}
