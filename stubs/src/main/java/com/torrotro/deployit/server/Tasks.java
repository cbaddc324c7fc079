// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.ABORTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.CANCELLED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.DONE;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.EXECUTING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.FAILED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.PENDING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.STOPPED;

import com.torrotro.deployit.engine.api.TaskBlockService;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * The stand-in's tasks. A started task runs its steps on a thread of its own, one about every
 * 200 ms, each doing its part of the work; stopped, aborted and failed tasks resume from the first
 * step not done. Cancelled and archived (DONE) tasks are the archive.
 */
public class Tasks implements TaskService, TaskBlockService {

    public static class Step {
        private final String description;
        private final Runnable work;
        private StepExecutionState state = StepExecutionState.PENDING;

        public Step(String description, Runnable work) {
            this.description = description;
            this.work = work;
        }
    }

    private static class Task {
        private final String id = UUID.randomUUID().toString();
        private final String description;
        private final List<Step> steps;
        private final Map<String, String> metadata;
        private final Runnable onExecuted;
        private TaskExecutionState state = PENDING;
        private String owner = "admin";
        private DateTime completionDate;
        private boolean stopRequested;
        private Thread thread;

        private Task(String description, List<Step> steps, Map<String, String> metadata, Runnable onExecuted) {
            this.description = description;
            this.steps = steps;
            this.metadata = metadata;
            this.onExecuted = onExecuted;
        }
    }

    private final Map<String, Task> tasks = new LinkedHashMap<>();

    /**
     * Creates a PENDING task; onExecuted, when given, runs once all its steps are through.
     */
    public synchronized String create(String description, List<Step> steps, Map<String, String> metadata, Runnable onExecuted) {
        Task task = new Task(description, steps, metadata, onExecuted);
        tasks.put(task.id, task);
        return task.id;
    }

    private synchronized Task task(String taskId) {
        Task task = tasks.get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Task " + taskId + " does not exist");
        }
        return task;
    }

    private static void refuseUnless(boolean allowed, Task task, String action) {
        if (!allowed) {
            throw new IllegalStateException("Cannot " + action + " task " + task.id + " in state " + task.state);
        }
    }

    public synchronized TaskExecutionState getState(String taskId) {
        return task(taskId).state;
    }

    @Override
    public synchronized void start(String taskId) {
        final Task task = task(taskId);
        refuseUnless(task.state == PENDING || task.state.isExecutionHalted(), task, "start");
        task.state = EXECUTING;
        task.stopRequested = false;
        task.thread = new Thread(() -> run(task));
        task.thread.setDaemon(true);
        task.thread.start();
    }

    private void run(Task task) {
        for (Step step : task.steps) {
            synchronized (this) {
                if (task.stopRequested) {
                    task.state = STOPPED;
                    return;
                }
                if (step.state == StepExecutionState.SKIP) {
                    step.state = StepExecutionState.SKIPPED;
                }
                if (step.state == StepExecutionState.DONE || step.state == StepExecutionState.SKIPPED) {
                    continue;
                }
                step.state = StepExecutionState.EXECUTING;
            }
            // An interrupt during the pause before the work is an abort; work that throws fails.
            TaskExecutionState halted = ABORTED;
            try {
                Thread.sleep(200);
                halted = FAILED;
                step.work.run();
                halted = null;
            } catch (InterruptedException | RuntimeException e) {
                System.err.println("Task " + task.id + ", step " + step.description + ": " + halted + " " + e);
            }
            synchronized (this) {
                step.state = halted == null ? StepExecutionState.DONE : StepExecutionState.FAILED;
                if (halted != null) {
                    task.state = halted;
                    return;
                }
            }
        }
        synchronized (this) {
            if (task.onExecuted != null) {
                task.onExecuted.run();
            }
            task.state = EXECUTED;
        }
    }

    @Override
    public synchronized void stop(String taskId) {
        Task task = task(taskId);
        refuseUnless(task.state == EXECUTING, task, "stop");
        task.stopRequested = true;
    }

    @Override
    public synchronized void abort(String taskId) {
        Task task = task(taskId);
        refuseUnless(task.state == EXECUTING, task, "abort");
        task.thread.interrupt();
    }

    @Override
    public synchronized void cancel(String taskId) {
        Task task = task(taskId);
        refuseUnless(task.state != EXECUTING && task.state != EXECUTED && !task.state.isFinal(), task, "cancel");
        task.state = CANCELLED;
        task.completionDate = new DateTime();
    }

    @Override
    public synchronized void archive(String taskId) {
        Task task = task(taskId);
        refuseUnless(task.state == EXECUTED, task, "archive");
        task.state = DONE;
        task.completionDate = new DateTime();
    }

    @Override
    public synchronized void skip(String taskId, List<Integer> stepIds) {
        setSteps(taskId, stepIds, StepExecutionState.SKIP);
    }

    @Override
    public synchronized void unskip(String taskId, List<Integer> stepIds) {
        setSteps(taskId, stepIds, StepExecutionState.PENDING);
    }

    private void setSteps(String taskId, List<Integer> stepIds, StepExecutionState state) {
        Task task = task(taskId);
        refuseUnless(task.state != EXECUTING && !task.state.isFinal(), task, "skip steps of");
        for (Integer stepId : stepIds) {
            task.steps.get(stepId - 1).state = state;
        }
    }

    @Override
    public synchronized void assign(String taskId, String owner) {
        task(taskId).owner = owner;
    }

    private static TaskState state(Task task) {
        return new TaskState(task.id, task.description, task.state, task.owner, task.metadata, task.completionDate);
    }

    private List<StepState> steps(Task task) {
        List<StepState> steps = new ArrayList<>();
        for (Step step : task.steps) {
            steps.add(new StepState(step.description, step.state));
        }
        return steps;
    }

    @Override
    public synchronized TaskWithSteps getSteps(String taskId) {
        Task task = task(taskId);
        return new TaskWithSteps(state(task), steps(task));
    }

    /**
     * The task with its steps in one block, whose id is "0"; it serves both services' getTask.
     */
    @Override
    public synchronized TaskWithBlock getTask(String taskId) {
        Task task = task(taskId);
        return new TaskWithBlock(state(task), new BlockState("0", task.description, steps(task)));
    }

    /**
     * The archived tasks completed from begin to end, both included; null leaves that side open.
     */
    @Override
    public synchronized List<TaskWithBlock> export(LocalDate begin, LocalDate end) {
        List<TaskWithBlock> archived = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.state.isFinal()) {
                LocalDate completed = task.completionDate.toLocalDate();
                if ((begin == null || !completed.isBefore(begin)) && (end == null || !completed.isAfter(end))) {
                    archived.add(getTask(task.id));
                }
            }
        }
        return archived;
    }
}
