/*
 * Exercises the archive form's jobs through its buttons, table and dialogs, and checks every
 * outcome on disk by reading the archive back with ZipVault rather than trusting the table alone.
 * Each test builds a tree of nodes, logs in, drives the panel's named components and waits for the
 * results of work that finishes after a click returns. openStoredArchive prepares a three-entry
 * encrypted archive, points a tree entry at it and opens its form, and shown waits until the
 * listing is visible. Tests that open a second form call Ui.cleanUp between the two runs as well
 * as after the test.
 */
package com.dorrinix.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrinix.model.ArchiveNode;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.MainNode;
import com.dorrinix.model.ZipVault;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive jobs J19 to J22, through the archive form and its worker.
 */
public class ArchiveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Window of the last login, set by openStoredArchive and by j19.
     */
    private MainForm form;

    /**
     * JUnit runs After methods after every test, failing ones included.
     */
    @After
    public void cleanUp() throws Exception {
        Ui.cleanUp();
    }

    /**
     * Creating the parent folders first lets names with a subfolder such as "sub/b.txt" be
     * written; the text is encoded with the platform's default charset.
     */
    private File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Fails the test when listEntries returns an error string, and sorts the names so they can be
     * compared with a sorted expected list whatever the order inside the archive.
     */
    static List list(File archive, String password) {
        List entries = new ArrayList();
        assertNull(new ZipVault().listEntries(archive.getPath(), password, new ProgressDialogPanel(null, false), entries));
        Collections.sort(entries);
        return entries;
    }

    /**
     * Returns column 0, the entry names, in row order.
     */
    private static List rows(JTable table) throws Exception {
        return Ui.call(() -> {
            List names = new ArrayList();
            TableModel m = table.getModel();
            for (int i = 0; i < m.getRowCount(); i++) {
                names.add(m.getValueAt(i, 0));
            }
            return names;
        });
    }

    /**
     * Gives -1 when no row holds that name, by List.indexOf.
     */
    private static int row(JTable table, String name) throws Exception {
        return rows(table).indexOf(name);
    }

    /** Drops the files on the table as a file manager does. */
    private static void drop(JTable table, File... files) throws Exception {
        // Offers only javaFileListFlavor, which is the flavor a file manager's drop carries;
        // getTransferData ignores the flavor it is asked for and always hands back the given
        // files.
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // importData returns false when the table's handler refuses the drop, so a refused drop
        // fails the test here.
        assertTrue(Ui.call(() -> table.getTransferHandler().importData(table, t)));
    }

    /**
     * Logs in to a tree holding an entry "files" for an archive of a.txt, docs/ and docs/b.txt,
     * opens it and, unless typed is null, types that password and views the content.
     */
    private ArchiveInfoPanel openStoredArchive(File archive, String password, String typed) throws Exception {
        // A fresh folder per call keeps the two source files of separate calls apart.
        File src = tmp.newFolder();
        ZipVault vault = new ZipVault();
        ProgressDialogPanel progress = new ProgressDialogPanel(null, false);
        // true marks the password as set, the same argument that ArchiveWorker fills from isSet.
        assertNull(vault.createArchive(archive.getPath(), password, true, progress));
        vault.addFile(write(src, "a.txt", "alpha"), "a.txt", progress);
        // A null file with a name ending in "/" adds a folder entry, as ArchiveWorker does for
        // folder rows that have no source.
        vault.addFile(null, "docs/", progress);
        vault.addFile(write(src, "b.txt", "beta"), "docs/b.txt", progress);
        // Closed before the form opens the archive, so the form reads a finished file.
        vault.closeArchive();
        MainNode root = Ui.root();
        ArchiveNode node = Ui.add(root, new ArchiveNode(), "files");
        // The tree entry carries the archive's path and password, which the tests later compare
        // with what the store job writes back.
        node.archiveFile = archive.getPath();
        node.password = password;
        form = Ui.login(tmp.newFile(), "pw", root);
        Ui.treeClick("/Main/files", false);
        // The open frames are keyed by tree path; the wait covers a frame that appears only after
        // the click has returned.
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/files"));
        ArchiveInfoPanel panel = (ArchiveInfoPanel)((JInternalFrame)frames.get("/Main/files")).getContentPane();
        if (typed != null) {
            // The password goes into the field before the view toggle is clicked, so the listing
            // uses it; j20 passes a wrong one here to get the failure.
            Ui.onEdt(() -> ((JPasswordField)Ui.get(panel, "passwordField")).setText(typed));
            Ui.click(panel, "viewContentToggle");
        }
        return panel;
    }

    /** Waits until the listed content is shown and can be extracted. */
    private static JTable shown(ArchiveInfoPanel panel) throws Exception {
        // The toggle's text turns to "Hide Content" once the entries are listed, and this wait
        // relies on that text; j20 waits for "View Content" after hiding.
        Ui.waitFor(() -> "Hide Content".equals(((AbstractButton)Ui.get(panel, "viewContentToggle")).getText()));
        return (JTable)Ui.get(panel, "entryTable");
    }

    @Test
    public void j19StoreFilesWritesEncryptedArchiveAndAddsEntryToTree() throws Exception {
        MainNode root = Ui.root();
        Ui.add(root, new FolderNode(), "Docs");
        form = Ui.login(tmp.newFile("arch.dnx"), "pw", root);
        File src = tmp.newFolder("src");
        write(src, "a.txt", "alpha");
        write(src, "sub/b.txt", "beta");
        File dropped = write(tmp.getRoot(), "c.txt", "gamma");

        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "storeFilesButton")).doClick());
        ArchiveInfoPanel panel = Ui.find(form.getRootPane(), ArchiveInfoPanel.class, null);
        JTable table = (JTable)Ui.get(panel, "entryTable");
        Ui.click(panel, "addFilesButton");
        Ui.choose(src);
        // The added folder gives four rows: src/, src/a.txt, src/sub/ and src/sub/b.txt.
        Ui.waitFor(() -> rows(table).size() == 4);
        drop(table, dropped);
        Ui.click(panel, "newFolderButton");
        // The answer "/empty" becomes the row "empty/": the leading slash is dropped and a
        // trailing one is added.
        Ui.answer(0, "/empty");
        Ui.waitFor(() -> rows(table).contains("empty/"));
        Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "selectAllButton")).doClick());
        // Six rows: the four from the folder, the dropped c.txt and empty/.
        assertEquals(6, table.getSelectedRowCount());
        Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "selectNoneButton")).doClick());
        assertEquals(0, table.getSelectedRowCount());
        Ui.onEdt(() -> {
            int r = row(table, "src/sub/b.txt");
            table.setRowSelectionInterval(r, r);
            ((AbstractButton)Ui.get(panel, "removeButton")).doClick();
        });
        // Removing src/sub/b.txt leaves its folder row src/sub/, so five rows remain.
        assertEquals(Arrays.asList("c.txt", "empty/", "src/", "src/a.txt", "src/sub/"), sorted(rows(table)));

        Ui.click(panel, "addInfoButton");
        // The store with an empty password is declined with answer 1, which leaves the table in
        // place for the second attempt.
        assertEquals("The password used was empty. Do you want to continue?", Ui.answer(1, null));
        JPasswordField password = (JPasswordField)Ui.get(panel, "passwordField");
        Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "generateButton")).doClick());
        // Twelve characters match randLength 12, the value DatabaseJobsTest restores; an echo char
        // of 0 shows the password in clear.
        assertEquals(12, password.getPassword().length);
        assertEquals((char)0, password.getEchoChar());
        Ui.onEdt(() -> password.setText("zip-pw"));
        File archive = new File(tmp.getRoot(), "out.zip");
        Ui.click(panel, "addInfoButton");
        Ui.choose(archive);
        Ui.pickFolder("Main", "Docs");
        Ui.answer(0, "files");
        // ArchiveWorker adds the tree entry through its callback on the event thread after the
        // archive file is replaced, so the test waits for the node.
        Ui.waitFor(() -> Ui.node("/Main/Docs/files") != null);
        ArchiveNode node = (ArchiveNode)Ui.node("/Main/Docs/files").getUserObject();
        assertEquals(archive.getPath(), node.archiveFile);
        assertEquals("zip-pw", node.password);
        // The archive opens with the typed password and holds exactly the five remaining rows,
        // folder entries included.
        assertEquals(Arrays.asList("c.txt", "empty/", "src/", "src/a.txt", "src/sub/"), list(archive, "zip-pw"));
    }

    /**
     * Sorts in place and returns the same list.
     */
    private static List sorted(List l) {
        Collections.sort(l);
        return l;
    }

    @Test
    public void j20ViewContentListsEntriesAndWrongPasswordGivesError() throws Exception {
        File archive = new File(tmp.getRoot(), "v.zip");
        ArchiveInfoPanel panel = openStoredArchive(archive, "zpw", "zpw");
        JTable table = shown(panel);
        assertEquals(Arrays.asList("a.txt", "docs/", "docs/b.txt"), sorted(rows(table)));
        // Choosing the archive file again once the content is hidden keeps the content's height.
        JInternalFrame frame = (JInternalFrame)Ui.get(panel, "internalFrame");
        int height = frame.getHeight();
        Ui.click(panel, "viewContentToggle");
        Ui.waitFor(() -> "View Content".equals(((AbstractButton)Ui.get(panel, "viewContentToggle")).getText()));
        Ui.click(panel, "archiveBrowseButton");
        Ui.choose(archive);
        // Choosing the archive file again empties the table, so the next view lists the entries
        // afresh.
        Ui.waitFor(() -> rows(table).isEmpty());
        Ui.click(panel, "viewContentToggle");
        shown(panel);
        assertEquals(height, frame.getHeight());
        Ui.cleanUp();

        // Opening the same archive with a wrong typed password reports an error and leaves the
        // toggle unselected.
        ArchiveInfoPanel wrong = openStoredArchive(archive, "zpw", "bad");
        assertTrue(Ui.ok().startsWith("Failed to "));
        Ui.waitFor(() -> !((AbstractButton)Ui.get(wrong, "viewContentToggle")).isSelected());
    }

    @Test
    public void j21ExtractSelectedOrAllEntriesIntoChosenFolder() throws Exception {
        ArchiveInfoPanel panel = openStoredArchive(new File(tmp.getRoot(), "x.zip"), "zpw", "zpw");
        JTable table = shown(panel);
        File one = tmp.newFolder("one");
        Ui.onEdt(() -> table.setRowSelectionInterval(row(table, "docs/b.txt"), row(table, "docs/b.txt")));
        Ui.click(panel, "extractButton");
        Ui.choose(one);
        File b = new File(one, "docs/b.txt");
        // Extraction runs on the worker's thread, so the test waits for the file; 4 is the byte
        // length of "beta".
        Ui.waitFor(() -> b.exists() && b.length() == 4);
        assertFalse(new File(one, "a.txt").exists());

        File all = tmp.newFolder("all");
        // With no row selected ArchiveWorker passes null names, so every entry is extracted; 5 is
        // the byte length of "alpha".
        Ui.onEdt(table::clearSelection);
        Ui.click(panel, "extractButton");
        Ui.choose(all);
        File a = new File(all, "a.txt");
        Ui.waitFor(() -> a.exists() && a.length() == 5 && new File(all, "docs/b.txt").length() == 4);
        assertEquals("alpha", new String(Files.readAllBytes(a.toPath())));
    }

    /**
     * The archive is first stored from a form that never listed its content, which gives a message
     * and leaves the file unchanged. After listing it, the table keeps docs/ and docs/b.txt with
     * empty sources, so ArchiveWorker adds docs/ as a folder and copies docs/b.txt out of the old
     * archive with the old password; new.txt is added from the dropped file, a.txt is gone and the
     * new password encrypts the result.
     */
    @Test
    public void j22UpdateKeepsEntriesAddsNewDropsRemovedAndTakesNewPassword() throws Exception {
        File archive = new File(tmp.getRoot(), "u.zip");
        ArchiveInfoPanel unviewed = openStoredArchive(archive, "old-pw", null);
        Ui.click(unviewed, "addInfoButton");
        assertEquals("There is no file in the archive to store.", Ui.ok());
        assertEquals(Arrays.asList("a.txt", "docs/", "docs/b.txt"), list(archive, "old-pw"));
        Ui.cleanUp();

        ArchiveInfoPanel panel = openStoredArchive(archive, "old-pw", "old-pw");
        JTable table = shown(panel);
        drop(table, write(tmp.getRoot(), "new.txt", "fresh"));
        Ui.onEdt(() -> {
            table.setRowSelectionInterval(row(table, "a.txt"), row(table, "a.txt"));
            ((AbstractButton)Ui.get(panel, "removeButton")).doClick();
            ((JPasswordField)Ui.get(panel, "passwordField")).setText("new-pw");
        });
        Ui.click(panel, "addInfoButton");
        ArchiveNode node = (ArchiveNode)Ui.node("/Main/files").getUserObject();
        // The node takes the new password in the callback that runs after the store, hence the
        // wait.
        Ui.waitFor(() -> "new-pw".equals(node.password));
        assertEquals(Arrays.asList("docs/", "docs/b.txt", "new.txt"), list(archive, "new-pw"));
        File out = tmp.newFolder("out");
        // null names extract everything, which proves that the copied entry kept its content under
        // the new password.
        assertNull(new ZipVault().extractArchive(archive.getPath(), out.getPath(), "new-pw", true,
                new ProgressDialogPanel(null, false), null));
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "docs/b.txt").toPath())));
        assertEquals("fresh", new String(Files.readAllBytes(new File(out, "new.txt").toPath())));
    }
}
