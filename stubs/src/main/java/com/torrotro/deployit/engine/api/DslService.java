// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import java.util.List;

public interface DslService {
    String generateDsl(List<String> ids);
    void applyDsl(String dsl);
}
