// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.booter.remote.client;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class DeployitRemoteClient {
    private final DeployitCommunicator communicator;

    public DeployitRemoteClient(DeployitCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * An existing local file is uploaded, a text with "://" is fetched by the server, anything else
     * names a package in the server's packages folder.
     */
    public ConfigurationItem importPackage(String importablePackage) {
        PackageService packages = communicator.getProxy(PackageService.class);
        File file = new File(importablePackage);
        if (file.isFile()) {
            try {
                return packages.upload(file.getName(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (importablePackage.contains("://")) {
            return packages.fetch(importablePackage);
        }
        return packages.importPackage(importablePackage);
    }
}
