// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectedDeployment implements Serializable {
    private final List<String> selectedDeployables;
    private final Deployment deployment;

    public SelectedDeployment(List<String> selectedDeployables, Deployment deployment) {
        this.selectedDeployables = new ArrayList<>(selectedDeployables);
        this.deployment = deployment;
    }

    public List<String> getSelectedDeployables() {
        return selectedDeployables;
    }

    public Deployment getDeployment() {
        return deployment;
    }
}
