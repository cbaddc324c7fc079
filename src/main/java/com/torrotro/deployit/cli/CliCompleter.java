/*
 * Completes console input for jline. Text with no dot is completed to CLI object names plus help,
 * quit and exit. Text after one dot is completed to that object's methods, and text ending in an
 * opening bracket prints method signature hints instead. All completion lists come from
 * HelpScanner and are kept only when they start with the whole buffer. A single method match gets
 * "(" appended. The ConsoleReader is held only so the prompt line can be redrawn after hints are
 * printed.
 */
package com.torrotro.deployit.cli;

import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jline.console.ConsoleReader;
import jline.console.completer.Completer;
import jline.internal.Preconditions;

/**
 *
 * Provides completion hints for jline.
 */
public class CliCompleter implements Completer {
    private ConsoleReader consoleReader;

    public CliCompleter(ConsoleReader consoleReader) {
        this.consoleReader = consoleReader;
    }

    /**
     * A null buffer keeps every string; otherwise only prefix matches are kept, so
     * ["deployit","deployment"] with buffer "deployi" gives ["deployit"]. complete never passes
     * null here, because it returns early on a null buffer.
     */
    private List<CharSequence> filterStringsByBuffer(List<String> strings, String buffer) {
        List<CharSequence> candidates = new ArrayList<CharSequence>();
        if (buffer == null) {
            candidates.addAll(strings);
        }
        else {
            for (String match : strings) {
                if (match.startsWith(buffer)) {
                    candidates.add(match);
                }
            }
        }
        return candidates;
    }

    /**
     * Returns 0, meaning candidates replace the buffer from its start (they are whole strings such
     * as "deployit.help()"), or -1 when nothing was added.
     */
    public int complete(String buffer, final int cursor, final List<CharSequence> candidates) {
        Preconditions.checkNotNull(candidates);
        if(buffer == null) {
            return -1;
        }

        // Only the text before the cursor decides the mode, so the cursor must lie within the
        // buffer or substring throws.
        final String phrase = buffer.substring(0, cursor);
        // split drops trailing empty strings, so "deployit." yields one part; that is why the
        // flags below also test endsWith(".").
        String[] parts = phrase.split("\\.");
        // Examples: "depl" completes objects, "deployit." and "deployit.st" complete methods, and
        // "deployit.describe(" (two parts ending in "(") shows signatures. Three or more parts
        // match no branch.
        final boolean completeCliObjects = parts.length == 1 && !buffer.endsWith(".");
        final boolean completeCliObjectMethods = parts.length == 2 || (parts.length == 1 && buffer.endsWith("."));
        final boolean completeCliObjectMethodSignature = parts.length == 2 && buffer.endsWith("(");
        List<String> completionStrings = new ArrayList<String>();
        if (completeCliObjects) {
            completionStrings.addAll(HelpScanner.loadCliObjectCompletions());
            completionStrings.addAll(Arrays.asList("help", "quit", "exit"));
            List<CharSequence> filteredStrings = filterStringsByBuffer(completionStrings, buffer);
            candidates.addAll(filteredStrings);
        }
        else if (completeCliObjectMethods) {
            String cliObjectName = parts[0];
            // In the signature case the trailing "(" is cut off part two, so "describe(" looks up
            // "describe".
            if (completeCliObjectMethodSignature) {
                // user typed the bracket, show some hints
                String cliMethodName = parts[1].substring(0, parts[1].length() - 1);
                List<String> helpSuggestions = HelpScanner.loadMethodSignatureSuggestions(cliObjectName, cliMethodName);
                printPossibleMethodSignatures(buffer, cursor, helpSuggestions);
            }
            else {
                // no help hint, load completing options
                completionStrings = HelpScanner.loadObjectMethodCompletions(cliObjectName);
                if (!completionStrings.isEmpty()) { // we suggest help only if the object has method completions
                    completionStrings.add(cliObjectName + ".help()");
                }
            }

            // In the signature case completionStrings is still the empty list, so nothing is added
            // and the method returns -1 after the hints are printed.
            List<CharSequence> filteredStrings = filterStringsByBuffer(completionStrings, buffer);
            candidates.addAll(filteredStrings);
            addOpeningBracketIfMethodFound(candidates);
        }

        return candidates.isEmpty() ? -1 : 0;
    }

    private void printPossibleMethodSignatures(String buffer, int cursor, List<String> helpSuggestions) {
        // The newline moves output off the input line; each suggestion string is printed as given,
        // with no separator added.
        System.out.printf("\n");
        for (String help : helpSuggestions) {
            System.out.print(help);
        }
        try {
            // Redraws the prompt with the unchanged buffer and cursor so the user can keep typing
            // after the hints.
            consoleReader.resetPromptLine(consoleReader.getPrompt(), buffer, cursor);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Only a unique candidate is changed: "deployit.describe" becomes "deployit.describe(", while
     * "deployit.help()" stays as is because it already ends with ")".
     */
    private void addOpeningBracketIfMethodFound(List<CharSequence> candidates) {
        if (candidates.size() == 1) {
            String method = candidates.get(0).toString();
            if (!method.endsWith(")")) {
                String methodWithOpenParenthesis = candidates.get(0) + "(";
                candidates.remove(0);
                candidates.add(methodWithOpenParenthesis);
            }
        }
    }
}
