/*
 * Runtime annotation holding a method's help: description, documented parameters, deprecation note
 * and return text.
 */
package com.torrotro.deployit.cli.help;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MethodHelp {
    public String description() default "Not Documented";
    /**
     * Needs one entry per method parameter, in declaration order, or signature help throws.
     */
    public ParameterHelp[] parameters() default {};
    public String deprecated() default "";
    public String returns() default "Nothing is returned from this method";
}
