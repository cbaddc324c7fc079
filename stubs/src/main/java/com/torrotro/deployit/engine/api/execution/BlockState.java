// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlockState implements Serializable {
    private final String id;
    private final String description;
    private final List<StepState> steps;

    public BlockState(String id, String description, List<StepState> steps) {
        this.id = id;
        this.description = description;
        this.steps = new ArrayList<>(steps);
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<StepState> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return id + " " + description + " " + steps;
    }
}
