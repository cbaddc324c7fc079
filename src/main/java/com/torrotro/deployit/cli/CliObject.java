package com.torrotro.deployit.cli;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * Specifies that the annotated class can be used as an object in the CLI.
 *
 * The name tells the CLI what name it should bind the object to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CliObject {
    /**
     * The script variable the object is bound to, e.g. "deployit". Runtime retention is what makes
     * it readable by reflection.
     */
    String name();
}
