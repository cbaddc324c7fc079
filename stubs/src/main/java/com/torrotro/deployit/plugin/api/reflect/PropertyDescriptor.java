// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.reflect;

import java.io.Serializable;

public class PropertyDescriptor implements Serializable {
    private final String name;
    private final PropertyKind kind;
    private final boolean required;
    private final String defaultValue;
    private final String description;

    public PropertyDescriptor(String name, PropertyKind kind, boolean required, String defaultValue, String description) {
        this.name = name;
        this.kind = kind;
        this.required = required;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }
}
