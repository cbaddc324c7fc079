// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ServerInfo;

public interface ServerService {
    ServerInfo getInfo();
    void gc();
    void shutdown();
}
