/*
 * Writes node trees to temporary files through the shared database singleton and reads them back,
 * checking that every field comes back unchanged and that bad passwords and the older file layout
 * are handled. The save and load helpers reset the singleton around each step, so what a test
 * reads back can only come from the file. The singleton is also reset after each test so its state
 * does not carry over.
 */
package com.dorrinix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database file the jobs rest on: every node kind survives save and load, and the file's
 * error paths.
 */
public class EncryptedDataFileTest {
    /**
     * Holds markup-special characters, both quote kinds, tab, line feed, carriage return and
     * non-ASCII letters, so one value exercises every kind of escaping the file format needs.
     */
    private static final String ODD = "a<b>&\"c'\td\ne\r\u00e9\u20ac/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single shared instance, which is why each helper and the after-test hook reset it.
     */
    private final EncryptedDataFile data = EncryptedDataFile.getInstance();

    @After
    public void reset() {
        data.reset();
    }

    /**
     * Returns the save error message, or null on success; the final reset empties memory so a
     * later load cannot pass by reading what was just set here.
     */
    private String save(File file, String password, MainNode root) {
        data.reset();
        data.fileName = file.getPath();
        data.password = password;
        data.rootGroup = root;
        String error = data.saveData(true);
        data.reset();
        return error;
    }

    /**
     * The password has to be set before loading, because the file is decrypted with it; returns an
     * error message, or null on success.
     */
    private String load(File file, String password) {
        data.reset();
        data.password = password;
        return data.load(file.getPath());
    }

    @Test
    public void everyNodeKindAndCharactersNeedingEscapesSurviveSaveAndLoad() throws Exception {
        MainNode root = new MainNode();
        root.setLabel("Main");
        FolderNode folder = new FolderNode();
        folder.setLabel("F " + ODD);
        folder.icon = "f.png";
        folder.open = false;
        root.addChild(folder);
        PasswordEntry entry = new PasswordEntry();
        entry.setLabel("mail");
        entry.userName = ODD;
        entry.password = ODD;
        entry.comment = ODD;
        folder.addChild(entry);
        FormNode form = new FormNode();
        form.setLabel("form");
        form.name = "n";
        form.address = ODD;
        form.id = "i";
        form.method = "post";
        form.action = "/a?x=1&y=2";
        form.comment = "c";
        FormField field = new FormField();
        field.name = "user";
        field.id = "u";
        field.type = "text";
        field.value = ODD;
        form.addField(field);
        root.addChild(form);
        ArchiveNode archive = new ArchiveNode();
        archive.setLabel("zip");
        archive.archiveFile = "/tmp/x y.zip";
        archive.password = ODD;
        root.addChild(archive);

        File file = tmp.newFile();
        assertNull(save(file, "pw", root));
        assertNull(load(file, "pw"));
        FolderNode f = (FolderNode)data.rootGroup.getChild(0);
        assertEquals("F " + ODD, f.getLabel());
        assertEquals("f.png", f.icon);
        assertFalse(f.open);
        PasswordEntry e = (PasswordEntry)f.getChild(0);
        // Joining the three fields compares them in one assertion; a mix-up between fields would
        // change the joined text.
        assertEquals(ODD + ODD + ODD, e.userName + e.password + e.comment);
        FormNode g = (FormNode)data.rootGroup.getChild(1);
        // Checks every form attribute at once, including an action whose ampersand and query text
        // must survive escaping.
        assertEquals("n|" + ODD + "|i|post|/a?x=1&y=2|c", g.name + "|" + g.address + "|" + g.id + "|" + g.method + "|" + g.action + "|" + g.comment);
        assertEquals(ODD, g.getField(0).value);
        assertEquals("user|u|text", g.getField(0).name + "|" + g.getField(0).id + "|" + g.getField(0).type);
        ArchiveNode a = (ArchiveNode)data.rootGroup.getChild(2);
        assertEquals("zip|/tmp/x y.zip|" + ODD, a.getLabel() + "|" + a.archiveFile + "|" + a.password);
        assertEquals(4, a.type);
    }

    @Test
    public void wrongPasswordAndEmptyPasswordAreRefused() throws Exception {
        File file = tmp.newFile();
        MainNode root = new MainNode();
        // A password of only a space is refused before anything is written, so the file stays at
        // zero bytes.
        assertEquals("The password must be set before the database can be saved.", save(file, " ", root));
        assertEquals(0, file.length());
        assertNull(save(file, "right", root));
        // Only the start is compared, as the message may carry more detail after this sentence.
        assertTrue(load(file, "wrong").startsWith("Failed to read data file.  Please check the password."));
        assertNull(load(file, "right"));
    }

    @Test
    public void oldFormatFileIsImportedIntoMain() throws Exception {
        File file = tmp.newFile();
        data.fileName = file.getPath();
        data.password = "pw";
        // The private writer is called by reflection to put raw XML into the file, encrypted with
        // the password set above, skipping the current tree serialisation.
        Method write = EncryptedDataFile.class.getDeclaredMethod("writeEncrypted", String.class);
        write.setAccessible(true);
        assertEquals(Boolean.TRUE, write.invoke(data, "<?xml version='1.0'?><Main>"
                + "<Entry><UserName>bob</UserName><Password>s</Password><Label>web/mail</Label><Comment>c</Comment></Entry>"
                + "<Entry><UserName>amy</UserName><Password>t</Password><Label>bank</Label><Comment></Comment></Entry>"
                + "</Main>"));
        // Clears fileName and password so the load below works only from what is on disk.
        data.reset();
        assertNull(load(file, "pw"));
        assertEquals("Main", data.rootGroup.getLabel());
        assertEquals(2, data.rootGroup.getChildCount());
        PasswordEntry first = (PasswordEntry)data.rootGroup.getChild(0);
        // The slash in the old label comes back as an underscore in the imported entry.
        assertEquals("web_mail|bob|s|c", first.getLabel() + "|" + first.userName + "|" + first.password + "|" + first.comment);
        assertEquals("bank", data.rootGroup.getChild(1).getLabel());
    }
}
