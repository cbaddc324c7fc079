/*
 * Checks DateHelp's conversions between the server's yyyy-MM-dd form and the console's MM/dd/yyyy
 * form, and its URL encoding. Input in the wrong form must throw IllegalArgumentException.
 */
package com.torrotro.deployit.cli.help;

import static org.junit.Assert.assertEquals;

import org.joda.time.LocalDate;
import org.junit.Test;

public class DateHelpTest {

    @Test
    public void datesTurnBetweenTheCliAndServerForms() {
        assertEquals("03/01/2020", DateHelp.transform("2020-03-01", DateHelp.DATE_FORMAT_FOR_SERVER, DateHelp.DATE_FORMAT_IN_CLI));
        // The space becomes + and the colon becomes %3A.
        assertEquals("2020-03-01+10%3A00", DateHelp.urlEncode("2020-03-01 10:00"));
        assertEquals(new LocalDate(2020, 3, 1), DateHelp.toLocalDate("03/01/2020"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedDateIsRefusedByTransform() {
        DateHelp.transform("March", DateHelp.DATE_FORMAT_IN_CLI, DateHelp.DATE_FORMAT_FOR_SERVER);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedDateIsRefusedByToLocalDate() {
        // The server's form handed to toLocalDate, which reads only the console's form.
        DateHelp.toLocalDate("2020-03-01");
    }
}
