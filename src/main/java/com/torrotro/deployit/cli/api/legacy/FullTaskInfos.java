/*
 * Wraps a list of tasks with steps, converted once at construction into FullTaskInfo entries, and
 * exposes that converted list together with its size, emptiness and string form.
 */
package com.torrotro.deployit.cli.api.legacy;

import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

@Deprecated
public class FullTaskInfos {
  private final List<FullTaskInfo> fullTaskInfoList;

  public FullTaskInfos(List<TaskWithSteps> tasks) {
    this.fullTaskInfoList = FullTaskInfo.asFullList(tasks);
  }

  public List<FullTaskInfo> getTasks() {
    return fullTaskInfoList;
  }

  public int size() {
    return fullTaskInfoList.size();
  }

  public boolean isEmpty() {
    return fullTaskInfoList.isEmpty();
  }

  @Override
  public String toString() {
    return fullTaskInfoList.toString();
  }

}
