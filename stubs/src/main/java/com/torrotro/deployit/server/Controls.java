// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.DiscoveryService;
import com.torrotro.deployit.engine.api.dto.Control;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's control tasks and discovery, each a task of one step. As the stand-in commands
 * no machine, a control step only records that it ran, and discovery inspects the CI it was given.
 */
public class Controls implements ControlService, DiscoveryService {
    private final TypeFile types;
    private final Repository repository;
    private final Tasks tasks;
    private final Map<String, List<ConfigurationItem>> inspectionResults = new HashMap<>();

    public Controls(TypeFile types, Repository repository, Tasks tasks) {
        this.types = types;
        this.repository = repository;
        this.tasks = tasks;
    }

    @Override
    public Control prepare(String controlName, String ciId) {
        ConfigurationItem ci = repository.read(ciId);
        if (!types.getDescriptor(ci.getType()).getControlTasks().contains(controlName)) {
            throw new IllegalArgumentException("Type " + ci.getType() + " has no control task " + controlName);
        }
        return new Control(ci, controlName, Collections.<String, String>emptyMap());
    }

    @Override
    public String createTask(Control control) {
        Control prepared = prepare(control.getControlName(), control.getConfigurationItem().getId());
        Map<String, String> metadata = new HashMap<>(control.getParameters());
        String description = "Run " + prepared.getControlName() + " on " + prepared.getConfigurationItem().getId();
        // The step's action is empty, so running this control task does nothing beyond the step
        // itself, unlike the real server, which runs the control task against the CI's machine.
        return tasks.create(description, Collections.singletonList(new Tasks.Step(description, () -> { })), metadata, null);
    }

    @Override
    public ConfigurationItem prepare(ConfigurationItem ci) {
        List<String> validations = repository.validate(ci);
        if (!validations.isEmpty()) {
            throw new IllegalArgumentException("Configuration item " + ci.getId() + " cannot be discovered: " + validations);
        }
        return ci;
    }

    @Override
    public synchronized String createTask(final ConfigurationItem ci) {
        final String[] taskId = new String[1];
        Tasks.Step inspect = new Tasks.Step("Inspect " + ci.getId(), () -> {
            synchronized (this) {
                // Discovery here returns the given CI itself once it passes validation, with
                // nothing inspected, unlike the real server, which inspects the machine the CI
                // describes.
                inspectionResults.put(taskId[0], Collections.singletonList(prepare(ci)));
            }
        });
        taskId[0] = tasks.create("Discovery of " + ci.getId(), Collections.singletonList(inspect), new HashMap<String, String>(), null);
        return taskId[0];
    }

    @Override
    public synchronized List<ConfigurationItem> retrieveInspectionResults(String taskId) {
        if (!inspectionResults.containsKey(taskId)) {
            throw new IllegalArgumentException("Task " + taskId + " has no inspection results: it has not run");
        }
        return inspectionResults.get(taskId);
    }
}
