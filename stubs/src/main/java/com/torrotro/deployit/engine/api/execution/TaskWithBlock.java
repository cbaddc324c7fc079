// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.execution;

public class TaskWithBlock extends TaskState {
    private final BlockState block;

    public TaskWithBlock(TaskState task, BlockState block) {
        super(task.getId(), task.getDescription(), task.getState(), task.getOwner(), task.getMetadata(), task.getCompletionDate());
        this.block = block;
    }

    public BlockState getBlock() {
        return block;
    }

    @Override
    public String toString() {
        return super.toString() + " " + block;
    }
}
