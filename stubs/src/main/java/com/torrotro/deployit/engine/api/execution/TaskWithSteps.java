// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

import java.util.ArrayList;
import java.util.List;

public class TaskWithSteps extends TaskState {
    private final List<StepState> steps;

    public TaskWithSteps(TaskState task, List<StepState> steps) {
        super(task.getId(), task.getDescription(), task.getState(), task.getOwner(), task.getMetadata(), task.getCompletionDate());
        this.steps = new ArrayList<>(steps);
    }

    public List<StepState> getSteps() {
        return steps;
    }

    @Override
    public String toString() {
        return super.toString() + " " + steps;
    }
}
