// Stand-in for the server's client library: written for this project from the CLI's calls.
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

import org.joda.time.DateTime;

public interface RepositoryService {
    ConfigurationItem create(String id, ConfigurationItem ci);
    ConfigurationItem create(String id, ArtifactAndData artifact);
    List<ConfigurationItem> create(List<ConfigurationItem> cis);
    ConfigurationItem read(String id);
    List<ConfigurationItem> read(List<String> ids);
    ConfigurationItem update(String id, ConfigurationItem ci);
    ConfigurationItem update(String id, ArtifactAndData artifact);
    List<ConfigurationItem> update(List<ConfigurationItem> cis);
    ConfigurationItem move(String id, String newId);
    ConfigurationItem copy(String id, String newId);
    ConfigurationItem rename(String id, String newName);
    void delete(String id);
    void deleteList(List<String> ids);
    List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime before, DateTime after, long page, long resultsPerPage);
    boolean exists(String id);
}
