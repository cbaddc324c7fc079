/*
 * Gives the console clients one typed handle per server service API, all obtained from the single
 * DeployitCommunicator passed to the constructor. Each getter calls getProxy with its service
 * interface on every call and keeps nothing of its own, so the communicator's settings, and its
 * shutdown in Cli.run, govern every proxy handed out here. Callers such as DeploymentClientTest
 * build one ProxiesInstance per communicator and reach the task, repository and deployment
 * services through it.
 */
package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.engine.api.ComparisonService;
import com.torrotro.deployit.engine.api.ControlService;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.DiscoveryService;
import com.torrotro.deployit.engine.api.DslService;
import com.torrotro.deployit.engine.api.ExportService;
import com.torrotro.deployit.engine.api.HistoryService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.TaskBlockService;
import com.torrotro.deployit.engine.api.TaskService;

/**
 * Holds one proxy per server service, all going through the same communicator.
 */
public class ProxiesInstance {

    /**
     * The only state; every getter below goes through it, and getCommunicator exposes it for code
     * that needs the raw HTTP client or config.
     */
    private final DeployitCommunicator communicator;

    public ProxiesInstance(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    public DeployitCommunicator getCommunicator() {
        return communicator;
    }

    /**
     * The getter names do not always match the interface: getTaskRegistry gives TaskService,
     * getImportablePackage gives PackageService and getControlTask gives ControlService.
     */
    public RepositoryService getRepository() {
        return communicator.getProxy(RepositoryService.class);
    }

    public DeploymentService getDeployment() {
        return communicator.getProxy(DeploymentService.class);
    }

    public TaskService getTaskRegistry() {
        return communicator.getProxy(TaskService.class);
    }

    public TaskBlockService getTaskBlockRegistry() {
        return communicator.getProxy(TaskBlockService.class);
    }

    public ControlService getControlTask() {
        return communicator.getProxy(ControlService.class);
    }

    public DiscoveryService getDiscovery() {
        return communicator.getProxy(DiscoveryService.class);
    }

    public PackageService getImportablePackage() {
        return communicator.getProxy(PackageService.class);
    }

    public ComparisonService getComparison() {
        return communicator.getProxy(ComparisonService.class);
    }

    public ServerService getServer() {
        return communicator.getProxy(ServerService.class);
    }

    public ExportService getExportProxy() {
        return communicator.getProxy(ExportService.class);
    }

    public DslService getDslApi() {
        return communicator.getProxy(DslService.class);
    }

    public HistoryService getHistoryService() {
        return communicator.getProxy(HistoryService.class);
    }
}
