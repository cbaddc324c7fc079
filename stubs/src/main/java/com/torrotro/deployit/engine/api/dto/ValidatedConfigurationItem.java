// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A CI with one validation message per property in fault.
 */
public class ValidatedConfigurationItem extends ConfigurationItem {
    private final List<String> validations;

    public ValidatedConfigurationItem(ConfigurationItem ci, List<String> validations) {
        super(ci.getId(), ci.getType());
        for (String name : ci.getPropertyNames()) {
            setProperty(name, ci.getProperty(name));
        }
        this.validations = new ArrayList<>(validations);
    }

    public List<String> getValidations() {
        return validations;
    }
}
