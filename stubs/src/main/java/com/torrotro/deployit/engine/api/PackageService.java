// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface PackageService {
    List<String> list();
    ConfigurationItem importPackage(String name);
    ConfigurationItem fetch(String url);
    ConfigurationItem upload(String fileName, byte[] data);
}
