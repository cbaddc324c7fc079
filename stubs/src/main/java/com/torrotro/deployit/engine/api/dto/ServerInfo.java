// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerInfo implements Serializable {
    private final String version;
    private final List<String> pluginPrefixes;
    private final String javaVersion;

    public ServerInfo(String version, List<String> pluginPrefixes, String javaVersion) {
        this.version = version;
        this.pluginPrefixes = new ArrayList<>(pluginPrefixes);
        this.javaVersion = javaVersion;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getPluginPrefixes() {
        return pluginPrefixes;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    @Override
    public String toString() {
        return "version " + version + ", types " + pluginPrefixes + ", Java " + javaVersion;
    }
}
