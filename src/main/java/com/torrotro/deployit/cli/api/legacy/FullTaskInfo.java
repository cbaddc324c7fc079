/*
 * Wraps TaskWithSteps values in a deprecated type so older scripts can read a task list in the
 * shape they expect; toString is the wrapped task's.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.List;

/**
 * A task with its steps, in the form older scripts read.
 */
@Deprecated
public class FullTaskInfo {
  private final TaskWithSteps task;

  public FullTaskInfo(TaskWithSteps task) {
    this.task = task;
  }

  public TaskWithSteps getTask() {
    return task;
  }

  /**
   * Keeps the input order, one wrapper per task; an empty list gives an empty list.
   */
  public static List<FullTaskInfo> asFullList(List<TaskWithSteps> tasks) {
    List<FullTaskInfo> infos = new ArrayList<FullTaskInfo>();
    for (TaskWithSteps task : tasks) {
      infos.add(new FullTaskInfo(task));
    }
    return infos;
  }

  @Override
  public String toString() {
    return task.toString();
  }
}
