// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.plugin.api.reflect;

public enum PropertyKind {
    STRING, BOOLEAN, INTEGER, CI, SET_OF_CI, LIST_OF_CI, SET_OF_STRING, MAP_STRING_STRING;

    public boolean isCiKind() {
        return this == CI || this == SET_OF_CI || this == LIST_OF_CI;
    }
}
