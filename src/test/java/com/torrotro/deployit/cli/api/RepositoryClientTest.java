/*
 * Drives the console's repository commands against the base class's server. The commands cover
 * create, read, update, delete, exists, move, copy, rename, search, version history, printing and
 * comparison. Each test types a sequence of lines and matches the printed text, including the
 * "deployit> " prompts that separate one command's output from the next. Failures are checked on
 * the error stream. SERVERS is shared setup: a directory holding one server, and a second server
 * at the top level.
 */
package com.torrotro.deployit.cli.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.cli.ConsoleTestBase;

import org.junit.Test;

public class RepositoryClientTest extends ConsoleTestBase {

    /**
     * Creates three CIs in one call. Later assertions rely on hostname h1 for srv1 and h2 for
     * srv2.
     */
    private static final String SERVERS = "repository.create([ci('Infrastructure/dir1', 'core.Directory'), "
            + "ci('Infrastructure/dir1/srv1', 'stub.Server', hostname='h1'), ci('Infrastructure/srv2', 'stub.Server', hostname='h2')])";

    @Test
    public void createReadUpdateAndDelete() throws Exception {
        // Uses the single-CI, list and ArtifactAndData forms of both create and update. s is
        // changed locally first and then sent with update.
        String out = type("s = ci('Infrastructure/srv', 'stub.Server', hostname='h0')", "repository.create(s)",
                "f = ci('Infrastructure/f', 'stub.File')", "repository.create(ArtifactAndData(f, 'data'))", SERVERS,
                "repository.read('Infrastructure/srv')", "repository.read(['Infrastructure/f', 'Infrastructure/srv2'])",
                "s.setProperty('hostname', 'h9')", "repository.update(s)", "repository.update(ArtifactAndData(f, 'new'))",
                "repository.update([ci('Infrastructure/srv2', 'stub.Server', hostname='h8')])", "repository.read('Infrastructure/srv2')",
                "repository.exists('Infrastructure/srv')", "repository.delete('Infrastructure/srv')",
                "repository.deleteList(['Infrastructure/dir1', 'Infrastructure/f'])", "repository.exists('Infrastructure/srv')",
                "repository.exists('Infrastructure/dir1/srv1')", "repository.searchByName('%')");
        assertTrue(out.contains("Infrastructure/srv [stub.Server] {hostname=h0}"));
        assertTrue(out.contains("[Infrastructure/f [stub.File] {}, Infrastructure/srv2 [stub.Server] {hostname=h2}]"));
        assertTrue(out.contains("Infrastructure/srv [stub.Server] {hostname=h9}"));
        // After True, the two bare prompts belong to delete and deleteList, which print nothing.
        // The final False shows that deleting dir1 also removed its child srv1.
        assertTrue(out.contains("Infrastructure/srv2 [stub.Server] {hostname=h8}\ndeployit> True\ndeployit> deployit> deployit> False\ndeployit> False"));
        // Only srv2 is left: srv was deleted, and dir1 and f went through deleteList.
        assertTrue(out.contains("[Infrastructure/srv2]"));
    }

    /**
     * Three creates that must all fail: a missing required hostname, a parent that does not exist,
     * and no id.
     */
    @Test
    public void faultsAreReportedAndNothingIsStored() throws Exception {
        String out = type("repository.create(ci('Infrastructure/bad', 'stub.Server'))",
                "repository.create(ci('Infrastructure/nodir/srv', 'stub.Server', hostname='h'))",
                "repository.create(ci(None, 'stub.Server', hostname='h'))", "repository.searchByName('%')");
        // Only the validation error is expected on standard output. The other two failures are
        // checked on the error stream.
        assertTrue(out.contains("Configuration item Infrastructure/bad contained validation errors: [hostname is required]"));
        assertTrue(err.contains("Parent Infrastructure/nodir of Infrastructure/nodir/srv does not exist"));
        assertTrue(err.contains("The repository object should have a set id."));
        // The closing search prints an empty list, so none of the three CIs was stored.
        assertTrue(out.contains("deployit> []"));
    }

    /**
     * Trace: copy keeps dir1 and makes dir2, move turns dir2 into dir3, srv2 moves into dir3, dir3
     * is renamed dir4, then srv2 is renamed srv3. Each directory step takes its children along.
     */
    @Test
    public void moveCopyAndRenameCarryChildren() throws Exception {
        String out = type(SERVERS, "repository.copy('Infrastructure/dir1', 'Infrastructure/dir2')",
                "repository.move('Infrastructure/dir2', 'Infrastructure/dir3')",
                "repository.move(repository.read('Infrastructure/srv2'), 'Infrastructure/dir3/srv2')",
                "repository.rename('Infrastructure/dir3', 'dir4')", "repository.rename(repository.read('Infrastructure/dir4/srv2'), 'srv3')",
                "repository.searchByName('%')");
        assertTrue(out.contains("[Infrastructure/dir1, Infrastructure/dir1/srv1, Infrastructure/dir4, Infrastructure/dir4/srv1, Infrastructure/dir4/srv3]"));
    }

    @Test
    public void searchFiltersByTypeParentNameAndDate() throws Exception {
        // Expected results in order: type gives both servers, type with parent dir1 gives srv1,
        // '%rv1' gives srv1, 'srv' without a wildcard gives [], and the current time gives both.
        // The two lines that set up c print nothing, and yesterday gives []. An unknown type
        // prints None and reports on the error stream.
        String out = type(SERVERS, "from java.util import Calendar", "repository.search('stub.Server')",
                "repository.search('stub.Server', 'Infrastructure/dir1')", "repository.searchByName('%rv1')",
                "repository.searchByName('srv')", "repository.search('stub.Server', Calendar.getInstance())",
                "c = Calendar.getInstance()", "c.add(Calendar.DATE, -1)", "repository.search('stub.Server', c)",
                "print repository.search('nothing.Here')");
        assertTrue(out.contains("[Infrastructure/dir1/srv1, Infrastructure/srv2]\ndeployit> [Infrastructure/dir1/srv1]\n"
                + "deployit> [Infrastructure/dir1/srv1]\ndeployit> []\ndeployit> [Infrastructure/dir1/srv1, Infrastructure/srv2]\n"
                + "deployit> deployit> deployit> []\ndeployit> None"));
        assertTrue(err.contains("Configuration item type [nothing.Here] not known."));
    }

    @Test
    public void historyListsEachRevision() throws Exception {
        // The two updates carry no change, yet each adds a revision: 1.0 after create, then 1.1
        // and 1.2.
        String out = type("s = ci('Infrastructure/srv', 'stub.Server', hostname='h0')", "repository.create(s)",
                "repository.update(s)", "repository.update(s)",
                "print ' '.join([r.name for r in repository.getVersionHistory('Infrastructure/srv')])");
        assertTrue(out.contains("1.0 1.1 1.2\n"));
    }

    @Test
    public void printNestsReferencedCisAndCompareShowsEachValue() throws Exception {
        String out = type(SERVERS, "env = ci('Environments/env', 'udm.Environment', members=['Infrastructure/dir1/srv1', 'Infrastructure/srv2'])",
                "repository.create(env)", "deployit.print(env)", "deployit.print([env, repository.read('Infrastructure/srv2')])",
                "deployit.compare('Infrastructure/dir1/srv1', ['Infrastructure/srv2'])");
        String tree = "Environments/env [udm.Environment]\n  members:\n    Infrastructure/dir1/srv1 [stub.Server]\n      hostname: h1\n"
                + "    Infrastructure/srv2 [stub.Server]\n      hostname: h2\n";
        assertTrue(out.contains(tree + "deployit> " + tree + "Infrastructure/srv2 [stub.Server]\n"));
        assertTrue(out.contains("ids: [Infrastructure/dir1/srv1, Infrastructure/srv2]\nhostname: [h1, h2]"));
        assertFalse(err.contains("Traceback"));
    }
}
