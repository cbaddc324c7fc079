/*
 * Checks that HelpScanner, once given annotated classes, builds a method's suggestion from the
 * object name, the method name, its parameter types with their documented names, the return type
 * and a DEPRECATED mark. It refuses a method whose parameters are not all documented.
 */
package com.torrotro.deployit.cli.help;

import static org.junit.Assert.assertEquals;

import com.torrotro.deployit.cli.CliObject;

import java.util.Collections;

import org.junit.Test;

public class HelpScannerTest {

    /**
     * Registered under the name sample. find documents both parameters and carries a deprecation
     * text, while broken documents none of its one parameter.
     */
    @CliObject(name = "sample")
    @ClassHelp(description = "A sample")
    public static class Sample {
        @MethodHelp(description = "Finds", parameters = {@ParameterHelp(name = "id"), @ParameterHelp(name = "depth")}, deprecated = "old")
        public String find(String id, int depth) {
            return id;
        }

        @MethodHelp(description = "Undocumented parameter")
        public void broken(String id) {
        }
    }

    @Test
    public void signaturesNameTypesParametersAndDeprecation() {
        // Each test calls init itself, so neither depends on the other having run.
        HelpScanner.init(Collections.<Class<?>>singleton(Sample.class));
        assertEquals(Collections.singletonList("sample.find(String id, int depth) : String - DEPRECATED\n"),
                HelpScanner.loadMethodSignatureSuggestions("sample", "find"));
    }

    @Test
    public void undocumentedParametersAreRefused() {
        HelpScanner.init(Collections.<Class<?>>singleton(Sample.class));
        // Uses try/catch rather than an expected exception, so the refusal's message can be
        // checked as well.
        try {
            HelpScanner.loadMethodSignatureSuggestions("sample", "broken");
        } catch (IllegalArgumentException e) {
            assertEquals("Not all parameters are documented!", e.getMessage());
            return;
        }
        throw new AssertionError("expected a refusal");
    }
}
