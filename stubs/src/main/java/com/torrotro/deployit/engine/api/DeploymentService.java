// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.dto.TaskPreviewBlock;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Map;

public interface DeploymentService {
    boolean isDeployed(String applicationId, String environmentId);
    Deployment prepareInitial(String versionId, String environmentId);
    Deployment prepareUpdate(String versionId, String deployedApplicationId);
    Deployment prepareUndeploy(String deployedApplicationId);
    Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment);
    Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment);
    Deployment prepareAutoDeployeds(Deployment deployment);
    Deployment validate(Deployment deployment);
    TaskPreviewBlock taskPreviewBlock(Deployment deployment);
    StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr);
    String createTask(Deployment deployment);
    String rollback(String taskId);
    Map<String, String> effectiveDictionary(String environmentId, String applicationId, String containerId);
}
