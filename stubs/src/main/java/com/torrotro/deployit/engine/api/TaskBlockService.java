// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.List;

import org.joda.time.LocalDate;

public interface TaskBlockService {
    TaskWithBlock getTask(String taskId);
    List<TaskWithBlock> export(LocalDate begin, LocalDate end);
}
