// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.dto.TaskPreviewBlock;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's deployments: it works out the deployed CIs and makes tasks whose steps write or
 * remove them in the repository.
 */
public class Deployments implements DeploymentService {
    private static final Type DEPLOYED_APPLICATION = Type.valueOf("udm.DeployedApplication");

    /**
     * One change to the repository: the CI before and after (null: absent), and whether it ran.
     */
    private class Change {
        private final String id;
        private final ConfigurationItem before;
        private final ConfigurationItem after;
        private boolean applied;

        private Change(String id, ConfigurationItem before, ConfigurationItem after) {
            this.id = id;
            this.before = before;
            this.after = after;
        }

        private String describe() {
            return (before == null ? "Create " : after == null ? "Destroy " : "Modify ") + id;
        }

        /**
         * A change only writes or removes the CI in the repository, unlike the real server, whose
         * deployment steps also act on the target machines.
         */
        private void apply() {
            if (after == null) {
                repository.remove(id);
            } else {
                repository.put(after);
            }
            applied = true;
        }
    }

    private final TypeFile types;
    private final Repository repository;
    private final Tasks tasks;
    private final Map<String, List<Change>> changesOfTask = new HashMap<>();
    private final Map<String, Change> applicationChangeOfTask = new HashMap<>();

    public Deployments(TypeFile types, Repository repository, Tasks tasks) {
        this.types = types;
        this.repository = repository;
        this.tasks = tasks;
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(ConfigurationItem ci, String property) {
        Object value = ci.getProperty(property);
        return value == null ? new ArrayList<>() : new ArrayList<>((Collection<String>) value);
    }

    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        for (ConfigurationItem ci : repository.tree(environmentId)) {
            if (ci.getType().equals(DEPLOYED_APPLICATION) && applicationId.equals(Repository.parentOf((String) ci.getProperty("version")))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        repository.read(versionId);
        repository.read(environmentId);
        ConfigurationItem application = new ConfigurationItem(environmentId + "/" + Repository.nameOf(Repository.parentOf(versionId)), DEPLOYED_APPLICATION);
        application.setProperty("version", versionId);
        application.setProperty("environment", environmentId);
        return new Deployment(DeploymentType.INITIAL, application, Collections.<ConfigurationItem>emptyList());
    }

    /**
     * Keeps each deployed whose deployable has a namesake in the new version, pointed at it.
     */
    @Override
    public Deployment prepareUpdate(String versionId, String deployedApplicationId) {
        ConfigurationItem application = Repository.copy(repository.read(deployedApplicationId), deployedApplicationId);
        application.setProperty("version", versionId);
        List<ConfigurationItem> deployeds = new ArrayList<>();
        for (ConfigurationItem deployed : repository.read(ids(application, "deployeds"))) {
            String deployableId = versionId + "/" + Repository.nameOf((String) deployed.getProperty("deployable"));
            if (repository.exists(deployableId)) {
                deployeds.add(newDeployed(repository.read(deployableId), (String) deployed.getProperty("container"), deployed.getType()));
            }
        }
        return new Deployment(DeploymentType.UPDATE, application, deployeds);
    }

    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        return new Deployment(DeploymentType.UNDEPLOYMENT, repository.read(deployedApplicationId), Collections.<ConfigurationItem>emptyList());
    }

    /**
     * The deployed of the deployable on the container, of the given type or else the one whose
     * deployable and container types match, with the deployable's same-named properties; null when
     * no type fits.
     */
    private ConfigurationItem newDeployed(ConfigurationItem deployable, String containerId, Type deployedType) {
        ConfigurationItem container = repository.read(containerId);
        for (Descriptor descriptor : types.listDescriptors()) {
            if (deployedType == null ? deployable.getType().equals(descriptor.getDeployableType())
                    && container.getType().equals(descriptor.getContainerType()) : descriptor.getType().equals(deployedType)) {
                ConfigurationItem deployed = new ConfigurationItem(containerId + "/" + Repository.nameOf(deployable.getId()), descriptor.getType());
                deployed.setProperty("deployable", deployable.getId());
                deployed.setProperty("container", containerId);
                for (String name : deployable.getPropertyNames()) {
                    if (descriptor.getPropertyDescriptor(name) != null) {
                        deployed.setProperty(name, deployable.getProperty(name));
                    }
                }
                return deployed;
            }
        }
        return null;
    }

    private Deployment withDeployeds(Deployment deployment, List<String> deployableIds) {
        List<ConfigurationItem> deployeds = new ArrayList<>(deployment.getDeployeds());
        String environmentId = (String) deployment.getDeployedApplication().getProperty("environment");
        for (String deployableId : deployableIds) {
            for (String containerId : ids(repository.read(environmentId), "members")) {
                add(deployeds, newDeployed(repository.read(deployableId), containerId, null));
            }
        }
        return new Deployment(deployment.getDeploymentType(), deployment.getDeployedApplication(), deployeds);
    }

    private static void add(List<ConfigurationItem> deployeds, ConfigurationItem deployed) {
        if (deployed != null) {
            deployeds.removeIf(each -> each.getId().equals(deployed.getId()));
            deployeds.add(deployed);
        }
    }

    @Override
    public Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment) {
        return withDeployeds(selectedDeployment.getDeployment(), selectedDeployment.getSelectedDeployables());
    }

    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        List<ConfigurationItem> deployeds = new ArrayList<>(deployment.getDeployeds());
        ConfigurationItem deployed = newDeployed(repository.read(deployableId), containerId, deployedType);
        if (deployed == null) {
            throw new IllegalArgumentException("No deployed type fits " + deployableId + " on " + containerId);
        }
        add(deployeds, deployed);
        return new Deployment(deployment.getDeploymentType(), deployment.getDeployedApplication(), deployeds);
    }

    @Override
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        String versionId = (String) deployment.getDeployedApplication().getProperty("version");
        List<String> deployableIds = new ArrayList<>();
        for (ConfigurationItem ci : repository.tree(versionId)) {
            if (Repository.parentOf(ci.getId()).equals(versionId)) {
                deployableIds.add(ci.getId());
            }
        }
        return withDeployeds(deployment, deployableIds);
    }

    @Override
    public Deployment validate(Deployment deployment) {
        List<ConfigurationItem> deployeds = new ArrayList<>();
        for (ConfigurationItem deployed : deployment.getDeployeds()) {
            List<String> validations = repository.validate(deployed);
            deployeds.add(validations.isEmpty() ? deployed : new ValidatedConfigurationItem(deployed, validations));
        }
        return new Deployment(deployment.getDeploymentType(), deployment.getDeployedApplication(), deployeds);
    }

    /**
     * The changes to the deployeds: what the deployment holds is created or modified, what is
     * deployed now and the deployment no longer holds is destroyed.
     */
    private List<Change> changes(Deployment deployment) {
        List<Change> changes = new ArrayList<>();
        Map<String, ConfigurationItem> current = new LinkedHashMap<>();
        ConfigurationItem deployedApplication = repository.get(deployment.getDeployedApplication().getId());
        if (deployedApplication != null) {
            for (String id : ids(deployedApplication, "deployeds")) {
                current.put(id, repository.get(id));
            }
        }
        for (ConfigurationItem deployed : deployment.getDeployeds()) {
            changes.add(new Change(deployed.getId(), current.remove(deployed.getId()), deployed));
        }
        for (Map.Entry<String, ConfigurationItem> gone : current.entrySet()) {
            changes.add(new Change(gone.getKey(), gone.getValue(), null));
        }
        return changes;
    }

    private BlockState block(Deployment deployment, List<Change> changes) {
        List<StepState> steps = new ArrayList<>();
        for (Change change : changes) {
            steps.add(new StepState(change.describe(), StepExecutionState.PENDING));
        }
        ConfigurationItem application = deployment.getDeployedApplication();
        return new BlockState("0", deployment.getDeploymentType() + " of " + application.getProperty("version")
                + " to " + application.getProperty("environment"), steps);
    }

    @Override
    public TaskPreviewBlock taskPreviewBlock(Deployment deployment) {
        return new TaskPreviewBlock(block(deployment, changes(deployment)));
    }

    @Override
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        BlockState block = block(deployment, changes(deployment));
        if (!block.getId().equals(blockId) || stepNr < 1 || stepNr > block.getSteps().size()) {
            throw new IllegalArgumentException("The preview has no step " + stepNr + " in block " + blockId);
        }
        return block.getSteps().get(stepNr - 1);
    }

    @Override
    public String createTask(Deployment deployment) {
        for (ConfigurationItem deployed : validate(deployment).getDeployeds()) {
            if (deployed instanceof ValidatedConfigurationItem) {
                throw new IllegalArgumentException("The deployment has validation errors: " + deployed.getId() + " "
                        + ((ValidatedConfigurationItem) deployed).getValidations());
            }
        }
        List<Change> changes = changes(deployment);
        ConfigurationItem application = deployment.getDeployedApplication();
        String id = application.getId();
        ConfigurationItem after = null;
        if (deployment.getDeploymentType() != DeploymentType.UNDEPLOYMENT) {
            after = Repository.copy(application, id);
            List<String> deployedIds = new ArrayList<>();
            for (ConfigurationItem deployed : deployment.getDeployeds()) {
                deployedIds.add(deployed.getId());
            }
            after.setProperty("deployeds", deployedIds);
        }
        return createTask(block(deployment, changes).getDescription(), changes, new Change(id, repository.get(id), after));
    }

    /**
     * A task with one step per change; the deployed application changes once all are through.
     */
    private String createTask(String description, List<Change> changes, Change applicationChange) {
        List<Tasks.Step> steps = new ArrayList<>();
        for (Change change : changes) {
            steps.add(new Tasks.Step(change.describe(), change::apply));
        }
        String taskId = tasks.create(description, steps, new HashMap<String, String>(),
                applicationChange == null ? null : applicationChange::apply);
        synchronized (changesOfTask) {
            changesOfTask.put(taskId, changes);
            applicationChangeOfTask.put(taskId, applicationChange);
        }
        return taskId;
    }

    /**
     * Archives the task (or cancels it when it did not end EXECUTED), unless it is in the archive
     * already, and makes a task that undoes
     * the changes it made, last first.
     */
    @Override
    public String rollback(String taskId) {
        List<Change> undo = new ArrayList<>();
        Change applicationChange;
        synchronized (changesOfTask) {
            if (!changesOfTask.containsKey(taskId)) {
                throw new IllegalArgumentException("Task " + taskId + " is not a deployment task");
            }
            for (Change change : changesOfTask.get(taskId)) {
                if (change.applied) {
                    undo.add(0, new Change(change.id, change.after, change.before));
                }
            }
            applicationChange = applicationChangeOfTask.get(taskId);
        }
        TaskExecutionState state = tasks.getState(taskId);
        if (state == TaskExecutionState.EXECUTED) {
            tasks.archive(taskId);
        } else if (!state.isFinal()) {
            tasks.cancel(taskId);
        }
        return createTask("Rollback of task " + taskId, undo, applicationChange == null || !applicationChange.applied ? null
                : new Change(applicationChange.id, applicationChange.after, applicationChange.before));
    }

    /**
     * Merges the entries of the environment's dictionaries, the first one winning, leaving out a
     * dictionary restricted to other applications or containers (or to any, when none is given).
     */
    @Override
    public Map<String, String> effectiveDictionary(String environmentId, String applicationId, String containerId) {
        Map<String, String> entries = new LinkedHashMap<>();
        for (ConfigurationItem dictionary : repository.read(ids(repository.read(environmentId), "dictionaries"))) {
            List<String> applications = ids(dictionary, "restrictToApplications");
            List<String> containers = ids(dictionary, "restrictToContainers");
            if ((applications.isEmpty() || applications.contains(applicationId)) && (containers.isEmpty() || containers.contains(containerId))) {
                @SuppressWarnings("unchecked")
                Map<String, String> own = (Map<String, String>) dictionary.getProperty("entries");
                if (own != null) {
                    own.forEach(entries::putIfAbsent);
                }
            }
        }
        return entries;
    }
}
