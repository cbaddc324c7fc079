package com.torrotro.deployit.cli.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.cli.ConsoleTestBase;
import com.torrotro.deployit.cli.help.ExportHelp;
import com.torrotro.deployit.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExportsTest extends ConsoleTestBase {
    /**
     * Second server that holds nothing until a test imports into it through typeAt with its port.
     */
    private StandInServer empty;
    private File dir;

    @Before
    public void startEmptyServer() throws Exception {
        // It shares the base class's packages folder. Tests reach it only through getPort, never
        // through the 0 passed here.
        empty = new StandInServer(0, packages);
        empty.start();
        dir = Files.createTempDirectory("exports").toFile();
    }

    @After
    public void stopEmptyServer() {
        empty.stop();
    }

    private File dar(File folder, String version) throws Exception {
        File file = new File(folder, "app-" + version + ".dar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("deployit-manifest.txt"));
            zip.write(("application: app\nversion: " + version + "\ndeployable: stub.File index index.html targetPath=/www\n").getBytes());
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("page " + version).getBytes());
        }
        return file;
    }

    /**
     * Returns the named entry's bytes decoded as UTF-8, and closes the zip before returning.
     */
    private static String read(File zip, String entry) throws Exception {
        try (ZipFile file = new ZipFile(zip)) {
            return new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void packagesImportByNamePathAndUrlAndExportBack() throws Exception {
        dar(packages, "1.0");
        String path = dar(dir, "2.0").getPath();
        String url = "file://" + dar(dir, "3.0").getPath();
        // The listing comes first, so it shows only app-1.0.dar, because 2.0 and 3.0 live in the
        // temporary folder, not in packages.
        String out = type("deployit.listImportablePackages()", "deployit.importPackage('app-1.0.dar')", "deployit.importPackage('" + path + "')",
                "deployit.importPackage('" + url + "')", "deployit.importPackage('nothing.dar')", "repository.read('Applications/app/2.0/index')",
                "repository.exportDar('" + dir + "/out', 'Applications/app/3.0')");
        // The prompts between the three CIs show that each import printed its package in the order
        // typed.
        assertTrue(out, out.contains("[app-1.0.dar]\ndeployit> Applications/app/1.0 [udm.DeploymentPackage] {}\ndeployit> Applications/app/2.0 "
                + "[udm.DeploymentPackage] {}\ndeployit> Applications/app/3.0 [udm.DeploymentPackage] {}"));
        assertTrue(err.contains("Package nothing.dar is not in " + packages));
        assertTrue(out.contains("Applications/app/2.0/index [stub.File] {targetPath=/www}"));
        File exported = new File(dir, "out/app-3.0.dar");
        assertTrue(out.contains("finished writing file to " + exported));
        // Imports the exported archive into the empty server and exports it again, so the second
        // file proves the first carried both content and manifest.
        typeAt(empty.getPort(), "deployit.importPackage('" + exported + "')", "repository.exportDar('" + dir + "/again', 'Applications/app/3.0')");
        assertEquals("page 3.0", read(new File(dir, "again/app-3.0.dar"), "index"));
        // The rewritten manifest names the artifact's entry as index, where the hand-built one
        // named index.html.
        assertTrue(read(new File(dir, "again/app-3.0.dar"), "deployit-manifest.txt").contains("deployable: stub.File index index targetPath=/www"));
    }

    /**
     * Runs one control task so that exactly one archived task exists, then exports all tasks, only
     * today's and a range in 2000.
     */
    @Test
    public void archivedTasksExportAsXmlWithinTheRange() throws Exception {
        // The range bounds are given in MM/dd/yyyy, the console's date form that DateHelpTest also
        // uses.
        String today = LocalDate.now().toString("MM/dd/yyyy");
        String out = type("repository.create(ci('Infrastructure/srv', 'stub.Server', hostname='h'))",
                "deployit.executeControlTask('start', repository.read('Infrastructure/srv'))", "repository.exportArchivedTasks('" + dir + "/all.xml')",
                "repository.exportArchivedTasks('" + dir + "/today.xml', '" + today + "', '" + today + "')",
                "repository.exportArchivedTasks('" + dir + "/none.xml', '01/01/2000', '01/02/2000')");
        assertTrue(out.contains("finished writing file to " + dir + "/all.xml"));
        // Both the unbounded export and today's range must hold the finished task, its owner and
        // its single step.
        for (String file : new String[] {"all.xml", "today.xml"}) {
            String xml = new String(Files.readAllBytes(new File(dir, file).toPath()), StandardCharsets.UTF_8);
            assertTrue(xml.contains("state=\"DONE\" owner=\"admin\"") && xml.contains("<step state=\"DONE\">Run start on Infrastructure/srv</step>"));
        }
        // The 2000 range still writes a file, but with no task element in it.
        assertFalse(new String(Files.readAllBytes(new File(dir, "none.xml").toPath())).contains("<task "));
    }

    /**
     * Exports a directory with one child, once as a value whose length is printed and once to a
     * zip in the temporary folder, then imports that zip into the empty server.
     */
    @Test
    public void ciTreesExportAndImportThroughTasks() throws Exception {
        String out = type("repository.create([ci('Infrastructure/d', 'core.Directory'), ci('Infrastructure/d/srv', 'stub.Server', hostname='h')])",
                "print len(repository.exportCis('Infrastructure/d'))", "print repository.exportCisAndWait('Infrastructure/d', '" + dir + "')");
        assertTrue(out.contains("36\n"));
        // Cuts the zip's path out of the printed text: from the folder's path up to and including
        // ".zip", hence the extra 4 characters.
        String zip = out.substring(out.indexOf(dir.getPath()), out.indexOf(".zip") + 4);
        assertTrue(new File(zip).isFile());
        // The last import names a file that does not exist, and its failure is expected on the
        // error stream.
        String imported = typeAt(empty.getPort(), "repository.importCisAndWait('" + zip + "')", "repository.searchByName('%')",
                "repository.importCisAndWait('" + dir + "/nothing.zip')");
        assertTrue(imported.contains("[Infrastructure/d, Infrastructure/d/srv]"));
        assertTrue(err.contains("Something went wrong and file could not be imported."));
    }

    /**
     * The dictionary entry holds a space and a percent sign, so the round trip also checks that
     * such text survives the DSL.
     */
    @Test
    public void dslRoundTripsByTextAndFile() throws Exception {
        String out = type("repository.create([ci('Infrastructure/d', 'core.Directory'), ci('Environments/dict', 'udm.Dictionary', "
                + "entries={'a key': '100% sure'}, restrictToContainers=['Infrastructure/d'])])", "from java.io import File",
                "repository.generateDsl(['Infrastructure/d'], File('" + dir + "/d.dsl'))", "print repository.generateDsl(['Environments'])");
        // Takes the DSL printed by the second generateDsl, from the dictionary's line up to the
        // first blank line in the output.
        String text = out.substring(out.indexOf("Environments/dict udm.Dictionary"), out.indexOf("\n\n"));
        // The file is applied first, so Infrastructure/d exists before the text creates the
        // dictionary that names it in restrictToContainers.
        String back = typeAt(empty.getPort(), "from java.io import File", "repository.applyDsl(File('" + dir + "/d.dsl'))",
                "repository.applyDsl('''" + text + "''')", "repository.read('Environments/dict')", "repository.searchByName('%')");
        assertTrue(back.contains("Environments/dict [udm.Dictionary] {entries={a key=100% sure}, restrictToContainers=[Infrastructure/d]}"));
        assertTrue(back.contains("[Environments/dict, Infrastructure/d]"));
    }

    /**
     * The second info comes after shutdown, so it must fail with the message naming the base
     * server's URL.
     */
    @Test
    public void serverInfoCollectsAndShutsDown() throws Exception {
        String out = type("deployit.info()", "deployit.runGarbageCollector()", "deployit.shutdown()", "deployit.info()");
        assertTrue(out.contains("version stand-in 1.0, types [core, stub, udm], Java " + System.getProperty("java.version")));
        assertTrue(err.contains("Cannot reach the server at http://localhost:" + server.getPort()));
    }

    /**
     * A download path the server does not have still yields a file, with length 0 and a return
     * value of 0.
     */
    @Test
    public void aMissingResourceLeavesAnEmptyFile() throws Exception {
        File file = new File(dir, "missing.dar");
        DeployitCommunicator communicator = new DeployitCommunicator(new BooterConfig("localhost", server.getPort()));
        assertEquals(0, new ExportHelp(communicator).writeResourceToLocalFile(file.getPath(), "/deployit/internal/download/nothing"));
        assertTrue(file.isFile() && file.length() == 0);
    }
}
