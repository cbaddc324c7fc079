// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.engine.api.execution.BlockState;

import java.io.Serializable;

public class TaskPreviewBlock implements Serializable {
    private final BlockState block;

    public TaskPreviewBlock(BlockState block) {
        this.block = block;
    }

    public BlockState getBlock() {
        return block;
    }
}
