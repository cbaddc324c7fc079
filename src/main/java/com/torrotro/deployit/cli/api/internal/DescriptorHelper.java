/*
 * Prints a type's description and its property descriptors from DescriptorRegistry to standard
 * output, or a one-line notice when the registry has no descriptor for the name.
 */
package com.torrotro.deployit.cli.api.internal;

import com.torrotro.deployit.cli.api.ObjectFactory;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

/**
 * Prints a type and its properties, as the server described them when the CLI connected.
 */
public class DescriptorHelper {

    public static void describe(String typeName) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(ObjectFactory.toType(typeName));
        // An unregistered name, as in the test with "nothing.Here", prints "Type [nothing.Here] is
        // not known." and nothing else.
        if (descriptor == null) {
            System.out.println("Type [" + typeName + "] is not known.");
            return;
        }
        System.out.println("Type: " + descriptor.getType());
        System.out.println("Properties:");
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // For a required string property with no default the line reads "  - hostname (STRING)
            // required: " followed by the description; the default part appears only when
            // getDefaultValue is not null.
            System.out.printf("  - %s (%s)%s%s: %s\n", pd.getName(), pd.getKind(), pd.isRequired() ? " required" : "",
                    pd.getDefaultValue() != null ? " default " + pd.getDefaultValue() : "", pd.getDescription());
        }
    }
}
