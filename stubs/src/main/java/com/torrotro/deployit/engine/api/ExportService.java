// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

public interface ExportService {
    String exportDar(String versionId);
}
