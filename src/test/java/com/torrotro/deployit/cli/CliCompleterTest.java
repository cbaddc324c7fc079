/*
 * Checks the console completer against the three client classes, which are registered with
 * HelpScanner exactly as Cli's constructor does. The completer is built on a ConsoleReader over
 * empty input with UnsupportedTerminal, so no real terminal is needed.
 */
package com.torrotro.deployit.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.cli.api.DeployitClient;
import com.torrotro.deployit.cli.api.DeploymentClient;
import com.torrotro.deployit.cli.api.RepositoryClient;
import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;
import org.junit.Before;
import org.junit.Test;

public class CliCompleterTest {
    private CliCompleter completer;
    private final List<CharSequence> candidates = new ArrayList<CharSequence>();

    @Before
    public void setUp() throws Exception {
        // Completion draws object and method names from what HelpScanner knows, so registration
        // must come before any complete call.
        HelpScanner.init(new HashSet<Class<?>>(Arrays.asList(DeployitClient.class, DeploymentClient.class, RepositoryClient.class)));
        completer = new CliCompleter(new ConsoleReader(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream(), new UnsupportedTerminal()));
    }

    @Test
    public void objectNamesAndCommandsComplete() {
        // A return of 0 means candidates replace the buffer from index 0; "rep" has exactly one
        // match.
        assertEquals(0, completer.complete("rep", 3, candidates));
        assertEquals(Arrays.asList("repository"), candidates);
        candidates.clear();
        // No object or command starts with "nothing", so the result is -1.
        assertEquals(-1, completer.complete("nothing", 7, candidates));
    }

    @Test
    public void methodsCompleteAndAUniqueOneGetsItsBracket() {
        // Three deployit methods start with "st"; their order is not fixed, so the check compares
        // sets.
        assertEquals(0, completer.complete("deployit.st", 11, candidates));
        assertEquals(new HashSet<Object>(Arrays.asList("deployit.startTask", "deployit.startTaskAndWait", "deployit.stopTask")),
                new HashSet<Object>(candidates));
        candidates.clear();
        completer.complete("deployit.stopT", 14, candidates);
        // A unique method match gets "(" appended so the user can type arguments straight away.
        assertEquals(Arrays.asList("deployit.stopTask("), candidates);
        candidates.clear();
        completer.complete("deployit.he", 11, candidates);
        // help takes no arguments, so its unique completion is closed with "()".
        assertEquals(Arrays.asList("deployit.help()"), candidates);
    }

    @Test
    public void anOpenBracketPrintsTheSignatures() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With the cursor just after "(", completion prints the method signatures instead of
            // offering candidates and returns -1. System.out is swapped for a buffer and restored
            // in finally so a failed assert does not leave it redirected.
            assertEquals(-1, completer.complete("deployit.startTask(", 19, candidates));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("deployit.startTask(String taskId) : void"));
        assertTrue(candidates.isEmpty());
    }
}
