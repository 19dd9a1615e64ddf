/*
 * Runs the main method of Test in the same package and checks that it prints only "480".
 */
package kr.co.valvinix.auth.residence.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TestMainTest {

    @Test
    void printsTheComplexCodeOfItsSample() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout as UTF-8; the finally block restores it even if main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            kr.co.valvinix.auth.residence.rest.Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // trim drops surrounding whitespace such as a trailing line break.
        assertEquals("480", printed.toString(StandardCharsets.UTF_8).trim());
    }
}
