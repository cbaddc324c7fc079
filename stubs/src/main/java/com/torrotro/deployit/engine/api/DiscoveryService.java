// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface DiscoveryService {
    ConfigurationItem prepare(ConfigurationItem ci);
    String createTask(ConfigurationItem ci);
    List<ConfigurationItem> retrieveInspectionResults(String taskId);
}
