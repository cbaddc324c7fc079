// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;

import java.util.List;

public interface MetadataService {
    List<Descriptor> listDescriptors();
}
