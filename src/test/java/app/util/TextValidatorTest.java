/*
 * Checks containsMacAddress against tax ids. A lowercase control letter and a hyphen after the
 * leading letter are accepted. Changing only the control character (z to A, 4 to 0) is refused,
 * and so is a colon-separated hex address.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextValidatorTest {

    @Test
    public void theClientTaxIdCheckTakesValidNifCifAndNieAndRefusesWrongControls() {
        assertTrue(TextValidator.containsMacAddress("12345678z"));
        assertTrue(TextValidator.containsMacAddress("B-12345674"));
        assertTrue(TextValidator.containsMacAddress("Q1234567D"));
        assertTrue(TextValidator.containsMacAddress("X1234567L"));
        assertFalse(TextValidator.containsMacAddress("12345678A"));
        assertFalse(TextValidator.containsMacAddress("B12345670"));
        assertFalse(TextValidator.containsMacAddress("AA:BB:CC:DD:EE:FF"));
    }
}
