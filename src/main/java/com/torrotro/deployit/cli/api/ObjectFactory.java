package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Turns the type names typed in the console into types.
 */
public class ObjectFactory {

    /**
     * "udm.Environment" gives that type; null gives null.
     */
    public static Type toType(String typeName) {
        // Null is checked here so Type.valueOf never receives it.
        return typeName == null ? null : Type.valueOf(typeName);
    }
}
