// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

import java.io.Serializable;

public class StepState implements Serializable {
    private final String description;
    private final StepExecutionState state;

    public StepState(String description, StepExecutionState state) {
        this.description = description;
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public StepExecutionState getState() {
        return state;
    }

    @Override
    public String toString() {
        return description + " [" + state + "]";
    }
}
