// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

public interface TaskService {
    void start(String taskId);
    void stop(String taskId);
    void abort(String taskId);
    void cancel(String taskId);
    void archive(String taskId);
    TaskState getTask(String taskId);
    TaskWithSteps getSteps(String taskId);
    void skip(String taskId, List<Integer> stepIds);
    void unskip(String taskId, List<Integer> stepIds);
    void assign(String taskId, String owner);
}
