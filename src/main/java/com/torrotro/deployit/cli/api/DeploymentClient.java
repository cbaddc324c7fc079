/*
 * Exposes deployment operations to the CLI under the name "deployment". Each method forwards to
 * the deployment proxy from the shared ProxiesInstance. Deployment objects are passed in and
 * returned, so a script chains calls: prepareInitial or prepareUpgrade, then the generate methods,
 * then validate, then createDeployTask. The task-creating methods turn the server's task id into a
 * TaskWithBlock by asking the task block registry, which costs a second request. The no-argument
 * constructor leaves proxies null, so only the ProxiesInstance constructor yields a usable object.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;

import java.util.List;
import java.util.Map;

@CliObject(name = "deployment")
@ClassHelp(description = "Perform tasks related to setting up deployments")
public class DeploymentClient extends DocumentedObject {

    /**
     * Holds the deployment and task block proxies used by every method.
     */
    private ProxiesInstance proxies;

    public DeploymentClient() {
    }

    public DeploymentClient(ProxiesInstance proxies) {
        this.proxies = proxies;
    }

    @MethodHelp(
        description = "Check whether there is a version of the specified application deployed to the specified environment",
        parameters = { @ParameterHelp(name = "application", description = "The application"),
                       @ParameterHelp(name = "environment", description = "The environment") },
        returns = "True if any version of the application is deployed to the environment, false otherwise."
    )
    public boolean isDeployed(String application, String environment) {
        // Answered by the server for the given application and environment, whichever version is
        // deployed.
        return proxies.getDeployment().isDeployed(application, environment);
    }

    @MethodHelp(
        description = "Prepare an initial deployment of a version to an environment",
        parameters = { @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
                       @ParameterHelp(name = "environment", description = "The environment that you want to deploy to") },
        returns = "A deployment that can be edited further"
    )
    public Deployment prepareInitial(String version, String environment) {
        // Only builds the deployment object; no task is created until createDeployTask.
        return proxies.getDeployment().prepareInitial(version, environment);
    }

    @MethodHelp(
        description = "Prepare an upgrade deployment of an existing deployed application",
        parameters = { @ParameterHelp(name = "version", description = "The source deployment package that is to be deployed"),
                       @ParameterHelp(name = "deployedApplication", description = "The deployed application that should be upgraded") },
        returns = "A deployment that can be edited further, with the deployed configuration items upgraded"
    )
    public Deployment prepareUpgrade(String version, String deployedApplication) {
        // The CLI name prepareUpgrade maps to the proxy's prepareUpdate.
        return proxies.getDeployment().prepareUpdate(version, deployedApplication);
    }

    @MethodHelp(
            description = "Generate default deployed configuration items for only the passed in deployables.",
            parameters = { @ParameterHelp(name = "deployables", description = "The list of a deployable ids"),
                           @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration items for") },
            returns = "The deployment updated with all the generated deployed configuration items"
    )
    public Deployment generateSelectedDeployeds(List<String> deployables, Deployment deployment) {
        // The deployable ids and the deployment are wrapped in one SelectedDeployment and sent in
        // a single request.
        return proxies.getDeployment().generateSelectedDeployeds(new SelectedDeployment(deployables, deployment));
    }

    @MethodHelp(
            description = "Generate default deployed configuration item for the deployable to the container",
            parameters = { @ParameterHelp(name = "deployable", description = "The deployable to deploy"),
                           @ParameterHelp(name = "container",  description = "The container to deploy to"),
                           @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for") },
            returns = "The deployment updated with the generated deployed configuration item"
    )
    public Deployment generateSingleDeployed(String deployable, String container, Deployment deployment) {
        // Passes null as the deployed type, unlike the overload below, which converts a type name
        // with ObjectFactory.toType.
        return proxies.getDeployment().generateSingleDeployed(deployable, container, null, deployment);
    }

    @MethodHelp(
            description = "Generate default deployed configuration item for the deployable to the container of the specified type",
            parameters = { @ParameterHelp(name = "deployable", description = "The deployable to deploy"),
                           @ParameterHelp(name = "container",  description = "The container to deploy to"),
                           @ParameterHelp(name = "type",       description = "The type of the deployed configuration item to generate"),
                           @ParameterHelp(name = "deployment", description = "The deployment to generate the deployed configuration item for") },
            returns = "The deployment updated with the generated deployed configuration item"
    )
    public Deployment generateSingleDeployed(String deployable, String container, String type, Deployment deployment) {
        // The type name is converted before the request, so an unknown name fails in
        // ObjectFactory.toType.
        return proxies.getDeployment().generateSingleDeployed(deployable, container, ObjectFactory.toType(type), deployment);
    }

    @MethodHelp(
        description = "Generate deployed configuration items that have not yet been generated for an update deployment",
        parameters = @ParameterHelp(name = "deployment", description = "The deployment to complete"),
        returns = "The deployment updated with the generated deployed configuration items"
    )
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        // Meant for update deployments, for deployeds that prepareUpgrade did not generate.
        return proxies.getDeployment().prepareAutoDeployeds(deployment);
    }

    @MethodHelp(
        description = "Validate the deployment that you want to perform",
        parameters = @ParameterHelp(name = "deployment", description = "The deployment to validate"),
        returns = "The validated deployment with added validation messages"
    )
    public Deployment validate(Deployment deployment) {
        // Validation messages are carried on the returned deployment, so scripts should continue
        // with the result.
        return proxies.getDeployment().validate(deployment);
    }

    public BlockState taskPreviewBlock(Deployment deployment) {
        // Previews the task for the deployment without creating it, and unwraps the result to its
        // top-level block.
        return proxies.getDeployment().taskPreviewBlock(deployment).getBlock();
    }

    /**
     * Same name, but returns the state of one step, picked by block id and step number, within the
     * preview.
     */
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        return proxies.getDeployment().taskPreviewBlock(deployment, blockId, stepNr);
    }

    @MethodHelp(
        description = "Prepare the deployment, readying it for execution",
        parameters = @ParameterHelp(name = "deployment", description = "The deployment to perform"),
        returns = "The task information needed to start the deployment"
    )
    public TaskWithBlock createDeployTask(Deployment deployment) {
        // The server returns only an id; the second call fetches the created task with its blocks,
        // which is what the caller needs to start it.
        final String taskId = proxies.getDeployment().createTask(deployment);
        return proxies.getTaskBlockRegistry().getTask(taskId);
    }

    @MethodHelp(
            description = "Undeploy the deployed application",
            parameters = @ParameterHelp(name = "deployedApplication", description = "The deployed application to undeploy"),
            returns = "The task information needed to start the undeployment"
    )
    public TaskWithBlock createUndeployTask(String deployedApplication) {
        // Undeployment uses the same path as a deployment: the prepared undeployment goes through
        // createDeployTask, so it also costs two requests.
        final Deployment undeployment = proxies.getDeployment().prepareUndeploy(deployedApplication);
        return createDeployTask(undeployment);
    }

    @MethodHelp(
            description = "Rollback a deployment task. The specified task will be canceled and archived and a new rollback task will be created that reverts all changes of the specified deployment task",
            parameters = @ParameterHelp(name = "taskId", description = "The id of the deployment task to rollback"),
            returns = "The task information needed to start the rollback task"
    )
    public TaskWithBlock createRollbackTask(String taskId) {
        // The server creates the rollback task and returns its id, which is then resolved to the
        // full task like the other create methods.
        final String rollbackTaskId = proxies.getDeployment().rollback(taskId);
        return proxies.getTaskBlockRegistry().getTask(rollbackTaskId);
    }

    @MethodHelp(
            description = "Get the effective dictionary for an environment",
            parameters = {
                    @ParameterHelp(name = "environmentId", description = "The id of the environment"),
                    @ParameterHelp(name = "applicationId", description = "The id of the application (optional)"),
                    @ParameterHelp(name = "containerId", description = "The id of the container (optional)") },
            returns = "The effective dictionary for the environment, application and container combination"
    )
    public Map<String, String> effectiveDictionary(String environmentId, String applicationId, String containerId) {
        // All three ids are passed through unchanged; the help marks application and container as
        // optional.
        return proxies.getDeployment().effectiveDictionary(environmentId, applicationId, containerId);
    }

    @MethodHelp(
            description = "!Deprecated! Creates a deployment task",
            parameters = @ParameterHelp(name = "deployedApplication", description = "The application to deploy, update or undeploy."),
            returns = "The task ID, needed to start the operation",
            deprecated = "Use deployment.createDeployTask(Deployment deployment).getId()"
    )
    public String createTask(Deployment deployment) {
        // Same server call as createDeployTask, but returns the raw id without the task block
        // lookup.
        return proxies.getDeployment().createTask(deployment);
    }

}
