/*
 * Checks how DataParser.parseExceptionMessage turns a server error body into text: a message
 * object holding one array of texts per field, a plain message string, and a body that is not JSON
 * at all, which yields null.
 */
package com.stfalcon.zalraria;

import static org.junit.Assert.*;

import com.stfalcon.zalraria.services.DataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

    @Test public void errorMessageJoinsFieldTextsByLineOrTakesThePlainMessage() {
        // Texts of different fields are split by a newline, while the two texts of the one email
        // field run on with no separator between them.
        assertEquals("The username is already used.\nPlease enter a valid email.Too long.",
                DataParser.parseExceptionMessage("{\"message\":{\"username\":[\"The username is already used.\"],"
                        + "\"email\":[\"Please enter a valid email.\",\"Too long.\"]}}"));
        assertEquals("Invalid username or password.", DataParser.parseExceptionMessage("{\"message\":\"Invalid username or password.\"}"));
        assertNull(DataParser.parseExceptionMessage("Server error"));
    }
}
