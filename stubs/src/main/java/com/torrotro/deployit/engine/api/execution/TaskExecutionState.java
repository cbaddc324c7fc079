// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

public enum TaskExecutionState {
    PENDING, EXECUTING, EXECUTED, STOPPED, ABORTED, FAILED, DONE, CANCELLED;

    public boolean isPassiveAfterExecuting() {
        return this != PENDING && this != EXECUTING;
    }

    public boolean isExecutionHalted() {
        return this == STOPPED || this == ABORTED || this == FAILED;
    }

    public boolean isFinal() {
        return this == DONE || this == CANCELLED;
    }
}
