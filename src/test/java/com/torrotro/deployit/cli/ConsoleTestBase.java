/*
 * Gives console tests a fresh StandInServer, on a free port with its own temporary package
 * directory, before each test, and stops it after. type prefixes the SETUP lines and hands the
 * script to typeAt, which runs Cli.run on it as input and captures standard output and error. The
 * static err and exitCode hold the results of the most recent run for the test to assert on.
 */
package com.torrotro.deployit.cli;

import com.torrotro.deployit.server.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;

/**
 * Starts a stand-in server on a free port and types lines into the console as Cli joins it.
 */
public abstract class ConsoleTestBase {
    protected static StandInServer server;
    protected static File packages;
    protected static String err;
    /**
     * Both this and err are overwritten by every typeAt call, so assertions must follow the run
     * they check.
     */
    protected static int exitCode;

    /**
     * Lines that import the types a script builds CIs with and define ci(id, type, name=value...).
     */
    protected static final String[] SETUP = {
        "from com.torrotro.deployit.plugin.api.udm import ConfigurationItem",
        "from com.torrotro.deployit.plugin.api.reflect import Type",
        "from com.torrotro.deployit.engine.api.dto import ArtifactAndData",
        "def ci(id, type, **properties):",
        "    item = ConfigurationItem(id, Type.valueOf(type))",
        "    for name in properties: item.setProperty(name, properties[name])",
        "    return item",
        ""};

    @Before
    public void startServer() throws Exception {
        // A new temporary directory per test keeps package files from one test out of the next.
        packages = Files.createTempDirectory("packages").toFile();
        // Port 0 lets the server pick a free port; getPort gives the real one.
        server = new StandInServer(0, packages);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the console on the lines and gives what it printed on standard output.
     */
    protected static String type(String... lines) throws Exception {
        // The script is SETUP followed by the test's lines, so every console test can call ci
        // without defining it.
        String[] script = new String[SETUP.length + lines.length];
        System.arraycopy(SETUP, 0, script, 0, SETUP.length);
        System.arraycopy(lines, 0, script, SETUP.length, lines.length);
        return typeAt(server.getPort(), script);
    }

    /**
     * Takes a port so a test can point the console at a port with no server.
     */
    protected static String typeAt(int port, String... lines) throws Exception {
        PrintStream out = System.out;
        PrintStream error = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Both streams are replaced before Cli.run so its prints and the interpreter's output,
        // which Cli binds to System.out and System.err, land in the buffers.
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            // The final newline makes readLine return the last line before the end of input.
            String input = String.join("\n", lines) + "\n";
            // Only -port is passed, so the host stays at Cli's default of localhost.
            exitCode = Cli.run(new String[] {"-port", String.valueOf(port)}, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(out);
            System.setErr(error);
        }
        err = errBytes.toString("UTF-8");
        return outBytes.toString("UTF-8");
    }
}
