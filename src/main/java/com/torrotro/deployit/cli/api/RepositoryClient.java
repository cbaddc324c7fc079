package com.torrotro.deployit.cli.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.CliObject;
import com.torrotro.deployit.cli.help.ClassHelp;
import com.torrotro.deployit.cli.help.DateHelp;
import com.torrotro.deployit.cli.help.ExportHelp;
import com.torrotro.deployit.cli.help.MethodHelp;
import com.torrotro.deployit.cli.help.ParameterHelp;
import com.torrotro.deployit.cli.rest.RequestExecutor;
import com.torrotro.deployit.cli.util.FileUtils;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access the DeployIt repository.
 * <p/>
 * This client exposes methods to perform CRUD operations on all existing CIs.
 */
@CliObject(name = "repository")
@ClassHelp(description = "Gateway to doing CRUD operations on all types of CIs")
public class RepositoryClient extends DocumentedObject {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryClient.class);

    /**
     * Shared mapper from ConfigurationItemId to its plain id string, used by every search to
     * return strings rather than id objects.
     */
    public static final Function<ConfigurationItemId, String> ciIdToString = new Function<ConfigurationItemId, String>() {
        @Override
        public String apply(ConfigurationItemId input) {
            return input.getId();
        }
    };
    private ProxiesInstance proxies;
    private DeployitCommunicator communicator;
    private RequestExecutor requestExecutor;

    /**
     * All collaborators stay null here, so any member that touches proxies, communicator or
     * requestExecutor throws on an instance built this way.
     */
    public RepositoryClient() {
    }
    
    /**
     * The communicator and the request executor both come from the same ProxiesInstance, so raw
     * HTTP calls and proxy calls target the same server configuration.
     */
    public RepositoryClient(  ProxiesInstance proxies){
        this.proxies = proxies;
        communicator = proxies.getCommunicator();
        requestExecutor = new RequestExecutor(proxies.getCommunicator());
    }

    /**
     * Create a new CI in the repository.
     *
     * @param object the CI to be created
     *
     * @return the newly created CI
     */
    @MethodHelp(
            description = "Create a new CI in the repository",
            parameters = {
                    @ParameterHelp(name = "ci", description = "The CI (ConfigurationItem) that should be created in the repository")
            }
    )
    public ConfigurationItem create(final ConfigurationItem object) {
        // The repository call is keyed by the CI id, so a CI without one is rejected up front with
        // an IllegalArgumentException; a null object fails earlier with a NullPointerException.
        Preconditions.checkArgument(object.getId() != null, "The repository object should have a set id.");
        ConfigurationItem created = proxies.getRepository().create(object.getId(), object);
        return checkForValidations(created);
    }

    /**
     * Create a new Artifact in the repository.
     *
     * @param artifact the artifact to be created
     *
     * @return the newly created CI
     */
    @MethodHelp(
            description = "Create a new artifact CI in the repository",
            parameters = {
                    @ParameterHelp(name = "artifact", description = "The Artifact that should be created in the repository")
            }
    )
    public ConfigurationItem create(ArtifactAndData artifact) {
        // Same rule as for plain CIs, applied to the id of the wrapped artifact.
        Preconditions.checkArgument(artifact.getArtifact().getId() != null, "The artifact should have a set id.");
        ConfigurationItem configurationItem = proxies.getRepository().create(artifact.getArtifact().getId(), artifact);
        return checkForValidations(configurationItem);
    }

    @MethodHelp(
            description = "Create all new CIs in the repository, commonly used after a discovery",
            parameters = {
                    @ParameterHelp(name = "cis", description = "The CIs (ConfigurationItems) that should be created in the repository")
            }
    )
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        // The bulk create returns one CI per input; each is checked for validation messages before
        // the list is returned.
        List<ConfigurationItem> response = proxies.getRepository().create(cis);
        return checkAllForValidations(response);
    }

    /**
     * Same check as checkForValidations for a whole list, but errors go to the log only, not to
     * stdout. The list passed in is returned unchanged.
     */
    private static List<ConfigurationItem> checkAllForValidations(List<ConfigurationItem> cis) {
        for (ConfigurationItem ci : cis) {
            if (ci instanceof ValidatedConfigurationItem) {
                ValidatedConfigurationItem vci = (ValidatedConfigurationItem) ci;
                if (!vci.getValidations().isEmpty()) {
                    logger.error("Configuration item contained validation errors: {}", vci.getValidations());
                }
            }
        }
        return cis;
    }

    /**
     * Read a CI from the repository.
     *
     * @param id the id of the CI to read from the repository
     * @return the CI with the matching id.
     */
    
    @MethodHelp(
            description = "Read a CI form the repository",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI to read")
            }
    )
    public ConfigurationItem read(final String id) {
        return proxies.getRepository().read(id);
    }

    /**
     * Update an existing CI in the repository.
     *
     * @param object the CI to be updated
     * @return the updated CI
     */
    @MethodHelp(
            description = "Update an existing CI in the repository",
            parameters = {
                    @ParameterHelp(name = "ci", description = "The updated CI (ConfigurationItem) that should be stored in the repository")
            }
    )
    public ConfigurationItem update(final ConfigurationItem object) {
        // The update is addressed by id, so an id-less CI is rejected before any request is sent.
        Preconditions.checkArgument(object.getId() != null, "The repository object should have a set id.");
        return checkForValidations(proxies.getRepository().update(object.getId(), object));
    }

    /**
     * Update an existing Artifact in the repository.
     *
     * @param artifact the artifact to be updated
     * @return the updated CI
     */
    @MethodHelp(
            description = "Update an existing artifact in the repository",
            parameters = {
                    @ParameterHelp(name = "artifact", description = "The updated artifact CI that should be stored in the repository")
            }
    )
    public ConfigurationItem update(final ArtifactAndData artifact) {
        Preconditions.checkArgument(artifact.getArtifact().getId() != null, "The repository object should have a set id.");
        return checkForValidations(proxies.getRepository().update(artifact.getArtifact().getId(), artifact));
    }

    /**
     * Creates or updates all given CIs in the repository.
     *
     * @param cis cis to store in repo.
     * @return the loaded UDM CIs.
     */
    @MethodHelp(description = "Creates or updates all CIs in the repository, commonly used after a discovery", parameters = {
            @ParameterHelp(name = "cis", description = "The CIs (ConfigurationItems) that should be created or updated in the repository")})
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        // Creates or updates in one call; the response list is checked the same way as for bulk
        // create.
        List<ConfigurationItem> response = proxies.getRepository().update(cis);
        return checkAllForValidations(response);
    }

    /**
     * Move a CI around in the tree, this will alter the id of the CIs.
     *
     * @param ci    the CI to move
     * @param newId the new id
     *
     * @return the CI on its new location
     */
    @MethodHelp(
            description = "Move a CI from one location to another",
            parameters = {
                    @ParameterHelp(name = "ci", description = "The CI that is to be moved"),
                    @ParameterHelp(name = "newId", description = "The new id of the CI")
            },
            returns = "The CI with the new id"
    )
    public ConfigurationItem move(final ConfigurationItem ci, final String newId) {
        // Delegates by id; the CI object itself is not sent, only its id.
        return move(ci.getId(), newId);
    }

    /**
     * Move a CI around in the tree, this will alter the id of the CIs.
     *
     * @param id    the id of the CI to move
     * @param newId the new id
     *
     * @return the CI on its new location
     */
    @MethodHelp(
            description = "Move a CI from one location to another",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI that is to be moved"),
                    @ParameterHelp(name = "newId", description = "The new id of the CI")
            },
            returns = "The CI with the new id"
    )
    public ConfigurationItem move(final String id, final String newId) {
        return proxies.getRepository().move(id, newId);
    }

    /**
     * Copy a configuration item in the repository. The item as well as all its children are copied to the new location. The parent reflected in the new location,
     * must be of the same type as that of the parent of the item being copied.
     *
     * @param id    id of the CI to copy
     * @param newId the destination id
     * @return the CI at the newId id
     */
    @MethodHelp(
            description = "Copy a configuration item in the repository. The item as well as all its children are copied to the new location. The parent reflected in the new location, must be of the same type as that of the parent of the item being copied.",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI that is to be copied"),
                    @ParameterHelp(name = "newId", description = "The new id of the CI")
            },
            returns = "The CI with the new id"
    )
    public ConfigurationItem copy(final String id, final String newId) {
        return proxies.getRepository().copy(id, newId);
    }

    /**
     * Rename a CI, this will alter the last part of its id.
     *
     * @param ci      the CI to rename
     * @param newName the new name used in the id
     *
     * @return the CI with new name
     */
    @MethodHelp(
            description = "Rename a CI",
            parameters = {
                    @ParameterHelp(name = "ci", description = "The CI to rename"),
                    @ParameterHelp(name = "newName", description = "The new name (last part of the id)")
            },
            returns = "The CI with the updated name"
    )
    public ConfigurationItem rename(final ConfigurationItem ci, final String newName) {
        // Delegates by id; only the last part of the id is replaced by newName.
        return rename(ci.getId(), newName);
    }

    /**
     * Rename a CI, this will alter the last part of its id.
     *
     * @param id      the id of the CI to rename
     * @param newName the new name used in the id
     *
     * @return the CI with new name
     */
    @MethodHelp(
            description = "Rename a CI",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI to rename"),
                    @ParameterHelp(name = "newName", description = "The new name (last part of the id)")
            },
            returns = "The CI with the updated name"
    )
    public ConfigurationItem rename(final String id, final String newName) {
        return proxies.getRepository().rename(id, newName);
    }

    /**
     * Delete a CI from the repository.
     *
     * @param id the id of the CI to remove
     */
    @MethodHelp(
            description = "Delete a CI with a specific id from the repository",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the CI")
            }
    )
    public void delete(final String id) {
        proxies.getRepository().delete(id);
    }

    /**
     * Delete a list of CIs from the repository.
     * @param ids the list of ids to delete.
     */
    @MethodHelp(
            description = "Delete a CIs with a specific list of ids from the repository",
            parameters = {
                    @ParameterHelp(name = "ids", description = "The list of ids of the CI")
            }
    )
    public void deleteList(List<String> ids) {
        proxies.getRepository().deleteList(ids);
    }

    /**
     * Query for CIs with a specific type.
     *
     * @param ciType the type of the CI to query for
     *
     * @return a list with CI ids
     */
    @MethodHelp(
            description = "Search for CIs of a specific type in the repository",
            parameters = {
                    @ParameterHelp(name = "ciType", description = "")
            },
            returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType) {
        Type t = null;
        if (ciType != null) {
            // An unknown type yields null rather than an empty list, so callers must check for
            // null before iterating.
            if (!DescriptorRegistry.exists(ObjectFactory.toType(ciType))) {
                System.err.println("Configuration item type [" + ciType + "] not known.");
                return null;
            }
            // Only reached with a known type; when ciType is null, t stays null and the query runs
            // without a type filter.
            t = ObjectFactory.toType(ciType);
        }
        List<ConfigurationItemId> ids = proxies.getRepository().query(t, null, null, null, null, null, 0L, -1L);
        // Lists.transform returns a lazy view that re-applies the function on every access;
        // copying it into a new ArrayList gives the caller a detached, mutable list of id strings.
        return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    /**
     * Query for CIs below a specific parent and a specific type.
     *
     * @param ciType the type of the CI to query for
     * @return a list with CI ids
     */
    @MethodHelp(
            description = "Search for CIs of a specific type in the repository which are located under the specified parent node.",
            parameters = {
                    @ParameterHelp(name = "ciType", description = "The type of configuration item to look for (eg. udm.DeployedApplication)"),
                    @ParameterHelp(name = "parent", description = "The id of the parent node to search under (eg. Environments/env1)")
            },
            returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType, String parent) {
        // Unlike the one-argument search, a null ciType is still passed to ObjectFactory.toType in
        // the query below.
        if (ciType != null && !DescriptorRegistry.exists(ObjectFactory.toType(ciType))) {
            System.err.println("Configuration item type [" + ciType + "] not known.");
            return null;
        }
        List<ConfigurationItemId> ids = proxies.getRepository().query(ObjectFactory.toType(ciType), parent, null, null, null, null, 0L, -1L);
        return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    /**
     * Query for CIs with a specific (partial) name.
     *
     * @param name the name of the CI to query for
     * @return a list with CI ids
     */
    @MethodHelp(
            description = "Search for CIs with a (partial) name in the repository.",
            parameters = {
                    @ParameterHelp(name = "name", description = "The name of the configuration item to search for. Can contain '%' as wildcard")
            },
            returns = "The ids of the configuration items that match the name."
    )
    public List<String> searchByName(String name) {
        // A null name returns null instead of querying, so the search never lists every CI by
        // accident; '%' in a non-null name acts as a wildcard.
        if (name == null) {
            System.err.println("No name specified to search for.");
            return null;
        }
        List<ConfigurationItemId> ids = proxies.getRepository().query(null, null, null, name, null, null, 0L, -1L);
        return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    /**
     * Query for CIs with a specific type and created before a certain time.
     *
     * @param ciType the type of the CI to query for
     * @param c an point in time to query before.
     * @return a list with CI ids
     */
    @MethodHelp(
            description = "Search for CIs of a specific type in the repository were created before the given date.",
            parameters = {
                    @ParameterHelp(name = "ciType", description = "The type of configuration item to look for (eg. udm.DeployedApplication)"),
                    @ParameterHelp(name = "before", description = "a java.util.Calendar which specifies a moment in time before which the CI has to be created")
            },
            returns = "The ids of the configuration items that fit the query."
    )
    public List<String> search(String ciType, Calendar c) {
        // The Calendar is converted to a Joda DateTime for the query; Joda treats a null argument
        // as the current time.
        List<ConfigurationItemId> ids = proxies.getRepository().query(ObjectFactory.toType(ciType), null, null, null, new DateTime(c), null,  0L, -1L);
        return Lists.newArrayList(Lists.transform(ids, ciIdToString));
    }

    /**
     * Read all given ids from the repository.
     *
     * @param ids a list of ids to read
     *
     * @return a list with the CIs
     */
    @MethodHelp(
            description = "Read multiple objects from the repostory in one go.",
            parameters = {
                    @ParameterHelp(name = "ids", description = "The ids of the objects to read")
            }
    )
    public List<ConfigurationItem> read(final List<String> ids) {
        // The list from the repository is returned without validation checks, unlike create and
        // update.
        return proxies.getRepository().read(ids);
    }

    /**
     * Get all task information, including steps and blocks, from the repository's archive.
     *
     * @return A list of all archived tasks.
     */
    @MethodHelp(
            description = "Get all task information, including steps and blocks, from the repository's archive.",
            returns = "A list of all archived tasks."
    )    
    public List<TaskWithBlock> getArchivedTaskList() {
        // Passes null for both bounds to the same export call that the dated variant uses with
        // parsed dates.
        return proxies.getTaskBlockRegistry().export(null, null);
    }

    /**
     * Get all task information, including steps, from the repository's archive in the specified date range.
     *
     * @param beginDate Begin date from which to return tasks in 'MM/dd/yyyy' format.
     * @param endDate End date from which to return tasks in 'MM/dd/yyyy' format.
     * @return This object contains all archived tasks with their enclosed steps
     */
    @MethodHelp(
            description = "Get all task information, including steps, from the repository's archive in the specified date range.",
            parameters = {
                    @ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
                    @ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format")
            },
            returns = "This object contains all archived tasks with their enclosed steps"
    )
    public List<TaskWithBlock> getArchivedTasksList(String beginDate, String endDate) {
        // Both dates are parsed from the MM/dd/yyyy form described in the help before being handed
        // to the registry.
        return proxies.getTaskBlockRegistry().export(DateHelp.toLocalDate(beginDate), DateHelp.toLocalDate(endDate));
    }

    /**
     * Export all task information, including steps, from the repository's archive to a local XML file.
     * @param filePath Fully qualified pathname, including the file name, as to where to store the exported file to. E.g. '/tmp/exportedTasks.xml'
     */
    @MethodHelp(
            description = "Export all task information, including steps, from the repository's archive to a local XML file",
            parameters = {
                    @ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'")
            }
    )
    public void exportArchivedTasks(String filePath) throws IOException{
        // Without query parameters the export resource is requested with no date range.
        String resource = "/task/export";
        getResourceToWrite(filePath, resource);
    }
    
    /**
     * Export all task information, including steps, from the repository's archive in the specified date range to a local XML file.
     * @param filePath Fully qualified pathname, including the file name, as to where to store the exported file to. E.g. '/tmp/exportedTasks.xml'
     * @param beginDate Begin date from which to return tasks as a string in 'MM/dd/yyyy' format.
     * @param endDate End date from which to return tasks as a string in 'MM/dd/yyyy' format.
     */
    @MethodHelp(
            description = "Export all task information, including steps, from the repository's archive in the specified date range to a local XML file",
            parameters = {
                    @ParameterHelp(name = "filePath", description = "Fully qualified pathname, including the file name, as to where to store the file to. Example: '/tmp/exportedTasks.xml'"),
                    @ParameterHelp(name = "beginDate", description = "Begin date from which to return tasks in 'MM/dd/yyyy' format"),
                    @ParameterHelp(name = "endDate", description = "End date from which to return tasks in 'MM/dd/yyyy' format")
            }
    )
    public void exportArchivedTasks(String filePath, String beginDate, String endDate) throws IOException {
        // Both dates arrive as MM/dd/yyyy and are rewritten to yyyy-MM-dd and URL-encoded before
        // they go into the query string, because the export resource takes the ISO-style form.
        String resource = String.format("/task/export?begindate=%s&enddate=%s",
                DateHelp.urlEncode(DateHelp.transform(beginDate, DateHelp.DATE_FORMAT_IN_CLI, DateHelp.DATE_FORMAT_FOR_SERVER)),
                DateHelp.urlEncode(DateHelp.transform(endDate, DateHelp.DATE_FORMAT_IN_CLI, DateHelp.DATE_FORMAT_FOR_SERVER)));
        getResourceToWrite(filePath, resource);
    }
    
    @MethodHelp(
            description = "Export a deployment package in DAR format to a local file",
            parameters = {
                    @ParameterHelp(name = "directoryPath", description = "Fully qualified path of the directory where the deployment package will be exported with name '<application-name>-<version>.dar'. Directory will be created if it doesn't exist"),
                    @ParameterHelp(name = "versionId", description = "Id of the deployment package that needs to be exported")
            }
    )
    public void exportDar(String directoryPath, String versionId) throws IOException {
        ConfigurationItem ci = read(versionId);
        // A type mismatch is reported on stderr and nothing is created or exported.
        if (!ci.getType().equals(Type.valueOf("udm", "DeploymentPackage"))) {
            System.err.println("Export expected Id corresponding to type udm.DeploymentPackage but was actually of type " + ci.getType());
            return;
        }
        // mkdirs also creates missing parent directories of the target path.
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The id must contain at least one '/', otherwise lastIndexOf returns -1 and substring(0,
        // -1) below throws. The version is the last path segment, e.g. "Applications/MyApp/1.0"
        // gives version "1.0".
        String version = ci.getId().substring(ci.getId().lastIndexOf("/")+1);
        String idWithoutVersion = ci.getId().substring(0,ci.getId().lastIndexOf("/"));
        // The application name is the segment just before the version, so "Applications/MyApp/1.0"
        // gives "MyApp" and the file becomes "MyApp-1.0.dar" inside directoryPath.
        String appName = idWithoutVersion.substring(idWithoutVersion.lastIndexOf("/")+1);
        String filePath = directoryPath + File.separator + appName + "-" + version + ".dar";
        
        // The string returned by the export proxy is appended to the internal download path, so
        // the DAR is produced on the server first and fetched in a second request.
        String downloadKey = proxies.getExportProxy().exportDar(ci.getId());
        String resource = "/internal/download/" + downloadKey;
        getResourceToWrite(filePath, resource);
    }

    /**
     * Checks for existence of an id, does not guarantee read access to said CI.
     * @param id the id to check
     * @return true if there is an id in XLDeploy
     */
    @MethodHelp(
            description = "Check for existence of an id, does not guarantee read access to said configuration item.",
            parameters = {
                    @ParameterHelp(name = "id", description = "The id of the configuration item")
            },
            returns = "true if there is a configuration item with that id."
    ) 
    public boolean exists(final String id) {
        return proxies.getRepository().exists(id);
    }

    @MethodHelp(
            description = "Create a task to import CI tree from exported archive. Such archive can be created with 'repository.import'. The task is NOT started automatically.",
            parameters = {
                    @ParameterHelp(name = "archiveLocation", description = "Location of the archive"),
            },
            returns = "Task ID which you can start using task management tools like 'task2' or 'deployit'"
    )
    public String importCis(String archiveLocation) throws UnsupportedEncodingException {
        // The archive location is URL-encoded as UTF-8 so that slashes, spaces or '&' in a path
        // cannot break the query string.
        String uri = this.communicator.getConfig().getExtensionApiUrl() + "/import/citree?from=" + URLEncoder.encode(archiveLocation, "UTF-8");
        return requestExecutor.execute(new HttpPost(uri));
    }

    @MethodHelp(
            description = "Import CI tree from exported archive. Such archive can be created with 'repository.import'. The task is NOT started automatically.",
            parameters = {
                    @ParameterHelp(name = "archiveLocation", description = "Location of the archive"),
            }
    )
    public void importCisAndWait(String archiveLocation) throws UnsupportedEncodingException {
        // importCis only creates the task; it has to be started and waited on here before its
        // final state can be inspected.
        String taskId = importCis(archiveLocation);
        DeployitClient.startTaskAndWait(taskId, proxies, true);

        TaskWithBlock task = proxies.getTaskBlockRegistry().getTask(taskId);
        // Any end state other than DONE is reported on the log and stderr, but nothing is thrown,
        // so a script calling this continues after a failed import.
        if (!task.getState().equals(TaskExecutionState.DONE)) {
            String msg = "Something went wrong and file could not be imported. Please check server logs.";
            logger.error(msg);
            System.err.println(msg);
        }
    }

    @MethodHelp(
            description = "Create a task to export CI tree into default directory on the server. The task is NOT started automatically.",
            parameters = {
                    @ParameterHelp(name = "exportRootId", description = "ID of the CI to start with")
            },
            returns = "ID of the task which you can start using task management tools like 'task2' or 'deployit'"
    )
    public String exportCis(String exportRootId) throws UnsupportedEncodingException {
        // Delegates with a null directory, which leaves the exportDir parameter out of the
        // request.
        return exportCis(exportRootId, null);
    }

    @MethodHelp(
            description = "Create a task to export CI tree into specified directory on the server. The task is NOT started automatically.",
            parameters = {
                    @ParameterHelp(name = "exportRootId", description = "ID of the CI to start with"),
                    @ParameterHelp(name = "exportDir", description = "Directory on the server to export into")
            },
            returns = "ID of the task which you can start using task management tools like 'task2' or 'deployit'"
    )
    public String exportCis(String exportRootId, String exportDir) throws UnsupportedEncodingException {
        // Only creates the export task on the server; the returned task id still has to be started
        // separately.
        return requestExecutor.execute(prepareExportPost(exportRootId, exportDir));
    }

    @MethodHelp(
            description = "Export CI tree into default directory on the server.",
            parameters = {
                    @ParameterHelp(name = "exportRootId", description = "ID of the CI to start with"),
            },
            returns = "File path of the generated ZIP file, relative to the XL Deploy server location"
    )
    public String exportCisAndWait(String exportRootId) throws UnsupportedEncodingException {
        // Same as the two-argument form with no export directory.
        return exportCisAndWait(exportRootId, null);
    }

    @MethodHelp(
            description = "Export CI tree into default directory on the server.",
            parameters = {
                    @ParameterHelp(name = "exportRootId", description = "ID of the CI to start with"),
                    @ParameterHelp(name = "exportDir", description = "Directory on the server to export into")
            },
            returns = "File path of the generated ZIP file, relative to the XL Deploy server location"
    )
    public String exportCisAndWait(String exportRootId, String exportDir) throws UnsupportedEncodingException {
        // Reads the exported file name from the task's metadata before the task is started, so
        // this relies on "exportedFile" being present on the freshly created task.
        String taskId = exportCis(exportRootId, exportDir);

        TaskWithBlock task = proxies.getTaskBlockRegistry().getTask(taskId);
        String exportedFile = task.getMetadata().get("exportedFile");
        // A missing name is only logged and printed; the task is still started below and null is
        // then returned to the caller.
        if (exportedFile == null) {
            String msg = "Something went wrong and exported file name could not be found. Please check server logs.";
            logger.error(msg);
            System.err.println(msg);
        }

        // The task is run to completion before returning, so the returned path refers to a file
        // that the finished task has written.
        DeployitClient.startTaskAndWait(taskId, proxies, true);
        return exportedFile;
    }

    /**
     * Generate DSL script for the specified directories.
     *
     * @param directories The IDs of the directories.
     * @return Generated DSL script.
     */
    @MethodHelp(
            description = "Generate DSL script for the specified directories.",
            parameters = {
                    @ParameterHelp(name = "directories", description = "The IDs of the directories.")
            },
            returns = "Generated DSL script."
    )
    public String generateDsl(List<String> directories) {
        return proxies.getDslApi().generateDsl(directories);
    }

    @MethodHelp(
            description = "Generate DSL script for the specified directories.",
            parameters = {
                    @ParameterHelp(name = "directories", description = "The IDs of the directories."),
                    @ParameterHelp(name = "file", description = "The file to write the DSL to.")
            }
    )
    public void generateDsl(List<String> directories, File file) throws IOException {
        // The generated script is written to the given file through FileUtils.
        FileUtils.writeFile(proxies.getDslApi().generateDsl(directories), file);
    }

    /**
     * Apply DSL script.
     *
     * @param file The file to read the DSL from.
     */
    @MethodHelp(
            description = "Apply DSL script.",
            parameters = {
                    @ParameterHelp(name = "file", description = "The file to read the DSL from.")
            }
    )
    public void applyDsl(File file) throws IOException {
        // The whole file is read into memory as one string before it is applied.
        String dsl = FileUtils.readFile(file);
        proxies.getDslApi().applyDsl(dsl);
    }

    /**
     * Apply DSL script.
     *
     * @param dsl The DSL to apply.
     */
    @MethodHelp(
            description = "Apply DSL script.",
            parameters = {
                    @ParameterHelp(name = "dsl", description = "DSL to apply.")
            }
    )
    public void applyDsl(String dsl) throws IOException {
        proxies.getDslApi().applyDsl(dsl);
    }

    private HttpPost prepareExportPost(String id, String exportDir) throws UnsupportedEncodingException {
        // The id is URL-encoded as one path segment, so "Environments/env1" is sent as
        // "Environments%2Fenv1". nullToEmpty keeps URLEncoder from receiving null and yields an
        // empty segment instead.
        String uri = proxies.getCommunicator().getConfig().getExtensionApiUrl() + "/export/citree/" + URLEncoder.encode(Strings.nullToEmpty(id), "UTF-8");
        // The exportDir query parameter is added only when a directory is given; with null the
        // request carries no directory and the server uses its default.
        if (exportDir != null) {
            uri = uri + "?exportDir=" + URLEncoder.encode(exportDir, "UTF-8");
        }
        return new HttpPost(uri);
    }
    
    public List<Revision> getVersionHistory(String id) {
        return proxies.getHistoryService().readRevisions(id);
    }


    /**
     * Validation errors are reported on the log and stdout but never thrown, so the same CI is
     * returned to the caller whether or not it has errors.
     */
    private static ConfigurationItem checkForValidations(final ConfigurationItem ci) {
        if ((ci instanceof ValidatedConfigurationItem) && (!((ValidatedConfigurationItem) ci).getValidations().isEmpty())) {
            logger.error("Configuration item contained validation errors: {}", ((ValidatedConfigurationItem) ci).getValidations());
            System.out.printf("Configuration item %s contained validation errors: %s\n", ci.getId(), ((ValidatedConfigurationItem) ci).getValidations());
        }
        return ci;
    }

    private void getResourceToWrite(String filePath, String resource) throws IOException {
        // The context path is prefixed to the resource, e.g. context "/deployit" and
        // "/task/export" give "/deployit/task/export". The returned byte count decides which
        // message is printed.
        final long total = new ExportHelp(communicator).writeResourceToLocalFile(filePath, this.communicator.getConfig().getContext() + resource);
        // A count of zero means the local file exists but is empty, which is reported instead of
        // being treated as success.
        if (total > 0) {
            System.out.println(String.format("finished writing file to %s", filePath));
        }
        else {
            System.out.println("File was created but no bytes were written to the file.\n");
            System.out.println("Maybe the requested resource was not available or zero size!?");
        }
    }

}
