// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class TaskState implements Serializable {
    private final String id;
    private final String description;
    private final TaskExecutionState state;
    private final String owner;
    private final Map<String, String> metadata;
    private final DateTime completionDate;

    public TaskState(String id, String description, TaskExecutionState state, String owner, Map<String, String> metadata, DateTime completionDate) {
        this.id = id;
        this.description = description;
        this.state = state;
        this.owner = owner;
        this.metadata = new LinkedHashMap<>(metadata);
        this.completionDate = completionDate;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public TaskExecutionState getState() {
        return state;
    }

    public String getOwner() {
        return owner;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public DateTime getCompletionDate() {
        return completionDate;
    }

    @Override
    public String toString() {
        return id + " " + description + " [" + state + "] owner " + owner;
    }
}
