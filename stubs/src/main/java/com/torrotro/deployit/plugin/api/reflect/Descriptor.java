// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.reflect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A type and its properties. A deployed type also names its deployable and container types, and a
 * container type the control tasks it offers.
 */
public class Descriptor implements Serializable {
    private final Type type;
    private final List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();
    private final List<String> controlTasks = new ArrayList<>();
    private Type deployableType;
    private Type containerType;

    public Descriptor(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return propertyDescriptors;
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        for (PropertyDescriptor pd : propertyDescriptors) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    public List<String> getControlTasks() {
        return controlTasks;
    }

    public Type getDeployableType() {
        return deployableType;
    }

    public void setDeployableType(Type deployableType) {
        this.deployableType = deployableType;
    }

    public Type getContainerType() {
        return containerType;
    }

    public void setContainerType(Type containerType) {
        this.containerType = containerType;
    }
}
