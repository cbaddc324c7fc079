// Part of the stand-in server, a plain replacement for the deployment server: it commands no machine.
package com.torrotro.deployit.server;

import com.sun.net.httpserver.HttpExchange;
import com.torrotro.deployit.engine.api.DslService;
import com.torrotro.deployit.engine.api.ExportService;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.joda.time.LocalDate;

/**
 * The stand-in's packages, exports, DSL and server information.
 * <p/>
 * A package is a zip whose entry "deployit-manifest.txt" has the lines "application: NAME",
 * "version: NAME" and, per deployable, "deployable: TYPE NAME ENTRY [property=value ...]", ENTRY
 * being the zip entry with the artifact's data or "-". The DSL has a line "ID TYPE" per CI and,
 * indented beneath it, "NAME VALUE..." per property, with "%", space and newline written as
 * "%25", "%20" and "%0A"; a map's keys and values alternate.
 */
public class Exports implements PackageService, ExportService, DslService, ServerService {
    private static final String MANIFEST = "deployit-manifest.txt";

    private final TypeFile types;
    private final Repository repository;
    private final Tasks tasks;
    private final File packagesDir;
    private final Runnable shutdown;
    private final Map<String, byte[]> downloads = new HashMap<>();

    public Exports(TypeFile types, Repository repository, Tasks tasks, File packagesDir, Runnable shutdown) {
        this.types = types;
        this.repository = repository;
        this.tasks = tasks;
        this.packagesDir = packagesDir;
        this.shutdown = shutdown;
    }

    @Override
    public List<String> list() {
        String[] names = packagesDir.list();
        return names == null ? new ArrayList<>() : new ArrayList<>(new TreeSet<>(List.of(names)));
    }

    @Override
    public ConfigurationItem importPackage(String name) {
        File file = new File(packagesDir, name);
        if (!file.isFile()) {
            throw new IllegalArgumentException("Package " + name + " is not in " + packagesDir);
        }
        return fetch(file.toURI().toString());
    }

    @Override
    public ConfigurationItem fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return upload(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot fetch " + url, e);
        }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Creates the application if missing, the version and one CI per deployable, with its data.
     */
    @Override
    public ConfigurationItem upload(String fileName, byte[] data) {
        try {
            Map<String, byte[]> entries = unzip(data);
            if (!entries.containsKey(MANIFEST)) {
                throw new IllegalArgumentException(fileName + " has no " + MANIFEST);
            }
            Map<String, String> header = new HashMap<>();
            List<String[]> deployables = new ArrayList<>();
            for (String line : new String(entries.get(MANIFEST), StandardCharsets.UTF_8).split("\n")) {
                String[] keyAndValue = line.trim().split(":\\s*", 2);
                if (keyAndValue[0].equals("deployable")) {
                    deployables.add(keyAndValue[1].split("\\s+"));
                } else if (keyAndValue.length == 2) {
                    header.put(keyAndValue[0], keyAndValue[1]);
                }
            }
            String applicationId = "Applications/" + header.get("application");
            if (!repository.exists(applicationId)) {
                repository.create(applicationId, new ConfigurationItem(applicationId, Type.valueOf("udm.Application")));
            }
            String versionId = applicationId + "/" + header.get("version");
            ConfigurationItem version = repository.create(versionId, new ConfigurationItem(versionId, Type.valueOf("udm.DeploymentPackage")));
            for (String[] deployable : deployables) {
                ConfigurationItem ci = new ConfigurationItem(versionId + "/" + deployable[1], Type.valueOf(deployable[0]));
                for (int i = 3; i < deployable.length; i++) {
                    ci.setProperty(deployable[i].substring(0, deployable[i].indexOf('=')), deployable[i].substring(deployable[i].indexOf('=') + 1));
                }
                repository.create(ci.getId(), new ArtifactAndData(ci, entries.get(deployable[2])));
            }
            return version;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read package " + fileName, e);
        }
    }

    /**
     * Writes the version as a package and answers the key it is downloaded with.
     */
    @Override
    public String exportDar(String versionId) {
        ConfigurationItem version = repository.read(versionId);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        StringBuilder manifest = new StringBuilder("application: " + Repository.nameOf(Repository.parentOf(versionId)) + "\nversion: " + Repository.nameOf(versionId) + "\n");
        for (ConfigurationItem ci : repository.tree(versionId)) {
            if (ci != version) {
                String name = Repository.nameOf(ci.getId());
                byte[] data = repository.getData(ci.getId());
                manifest.append("deployable: ").append(ci.getType()).append(' ').append(name).append(' ').append(data == null ? "-" : name);
                for (String property : ci.getPropertyNames()) {
                    manifest.append(' ').append(property).append('=').append(ci.getProperty(property));
                }
                manifest.append('\n');
                if (data != null) {
                    entries.put(name, data);
                }
            }
        }
        entries.put(MANIFEST, manifest.toString().getBytes(StandardCharsets.UTF_8));
        String key = UUID.randomUUID().toString();
        try {
            synchronized (downloads) {
                downloads.put(key, zip(entries));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return key;
    }

    private static String encode(Object value) {
        return String.valueOf(value).replace("%", "%25").replace(" ", "%20").replace("\n", "%0A");
    }

    private static String decode(String word) {
        return word.replace("%0A", "\n").replace("%20", " ").replace("%25", "%");
    }

    @Override
    public String generateDsl(List<String> ids) {
        StringBuilder dsl = new StringBuilder();
        for (String id : ids) {
            List<ConfigurationItem> tree = repository.tree(id);
            if (tree.isEmpty()) {
                throw new IllegalArgumentException("Nothing is stored at or below " + id);
            }
            for (ConfigurationItem ci : tree) {
                dsl.append(encode(ci.getId())).append(' ').append(ci.getType()).append('\n');
                for (String name : ci.getPropertyNames()) {
                    Object value = ci.getProperty(name);
                    dsl.append("  ").append(name);
                    Collection<?> values = value instanceof Map ? flatten((Map<?, ?>) value)
                            : value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                    for (Object each : values) {
                        dsl.append(' ').append(encode(each));
                    }
                    dsl.append('\n');
                }
            }
        }
        return dsl.toString();
    }

    private static List<Object> flatten(Map<?, ?> map) {
        List<Object> keysAndValues = new ArrayList<>();
        map.forEach((key, value) -> {
            keysAndValues.add(key);
            keysAndValues.add(value);
        });
        return keysAndValues;
    }

    /**
     * Creates or updates each CI of the text; the types' property kinds tell lists and maps.
     */
    @Override
    public void applyDsl(String dsl) {
        List<ConfigurationItem> cis = new ArrayList<>();
        for (String line : dsl.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            List<String> words = new ArrayList<>();
            for (String word : line.trim().split(" ")) {
                words.add(decode(word));
            }
            if (!line.startsWith(" ")) {
                cis.add(new ConfigurationItem(words.get(0), Type.valueOf(words.get(1))));
                continue;
            }
            ConfigurationItem ci = cis.get(cis.size() - 1);
            Descriptor descriptor = types.getDescriptor(ci.getType());
            PropertyDescriptor property = descriptor == null ? null : descriptor.getPropertyDescriptor(words.get(0));
            PropertyKind kind = property == null ? PropertyKind.STRING : property.getKind();
            List<String> values = words.subList(1, words.size());
            if (kind == PropertyKind.MAP_STRING_STRING) {
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 0; i + 1 < values.size(); i += 2) {
                    map.put(values.get(i), values.get(i + 1));
                }
                ci.setProperty(words.get(0), map);
            } else {
                ci.setProperty(words.get(0), kind == PropertyKind.STRING || kind == PropertyKind.BOOLEAN || kind == PropertyKind.INTEGER
                        || kind == PropertyKind.CI ? String.join(" ", values) : new ArrayList<>(values));
            }
        }
        for (ConfigurationItem ci : repository.update(cis)) {
            if (ci instanceof ValidatedConfigurationItem) {
                throw new IllegalArgumentException("Configuration item " + ci.getId() + " is not valid: " + ((ValidatedConfigurationItem) ci).getValidations());
            }
        }
    }

    @Override
    public ServerInfo getInfo() {
        TreeSet<String> prefixes = new TreeSet<>();
        for (Descriptor descriptor : types.listDescriptors()) {
            prefixes.add(descriptor.getType().getPrefix());
        }
        return new ServerInfo("stand-in 1.0", new ArrayList<>(prefixes), System.getProperty("java.version"));
    }

    @Override
    public void gc() {
        System.gc();
    }

    /**
     * The server stops once it has answered this call.
     */
    @Override
    public void shutdown() {
        shutdown.run();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            query.put(keyAndValue[0], keyAndValue.length < 2 ? "" : URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * GET context + "/internal/download/KEY": a package written by exportDar.
     */
    public void download(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (downloads) {
            body = downloads.get(Repository.nameOf(exchange.getRequestURI().getPath()));
        }
        answer(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body);
    }

    /**
     * GET context + "/task/export[?begindate=yyyy-MM-dd&enddate=yyyy-MM-dd]": XML of the archived
     * tasks completed in that range, both days included.
     */
    public void exportTasks(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tasks>\n");
        List<TaskWithBlock> archived = tasks.export(query.containsKey("begindate") ? LocalDate.parse(query.get("begindate")) : null,
                query.containsKey("enddate") ? LocalDate.parse(query.get("enddate")) : null);
        for (TaskWithBlock task : archived) {
            xml.append(String.format("  <task id=\"%s\" state=\"%s\" owner=\"%s\" completionDate=\"%s\">\n    <description>%s</description>\n",
                    xml(task.getId()), task.getState(), xml(task.getOwner()), task.getCompletionDate(), xml(task.getDescription())));
            for (StepState step : task.getBlock().getSteps()) {
                xml.append(String.format("    <step state=\"%s\">%s</step>\n", step.getState(), xml(step.getDescription())));
            }
            xml.append("  </task>\n");
        }
        answer(exchange, 200, xml.append("</tasks>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * POST ext + "/export/citree/ID[?exportDir=DIR]" and ext + "/import/citree?from=LOCATION": each
     * answers the id of a task of one step that writes or reads the CI tree as a zip of its DSL.
     */
    public void citree(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        Map<String, String> metadata = new HashMap<>();
        Tasks.Step step;
        String description;
        if (path.contains("/export/citree/")) {
            String id = path.substring(path.indexOf("/export/citree/") + "/export/citree/".length());
            File dir = new File(query.getOrDefault("exportDir", new File(System.getProperty("java.io.tmpdir"), "deployit-exports").getPath()));
            File file = new File(dir, Repository.nameOf(id) + "-" + System.currentTimeMillis() + ".zip");
            metadata.put("exportedFile", file.getPath());
            description = "Export " + id + " to " + file;
            step = new Tasks.Step(description, () -> {
                try {
                    dir.mkdirs();
                    Files.write(file.toPath(), zip(Map.of("citree.dsl", generateDsl(List.of(id)).getBytes(StandardCharsets.UTF_8))));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } else {
            String from = query.get("from");
            description = "Import " + from;
            step = new Tasks.Step(description, () -> {
                try {
                    applyDsl(new String(unzip(Files.readAllBytes(new File(from).toPath())).get("citree.dsl"), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        answer(exchange, 200, tasks.create(description, List.of(step), metadata, null).getBytes(StandardCharsets.UTF_8));
    }
}
