package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.help.HelpScanner;

/**
 *
 * Base class for all object annotated with CliObject. Provides the help method in the CLI console.
 */
public abstract class DocumentedObject {

    public void help() {
        // Uses the runtime class, so help lists the annotations of the concrete subclass, not this
        // base class.
        HelpScanner.printHelp(this.getClass());
    }

    public void help(String methodName) {
        // Limits the printed help to the methods of the runtime class with this name.
        HelpScanner.printHelp(this.getClass(), methodName);
    }
}
