/*
 * Runtime annotation naming one method parameter and describing it, listed inside
 * MethodHelp.parameters in declaration order.
 */
package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterHelp {
    public String name();
    public String description() default "Not Documented";
}
