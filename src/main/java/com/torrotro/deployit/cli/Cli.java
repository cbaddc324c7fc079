package com.torrotro.deployit.cli;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.api.DeployitClient;
import com.torrotro.deployit.cli.api.DeploymentClient;
import com.torrotro.deployit.cli.api.ProxiesInstance;
import com.torrotro.deployit.cli.api.RepositoryClient;
import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;
import jline.console.completer.CandidateListCompletionHandler;
import org.python.util.InteractiveConsole;
import org.python.util.PythonInterpreter;

/**
 * The start of the CLI: connects to the server, binds the CLI objects into a Python console and
 * reads the typed lines.
 */
public class Cli {

    private final InteractiveConsole interpreter;

    public Cli(ProxiesInstance proxies) {
        Properties properties = new Properties();
        // Skips importing Python's site module when the interpreter starts.
        properties.setProperty("python.import.site", "false");
        // Stops Jython from building its package cache directory at startup.
        properties.setProperty("python.cachedir.skip", "true");
        // Must run before the console below is created, because that console picks up these
        // settings.
        PythonInterpreter.initialize(System.getProperties(), properties, new String[0]);
        interpreter = new InteractiveConsole();
        interpreter.setOut(System.out);
        interpreter.setErr(System.err);
        Object[] cliObjects = { new DeployitClient(proxies), new DeploymentClient(proxies), new RepositoryClient(proxies) };
        Set<Class<?>> classes = new HashSet<Class<?>>();
        for (Object cliObject : cliObjects) {
            classes.add(cliObject.getClass());
            // Each object is bound under the name in its @CliObject annotation. A class without
            // that annotation throws a NullPointerException here.
            interpreter.set(cliObject.getClass().getAnnotation(CliObject.class).name(), cliObject);
        }
        // Help is built from the same classes that were just bound, so help lists exactly the
        // objects the console knows.
        HelpScanner.init(classes);
    }

    /**
     * Reads lines until quit, exit or the end of input. "help" prints the objects; any other line
     * goes to the interpreter, with a continuation prompt while a block is open.
     */
    public void run(ConsoleReader reader) throws IOException {
        // Without the space setting, a full completion such as "repository" would be followed by a
        // space, and typing ".searchBy" next would not continue the same word.
        reader.addCompleter(new CliCompleter(reader));
        ((CandidateListCompletionHandler) reader.getCompletionHandler()).setPrintSpaceAfterFullCompletion(false);
        boolean more = false;
        String line;
        // While interpreter.push reports an open block, the "... " prompt is shown and the next
        // line continues that block.
        while ((line = reader.readLine(more ? "... " : "deployit> ")) != null) {
            String command = line.trim();
            // quit, exit and help count only outside an open block; inside one they go to Python.
            // They are trimmed, so " quit " also leaves.
            if (!more && (command.equals("quit") || command.equals("exit"))) {
                break;
            }
            if (!more && command.equals("help")) {
                HelpScanner.printHelp();
            } else {
                // The untrimmed line is passed so the indentation of block bodies is kept.
                more = interpreter.push(line);
            }
        }
    }

    /**
     * Connects with -host and -port (localhost:4516 by default) and runs the console on the input.
     *
     * @return the exit code: 1 when the server cannot be reached
     */
    public static int run(String[] args, InputStream in) throws IOException {
        String host = "localhost";
        int port = 4516;
        // Arguments are read in pairs. An unknown flag is skipped along with its value, and a
        // trailing lone argument is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-host")) {
                host = args[i + 1];
            } else if (args[i].equals("-port")) {
                // A port that is not a number throws NumberFormatException here.
                port = Integer.parseInt(args[i + 1]);
            }
        }
        BooterConfig config = new BooterConfig(host, port);
        DeployitCommunicator communicator;
        // A failure to connect is reported by its message alone on standard error, and the exit
        // code is 1.
        try {
            communicator = new DeployitCommunicator(config);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        try {
            // A full terminal is used only for a real console reading System.in. Any other stream
            // is read plainly through UnsupportedTerminal.
            ConsoleReader reader = System.console() != null && in == System.in
                    ? new ConsoleReader(in, System.out) : new ConsoleReader(in, System.out, new UnsupportedTerminal());
            new Cli(new ProxiesInstance(communicator)).run(reader);
        } finally {
            // Runs even when the console throws.
            communicator.shutdown();
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        System.exit(run(args, System.in));
    }
}
