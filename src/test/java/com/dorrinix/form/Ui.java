package com.dorrinix.form;

import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.MainNode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Drives the real windows the way a user does: finds components, clicks them on the event
 * thread and answers the modal dialogs they open.
 */
final class Ui {
    private static MainForm wallet;

    private Ui() {
    }

    /** The wallet window as the browser extension takes it, shown and ready. */
    static synchronized MainForm wallet() throws Exception {
        if (wallet == null) {
            wallet = MainForm.getInstance(false);
            waitFor(() -> get(wallet, "itemTree") != null && wallet.isShowing()
                    && ((JTree)get(wallet, "itemTree")).getModel().getRoot() != null);
        }
        onEdt(() -> wallet.showApp(true));
        return wallet;
    }

    /** A private field of a form, by name. */
    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static <T> T call(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        return (T)result[0];
    }

    interface Action {
        void run() throws Exception;
    }

    static void onEdt(Action a) throws Exception {
        call(() -> {
            a.run();
            return null;
        });
    }

    /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    static void click(Object owner, String field) throws Exception {
        click((AbstractButton)get(owner, field));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!call(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** The newest modal dialog showing that holds a component of the given type. */
    static JDialog dialog(Class<? extends Component> holding) throws Exception {
        JDialog[] found = new JDialog[1];
        waitFor(() -> {
            Window[] windows = Window.getWindows();
            for (int i = windows.length - 1; i >= 0; i--) {
                if (windows[i] instanceof JDialog && windows[i].isShowing() && ((JDialog)windows[i]).isModal()
                        && find((JDialog)windows[i], holding, null) != null) {
                    found[0] = (JDialog)windows[i];
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container)child, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Waits for an option pane, answers it with value (an option, or an int such as
     * JOptionPane.YES_OPTION) and, for an input dialog, with input; returns its message.
     */
    static String answer(Object value, String input) throws Exception {
        JOptionPane pane = find(dialog(JOptionPane.class), JOptionPane.class, null);
        onEdt(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            pane.setValue(value);
        });
        return String.valueOf(pane.getMessage());
    }

    static String ok() throws Exception {
        return answer(JOptionPane.OK_OPTION, null);
    }

    /** Answers a file chooser with the given files. */
    static void choose(File... files) throws Exception {
        JFileChooser fc = find(dialog(JFileChooser.class), JFileChooser.class, null);
        onEdt(() -> {
            if (fc.isMultiSelectionEnabled()) {
                fc.setSelectedFiles(files);
            } else {
                fc.setSelectedFile(files[0]);
            }
            fc.approveSelection();
        });
    }

    /** Answers the folder picker with the folder at the given path, "Main" first. */
    static void pickFolder(String... path) throws Exception {
        FolderPicker picker = find(dialog(FolderPicker.class), FolderPicker.class, null);
        onEdt(() -> picker.selectPath(path));
        click(find(picker, AbstractButton.class, "Select"));
    }

    static JTree tree() throws Exception {
        return (JTree)get(wallet(), "itemTree");
    }

    static DefaultMutableTreeNode node(String path) throws Exception {
        return call(() -> wallet.findNode(path));
    }

    /** Clicks a tree item: button 3 once opens the popup menu, button 1 twice opens the item. */
    static void treeClick(String path, boolean popup) throws Exception {
        JTree tree = tree();
        onEdt(() -> {
            TreePath tp = new TreePath(wallet.findNode(path).getPath());
            tree.makeVisible(tp);
            Rectangle r = tree.getPathBounds(tp);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    popup ? InputEvent.BUTTON3_MASK : InputEvent.BUTTON1_MASK, r.x + 5, r.y + r.height / 2,
                    popup ? 1 : 2, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
        });
    }

    /** Opens the tree popup on the item and clicks the named entry. */
    static void popup(String path, String item) throws Exception {
        treeClick(path, true);
        JPopupMenu[] menu = new JPopupMenu[1];
        waitFor(() -> {
            MenuElement[] sel = MenuSelectionManager.defaultManager().getSelectedPath();
            menu[0] = sel.length > 0 ? (JPopupMenu)sel[0] : null;
            return menu[0] != null;
        });
        JMenuItem entry = find(menu[0], JMenuItem.class, item);
        onEdt(() -> menu[0].setVisible(false));
        click(entry);
    }

    static void select(String... paths) throws Exception {
        onEdt(() -> {
            TreePath[] tps = new TreePath[paths.length];
            for (int i = 0; i < paths.length; i++) {
                tps[i] = new TreePath(wallet.findNode(paths[i]).getPath());
            }
            tree().setSelectionPaths(tps);
        });
    }

    /** Writes a database with the given tree and password, then logs in to it on the Login tab. */
    static MainForm login(File file, String password, MainNode root) throws Exception {
        MainForm form = wallet();
        EncryptedDataFile data = EncryptedDataFile.getInstance();
        data.reset();
        data.fileName = file.getPath();
        data.password = password;
        data.rootGroup = root;
        if (data.saveData(false) != null) {
            throw new AssertionError("cannot write " + file);
        }
        loginWith(file.getPath(), password);
        waitFor(() -> ((JTabbedPane)get(form, "tabbedPane")).isEnabledAt(1));
        return form;
    }

    static void loginWith(String file, String password) throws Exception {
        MainForm form = wallet();
        onEdt(() -> {
            ((JComboBox)get(form, "fileComboBox")).setSelectedItem(file);
            ((JPasswordField)get(form, "passwordField")).setText(password);
        });
        click(form, "loginButton");
    }

    static MainNode root() {
        MainNode root = new MainNode();
        root.setLabel("Main");
        return root;
    }

    /** Labels the child, adds it to the parent and returns it. */
    static <T extends BaseNode> T add(BaseNode parent, T child, String label) {
        child.setLabel(label);
        parent.addChild(child);
        return child;
    }

    /** Closes what a test left open and logs out without saving. */
    static void cleanUp() throws Exception {
        if (wallet == null) {
            return;
        }
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
        });
        EncryptedDataFile.getInstance().modified = false;
        if (EncryptedDataFile.getInstance().loaded) {
            onEdt(() -> ((AbstractButton)get(wallet, "logoutButton")).doClick());
        }
        EncryptedDataFile.getInstance().reset();
    }
}
