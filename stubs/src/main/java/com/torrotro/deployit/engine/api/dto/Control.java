// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A prepared control task: the CI it runs on, its name and the parameters a script may set.
 */
public class Control implements Serializable {
    private final ConfigurationItem configurationItem;
    private final String controlName;
    private final Map<String, String> parameters;

    public Control(ConfigurationItem configurationItem, String controlName, Map<String, String> parameters) {
        this.configurationItem = configurationItem;
        this.controlName = controlName;
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }

    public String getControlName() {
        return controlName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
