/*
 * Builds small zip files in a temporary folder and runs them through the vault's extract and store
 * methods, checking returned error text and the files left on disk. The extract helper feeds each
 * archive to a fresh vault with a progress panel and returns its error message, or null. The
 * overwrite test changes a flag on the shared settings instance and sets it back to true in a
 * finally block, so other tests keep seeing that value.
 */
package com.dorrinix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrinix.form.ProgressDialogPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Extraction rules of the archives: the output folder is never left and existing files are kept
 * unless overwriting is allowed.
 */
public class ZipVaultTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each entry's content is "data of " plus its name, so a read-back shows which entry wrote a
     * file.
     */
    private File zip(String... names) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    private String extract(File zip, File out) {
        return new ZipVault().extractArchive(zip.getPath(), out.getPath(), "", false, new ProgressDialogPanel(null, false), null);
    }

    @Test
    public void entryNamingAPlaceOutsideTheOutputFolderIsNotWritten() throws Exception {
        File out = tmp.newFolder("out");
        // The output folder is tmp/out, so "../evil.txt" points at tmp/evil.txt; that entry is
        // reported and skipped while ok.txt is still extracted.
        String error = extract(zip("../evil.txt", "ok.txt"), out);
        assertTrue(error.contains("\"../evil.txt\" was not written"));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertEquals("data of ok.txt", new String(Files.readAllBytes(new File(out, "ok.txt").toPath())));
    }

    @Test
    public void folderThatCannotBeStoredGivesAnErrorMessage() throws Exception {
        ZipVault vault = new ZipVault();
        ProgressDialogPanel progress = new ProgressDialogPanel(null, false);
        vault.createArchive(tmp.newFile().getPath(), "", false, progress);
        // The first store of the folder succeeds; storing the same folder again fails, and the
        // message shows the name with a trailing slash.
        assertEquals(null, vault.addFile(null, "docs", progress));
        assertEquals("Failed to store file/folder \"docs/\".", vault.addFile(null, "docs", progress));
        vault.closeArchive();
    }

    @Test
    public void existingFileIsKeptWhenOverrideIsOffAndReplacedWhenOn() throws Exception {
        File out = tmp.newFolder("out");
        File existing = new File(out, "ok.txt");
        Files.write(existing.toPath(), "old".getBytes());
        File zip = zip("ok.txt");
        AppSettings settings = AppSettings.getInstance();
        try {
            settings.extractOverwrite = false;
            // With overwriting off, the existing file is reported as not written and keeps its old
            // bytes.
            assertTrue(extract(zip, out).contains("\"ok.txt\" was not written"));
            assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
        } finally {
            settings.extractOverwrite = true;
        }
        // With overwriting back on, extraction returns no error and the file now holds the
        // archive's bytes.
        assertEquals(null, extract(zip, out));
        assertEquals("data of ok.txt", new String(Files.readAllBytes(existing.toPath())));
    }
}
