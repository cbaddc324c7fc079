// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.Serializable;

public class ConfigurationItemId implements Serializable {
    private final String id;
    private final Type type;

    public ConfigurationItemId(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
