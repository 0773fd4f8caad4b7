/*
 * Covers the Login and Miscellaneous tabs and the database file: creating, opening, saving and
 * re-encrypting it, the list of recent files, logout and window close, the settings, help and the
 * Firefox plugin pointer. Results are checked on disk where possible: load decrypts a file through
 * the shared EncryptedDataFile and savedSettings reads the settings file AppSettings writes.
 * Because both are shared instances, a test that changes them sets them back, as j26 does in its
 * finally block. The Wallet tab's enabled state is the sign of being logged in throughout.
 */
package com.dorrinix.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrinix.model.AppSettings;
import com.dorrinix.model.DorriNixLib;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.MainNode;
import com.dorrinix.model.PasswordEntry;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Login and Miscellaneous tabs and of the database file: J1 to J6 and J24 to J28.
 */
public class DatabaseJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void cleanUp() throws Exception {
        Ui.cleanUp();
    }

    /**
     * Tab 0 is Login, 1 is Wallet and 2 is Miscellaneous, as j1 checks.
     */
    private static JTabbedPane tabs(MainForm form) throws Exception {
        return (JTabbedPane)Ui.get(form, "tabbedPane");
    }

    /** Loads the file with the password into the data file, returns the error or null. */
    private static String load(File file, String password) {
        EncryptedDataFile data = EncryptedDataFile.getInstance();
        data.reset();
        data.password = password;
        String error = data.load(file.getPath());
        data.reset();
        return error;
    }

    /**
     * Keys seen here include file0 for the newest recent file, AppWidth, AppHeight, RandLength and
     * ExtractOverwrite.
     */
    private static Properties savedSettings() throws Exception {
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(AppSettings.resolvePath("/settings.conf"))) {
            saved.load(in);
        }
        return saved;
    }

    /**
     * A tree with one folder lets a test tell a kept tree from a new, empty one.
     */
    private static MainNode treeWithFolder(String label) {
        MainNode root = Ui.root();
        Ui.add(root, new FolderNode(), label);
        return root;
    }

    @Test
    public void j1StartShowsLoginWithWalletDisabledAndRunsUnlicensed() throws Exception {
        MainForm form = Ui.wallet();
        // Before any login the wallet tab is disabled, no register.sw exists and the license check
        // fails.
        assertEquals("DorriNix", form.getTitle());
        JTabbedPane tabs = tabs(form);
        assertEquals("Login", tabs.getTitleAt(0));
        assertEquals("Wallet", tabs.getTitleAt(1));
        assertEquals("Miscellaneous", tabs.getTitleAt(2));
        assertFalse(tabs.isEnabledAt(1));
        assertFalse(new File(AppSettings.resolvePath("/register.sw")).exists());
        assertFalse(new DorriNixLib().isLicenseValid());
    }

    @Test
    public void j2CreateNewDatabaseWritesEmptyPasswordFileAndLogsIn() throws Exception {
        MainForm form = Ui.wallet();
        File file = new File(tmp.getRoot(), "new.dnx");
        Ui.click(form, "createDatabaseButton");
        Ui.choose(file);
        Ui.waitFor(() -> tabs(form).isEnabledAt(1));
        MainNode root = (MainNode)((DefaultMutableTreeNode)Ui.tree().getModel().getRoot()).getUserObject();
        assertEquals("Main", root.getLabel());
        // A new database starts with only the root Main.
        assertEquals(0, root.getChildCount());
        Ui.cleanUp();
        // The new file opens with an empty password.
        assertNull(load(file, ""));
    }

    @Test
    public void j2OverwritingAnExistingFileAsksAndStartsAnEmptyTree() throws Exception {
        MainForm form = Ui.login(tmp.newFile("old.dnx"), "pw", treeWithFolder("Kept"));
        Ui.cleanUp();
        File existing = tmp.newFile("existing.dnx");
        Ui.click(form, "createDatabaseButton");
        Ui.choose(existing);
        // Answering NO to the overwrite question cancels, so the create is repeated and then
        // confirmed with YES.
        assertTrue(Ui.answer(JOptionPane.NO_OPTION, null).startsWith("The file already exist."));
        Ui.click(form, "createDatabaseButton");
        Ui.choose(existing);
        Ui.answer(JOptionPane.YES_OPTION, null);
        Ui.waitFor(() -> tabs(form).isEnabledAt(1));
        // The overwritten file starts empty even though the previous login had the folder Kept.
        assertEquals(0, ((DefaultMutableTreeNode)Ui.tree().getModel().getRoot()).getChildCount());
    }

    @Test
    public void j3LoginRebuildsTreeWithOpenStateAndRefusesWrongPasswordAndNoFile() throws Exception {
        MainNode root = Ui.root();
        FolderNode open = Ui.add(root, new FolderNode(), "Open");
        FolderNode closed = Ui.add(root, new FolderNode(), "Closed");
        closed.open = false;
        Ui.add(closed, new FolderNode(), "Inner");
        Ui.add(open, new PasswordEntry(), "mail");
        File file = tmp.newFile("db.dnx");
        MainForm form = Ui.login(file, "secret", root);
        JTree tree = Ui.tree();
        // Each folder's open flag decides whether it is expanded after login.
        assertTrue(Ui.call(() -> tree.isExpanded(new TreePath(Ui.node("/Main/Open").getPath()))));
        assertFalse(Ui.call(() -> tree.isExpanded(new TreePath(Ui.node("/Main/Closed").getPath()))));
        // A collapsed folder still has its child in the tree model.
        assertEquals(1, Ui.node("/Main/Closed").getChildCount());
        Ui.cleanUp();

        Ui.loginWith(file.getPath(), "wrong");
        // A wrong password and an empty path each give a message, and the wallet tab stays
        // disabled.
        assertTrue(Ui.ok().startsWith("Failed to read data file.  Please check the password."));
        Ui.loginWith("", "secret");
        assertEquals("Please select a file to open.", Ui.ok());
        assertFalse(tabs(form).isEnabledAt(1));
    }

    @Test
    public void j4RecentDatabasesNewestFirstWithoutDuplicatesClearedByButton() throws Exception {
        File a = tmp.newFile("a.dnx");
        File b = tmp.newFile("b.dnx");
        MainForm form = Ui.login(a, "pw", Ui.root());
        Ui.cleanUp();
        Ui.login(b, "pw", Ui.root());
        Ui.cleanUp();
        Ui.login(a, "pw", Ui.root());
        Ui.cleanUp();
        JComboBox files = (JComboBox)Ui.get(form, "fileComboBox");
        // Logging in to a, b and then a again puts a first and b second, and a appears only once.
        assertEquals(a.getPath(), files.getItemAt(0));
        assertEquals(b.getPath(), files.getItemAt(1));
        // A third item, left from other runs, is allowed as long as it is not a again.
        assertTrue(files.getItemCount() < 3 || !a.getPath().equals(files.getItemAt(2)));
        Properties saved = savedSettings();
        // file0 in the settings file holds the newest entry.
        assertEquals(a.getPath(), saved.getProperty("file0"));

        Ui.onEdt(() -> tabs(form).setSelectedIndex(2));
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "clearHistoryButton")).doClick());
        // Clearing the history empties both the combo box and the recent files kept in
        // AppSettings.
        assertEquals(0, files.getItemCount());
        assertEquals(0, AppSettings.getInstance().getRecentFileCount());
    }

    @Test
    public void j5SaveRewritesFileAndRefusesEmptyPassword() throws Exception {
        File file = tmp.newFile("save.dnx");
        MainForm form = Ui.login(file, "pw", Ui.root());
        // The folder is added to the shared data directly, so the save button is what writes it.
        Ui.add(EncryptedDataFile.getInstance().rootGroup, new FolderNode(), "Added");
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "saveButton")).doClick());
        Ui.cleanUp();
        EncryptedDataFile data = EncryptedDataFile.getInstance();
        data.password = "pw";
        assertNull(data.load(file.getPath()));
        // The reloaded file holds the added folder as the first child of the root.
        assertEquals("Added", data.rootGroup.getChild(0).getLabel());
        data.reset();

        Ui.login(tmp.newFile("empty.dnx"), "", Ui.root());
        Ui.click(form, "saveButton");
        // A database opened with an empty password refuses to save.
        assertEquals("The password must be set before the database can be saved.", Ui.ok());
    }

    /**
     * Fills the old password and the new one twice, then presses OK; the caller checks the message
     * that follows.
     */
    private static void changePassword(MainForm form, String old, String pw1, String pw2) throws Exception {
        Ui.click(form, "changePasswordButton");
        ChangePasswordPanel panel = Ui.find(Ui.dialog(ChangePasswordPanel.class), ChangePasswordPanel.class, null);
        Ui.onEdt(() -> {
            ((JPasswordField)Ui.get(panel, "oldPasswordField")).setText(old);
            ((JPasswordField)Ui.get(panel, "newPasswordField")).setText(pw1);
            ((JPasswordField)Ui.get(panel, "confirmPasswordField")).setText(pw2);
        });
        Ui.click(panel, "okButton");
    }

    @Test
    public void j6ChangePasswordChecksOldAndTypedTwiceThenFileOpensWithNewOnly() throws Exception {
        File file = tmp.newFile("pw.dnx");
        MainForm form = Ui.login(file, "old", treeWithFolder("F"));
        changePassword(form, "bad", "new", "new");
        assertEquals("The old password is wrong.", Ui.ok());
        changePassword(form, "old", "new", "other");
        assertEquals("The two new passwords are not the same.", Ui.ok());
        // After the mismatch the dialog is still open, so only the confirmation is corrected and
        // OK pressed again.
        ChangePasswordPanel panel = Ui.find(Ui.dialog(ChangePasswordPanel.class), ChangePasswordPanel.class, null);
        Ui.onEdt(() -> ((JPasswordField)Ui.get(panel, "confirmPasswordField")).setText("new"));
        Ui.click(panel, "okButton");
        // The test waits until the shared data file holds the new password.
        Ui.waitFor(() -> "new".equals(EncryptedDataFile.getInstance().password));
        // A save that fails, here for an empty new password, is reported and the changes stay unsaved.
        EncryptedDataFile.getInstance().modified = true;
        changePassword(form, "new", "", "");
        assertEquals("The password must be set before the database can be saved.", Ui.ok());
        assertTrue(EncryptedDataFile.getInstance().modified);
        Ui.cleanUp();
        // The saved file no longer opens with the old password, only with the new one.
        assertTrue(load(file, "old") != null);
        assertNull(load(file, "new"));
    }

    @Test
    public void j24LogoutAsksToSaveClearsClipboardAndClosesForms() throws Exception {
        MainNode root = Ui.root();
        Ui.add(root, new PasswordEntry(), "mail");
        File file = tmp.newFile("out.dnx");
        MainForm form = Ui.login(file, "pw", root);
        Ui.treeClick("/Main/mail", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.size() == 1);
        // The copied text is what logout must clear from the clipboard.
        form.copyToClipboard("secret");
        EncryptedDataFile.getInstance().modified = true;

        Ui.click(form, "logoutButton");
        // CANCEL on the save question keeps the session: the wallet tab stays enabled.
        assertEquals("The data was changed, do you want to save?", Ui.answer(JOptionPane.CANCEL_OPTION, null));
        assertTrue(tabs(form).isEnabledAt(1));
        Ui.click(form, "logoutButton");
        Ui.answer(JOptionPane.NO_OPTION, null);
        // Answering NO logs out without saving, closes the open frames and selects the Login tab.
        Ui.waitFor(() -> !tabs(form).isEnabledAt(1) && tabs(form).getSelectedIndex() == 0);
        assertEquals(0, frames.size());
        // The system clipboard holds an empty string afterwards, not the copied text.
        assertEquals("", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void j25CloseSavesWindowSizeAsksToSaveAndHides() throws Exception {
        MainForm form = Ui.login(tmp.newFile("exit.dnx"), "pw", Ui.root());
        Ui.onEdt(() -> form.setSize(900, 650));
        EncryptedDataFile.getInstance().modified = true;
        // Posted with invokeLater so the test thread goes on to answer the save question that the
        // close raises.
        javax.swing.SwingUtilities.invokeLater(() -> form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING)));
        assertEquals("The data was changed, do you want to save?", Ui.answer(JOptionPane.NO_OPTION, null));
        Ui.waitFor(() -> !form.isVisible());
        Properties saved = savedSettings();
        // The window size set before closing, 900 by 650, is written to the settings file even
        // though the data was not saved.
        assertEquals("900", saved.getProperty("AppWidth"));
        assertEquals("650", saved.getProperty("AppHeight"));
    }

    @Test
    public void j26SettingsApplyWithLimitsResetAndKeptInSettingsFile() throws Exception {
        MainForm form = Ui.wallet();
        AppSettings settings = AppSettings.getInstance();
        JTextField chars = (JTextField)Ui.get(form, "randomCharsField");
        JTextField length = (JTextField)Ui.get(form, "randomLengthField");
        try {
            Ui.onEdt(() -> {
                chars.setText("abcdefghijklmnopqrst");
                length.setText("8");
            });
            Ui.click(form, "applyButton");
            // The first text has 20 letters, a to t, and is refused; the next adds u for 21
            // letters and passes that check.
            assertEquals("There must at least be 20 or more random characters.", Ui.ok());
            Ui.onEdt(() -> {
                chars.setText("abcdefghijklmnopqrstu");
                length.setText("4");
            });
            Ui.click(form, "applyButton");
            // A length of 4 is below the minimum of 5.
            assertEquals("Random character length must be at least 5.", Ui.ok());
            Ui.onEdt(() -> {
                length.setText("8");
                ((JCheckBox)Ui.get(form, "upperLowerCheckBox")).setSelected(true);
                ((JCheckBox)Ui.get(form, "overrideFileCheckBox")).setSelected(false);
                ((JTextField)Ui.get(form, "captureFolderField")).setText(" /Main/web ");
                ((JComboBox)Ui.get(form, "themeComboBox")).setSelectedIndex(1);
            });
            Ui.click(form, "applyButton");
            // Choosing theme index 1 brings a message that the theme will change later.
            assertTrue(Ui.ok().startsWith("The theme will be updated"));
            assertEquals("abcdefghijklmnopqrstu", settings.randChars);
            assertEquals(8, settings.randLength);
            assertTrue(settings.randBothCase);
            assertFalse(settings.extractOverwrite);
            // Spaces around the capture folder are trimmed.
            assertEquals("/Main/web", settings.getCapturedPath());
            assertEquals(1, settings.getLookFeel());

            Ui.onEdt(() -> length.setText("99"));
            Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "resetSettingsButton")).doClick());
            // Reset brings back the applied 8 in place of the typed 99, so it reads the field from
            // the settings rather than from the built-in values.
            assertEquals("8", length.getText());

            javax.swing.SwingUtilities.invokeLater(() -> form.dispatchEvent(new WindowEvent(form, WindowEvent.WINDOW_CLOSING)));
            Ui.waitFor(() -> !form.isVisible());
            Properties saved = savedSettings();
            assertEquals("8", saved.getProperty("RandLength"));
            // Closing the window writes the applied values to the settings file.
            assertEquals("false", saved.getProperty("ExtractOverwrite"));
        } finally {
            // Restores the values that other tests depend on, such as the length 12 that
            // ArchiveJobsTest checks, and saves them so the settings file matches.
            settings.randChars = "abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()";
            settings.randLength = 12;
            settings.randBothCase = false;
            settings.extractOverwrite = true;
            settings.capturedPath = "";
            settings.lookFeel = 0;
            settings.saveSettings();
            Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "resetSettingsButton")).doClick());
        }
    }

    @Test
    public void j27HelpHintsReadmeAndAbout() throws Exception {
        MainForm form = Ui.wallet();
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "loginHelpButton")).doClick());
        MessagePanel help = (MessagePanel)Ui.get(form, "helpPanel");
        JTextArea helpText = (JTextArea)Ui.get(help, "textArea");
        assertTrue(((JDialog)Ui.get(form, "helpDialog")).isVisible());
        AbstractButton login = (AbstractButton)Ui.get(form, "loginButton");
        // Dispatching MOUSE_ENTERED on the login button puts that button's hint into the help
        // text.
        Ui.onEdt(() -> login.dispatchEvent(new MouseEvent(login, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)));
        assertTrue(helpText.getText().contains("press this button to login"));
        Ui.onEdt(() -> ((JDialog)Ui.get(form, "helpDialog")).dispose());

        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "miscHelpButton")).doClick());
        // The readme dialog is found among the showing windows by its title.
        JDialog readme = Ui.call(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "DorriNix Help".equals(((JDialog)w).getTitle())) {
                    return (JDialog)w;
                }
            }
            return null;
        });
        assertTrue(Ui.find(readme, JTextArea.class, null).getText().startsWith("DorriNix Help"));
        Ui.onEdt(readme::dispose);

        Ui.click(form, "aboutButton");
        // The about message carries the application's name and version.
        assertTrue(Ui.ok().contains("DorriNix 2.1"));
    }

    @Test
    public void j28FirefoxPluginPointerWrittenIntoProfileAndRemovedBadFoldersRefused() throws Exception {
        MainForm form = Ui.wallet();
        File profile = tmp.newFolder("profile");
        File extensions = new File(profile, "extensions");
        extensions.mkdir();
        File pointer = new File(extensions, "dorrinix@dorrinix.com");

        Ui.click(form, "installPluginButton");
        // A message comes before each folder chooser and is acknowledged first.
        Ui.ok();
        Ui.choose(tmp.newFolder("empty"));
        // A folder without an extensions subfolder is refused as a profile.
        assertEquals("The directory is not a valid Firefox profile directory.", Ui.ok());

        Ui.click(form, "installPluginButton");
        Ui.ok();
        Ui.choose(profile);
        assertEquals("Install the plugin for Firefox successfully.", Ui.ok());
        // The pointer file, named after the extension's id, holds the resolved path of the
        // application's firefox folder.
        assertEquals(AppSettings.resolvePath("\\firefox"), new String(Files.readAllBytes(pointer.toPath())));

        Ui.click(form, "removePluginButton");
        Ui.ok();
        Ui.choose(profile);
        assertEquals("Un-install the plugin for Firefox successfully.", Ui.ok());
        // Removal deletes the pointer file.
        assertFalse(pointer.exists());
    }
}
