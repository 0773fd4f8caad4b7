/*
 * Drives the main form's Wallet tree end to end through the Ui helper. Each test calls sample() to
 * build a small tree, save it to a temporary file and log in. It then clicks buttons, popup items
 * and dialogs, and checks both the Swing tree (found by slash paths such as "/Main/A/mail") and
 * the model held by the EncryptedDataFile singleton. Open item windows are read from the form's
 * "openFrames" map, which is keyed by the same paths. Asynchronous updates are awaited with
 * Ui.waitFor, and Swing state is touched only through Ui.onEdt or Ui.call.
 */
package com.dorrinix.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrinix.model.AppSettings;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.FormField;
import com.dorrinix.model.FormNode;
import com.dorrinix.model.MainNode;
import com.dorrinix.model.PasswordEntry;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Wallet tab: J7 to J18 and J23.
 */
public class TreeJobsTest {
    /**
     * Gives each test a fresh directory, so the database file from one test never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by sample(). Tests read its private components by field name through Ui.get.
     */
    private MainForm form;

    @After
    public void cleanUp() throws Exception {
        // JUnit runs this after every test, even a failing one. j12 also calls Ui.cleanUp
        // mid-test, so there it runs twice.
        Ui.cleanUp();
    }

    /** Main { A { mail, Sub }, B { bank }, note } */
    private MainForm sample() throws Exception {
        MainNode root = Ui.root();
        FolderNode a = Ui.add(root, new FolderNode(), "A");
        PasswordEntry mail = Ui.add(a, new PasswordEntry(), "mail");
        mail.userName = "bob";
        mail.password = "s3cret";
        // The second comment line is the address that j23 expects the Go button to send to the
        // browser.
        mail.comment = "webmail\nhttps://mail.example.org/in";
        Ui.add(a, new FolderNode(), "Sub");
        FolderNode b = Ui.add(root, new FolderNode(), "B");
        FormNode bank = Ui.add(b, new FormNode(), "bank");
        bank.address = "https://bank.example.com/login";
        // The password contains "mail" but the label does not, so j11's search for "mail" can only
        // reach this item through its password.
        Ui.add(root, new PasswordEntry(), "note").password = "mail-ish";
        // j12 later reloads this same file name with the same password "pw".
        form = Ui.login(tmp.newFile("tree.dnx"), "pw", root);
        return form;
    }

    /**
     * Maps a tree path to the model object stored in that tree node. Returns null when no node has
     * that path.
     */
    private static BaseNode item(String path) throws Exception {
        DefaultMutableTreeNode node = Ui.node(path);
        return node == null ? null : (BaseNode)node.getUserObject();
    }

    /**
     * Reads the system clipboard as text. The cast assumes that a string flavor is present.
     */
    private static String clipboard() throws Exception {
        return (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test
    public void j7AddFolderUnderSelectedFolderRefusesBadAndDuplicateNames() throws Exception {
        sample();
        Ui.select("/Main/A");
        Ui.click(form, "addFolderButton");
        // Ui.answer fills the input prompt. A name made only of spaces is expected to count as
        // empty.
        Ui.answer(0, "  ");
        assertEquals("A name cannot be empty.", Ui.ok());
        Ui.answer(0, "x/y");
        assertEquals("A name cannot have \"/\" character.", Ui.ok());
        // "MAIL" clashes with the existing "mail", so the duplicate check ignores case.
        Ui.answer(0, "MAIL");
        assertEquals("The folder name was already used.", Ui.ok());
        Ui.answer(0, "New");
        Ui.waitFor(() -> Ui.node("/Main/A/New") != null);
        BaseNode a = item("/Main/A");
        // Index 2 follows mail and Sub, so the new folder is appended at the end of A.
        assertEquals("New", a.getChild(2).getLabel());
        assertTrue(a.getChild(2) instanceof FolderNode);
        assertTrue(EncryptedDataFile.getInstance().modified);
    }

    @Test
    public void j8RenameFromPopupKeepsLabelUniqueAndMovesOpenForms() throws Exception {
        sample();
        Ui.treeClick("/Main/A/mail", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/A/mail"));
        Ui.popup("/Main/A/mail", "Rename");
        Ui.answer(0, "sub");
        // Ui.answer returns the message of the prompt it answers. The second prompt therefore
        // opens with the clash warning, because "sub" matches "Sub" regardless of case.
        assertTrue(Ui.answer(0, "post").startsWith("The label \"sub\" already exist."));
        Ui.waitFor(() -> Ui.node("/Main/A/post") != null);
        assertEquals("post", item("/Main/A").getChild(0).getLabel());
        // After the rename, the open window is re-keyed under the new path, and its EntryForm
        // reports that path too.
        JInternalFrame frame = (JInternalFrame)frames.get("/Main/A/post");
        assertEquals("/Main/A/post", ((EntryForm)frame.getContentPane()).getPath());
    }

    @Test
    public void j9DeleteConfirmedItemsRefusesRootAndClosesTheirForms() throws Exception {
        sample();
        Ui.treeClick("/Main/A/mail", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.size() == 1);
        // The selection mixes the root, a folder holding an open item, and a plain item.
        Ui.select("/Main", "/Main/A", "/Main/note");
        Ui.click(form, "deleteButton");
        // The first confirmation asks about "note". Answering 0 confirms it, and the next call
        // confirms the second item.
        assertEquals("Are you sure you want to delete item: \"note\"?", Ui.answer(0, null));
        Ui.answer(0, null);
        // The root is refused with a message rather than a confirmation.
        assertEquals("You cannot delete the root node.", Ui.ok());
        Ui.waitFor(() -> Ui.node("/Main/A") == null && Ui.node("/Main/note") == null);
        // Only B is left under the root.
        assertEquals(1, EncryptedDataFile.getInstance().rootGroup.getChildCount());
        // Deleting A also closed the window of mail, which lived inside A.
        assertEquals(0, frames.size());
    }

    @Test
    public void j10MoveIntoPickedFolderRefusesOwnSubfolderAndNameClash() throws Exception {
        sample();
        Ui.popup("/Main/note", "Move");
        // The picker is driven by the folder labels from the root down.
        Ui.pickFolder("Main", "A", "Sub");
        Ui.waitFor(() -> Ui.node("/Main/A/Sub/note") != null);
        assertEquals("note", item("/Main/A/Sub").getChild(0).getLabel());
        assertNull(EncryptedDataFile.getInstance().rootGroup.findChild("note"));

        Ui.popup("/Main/A", "Move");
        Ui.pickFolder("Main", "A", "Sub");
        // A cannot go into its own descendant Sub.
        assertEquals("Cannot move an item into a folder inside it.", Ui.ok());

        Ui.popup("/Main/A/mail", "Move");
        Ui.pickFolder("Main", "A");
        // Moving mail into the folder it is already in meets its own name, so the move is refused
        // as a clash.
        assertTrue(Ui.ok().contains("An item with a same name already exists."));
        // A still holds exactly mail and Sub.
        assertEquals(2, item("/Main/A").getChildCount());

        Ui.popup("/Main/A/mail", "Move");
        javax.swing.JDialog picker = Ui.dialog(FolderPicker.class);
        Ui.click(Ui.find(picker, AbstractButton.class, "Cancel"));
        Ui.waitFor(() -> !picker.isShowing());
        assertNotNull(Ui.node("/Main/A/mail"));

        // Closing the picker's window with a folder selected moves nothing either.
        Ui.popup("/Main/A/mail", "Move");
        javax.swing.JDialog closed = Ui.dialog(FolderPicker.class);
        Ui.onEdt(() -> {
            // A folder is selected before the close, so the test checks that the window close
            // alone, not an empty selection, is what cancels the move.
            Ui.find(closed, FolderPicker.class, null).selectPath(new String[] {"Main"});
            closed.dispatchEvent(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING));
        });
        Ui.waitFor(() -> !closed.isShowing());
        assertNotNull(Ui.node("/Main/A/mail"));
    }

    /**
     * Types the text on the event thread, then presses Find.
     */
    private void find(String text) throws Exception {
        Ui.onEdt(() -> ((JTextField)Ui.get(form, "searchField")).setText(text));
        Ui.click(form, "findButton");
    }

    /**
     * Returns the label of the selected tree node, or null when nothing is selected, read on the
     * event thread.
     */
    private String selected() throws Exception {
        return Ui.call(() -> {
            TreePath p = Ui.tree().getSelectionPath();
            return p == null ? null : ((BaseNode)((DefaultMutableTreeNode)p.getLastPathComponent()).getUserObject()).getLabel();
        });
    }

    @Test
    public void j11FindSelectsAndOpensNextMatchWrappingAndSaysNoMatch() throws Exception {
        sample();
        Map frames = (Map)Ui.get(form, "openFrames");
        // The search ignores case, and a match is both selected and opened in a window.
        find("MAIL");
        Ui.waitFor(() -> "mail".equals(selected()));
        assertTrue(frames.containsKey("/Main/A/mail"));
        // The next search starts after the current selection. In tree order mail comes before
        // note, and bank's address holds no "mail", so the next match is note.
        find("mail");
        Ui.waitFor(() -> "note".equals(selected()));
        // Past the last match, the search wraps round to the top again.
        find("mail");
        Ui.waitFor(() -> "mail".equals(selected()));
        find("nothing here");
        // A search with no match anywhere shows a message instead.
        assertEquals("There is no match found.", Ui.ok());
    }

    @Test
    public void j12ExpandAndCollapseAllAreSavedWithTheDatabase() throws Exception {
        sample();
        JTree tree = Ui.tree();
        // Collapse clears the open flag on every folder model, nested Sub included, and collapses
        // row 0, the root.
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "collapseButton")).doClick());
        FolderNode sub = (FolderNode)item("/Main/A/Sub");
        assertFalse(sub.open);
        assertFalse(((FolderNode)item("/Main/B")).open);
        assertFalse(Ui.call(() -> tree.isExpanded(0)));
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "expandButton")).doClick());
        assertTrue(sub.open);
        assertTrue(Ui.call(() -> tree.isExpanded(new TreePath(Ui.node("/Main/B").getPath()))));
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "collapseButton")).doClick());
        // Collapses again and saves, so the stored flags are all false.
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "saveButton")).doClick());
        Ui.cleanUp();
        EncryptedDataFile data = EncryptedDataFile.getInstance();
        data.password = "pw";
        // Reloads the saved file through the singleton with the same password. A null result from
        // load means success here.
        assertNull(data.load(new File(tmp.getRoot(), "tree.dnx").getPath()));
        assertFalse(((FolderNode)data.rootGroup.findChild("A")).open);
        // Leaves the singleton empty for the next test.
        data.reset();
    }

    @Test
    public void j13ReorderOfSelectedItemArrangesItsFolderInTreeAndData() throws Exception {
        sample();
        Ui.select("/Main/note");
        Ui.click(form, "reorderButton");
        // With note selected, the dialog lists note's siblings in their current order.
        ListArrangePanel panel = Ui.find(Ui.dialog(ListArrangePanel.class), ListArrangePanel.class, null);
        assertArrayEquals(new String[] {"A", "B", "note"}, (String[])Ui.get(panel, "items"));
        Ui.onEdt(() -> ((JToggleButton)Ui.get(panel, "sortToggle")).doClick());
        // Cancel discards the sort, so the root keeps A first.
        Ui.click(panel, "cancelButton");
        Ui.waitFor(() -> !panel.isShowing());
        assertEquals("A", EncryptedDataFile.getInstance().rootGroup.getChild(0).getLabel());

        Ui.click(form, "reorderButton");
        ListArrangePanel sorter = Ui.find(Ui.dialog(ListArrangePanel.class), ListArrangePanel.class, null);
        Ui.onEdt(() -> {
            JToggleButton sort = (JToggleButton)Ui.get(sorter, "sortToggle");
            sort.doClick();
            // Two clicks of the sort toggle are expected to leave the list in reverse label order:
            // note, B, A.
            sort.doClick();
        });
        Ui.click(sorter, "okButton");
        Ui.waitFor(() -> !sorter.isShowing());
        MainNode root = EncryptedDataFile.getInstance().rootGroup;
        assertEquals("note", root.getChild(0).getLabel());
        assertEquals("B", root.getChild(1).getLabel());
        assertEquals("A", root.getChild(2).getLabel());
        // The Swing tree follows the new order as well. note, now the root's first child and a
        // leaf, is the root's first leaf.
        assertEquals("note", ((BaseNode)Ui.node("/Main").getFirstLeaf().getUserObject()).getLabel());
    }

    @Test
    public void j14SetIconCopiesPictureIntoIconsAndResetClearsIt() throws Exception {
        sample();
        File picture = new File(tmp.getRoot(), "folder-pic.png");
        // Writes a tiny 4x4 PNG to use as the chosen picture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        Ui.popup("/Main/B", "Set Icon");
        Ui.choose(picture);
        FolderNode b = (FolderNode)item("/Main/B");
        Ui.waitFor(() -> b.icon != null);
        // The model stores only a file name, and AppSettings.resolvePath locates it under /icons/.
        File copied = new File(AppSettings.resolvePath("/icons/" + b.icon));
        try {
            assertTrue(copied.exists());
            // The copy's name starts with the source file name, though it may carry more after it.
            assertTrue(b.icon.startsWith("folder-pic.png"));
            Ui.popup("/Main/B", "Reset Icon");
            // Reset sets the icon to an empty string, not to null.
            Ui.waitFor(() -> "".equals(b.icon));
        } finally {
            // Deletes the copied icon even if an assertion fails.
            copied.delete();
        }
    }

    @Test
    public void j15DoubleClickOpensItemOnceAndMasterComboRaisesIt() throws Exception {
        sample();
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.treeClick("/Main/A/mail", false);
        Ui.waitFor(() -> frames.size() == 1);
        JInternalFrame first = (JInternalFrame)frames.get("/Main/A/mail");
        Ui.treeClick("/Main/B/bank", false);
        Ui.waitFor(() -> frames.size() == 2);
        // Opening mail again brings its existing window to the front instead of adding a third
        // one.
        Ui.treeClick("/Main/A/mail", false);
        Ui.waitFor(() -> first.isSelected());
        assertEquals(2, frames.size());
        assertSame(first, frames.get("/Main/A/mail"));

        JComboBox master = (JComboBox)Ui.get(form, "masterFileComboBox");
        Ui.onEdt(() -> ((JInternalFrame)frames.get("/Main/B/bank")).setSelected(true));
        Ui.onEdt(() -> master.setPopupVisible(true));
        // With two windows open, the combo is expected to list three entries when its popup shows.
        assertEquals(3, master.getItemCount());
        Ui.onEdt(() -> {
            master.setPopupVisible(false);
            // Picking a path in the combo selects that item's window.
            master.setSelectedItem("/Main/A/mail");
        });
        assertTrue(first.isSelected());
    }

    @Test
    public void j16PopupCopiesPasswordAndUsernameAndClearClipboardEmptiesIt() throws Exception {
        sample();
        Ui.popup("/Main/A/mail", "Copy Password");
        Ui.waitFor(() -> "s3cret".equals(clipboard()));
        Ui.popup("/Main/A/mail", "Copy Username");
        Ui.waitFor(() -> "bob".equals(clipboard()));
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "clearClipboardButton")).doClick());
        // Clear Clipboard leaves an empty string on the clipboard.
        assertEquals("", clipboard());
    }

    @Test
    public void j17PasswordEntryAddedToPickedFolderThenUpdated() throws Exception {
        sample();
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "storePasswordButton")).doClick());
        // The Store Password button shows an empty PasswordEntryPanel inside the form's window.
        PasswordEntryPanel panel = Ui.find(form.getContentPane().getParent(), PasswordEntryPanel.class, null);
        Ui.onEdt(() -> {
            ((JTextField)Ui.get(panel, "userNameField")).setText("alice");
            ((JPasswordField)Ui.get(panel, "passwordField")).setText("pa55");
            ((JTextArea)Ui.get(panel, "commentArea")).setText("shop");
        });
        // Adding goes in order: pick a folder, then name the entry.
        Ui.click(panel, "addPasswordButton");
        Ui.pickFolder("Main", "B");
        Ui.answer(0, "shop");
        Ui.waitFor(() -> Ui.node("/Main/B/shop") != null);
        PasswordEntry entry = (PasswordEntry)item("/Main/B/shop");
        assertEquals("alice", entry.userName);
        assertEquals("pa55", entry.password);
        assertEquals("shop", entry.comment);
        // The entry panel closes after a successful add.
        Ui.waitFor(() -> !panel.isShowing());

        Ui.treeClick("/Main/B/shop", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/B/shop"));
        PasswordEntryPanel edit = (PasswordEntryPanel)((JInternalFrame)frames.get("/Main/B/shop")).getContentPane();
        assertEquals("pa55", new String(((JPasswordField)Ui.get(edit, "passwordField")).getPassword()));
        Ui.onEdt(() -> ((JPasswordField)Ui.get(edit, "passwordField")).setText("n3w"));
        // On an opened entry, the same button updates the existing object in place and closes its
        // window, as the next three checks show.
        Ui.onEdt(() -> ((AbstractButton)Ui.get(edit, "addPasswordButton")).doClick());
        assertSame(entry, item("/Main/B/shop"));
        assertEquals("n3w", entry.password);
        assertFalse(frames.containsKey("/Main/B/shop"));
    }

    @Test
    public void j17GenerateUsesSettingsShowHidesAndCopyButtonsFillClipboard() throws Exception {
        sample();
        AppSettings settings = AppSettings.getInstance();
        Ui.treeClick("/Main/A/mail", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/A/mail"));
        PasswordEntryPanel panel = (PasswordEntryPanel)((JInternalFrame)frames.get("/Main/A/mail")).getContentPane();
        JPasswordField field = (JPasswordField)Ui.get(panel, "passwordField");
        AbstractButton show = (AbstractButton)Ui.get(panel, "showPasswordButton");
        // Show sets the echo character to 0 so the text is visible. A second click restores '*'.
        Ui.onEdt(show::doClick);
        assertEquals(0, field.getEchoChar());
        Ui.onEdt(show::doClick);
        assertEquals('*', field.getEchoChar());
        Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "copyPasswordButton")).doClick());
        assertEquals("s3cret", clipboard());
        Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "copyUserNameButton")).doClick());
        assertEquals("bob", clipboard());
        // Settings are changed only around the Generate click, and restored in finally because the
        // singleton is shared.
        settings.randChars = "xyz";
        settings.randLength = 30;
        try {
            Ui.onEdt(() -> ((AbstractButton)Ui.get(panel, "generateButton")).doClick());
        } finally {
            settings.randChars = "abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()";
            settings.randLength = 12;
        }
        assertTrue(new String(field.getPassword()).matches("[xyz]{30}"));
        // Generating also reveals the new password, so the toggle now offers Hide.
        assertEquals("Hide", show.getText());
    }

    @Test
    public void j18WebFormAddedWithFieldsAndAttributesThenUpdated() throws Exception {
        sample();
        Ui.onEdt(() -> ((AbstractButton)Ui.get(form, "storeWebFormButton")).doClick());
        FormEditPanel panel = Ui.find(form.getContentPane().getParent(), FormEditPanel.class, null);
        JTable fields = (JTable)Ui.get(panel, "fieldsTable");
        // Remove with no row selected warns instead of removing.
        Ui.click(panel, "removeFieldButton");
        assertEquals("Please select a field to remove.", Ui.ok());
        Ui.onEdt(() -> {
            ((JTextArea)Ui.get(panel, "addressArea")).setText("https://shop.example.com/login");
            ((AbstractButton)Ui.get(panel, "addFieldButton")).doClick();
            ((AbstractButton)Ui.get(panel, "addFieldButton")).doClick();
            ((AbstractButton)Ui.get(panel, "addFieldButton")).doClick();
            // Field columns go name, id, type, value, the same order that the check below joins
            // them in.
            fields.setValueAt("user", 0, 0);
            fields.setValueAt("u1", 0, 1);
            fields.setValueAt("text", 0, 2);
            fields.setValueAt("carol", 0, 3);
            fields.setValueAt("gone", 1, 0);
            // Two rows are left after row 1 is removed, and the blank one is not stored, so the
            // form keeps one field.
            fields.setRowSelectionInterval(1, 1);
            ((AbstractButton)Ui.get(panel, "removeFieldButton")).doClick();
            JTable advanced = (JTable)Ui.get(panel, "advancedTable");
            // Advanced rows 0 to 3 hold the form's name, id, action and method in column 1.
            advanced.setValueAt("loginForm", 0, 1);
            advanced.setValueAt("f1", 1, 1);
            advanced.setValueAt("/do-login", 2, 1);
            advanced.setValueAt("post", 3, 1);
        });
        Ui.click(panel, "addFormButton");
        Ui.pickFolder("Main", "A");
        Ui.answer(0, "shop");
        Ui.waitFor(() -> Ui.node("/Main/A/shop") != null);
        FormNode shop = (FormNode)item("/Main/A/shop");
        assertEquals(1, shop.getFieldCount());
        FormField user = shop.getField(0);
        assertEquals("user|u1|text|carol", user.name + "|" + user.id + "|" + user.type + "|" + user.value);
        assertEquals("loginForm|f1|/do-login|post|https://shop.example.com/login",
                shop.name + "|" + shop.id + "|" + shop.action + "|" + shop.method + "|" + shop.address);

        Ui.treeClick("/Main/A/shop", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/A/shop"));
        FormEditPanel edit = (FormEditPanel)((JInternalFrame)frames.get("/Main/A/shop")).getContentPane();
        Ui.onEdt(() -> {
            ((JTable)Ui.get(edit, "advancedTable")).setValueAt("get", 3, 1);
            ((AbstractButton)Ui.get(edit, "addFormButton")).doClick();
        });
        // Storing an opened web form updates the same node and keeps its single field.
        assertSame(shop, item("/Main/A/shop"));
        assertEquals("get", shop.method);
        assertEquals(1, shop.getFieldCount());
    }

    /**
     * Polls the file named by the BROWSER_LOG environment variable until it contains the URL. The
     * test needs that variable set, and the browser it launches must write to that file.
     */
    private static String browserLog(String url) throws Exception {
        File log = new File(System.getenv("BROWSER_LOG"));
        Ui.waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains(url));
        return url;
    }

    @Test
    public void j23GoHandsFirstWebAddressToTheBrowser() throws Exception {
        sample();
        // The popup opens the form's address field in the browser.
        Ui.popup("/Main/B/bank", "Goto Form Address");
        browserLog("https://bank.example.com/login");
        Ui.treeClick("/Main/A/mail", false);
        Map frames = (Map)Ui.get(form, "openFrames");
        Ui.waitFor(() -> frames.containsKey("/Main/A/mail"));
        JInternalFrame frame = (JInternalFrame)frames.get("/Main/A/mail");
        // For a password entry, Go uses the web address found in its comment, which is the second
        // line here.
        Ui.onEdt(() -> ((AbstractButton)Ui.get(frame.getContentPane(), "goButton")).doClick());
        browserLog("https://mail.example.org/in");
        Ui.treeClick("/Main/B/bank", false);
        Ui.waitFor(() -> frames.containsKey("/Main/B/bank"));
        FormEditPanel web = (FormEditPanel)((JInternalFrame)frames.get("/Main/B/bank")).getContentPane();
        // The first line is not a web address and the second has padding, so only the trimmed http
        // URL is expected in the log.
        Ui.onEdt(() -> {
            ((JTextArea)Ui.get(web, "addressArea")).setText("ftp://no\n http://web.example.net/x ");
            ((AbstractButton)Ui.get(web, "goButton")).doClick();
        });
        browserLog("http://web.example.net/x");
    }
}
