// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.engine.api.ComparisonService;
import com.torrotro.deployit.engine.api.HistoryService;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * The stand-in's repository in memory: the CIs by id, the data of artifacts, when each CI was
 * created and its revisions.
 */
public class Repository implements RepositoryService, HistoryService, ComparisonService {
    private static final List<String> ROOTS = Arrays.asList("Applications", "Environments", "Infrastructure", "Configuration");

    private final TypeFile types;
    private final TreeMap<String, ConfigurationItem> cis = new TreeMap<>();
    private final Map<String, byte[]> data = new HashMap<>();
    private final Map<String, DateTime> created = new HashMap<>();
    private final Map<String, List<Revision>> revisions = new HashMap<>();

    public Repository(TypeFile types) {
        this.types = types;
    }

    /**
     * One message per required property without a value.
     */
    public List<String> validate(ConfigurationItem ci) {
        List<String> validations = new ArrayList<>();
        for (PropertyDescriptor pd : descriptorOf(ci).getPropertyDescriptors()) {
            Object value = ci.getProperty(pd.getName());
            if (pd.isRequired() && (value == null || value.toString().isEmpty())) {
                validations.add(pd.getName() + " is required");
            }
        }
        return validations;
    }

    private Descriptor descriptorOf(ConfigurationItem ci) {
        Descriptor descriptor = types.getDescriptor(ci.getType());
        if (descriptor == null) {
            throw new IllegalArgumentException("Type " + ci.getType() + " of " + ci.getId() + " is not known");
        }
        return descriptor;
    }

    static String parentOf(String id) {
        return id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : null;
    }

    static String nameOf(String id) {
        return id.substring(id.lastIndexOf('/') + 1);
    }

    /**
     * The CI's type and properties under another id.
     */
    static ConfigurationItem copy(ConfigurationItem ci, String id) {
        ConfigurationItem copy = new ConfigurationItem(id, ci.getType());
        for (String name : ci.getPropertyNames()) {
            copy.setProperty(name, ci.getProperty(name));
        }
        return copy;
    }

    private void checkPlace(String id) {
        String parent = parentOf(id);
        if (parent == null || !ROOTS.contains(id.split("/")[0])) {
            throw new IllegalArgumentException("Id " + id + " must start with one of " + ROOTS);
        }
        if (!ROOTS.contains(parent) && !cis.containsKey(parent)) {
            throw new IllegalArgumentException("Parent " + parent + " of " + id + " does not exist");
        }
    }

    /**
     * Stores the CI when it has no faults and adds a revision; a CI in fault comes back validated.
     */
    private synchronized ConfigurationItem store(String id, ConfigurationItem ci, byte[] artifactData, boolean isNew) {
        ci.setId(id);
        List<String> validations = validate(ci);
        if (!validations.isEmpty()) {
            return new ValidatedConfigurationItem(ci, validations);
        }
        if (isNew) {
            if (cis.containsKey(id)) {
                throw new IllegalArgumentException("Configuration item " + id + " already exists");
            }
            checkPlace(id);
            created.put(id, new DateTime());
        } else {
            read(id);
        }
        put(ci);
        if (artifactData != null) {
            data.put(id, artifactData);
        }
        List<Revision> history = revisions.computeIfAbsent(id, key -> new ArrayList<>());
        history.add(new Revision("1." + history.size(), new DateTime()));
        return ci;
    }

    /**
     * Stores the CI as it is, for the stand-in's own work such as deployments.
     */
    public synchronized void put(ConfigurationItem ci) {
        cis.put(ci.getId(), ci);
        created.putIfAbsent(ci.getId(), new DateTime());
    }

    public synchronized ConfigurationItem get(String id) {
        return cis.get(id);
    }

    public synchronized byte[] getData(String id) {
        return data.get(id);
    }

    /**
     * The CI with the id and every CI below it, parents first.
     */
    public synchronized List<ConfigurationItem> tree(String id) {
        List<ConfigurationItem> tree = new ArrayList<>();
        for (ConfigurationItem ci : cis.tailMap(id).values()) {
            if (ci.getId().equals(id) || ci.getId().startsWith(id + "/")) {
                tree.add(ci);
            }
        }
        return tree;
    }

    @Override
    public ConfigurationItem create(String id, ConfigurationItem ci) {
        return store(id, ci, null, true);
    }

    @Override
    public ConfigurationItem create(String id, ArtifactAndData artifact) {
        return store(id, artifact.getArtifact(), artifact.getData(), true);
    }

    @Override
    public List<ConfigurationItem> create(List<ConfigurationItem> list) {
        List<ConfigurationItem> result = new ArrayList<>();
        for (ConfigurationItem ci : list) {
            result.add(create(ci.getId(), ci));
        }
        return result;
    }

    @Override
    public synchronized ConfigurationItem read(String id) {
        ConfigurationItem ci = cis.get(id);
        if (ci == null) {
            throw new IllegalArgumentException("Configuration item " + id + " does not exist");
        }
        return ci;
    }

    @Override
    public List<ConfigurationItem> read(List<String> ids) {
        List<ConfigurationItem> result = new ArrayList<>();
        for (String id : ids) {
            result.add(read(id));
        }
        return result;
    }

    @Override
    public ConfigurationItem update(String id, ConfigurationItem ci) {
        return store(id, ci, null, false);
    }

    @Override
    public ConfigurationItem update(String id, ArtifactAndData artifact) {
        return store(id, artifact.getArtifact(), artifact.getData(), false);
    }

    @Override
    public List<ConfigurationItem> update(List<ConfigurationItem> list) {
        List<ConfigurationItem> result = new ArrayList<>();
        for (ConfigurationItem ci : list) {
            result.add(store(ci.getId(), ci, null, !exists(ci.getId())));
        }
        return result;
    }

    /**
     * Puts the CI and its children under the new id, keeping the originals when copying.
     */
    private synchronized ConfigurationItem relocate(String id, String newId, boolean keep) {
        read(id);
        if (cis.containsKey(newId)) {
            throw new IllegalArgumentException("Configuration item " + newId + " already exists");
        }
        checkPlace(newId);
        for (ConfigurationItem ci : tree(id)) {
            String oldId = ci.getId();
            String movedId = newId + oldId.substring(id.length());
            cis.put(movedId, copy(ci, movedId));
            created.put(movedId, keep ? new DateTime() : created.get(oldId));
            if (data.containsKey(oldId)) {
                data.put(movedId, data.get(oldId));
            }
            if (!keep) {
                remove(oldId);
            }
        }
        return cis.get(newId);
    }

    public synchronized void remove(String id) {
        cis.remove(id);
        data.remove(id);
        created.remove(id);
    }

    @Override
    public ConfigurationItem move(String id, String newId) {
        return relocate(id, newId, false);
    }

    @Override
    public ConfigurationItem copy(String id, String newId) {
        return relocate(id, newId, true);
    }

    @Override
    public ConfigurationItem rename(String id, String newName) {
        return relocate(id, parentOf(id) + "/" + newName, false);
    }

    @Override
    public synchronized void delete(String id) {
        for (ConfigurationItem ci : tree(read(id).getId())) {
            remove(ci.getId());
        }
    }

    @Override
    public void deleteList(List<String> ids) {
        for (String id : ids) {
            delete(id);
        }
    }

    /**
     * Filters by exact type, parent, ancestor, name pattern ('%' matches any text in the last id
     * segment) and creation date; a page size of -1 gives all.
     */
    @Override
    public synchronized List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern,
                                                        DateTime before, DateTime after, long page, long resultsPerPage) {
        Pattern name = namePattern == null ? null
                : Pattern.compile(("\\Q" + namePattern + "\\E").replace("%", "\\E.*\\Q"));
        List<ConfigurationItemId> ids = new ArrayList<>();
        for (ConfigurationItem ci : cis.values()) {
            String id = ci.getId();
            if ((type == null || type.equals(ci.getType()))
                    && (parent == null || parent.equals(parentOf(id)))
                    && (ancestor == null || id.startsWith(ancestor + "/"))
                    && (name == null || name.matcher(nameOf(id)).matches())
                    && (before == null || created.get(id).isBefore(before))
                    && (after == null || created.get(id).isAfter(after))) {
                ids.add(new ConfigurationItemId(id, ci.getType()));
            }
        }
        if (resultsPerPage < 0) {
            return ids;
        }
        int from = (int) Math.min(ids.size(), page * resultsPerPage);
        return new ArrayList<>(ids.subList(from, (int) Math.min(ids.size(), from + resultsPerPage)));
    }

    @Override
    public synchronized boolean exists(String id) {
        return cis.containsKey(id);
    }

    @Override
    public synchronized List<Revision> readRevisions(String id) {
        read(id);
        return new ArrayList<>(revisions.getOrDefault(id, new ArrayList<>()));
    }

    /**
     * Per property of any of the CIs, the value of each, the reference first.
     */
    @Override
    public synchronized Comparison compare(String referenceId, List<String> ids) {
        List<String> all = new ArrayList<>();
        all.add(referenceId);
        all.addAll(ids);
        List<ConfigurationItem> compared = read(all);
        Map<String, List<Object>> values = new LinkedHashMap<>();
        for (ConfigurationItem ci : compared) {
            for (String property : ci.getPropertyNames()) {
                List<Object> row = values.computeIfAbsent(property, key -> new ArrayList<>());
                if (row.isEmpty()) {
                    for (ConfigurationItem each : compared) {
                        row.add(each.getProperty(property));
                    }
                }
            }
        }
        return new Comparison(all, values);
    }
}
