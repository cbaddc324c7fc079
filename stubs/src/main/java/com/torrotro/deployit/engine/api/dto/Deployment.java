// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A deployment being prepared: its kind, the deployed application and its deployeds.
 */
public class Deployment implements Serializable {
    public enum DeploymentType { INITIAL, UPDATE, UNDEPLOYMENT }

    private final DeploymentType deploymentType;
    private final ConfigurationItem deployedApplication;
    private final List<ConfigurationItem> deployeds;

    public Deployment(DeploymentType deploymentType, ConfigurationItem deployedApplication, List<ConfigurationItem> deployeds) {
        this.deploymentType = deploymentType;
        this.deployedApplication = deployedApplication;
        this.deployeds = new ArrayList<>(deployeds);
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public ConfigurationItem getDeployedApplication() {
        return deployedApplication;
    }

    public List<ConfigurationItem> getDeployeds() {
        return deployeds;
    }

    @Override
    public String toString() {
        return deploymentType + " of " + deployedApplication + " with " + deployeds;
    }
}
