/*
 * Runtime-retained annotation holding a class's help text, which the help printer reads by
 * reflection.
 */
package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClassHelp {
    public String description() default "Not documented";
}
