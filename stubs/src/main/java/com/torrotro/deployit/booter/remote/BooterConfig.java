// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.booter.remote;

/**
 * Where the server is: host, port and the context its services are under.
 */
public class BooterConfig {
    private final String host;
    private final int port;

    public BooterConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getUrl() {
        return "http://" + host + ":" + port;
    }

    public String getContext() {
        return "/deployit";
    }

    public String getExtensionApiUrl() {
        return getUrl() + "/api/extension";
    }
}
