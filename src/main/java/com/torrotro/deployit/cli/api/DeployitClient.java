/*
 * Exposes server operations to the CLI under the name "deployit": package import, task control,
 * discovery, control tasks, CI description and printing, comparison and server administration.
 * Each method forwards to a service proxy taken from the shared ProxiesInstance. The wait helpers
 * poll the task once a second until it is passive. They then archive an executed task and poll the
 * archive state up to 50 times at 200 ms, or cancel a halted task when asked. The no-argument
 * constructor leaves both fields null, so instance methods need the ProxiesInstance constructor.
 */
package com.torrotro.deployit.cli.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.booter.remote.client.DeployitRemoteClient;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.api.internal.DescriptorHelper;
import com.torrotro.deployit.cli.api.internal.PrintHelper;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the CLI. provides the main bindings to the deployit server.
 */
@CliObject(name = "deployit")
@ClassHelp(description = "The main gateway to interfacing with XL Deploy.")
public class DeployitClient extends DocumentedObject {

    /**
     * Source of all service proxies; also passed to the static helpers by the instance methods.
     */
    private ProxiesInstance proxies;
    /**
     * Taken from the proxies once at construction and used only by importPackage.
     */
    private DeployitCommunicator communicator;

    public DeployitClient() {
    }

    public DeployitClient(ProxiesInstance proxies) {
        this.proxies = proxies;
        this.communicator = proxies.getCommunicator();
    }

    @MethodHelp(
        description = "Import a package that is located on the server, on the local file system, or in an external location.",
        parameters = {
            @ParameterHelp(
                name = "importablePackage",
                description = "This is:\n" +
                    "\t- The name of the importable package on the server\n" +
                    "\t- The absolute path to a local importable package\n" +
                    "\t- The URI of an externally stored package")})
    public ConfigurationItem importPackage(String importablePackageName) {
        // A new DeployitRemoteClient is built on each call around the stored communicator.
        return new DeployitRemoteClient(communicator).importPackage(importablePackageName);
    }

    @MethodHelp(description = "List all importable packages on the server.")
    public List<String> listImportablePackages() {
        return proxies.getImportablePackage().list();
    }

    @MethodHelp(description = "Gracefully stop an active deployment task",
                parameters = @ParameterHelp(name="taskId", description="The id of the task."))
    public void stopTask(String taskId) {
        proxies.getTaskRegistry().stop(taskId);
    }

    @MethodHelp(description = "Start a deployment task",
                parameters = @ParameterHelp(name="taskId", description="The id of the task."))
    public void startTask(String taskId) {
        // Only requests the start; returns without waiting for the task.
        startTask(taskId, proxies);
    }

    @MethodHelp(description = "Start a deployment task and wait for it to finish",
                parameters = @ParameterHelp(name="taskId", description="The id of the task."))
    public void startTaskAndWait(String taskId) {
        // cancelIfFailed is false, so a task that halts is left in place rather than cancelled.
        startTaskAndWait(taskId, proxies, false);
    }

    public void waitForTask(String taskId) {
        // Also passes false, so a halted task is not cancelled; an executed task is still
        // archived.
        waitForTask(taskId, proxies, false);
    }

    @MethodHelp(description = "Abort an active deployment task",
                parameters = @ParameterHelp(name="taskId", description="The id of the task."))
    public void abortTask(String taskId) {
        proxies.getTaskRegistry().abort(taskId);
    }

    @MethodHelp(description = "Cancel a stopped deployment task",
                parameters = @ParameterHelp(name="taskId", description="The id of the task."))
    public void cancelTask(String taskId) {
        proxies.getTaskRegistry().cancel(taskId);
    }

    /**
     * Toggles each step by its current state: a null or empty list makes no request, and otherwise
     * at most two requests are sent, one skip and one unskip.
     */
    public void skipSteps(String taskId, List<Integer> stepIds) {
        if (stepIds == null || stepIds.size() == 0) {
            return;
        }

        TaskWithSteps steps = proxies.getTaskRegistry().getSteps(taskId);
        List<Integer> skip = new ArrayList<Integer>();
        List<Integer> unskip = new ArrayList<Integer>();
        for (Integer stepId : stepIds) {
            // Step ids are 1-based: id 1 reads index 0. An id of 0 or above the step count is
            // outside the list and makes get throw.
            StepExecutionState state = steps.getSteps().get(stepId - 1).getState();
            // Other states are ignored. Example: ids [1, 3] with states PENDING and SKIP give skip
            // [1] and unskip [3].
            if (state == StepExecutionState.PENDING || state == StepExecutionState.FAILED) {
                skip.add(stepId);
            } else if(state == StepExecutionState.SKIP) {
                unskip.add(stepId);
            }
        }

        if(!skip.isEmpty()) {
            proxies.getTaskRegistry().skip(taskId, skip);
        }
        if(!unskip.isEmpty()) {
            proxies.getTaskRegistry().unskip(taskId, unskip);
        }
    }

    @MethodHelp(description = "(Un)skip steps of the task.\n- If a step is in the PENDING or FAILED state, it will be SKIPPED.\n" +
        "- If a step is in the SKIPPED state it will be PENDING. ",
        parameters = {
            @ParameterHelp(name="taskId", description="The id of the task"),
            @ParameterHelp(name="stepIds", description="The ids of the steps to skip or unskip")
    })
    public void skipSteps(String taskId, Integer[] stepIds) {
        // Converts the array for the list overload; an empty array is then ignored there.
        if (stepIds == null) {
            return;
        }
        skipSteps(taskId, Lists.newArrayList(stepIds));
    }

    @MethodHelp(description = "Assign a pending task to another principal",
                parameters = {
                              @ParameterHelp(name="taskId", description="The id of the task."),
                              @ParameterHelp(name="owner", description="The new task owner.")
                        })
    public void assignTask(String taskId, String owner) {
        proxies.getTaskRegistry().assign(taskId, owner);
    }

    @MethodHelp(description = "Creates a task to discover middleware starting with given CI. Refer to plugin " +
        "configuration item documentation to see which fields are required for discover.",
        parameters = @ParameterHelp(name = "ci", description = "The configuration item with all required discovery " +
            "fields filled in."))
    public String createDiscoveryTask(ConfigurationItem ci) {
        // Two requests: prepare the CI for discovery, then create the task. Only the task id is
        // returned; the task is not started.
        return proxies.getDiscovery().createTask(proxies.getDiscovery().prepare(ci));
    }

    @MethodHelp(description = "Returns results for the already executed discovery task.",
        parameters = @ParameterHelp(name = "taskId", description = "Id of the executed discovery task."))
    public List<ConfigurationItem> retrieveDiscoveryResults(String taskId) {
        return proxies.getDiscovery().retrieveInspectionResults(taskId);
    }

    @MethodHelp(description = "Prepares a control task object which can be used to set parameters and have control" +
        " over the execution of the control task.",
    parameters = {@ParameterHelp(name = "ci", description = "The configuration " +
        "item to execute the control task on"), @ParameterHelp(name = "taskName" , description = "The control task name eg. \"start\"")})
    public Control prepareControlTask(ConfigurationItem ci, String taskName) {
        // The control task is prepared for the CI's id; its parameters and target are logged so a
        // script user can see what may be set.
        Control control = proxies.getControlTask().prepare(taskName, ci.getId());
        logger.info("Control[params] = " + control.getParameters());
        logger.info("Control[ci] = " + control.getConfigurationItem());
        return control;
    }

    @MethodHelp(description = "Create the prepared control task and returns the task id. Needs to be manually" +
        " executed using the task service.",
    parameters = @ParameterHelp(name = "control", description = "The prepared control task object"))
    public String createControlTask(Control control) {
        // The task is only created; it has to be started separately, for example with startTask.
        return proxies.getControlTask().createTask(control);
    }

    @MethodHelp(description="Execute the control task on the provided configuration item. If the control tasks executes " +
        "successfully, no output is shown. In the case of an error, log output is shown.",
    parameters = {@ParameterHelp(name = "taskName", description = "The control task name eg. \"start\""), @ParameterHelp(name = "ci", description = "The configuration item to execute the control task on")
        })
    public void executeControlTask(String taskName, ConfigurationItem ci) {
        // Prepares, creates and then blocks in startTaskAndWait, so an executed task ends archived
        // before this returns.
        Control control = proxies.getControlTask().prepare(taskName, ci.getId());
        String taskId = proxies.getControlTask().createTask(control);
        startTaskAndWait(taskId);
    }

    @MethodHelp(description = "Describe the CI class, with all the values it takes.",
    parameters = @ParameterHelp(name = "shortName", description = "The (Short) name of the CI eg. \"Host\", \"WasDataSource\", etc"))
    public void describe(String typeName) {
        DescriptorHelper.describe(typeName);
    }

    @MethodHelp(description = "Print a tree-view of a CI",
    parameters = @ParameterHelp(name = "ci", description = "The CI to print"))
    public void print(ConfigurationItem ci) {
        // The repository proxy is passed so the helper can look up items while printing the tree.
        PrintHelper.getInstance().printCi(ci, proxies.getRepository());
    }

    public void print(Collection<ConfigurationItem> cis) {
        PrintHelper.getInstance().printCis(cis, proxies.getRepository());
    }


    /**
     * Forwards the reference id and the ids to compare it with to the comparison proxy.
     */
    public Comparison compare(String reference, List<String> ids) {
        return proxies.getComparison().compare(reference, ids);
    }

    @MethodHelp(description = "Retrieve XL Deploy server information")
    public ServerInfo info() {
        return proxies.getServer().getInfo();
    }

    @MethodHelp(description = "Run the XL Deploy server garbage collector")
    public void runGarbageCollector() {
        // Sends the request to the server proxy; nothing is returned to the caller.
        proxies.getServer().gc();
    }

    @MethodHelp(description = "Shutdown the XL Deploy server")
    public void shutdown() {
        proxies.getServer().shutdown();
    }

    // static helper methods

    protected static void startTask(String taskId, ProxiesInstance proxies) {
        proxies.getTaskRegistry().start(taskId);
    }

    /**
     * Start and wait run in sequence in the calling thread, so the call blocks until the task is
     * passive or the thread is interrupted.
     */
    protected static void startTaskAndWait(String taskId, ProxiesInstance proxies, boolean cancelIfFailed) {
        logger.debug("Starting and waiting for task {}", taskId);
        startTask(taskId, proxies);
        waitForTask(taskId, proxies, cancelIfFailed);
    }

    /**
     * Polls every 1000 ms with no upper bound until the task state reports
     * isPassiveAfterExecuting, or until the thread is interrupted.
     */
    protected static void waitForTask(String taskId, ProxiesInstance proxies, boolean cancelIfFailed) {
        boolean done = false;
        TaskState task = null;
        while (!done) {
            // The task is fetched again on every pass; this is the only place the loop learns of
            // state changes.
            task = proxies.getTaskRegistry().getTask(taskId);
            TaskExecutionState st = task.getState();
            if (st.isPassiveAfterExecuting()) {
                logger.debug("Task {} passive with state {}", taskId, st);
                done = true;
            } else {
                try {
                    logger.debug("Task {} still active {}, sleeping", taskId, st);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logger.debug("Task {} still active {}, interrupted", taskId, st);
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Reads the last polled TaskState again without a new request. After an interrupt this may
        // still be an active state.
        TaskExecutionState state = task.getState();
        // Only EXECUTED leads to archiving; other passive states are left alone unless cancelling
        // applies.
        if (state == TaskExecutionState.EXECUTED) {
            logger.debug("Task {} passive with state {}, archiving....", taskId, state);
            archiveAndWait(taskId, proxies);
        } else if (cancelIfFailed && state.isExecutionHalted()) {
            logger.debug("Task {} passive with state {}, canceling....", taskId, state);
            proxies.getTaskRegistry().cancel(taskId);
        }
        logger.debug("Task {} has finished waiting with state {}", taskId, state);
    }

    /**
     * The archive is requested once, then polled at most 10000 / 200 = 50 times, about 10 seconds
     * of sleeping, or until the thread is interrupted. The method returns silently even if the
     * state never becomes final.
     */
    private static void archiveAndWait(String taskId, ProxiesInstance proxies) {
        TaskService taskRegistry = proxies.getTaskRegistry();
        logger.debug("Archiving task {}", taskId);
        taskRegistry.archive(taskId);
        boolean archived = false;
        int tries = 0;
        int sleepTime = 200;
        // tries grows only after a completed sleep, so the bound counts sleeps, and a final state
        // found on the first poll ends with no sleep at all.
        while (!archived && tries < 10000 / sleepTime) {
            TaskState task = taskRegistry.getTask(taskId);
            TaskExecutionState st = task.getState();
            if (st.isFinal()) {
                logger.debug("Task {} archiving complete with state {}", taskId, st);
                archived = true;
            } else {
                try {
                    logger.debug("Task {} still not archived {}, sleeping", taskId, st);
                    Thread.sleep(sleepTime);
                    tries++;
                } catch (InterruptedException e) {
                    logger.debug("Task {} still not archived {} but interrupted", taskId, st);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        logger.debug("Task {} done archiving", taskId);
    }

    /**
     * Being static, it is set up when the class loads, so the static helpers above can use it
     * despite its position.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeployitClient.class);
}
