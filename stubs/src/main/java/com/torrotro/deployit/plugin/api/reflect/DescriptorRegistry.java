// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.reflect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types known to the client, filled from the server's descriptors when it connects.
 */
public class DescriptorRegistry {
    private static final Map<Type, Descriptor> descriptors = new ConcurrentHashMap<>();

    public static void register(Descriptor descriptor) {
        descriptors.put(descriptor.getType(), descriptor);
    }

    public static boolean exists(Type type) {
        return type != null && descriptors.containsKey(type);
    }

    public static Descriptor getDescriptor(Type type) {
        return descriptors.get(type);
    }
}
