// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.reflect;

import java.io.Serializable;
import java.util.Objects;

/**
 * A configuration item type, "prefix.Name" such as "udm.Environment".
 */
public class Type implements Serializable {
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String prefix, String name) {
        return new Type(prefix, name);
    }

    /**
     * Splits at the last dot; a text without one is a name without prefix.
     */
    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        return dot < 0 ? new Type(null, typeName) : new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && Objects.equals(prefix, ((Type) o).prefix) && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, name);
    }

    @Override
    public String toString() {
        return prefix == null ? name : prefix + "." + name;
    }
}
