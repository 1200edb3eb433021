/*
 * Tests that dilution text is parsed into the developer and water parts, or is refused with null.
 */
package it.ralrovio.android.utils;

import org.junit.Test;

import java.util.Arrays;

import it.ralrovio.android.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GenericUtilsTest extends AppTestBase {

    @Test
    public void dilutionPartsAreReadWithPlusOrColonIgnoringSpaces() {
        assertEquals(Arrays.asList(1, 9), GenericUtils.createDilutionInstructions("1+9"));
        // Spaces around the numbers and the separator are ignored, and ':' works like '+'.
        assertEquals(Arrays.asList(1, 50), GenericUtils.createDilutionInstructions(" 1 : 50 "));
        assertEquals(Arrays.asList(2, 1), GenericUtils.createDilutionInstructions("2 +1"));
    }

    @Test
    public void dilutionOtherThanTwoIntegerPartsIsRefused() {
        // Null, empty, one part, three parts, non-integers and the '-' separator all give null.
        for (String bad : new String[]{null, "", "stock", "1", "1+", "+9", "1+9+1", "1:2:3", "1+x", "1.5+9", "1-9"})
            assertNull(bad, GenericUtils.createDilutionInstructions(bad));
    }
}
