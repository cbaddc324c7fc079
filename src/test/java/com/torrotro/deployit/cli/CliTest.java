/*
 * Runs the whole console through ConsoleTestBase against the StandInServer, checking help output,
 * Python evaluation, multi-line blocks, the quit, exit and end-of-input endings, the
 * unreachable-server exit code, type descriptions and tab completion.
 */
package com.torrotro.deployit.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.api.ProxiesInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import jline.TerminalSupport;
import jline.console.ConsoleReader;
import org.junit.Test;

public class CliTest extends ConsoleTestBase {

    @Test
    public void helpAndPythonLinesRunUntilQuit() throws Exception {
        // The empty string closes the for block, and the line after quit is there to prove it
        // never runs.
        String out = type("help", "deployit.help()", "repository.help(\"search\")", "deployment.help()",
                "x = 6 * 7", "x", "for i in range(2):", "    print 'line', i", "", "quit", "print 'after quit'");
        assertEquals(0, exitCode);
        assertTrue(out.contains("* repository: Gateway to doing CRUD operations on all types of CIs"));
        assertTrue(out.contains("* deployit.startTaskAndWait(String taskId) : void"));
        assertTrue(out.contains("* repository.search(String ciType, String parent) : List"));
        assertTrue(out.contains("* deployment.prepareInitial(String version, String environment) : Deployment"));
        assertTrue(out.contains("42"));
        // The "... " continuation prompt shows that the for line left a block open until the blank
        // line.
        assertTrue(out.contains("... ") && out.contains("line 0\nline 1"));
        assertFalse(out.contains("after quit"));
    }

    @Test
    public void exitAndEndOfInputLeave() throws Exception {
        assertFalse(type("exit", "print 'after exit'").contains("after exit"));
        // With no quit or exit, the loop ends when readLine returns null at the end of input, and
        // the exit code is still 0.
        assertTrue(type("print 'last'").contains("last"));
        assertEquals(0, exitCode);
    }

    @Test
    public void anUnreachableServerIsSaidAndExitsWithOne() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a local port that is very likely free, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        typeAt(port, "quit");
        assertEquals(1, exitCode);
        // The communicator's failure message goes to standard error and Cli.run returns 1 without
        // starting the console.
        assertTrue(err.contains("Cannot reach the server at http://localhost:" + port));
    }

    @Test
    public void describeShowsTheServersTypes() throws Exception {
        // Both the known type printed from the registry and the unknown-type notice are checked in
        // one run.
        String out = type("deployit.describe(\"stub.Server\")", "deployit.describe(\"nothing.Here\")");
        assertTrue(out.contains("Type: stub.Server"));
        assertTrue(out.contains("hostname (STRING) required"));
        assertTrue(out.contains("Type [nothing.Here] is not known."));
    }

    @Test
    public void aFullCompletionLeavesNoSpaceBeforeTheNextOne() throws Exception {
        // Built directly rather than through type so a TerminalSupport marked supported can be
        // used; with it the tab characters trigger completion.
        DeployitCommunicator communicator = new DeployitCommunicator(new BooterConfig("localhost", server.getPort()));
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        new Cli(new ProxiesInstance(communicator)).run(new ConsoleReader(
                new ByteArrayInputStream("repo\t.searchBy\t\n".getBytes()), shown, new TerminalSupport(true) {}));
        communicator.shutdown();
        // "repo" plus a tab completes to "repository" with no trailing space, because run turned
        // that off, so ".searchBy" plus a tab extends the same word to "repository.searchByName(".
        assertTrue(shown.toString().contains("repository.searchByName("));
    }
}
