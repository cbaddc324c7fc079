/*
 * Exercises DeploymentClient, DeployitClient and RepositoryClient directly against the
 * StandInServer over a second communicator, after the console has created the shared repository
 * content. The tests cover preparing, validating and running deployments, upgrades, rollbacks and
 * undeploys, dictionary resolution, task state changes, and control and discovery tasks. The state
 * and steps helpers read task state back through TaskService, and assertRefused checks that a call
 * fails with a given message.
 */
package com.torrotro.deployit.cli.api;

import static com.torrotro.deployit.engine.api.execution.StepExecutionState.DONE;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.PENDING;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.SKIP;
import static com.torrotro.deployit.engine.api.execution.StepExecutionState.SKIPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.ConsoleTestBase;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;

public class DeploymentClientTest extends ConsoleTestBase {
    private ProxiesInstance proxies;
    private DeploymentClient deployment;
    private DeployitClient deployit;
    private RepositoryClient repository;

    /**
     * Creates, through the console, two stub.Server CIs that are both members of one environment,
     * and an application with versions 1.0 and 2.0, each holding files a and b. Only a's
     * targetPath differs between versions ("/a1.0" and "/a2.0"), which lets upgrade and rollback
     * be told apart. The trailing empty line closes the for block so it runs before the script
     * ends.
     */
    @Before
    public void setUpApplication() throws Exception {
        type("repository.create([ci('Infrastructure/srv1', 'stub.Server', hostname='h1'), ci('Infrastructure/srv2', 'stub.Server', hostname='h2'),"
                + " ci('Environments/env', 'udm.Environment', members=['Infrastructure/srv1', 'Infrastructure/srv2']), ci('Applications/app', 'udm.Application')])",
                "for v in ['1.0', '2.0']: repository.create([ci('Applications/app/' + v, 'udm.DeploymentPackage'), "
                + "ci('Applications/app/' + v + '/a', 'stub.File', targetPath='/a' + v), ci('Applications/app/' + v + '/b', 'stub.File', targetPath='/b')])", "");
        proxies = new ProxiesInstance(new DeployitCommunicator(new BooterConfig("localhost", server.getPort())));
        deployment = new DeploymentClient(proxies);
        deployit = new DeployitClient(proxies);
        repository = new RepositoryClient(proxies);
    }

    /**
     * Reads the current state from the server on every call, so it reflects the task at that
     * moment.
     */
    private TaskExecutionState state(String taskId) {
        return proxies.getTaskRegistry().getTask(taskId).getState();
    }

    /**
     * Gives the states in the order the server lists the steps, which the tests compare position
     * by position.
     */
    private List<StepExecutionState> steps(String taskId) {
        List<StepExecutionState> states = new ArrayList<StepExecutionState>();
        for (com.torrotro.deployit.engine.api.execution.StepState step : proxies.getTaskRegistry().getSteps(taskId).getSteps()) {
            states.add(step.getState());
        }
        return states;
    }

    /**
     * Passes only if the call throws a RuntimeException whose message contains the text; finishing
     * normally fails the test.
     */
    private static void assertRefused(Runnable call, String message) {
        try {
            call.run();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            return;
        }
        throw new AssertionError("expected a refusal: " + message);
    }

    /**
     * Maps every deployable onto the environment automatically and returns the new task's id
     * without starting it.
     */
    private String deployTask(String version) {
        Deployment d = deployment.prepareInitial("Applications/app/" + version, "Environments/env");
        return deployment.createDeployTask(deployment.prepareAutoDeployeds(d)).getId();
    }

    @Test
    public void aVersionIsDeployedAndArchived() {
        Deployment d = deployment.prepareInitial("Applications/app/1.0", "Environments/env");
        assertEquals("Environments/env/app", d.getDeployedApplication().getId());
        // Selecting only deployable a still gives two deployeds, one on each of the environment's
        // two servers.
        assertEquals(2, deployment.generateSelectedDeployeds(Arrays.asList("Applications/app/1.0/a"), d).getDeployeds().size());
        // The deployed id is the container id followed by the deployable's name, here
        // "Infrastructure/srv1/a".
        assertEquals("Infrastructure/srv1/a", deployment.generateSingleDeployed("Applications/app/1.0/a", "Infrastructure/srv1", d).getDeployeds().get(0).getId());
        assertEquals("stub.DeployedFile", deployment.generateSingleDeployed("Applications/app/1.0/a", "Infrastructure/srv2", "stub.DeployedFile", d)
                .getDeployeds().get(0).getType().toString());
        d = deployment.validate(deployment.prepareAutoDeployeds(d));
        // Two deployables times two servers gives four deployeds, and the preview below has one
        // step per deployed.
        assertEquals(4, d.getDeployeds().size());
        assertEquals(4, deployment.taskPreviewBlock(d).getSteps().size());
        // Step 1 of block "0" is the first step, the creation of a on srv1.
        assertEquals("Create Infrastructure/srv1/a", deployment.taskPreviewBlock(d, "0", 1).getDescription());
        TaskWithBlock task = deployment.createDeployTask(d);
        deployit.startTaskAndWait(task.getId());
        assertTrue(deployment.isDeployed("Applications/app", "Environments/env"));
        assertEquals("/a1.0", repository.read("Infrastructure/srv2/a").getProperty("targetPath"));
        assertEquals(4, ((List<?>) repository.read("Environments/env/app").getProperty("deployeds")).size());
        // After the run the task shows up in the archive in state DONE.
        assertEquals(TaskExecutionState.DONE, repository.getArchivedTaskList().get(0).getState());
        // Archive queries take dates as MM/dd/yyyy; a range of just today holds this one task, and
        // a range in 2000 holds none.
        String today = LocalDate.now().toString("MM/dd/yyyy");
        assertEquals(1, repository.getArchivedTasksList(today, today).size());
        assertEquals(0, repository.getArchivedTasksList("01/01/2000", "01/02/2000").size());
    }

    @Test
    public void upgradeRollbackAndUndeploy() {
        deployit.startTaskAndWait(deployment.createTask(deployment.prepareAutoDeployeds(
                deployment.prepareInitial("Applications/app/1.0", "Environments/env"))));
        // Upgrading the deployed application to 2.0 changes a's targetPath on each server to
        // "/a2.0".
        String upgrade = deployment.createDeployTask(deployment.prepareUpgrade("Applications/app/2.0", "Environments/env/app")).getId();
        deployit.startTaskAndWait(upgrade);
        assertEquals("/a2.0", repository.read("Infrastructure/srv1/a").getProperty("targetPath"));
        // Rolling back the upgrade task restores both the 1.0 path and the application's version
        // property.
        deployit.startTaskAndWait(deployment.createRollbackTask(upgrade).getId());
        assertEquals("/a1.0", repository.read("Infrastructure/srv1/a").getProperty("targetPath"));
        assertEquals("Applications/app/1.0", repository.read("Environments/env/app").getProperty("version"));
        // Undeploying removes the deployed application and its deployeds from the repository.
        deployit.startTaskAndWait(deployment.createUndeployTask("Environments/env/app").getId());
        assertFalse(deployment.isDeployed("Applications/app", "Environments/env"));
        assertFalse(repository.exists("Infrastructure/srv1/a"));
    }

    @Test
    public void aRollbackOfAStoppedTaskCancelsItAndUndoesTheStepsDone() throws Exception {
        String task = deployTask("1.0");
        deployit.startTask(task);
        // Polls every 20 ms until the first step is DONE, so the stop below leaves some deployeds
        // already created.
        while (steps(task).get(0) != DONE) {
            Thread.sleep(20);
        }
        deployit.stopTask(task);
        deployit.waitForTask(task);
        assertFalse(repository.search("stub.DeployedFile").isEmpty());
        // Creating the rollback alone moves the stopped task to CANCELLED, as asserted before the
        // rollback is even started.
        String rollback = deployment.createRollbackTask(task).getId();
        assertEquals(TaskExecutionState.CANCELLED, state(task));
        deployit.startTaskAndWait(rollback);
        // The rollback undoes the steps that had finished, so no stub.DeployedFile is left.
        assertEquals(Collections.emptyList(), repository.search("stub.DeployedFile"));
    }

    @Test
    public void theFirstDictionaryWinsAndRestrictionsCount() throws Exception {
        // d1 applies only to container srv2 and d2 only to application app; the environment lists
        // d1 before d2.
        type("repository.create([ci('Environments/d1', 'udm.Dictionary', entries={'a': '1', 'b': '1'}, restrictToContainers=['Infrastructure/srv2']),"
                + " ci('Environments/d2', 'udm.Dictionary', entries={'a': '2', 'c': '2'}, restrictToApplications=['Applications/app'])])",
                "e = repository.read('Environments/env')", "e.setProperty('dictionaries', ['Environments/d1', 'Environments/d2'])", "repository.update(e)");
        // With neither application nor container given, both restricted dictionaries are left out
        // and the result is empty.
        assertEquals("{}", deployment.effectiveDictionary("Environments/env", null, null).toString());
        Map<String, String> entries = deployment.effectiveDictionary("Environments/env", "Applications/app", "Infrastructure/srv2");
        // For app on srv2 both apply; d1 comes first, so a=1 wins over a=2, b comes from d1 and c
        // from d2.
        assertEquals("{a=1, b=1, c=2}", entries.toString());
        // On srv1 only d2 applies, giving {a=2, c=2}.
        assertEquals("{a=2, c=2}", deployment.effectiveDictionary("Environments/env", "Applications/app", "Infrastructure/srv1").toString());
    }

    @Test
    public void aDeployedMissingAValueIsShownAndRefused() {
        final Deployment d = deployment.generateSelectedDeployeds(Arrays.asList("Applications/app/1.0/a"),
                deployment.prepareInitial("Applications/app/1.0", "Environments/env"));
        // An empty string counts as a missing required value.
        d.getDeployeds().get(0).setProperty("targetPath", "");
        Deployment validated = deployment.validate(d);
        assertEquals(Arrays.asList("targetPath is required"), ((ValidatedConfigurationItem) validated.getDeployeds().get(0)).getValidations());
        // validate reports the problem on the deployed, while createDeployTask refuses with the CI
        // id and its messages.
        assertRefused(() -> deployment.createDeployTask(d), "The deployment has validation errors: Infrastructure/srv1/a [targetPath is required]");
    }

    @Test
    public void tasksStopResumeAbortCancelAndFollowTheStateRules() throws Exception {
        String task = deployTask("1.0");
        // Assigning changes the owner that TaskService reports.
        deployit.assignTask(task, "other");
        assertEquals("other", proxies.getTaskRegistry().getTask(task).getOwner());
        // Step numbers start at 1, so this marks the first two of the four steps as SKIP.
        deployit.skipSteps(task, Arrays.asList(1, 2));
        assertEquals(Arrays.asList(SKIP, SKIP, PENDING, PENDING), steps(task));
        // Skipping steps that are already marked SKIP, here through the array overload, puts them
        // back to PENDING.
        deployit.skipSteps(task, new Integer[] {1, 2});
        assertEquals(Arrays.asList(PENDING, PENDING, PENDING, PENDING), steps(task));
        deployit.skipSteps(task, Arrays.asList(2));
        deployit.startTask(task);
        // The pause lets some steps run before the stop, so the task ends STOPPED rather than
        // DONE.
        Thread.sleep(100);
        deployit.stopTask(task);
        deployit.waitForTask(task);
        assertEquals(TaskExecutionState.STOPPED, state(task));
        deployit.startTaskAndWait(task);
        // Resuming finishes the remaining steps; step 2 stays SKIPPED and the others end DONE.
        assertEquals(Arrays.asList(DONE, SKIPPED, DONE, DONE), steps(task));
        assertEquals(TaskExecutionState.DONE, state(task));

        String aborted = deployTask("2.0");
        deployit.startTask(aborted);
        // Aborting straight after starting halts the task in ABORTED, and only cancelTask then
        // moves it to CANCELLED.
        deployit.abortTask(aborted);
        deployit.waitForTask(aborted);
        assertEquals(TaskExecutionState.ABORTED, state(aborted));
        deployit.cancelTask(aborted);
        assertEquals(TaskExecutionState.CANCELLED, state(aborted));
        // Once CANCELLED the task refuses stop, archive and start.
        assertRefused(() -> deployit.stopTask(aborted), "Cannot stop task " + aborted + " in state CANCELLED");
        assertRefused(() -> proxies.getTaskRegistry().archive(aborted), "Cannot archive task");
        assertRefused(() -> deployit.startTask(aborted), "Cannot start task");
    }

    @Test
    public void waitingCancelsAHaltedTaskWhenAsked() {
        String task = deployTask("1.0");
        deployit.startTask(task);
        deployit.abortTask(task);
        // With true, waiting on a task halted by the abort cancels it, so the task ends CANCELLED.
        DeployitClient.waitForTask(task, proxies, true);
        assertEquals(TaskExecutionState.CANCELLED, state(task));
    }

    @Test
    public void controlTasksAndDiscoveryRun() throws Exception {
        // Runs through the console, so failures are printed rather than thrown: the reboot control
        // task does not exist, and the last discovery leaves out the required hostname.
        String output = type("c = deployit.prepareControlTask(repository.read('Infrastructure/srv1'), 'start')",
                "deployit.startTaskAndWait(deployit.createControlTask(c))", "deployit.executeControlTask('stop', repository.read('Infrastructure/srv1'))",
                "deployit.prepareControlTask(repository.read('Infrastructure/srv1'), 'reboot')",
                "t = deployit.createDiscoveryTask(ci('Infrastructure/new', 'stub.Server', hostname='h3'))", "deployit.startTaskAndWait(t)",
                "deployit.retrieveDiscoveryResults(t)", "deployit.createDiscoveryTask(ci('Infrastructure/new', 'stub.Server'))");
        // These lines are read from standard error, where the console prints the failures and the
        // other checked messages.
        assertTrue(err.contains("Control[params] = {}"));
        assertTrue(err.contains("Type stub.Server has no control task reboot"));
        // The discovery results print the found CI with its type and properties.
        assertTrue(output.contains("[Infrastructure/new [stub.Server] {hostname=h3}]"));
        assertTrue(err.contains("Configuration item Infrastructure/new cannot be discovered: [hostname is required]"));
        // Three archived tasks are expected after this script, in which the two refused calls are
        // the errors checked above.
        assertEquals(3, repository.getArchivedTaskList().size());
    }
}
