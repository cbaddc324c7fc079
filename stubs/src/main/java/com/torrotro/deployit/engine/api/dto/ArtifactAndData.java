// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.Serializable;

public class ArtifactAndData implements Serializable {
    private final ConfigurationItem artifact;
    private final byte[] data;

    public ArtifactAndData(ConfigurationItem artifact, byte[] data) {
        this.artifact = artifact;
        this.data = data;
    }

    public ConfigurationItem getArtifact() {
        return artifact;
    }

    public byte[] getData() {
        return data;
    }
}
