/*
 * Checks the calls a browser extension makes on MainForm: showing the wallet, capturing a form,
 * filling it back and listing a path's children. Each login builds Main with a folder web, a
 * password entry mail and an archive box, and sets capturedPath to /Main/web so that captures land
 * in that folder. The calls hand their results back through one-element arrays; in these tests 1
 * means done or found and 0 means not found. cleanUp clears capturedPath because
 * AppSettings.getInstance returns settings that every test shares.
 */
package com.dorrinix.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrinix.model.AppSettings;
import com.dorrinix.model.ArchiveNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.FormField;
import com.dorrinix.model.FormNode;
import com.dorrinix.model.MainNode;
import com.dorrinix.model.PasswordEntry;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs the Firefox extension drives through MainForm's interface functions: J29 to J32.
 */
public class BrowserExtensionTest {
    private static final String ADDRESS = "http://www.example.com/login.php";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        AppSettings.getInstance().capturedPath = "";
        Ui.cleanUp();
    }

    /**
     * Database file of the last login, which j30 reloads to see what a capture saved.
     */
    private File file;

    /** Logs in to Main { web, mail (password), box (archive) } with the captured-form folder /Main/web. */
    private MainForm login() throws Exception {
        MainNode root = Ui.root();
        Ui.add(root, new FolderNode(), "web");
        Ui.add(root, new PasswordEntry(), "mail");
        Ui.add(root, new ArchiveNode(), "box");
        AppSettings.getInstance().capturedPath = "/Main/web";
        file = tmp.newFile();
        return Ui.login(file, "pw", root);
    }

    /**
     * Adds the field user and then the field password, so index 1 is the password field; the new
     * form's path comes back in id[0].
     */
    private static String capture(MainForm wallet, String address, String name) {
        Object[] id = new Object[1];
        assertEquals(1, wallet.addForm(null, address, id));
        String form = (String)id[0];
        assertEquals(1, wallet.setFormAttribute(form, "Name", name));
        assertEquals(1, wallet.setFormAttribute(form, "Action", "/do-login"));
        assertEquals(1, wallet.setFormAttribute(form, "Method", "post"));
        assertEquals(1, wallet.addFormField(form, "user", "u1", "text", "carol"));
        assertEquals(1, wallet.addFormField(form, "password", "p1", "password", "s3cret"));
        return form;
    }

    @Test
    public void j29WalletShownAndHiddenAndLoggedInOnlyAfterLogin() throws Exception {
        MainForm wallet = Ui.wallet();
        // getInstance(false) returns the same window that the tests drive.
        assertSame(wallet, MainForm.getInstance(false));
        // isLogin gives 0 before a database is opened and 1 after.
        assertEquals(0, wallet.isLogin());
        Ui.onEdt(() -> wallet.showApp(false));
        assertFalse(wallet.isVisible());
        Ui.onEdt(() -> wallet.showApp(true));
        assertTrue(wallet.isVisible());
        login();
        assertEquals(1, wallet.isLogin());
    }

    @Test
    public void j30CaptureSavesFormUnderCapturedFolderWithLabelFromAddress() throws Exception {
        MainForm wallet = login();
        String form = capture(wallet, ADDRESS, "loginForm");
        // The label comes from the address: the http and www prefix and the .php ending are
        // dropped, and the remaining slash becomes an underscore.
        assertEquals("/Main/web/example.com_login", form);
        Ui.cleanUp();
        EncryptedDataFile data = EncryptedDataFile.getInstance();
        data.password = "pw";
        // The capture has already written the file, so loading it with the login password finds
        // the form without any save being clicked.
        assertNull(data.load(file.getPath()));
        FormNode saved = (FormNode)data.rootGroup.findChild("web").findChild("example.com_login");
        // reset leaves the shared data file empty for later tests once the saved node has been
        // read.
        data.reset();
        // Action is stored as given, not resolved against the address.
        assertEquals(ADDRESS + "|loginForm|/do-login|post", saved.address + "|" + saved.name + "|" + saved.action + "|" + saved.method);
        FormField pass = saved.getField(1);
        assertEquals("password|p1|password|s3cret", pass.name + "|" + pass.id + "|" + pass.type + "|" + pass.value);
    }

    @Test
    public void j31FillBackReturnsTheStoredValues() throws Exception {
        MainForm wallet = login();
        String form = capture(wallet, ADDRESS, "loginForm");
        Object[] location = new Object[1];
        assertEquals(1, wallet.getForm(null, "loginForm", ADDRESS, location));
        assertEquals(form, location[0]);
        assertEquals(2, wallet.getFormFieldCount(form));
        Object[] name = new Object[1];
        Object[] id = new Object[1];
        Object[] type = new Object[1];
        Object[] value = new Object[1];
        assertEquals(1, wallet.getFormField(form, 1, name, id, type, value));
        assertArrayEquals(new Object[] {"password", "p1", "password", "s3cret"}, new Object[] {name[0], id[0], type[0], value[0]});
        assertEquals(1, wallet.getFormFieldByName(form, "user", id, type, value));
        assertEquals("u1|carol", id[0] + "|" + value[0]);
        // "P1" finds the field whose id is "p1", and "name" finds the attribute set as "Name", so
        // both lookups ignore case.
        assertEquals(1, wallet.getFormFieldById(form, "P1", name, type, value));
        assertEquals("password|s3cret", name[0] + "|" + value[0]);
        assertEquals(1, wallet.getFormAttribute(form, "name", value));
        assertEquals("loginForm", value[0]);
        // An unknown attribute returns 0 and puts "" into value[0] in place of the earlier
        // "loginForm".
        assertEquals(0, wallet.getFormAttribute(form, "colour", value));
        assertEquals("", value[0]);
        Object[] answer = new Object[1];
        assertEquals(1, wallet.guessFormFieldValue(ADDRESS, "loginForm", "user", "u1", "text", answer));
        assertEquals("carol", answer[0]);
        // guessForm also reports 1 when it is given the captured folder, the address, the action
        // and a name that differs from the form's.
        assertEquals(1, wallet.guessForm("/Main/web", ADDRESS, "/do-login", "Login", location));
    }

    @Test
    public void j32ChildrenOfAPathWithNamesAndTypeCodes() throws Exception {
        MainForm wallet = login();
        capture(wallet, ADDRESS, "loginForm");
        // /Main lists its three children in the order they were added; a password entry has none.
        assertEquals(3, wallet.getChildCount("/Main"));
        assertEquals(1, wallet.getChildCount("/Main/web"));
        assertEquals(0, wallet.getChildCount("/Main/mail"));
        String[] names = new String[3];
        int[] types = new int[3];
        for (int i = 0; i < 3; i++) {
            Object[] name = new Object[1];
            int[] type = new int[1];
            assertEquals(1, wallet.getChildItem("/Main", i, name, type));
            names[i] = (String)name[0];
            types[i] = type[0];
        }
        assertArrayEquals(new String[] {"web", "mail", "box"}, names);
        // Type codes: 1 for a folder, 3 for a password entry, -1 for an archive, and 2 for a
        // captured form.
        assertArrayEquals(new int[] {1, 3, -1}, types);
        Object[] name = new Object[1];
        int[] type = new int[1];
        assertEquals(1, wallet.getChildItem("/Main/web", 0, name, type));
        assertEquals("example.com_login|2", name[0] + "|" + type[0]);
        // Index 3 lies past the last child and returns 0.
        assertEquals(0, wallet.getChildItem("/Main", 3, name, type));
    }

    @Test
    public void addFormNumbersClashingLabelsAndFallsBackToMain() throws Exception {
        MainForm wallet = login();
        capture(wallet, ADDRESS, "first");
        // A second capture of the same address gets the suffix _1.
        assertEquals("/Main/web/example.com_login_1", capture(wallet, ADDRESS, "second"));
        // With capturedPath naming a folder that does not exist, the capture lands directly under
        // /Main; an https address keeps its scheme, each slash turns into an underscore and the
        // .html ending is dropped.
        AppSettings.getInstance().capturedPath = "/Main/missing";
        Object[] id = new Object[1];
        assertEquals(1, wallet.addForm(null, "https://shop.example.org/a/b.html", id));
        assertEquals("/Main/https:__shop.example.org_a_b", id[0]);
    }

    @Test
    public void getFormMatchesAddressAndNameAlsoInFoldersAfterOtherItems() throws Exception {
        MainForm wallet = login();
        capture(wallet, ADDRESS, "first");
        capture(wallet, ADDRESS, "second");
        Object[] location = new Object[1];
        // Name and address both match regardless of case.
        assertEquals(1, wallet.getForm(null, "FIRST", ADDRESS.toUpperCase(), location));
        assertEquals("/Main/web/example.com_login", location[0]);
        // A null name matches on the address alone and yields the later capture, _1.
        assertEquals(1, wallet.getForm(null, null, ADDRESS, location));
        assertEquals("/Main/web/example.com_login_1", location[0]);
        assertEquals(0, wallet.getForm(null, "third", ADDRESS, location));

        // After a new login the tree lists folders first, while the data keeps web after mail.
        MainNode root = Ui.root();
        Ui.add(root, new PasswordEntry(), "mail");
        FolderNode web = Ui.add(root, new FolderNode(), "web");
        Ui.add(web, new FormNode(), "site").address = ADDRESS;
        Ui.cleanUp();
        Ui.login(tmp.newFile(), "pw", root);
        // Starting at /Main, the search still reaches the form inside web, which comes after a
        // password entry in the data.
        assertEquals(1, wallet.getForm("/Main", null, ADDRESS, location));
        assertEquals("/Main/web/site", location[0]);
    }

    @Test
    public void bestMatchesOfFieldNameAndGuessedValue() throws Exception {
        MainForm wallet = login();
        String form = capture(wallet, ADDRESS, "loginForm");
        wallet.addFormField(form, "username", "u2", "text", "dave");
        Object[] id = new Object[1];
        Object[] type = new Object[1];
        Object[] value = new Object[1];
        // "usernam" is closest to the field "username", so that later field's value comes back
        // rather than that of "user".
        assertEquals(1, wallet.getFormFieldByName(form, "usernam", id, type, value));
        assertEquals("dave", value[0]);
        // An empty name matches nothing.
        assertEquals(0, wallet.getFormFieldByName(form, "", id, type, value));
        Object[] answer = new Object[1];
        assertEquals(1, wallet.guessFormFieldValue(ADDRESS, "loginForm", "password", "p1", "password", answer));
        assertEquals("s3cret", answer[0]);
    }
}
