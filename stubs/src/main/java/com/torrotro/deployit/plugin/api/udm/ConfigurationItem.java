// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A configuration item: id, type and its property values. A CI-kind property holds the id (or ids)
 * of the CIs it refers to.
 */
public class ConfigurationItem implements Serializable {
    private String id;
    private final Type type;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ConfigurationItem(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A collection typed in the console (a Python list or dict) is copied into a java.util one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setProperty(String name, Object value) {
        if (value instanceof Set) {
            value = new LinkedHashSet<>((Set) value);
        } else if (value instanceof Collection) {
            value = new ArrayList<>((Collection) value);
        } else if (value instanceof Map) {
            value = new LinkedHashMap<>((Map) value);
        }
        properties.put(name, value);
    }

    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

    @Override
    public String toString() {
        return id + " [" + type + "] " + properties;
    }
}
