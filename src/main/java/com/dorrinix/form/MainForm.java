package com.dorrinix.form;

import com.dorrinix.model.AppSettings;
import com.dorrinix.model.AppUtil;
import com.dorrinix.model.ArchiveNode;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.FormField;
import com.dorrinix.model.FormNode;
import com.dorrinix.model.MainNode;
import com.dorrinix.model.NodeIconRenderer;
import com.dorrinix.model.PasswordEntry;
import com.dorrinix.model.DorriNixLib;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the main form for this application.
 */
public class MainForm extends JFrame {

    private static MainForm instance = null;

    ///////////////////////////////////////////////////////////////////////////
    // Fields:
    ///////////////////////////////////////////////////////////////////////////
    /**
     * When set to true, closing the app frame will exit the application.  If
     * false, the application will be hidden and kept alive.
     */
    private boolean exitOnClose = true;

    /**
     * A list of all open frames, mapped by item path.
     */
    private Map openFrames;

    /**
     * The root node that the item tree is first created with.
     */
    private DefaultMutableTreeNode initialRoot = null;

    /**
     * A dialog to show the help messages.
     */
    JDialog helpDialog = null;

    /**
     * A panel to show the help messages of this application.
     */
    MessagePanel helpPanel = null;

    // The main method waits on this lock until the main window is closed:
    private static Object lock = new Object();

    // Form components:
    private JButton aboutButton;
    private JButton addFolderButton;
    private JButton applyButton;
    private JButton changePasswordButton;
    private JButton clearClipboardButton;
    private JButton clearHistoryButton;
    private JButton closeAllButton;
    private JButton collapseButton;
    private JButton deleteButton;
    private JButton expandButton;
    private JButton findButton;
    private JButton treeHelpButton;
    private JButton miscHelpButton;
    private JButton installPluginButton;
    private JButton loginButton;
    private JButton loginHelpButton;
    private JButton logoutButton;
    private JButton createDatabaseButton;
    private JButton reorderButton;
    private JButton removePluginButton;
    private JButton renameButton;
    private JButton resetSettingsButton;
    private JButton saveButton;
    private JButton browseButton;
    private JButton storeFilesButton;
    private JButton storePasswordButton;
    private JButton storeWebFormButton;
    private JButton welcomeButton;
    private JCheckBox overrideFileCheckBox;
    private JCheckBox upperLowerCheckBox;
    private JComboBox themeComboBox;
    private JComboBox fileComboBox;
    private JComboBox masterFileComboBox;
    private JDesktopPane desktopPane;
    private JInternalFrame welcomeFrame;
    private JLabel databaseFileLabel;
    private JLabel archiveLabel;
    private JLabel passwordLabel;
    private JLabel javaPathLabel;
    private JLabel capturedFolderLabel;
    private JLabel randomCharsLabel;
    private JLabel themeLabel;
    private JLabel masterFileLabel;
    private JLabel randomLengthLabel;
    private JPanel loginPanel;
    private JScrollPane fileInfoScroll;
    private JScrollPane welcomeScroll;
    private JScrollPane treeScroll;
    private JSplitPane mainSplitPane;
    private JSplitPane treeSplitPane;
    private JTextArea welcomeTextArea;
    private JLabel javaHomeLabel;
    private JPanel treeButtonPanel;
    private JPanel miscPanel;
    private JPanel loginTab;
    private JPanel leftPanel;
    private JPanel walletTab;
    private JPasswordField passwordField;
    private JScrollPane buttonScroll;
    private JTextArea fileInfoArea;
    private JTextField captureFolderField;
    private JTextField randomCharsField;
    private JTextField randomLengthField;
    private JTextField searchField;
    private JTabbedPane tabbedPane;
    private JTree itemTree;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor:
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The main constructor for this form.  The license check and the
     * construction of the user interface run in a separate thread.
     */
    public MainForm() {

        // A raw map from an item's joined tree path to its JInternalFrame. Only frames opened for
        // existing items are put here.
        openFrames = new HashMap();

        // Set the look and feel according to the setting:
        try {
            AppSettings settings = AppSettings.getInstance();
            String laf = null;
            // lookFeel 1 selects the cross-platform look and feel and anything else the system
            // one. This matches themeComboBox, where index 0 is "Windows" and 1 is "Metal".
            if (settings.getLookFeel() == 1)
                laf = UIManager.getCrossPlatformLookAndFeelClassName();
            else
                laf = UIManager.getSystemLookAndFeelClassName();

            UIManager.setLookAndFeel(laf);
            SwingUtilities.updateComponentTreeUI(this);
        }
        catch (Exception ex) {}

        // Runs this procedure as a separate thread, in stages.
        // The first stage checks for valid license.
        // The second stage constructs the UI.
        Thread t = new Thread(new Runnable() {

            private JFrame frame = null;

            {
                frame = MainForm.this;
            }

            public void run() {
                checkLicense();
                startUi();
            }

            // Checks for a valid registration license.
            boolean checkLicense() {

                DorriNixLib lib = new DorriNixLib();
                boolean expired = !lib.isLicenseValid();
                AppSettings settings = AppSettings.getInstance();
                if (expired) {
                    return expired;
                }
                try {
                    synchronized(this) {
                        notifyAll();
                    }
                }
                catch (Exception ex) {}
                return expired;
            }

            private boolean startUi() {
                // All component work is handed to the event thread; this worker thread only queues
                // it.
                SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            initUi();
                        }
                    }
                    );
                return true;
            }

            private void initUi() {

                // buildComponents must run first, since the lines below use the components it
                // creates.
                try {
                    buildComponents();
                }
                catch (Exception ex) {}
                try {
                    ImageIcon icon = new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif"));
                    setIconImage(icon.getImage());
                    welcomeFrame.setFrameIcon(icon);
                }
                catch (Exception ex) {}

                DefaultComboBoxModel model = new DefaultComboBoxModel();
                fileComboBox.setModel(model);
                refreshFileList();

                showLoginTab();

                // Compute the bounds of the screen:
                AppSettings settings = AppSettings.getInstance();
                Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
                // Centres the saved window size: a 1280-wide screen and appWidth 936 give x = 172.
                // This replaces the fixed 936 x 679 bounds set in buildComponents.
                setBounds((size.width - settings.appWidth) / 2,
                        (size.height - settings.appHeight) / 2,
                        settings.appWidth,
                        settings.appHeight);


                loadSettings();

                itemTree.getSelectionModel().setSelectionMode(
                        TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

                // The empty root is a MainNode labelled "Main"; buildTree replaces it through
                // setRoot at login.
                MainNode rootNode = new MainNode();
                rootNode.setLabel("Main");
                initialRoot = new DefaultMutableTreeNode(rootNode, true);
                // asksAllowsChildren is true, so leaf display follows each node's allowsChildren
                // flag, which buildTree sets to false for entries.
                DefaultTreeModel treeModel = new DefaultTreeModel(initialRoot, true);
                itemTree.setModel(treeModel);
                
                itemTree.setCellRenderer(new NodeIconRenderer());

                // After the root is expanded, the window is shown only if appVisible is true when
                // this runs. getInstance sets it true before construction, and showApp sets it to
                // match visibility.
                itemTree.expandRow(0);

                // Let the UI come out last:
                frame.setVisible(AppSettings.getInstance().appVisible);
            }
        }
        );
        t.start();
    }

    /**
     * An internal procedure to keep track of a frame with the given item
     * path.
     * @param path The path of the item representing this frame.
     * @param frame The frame object in the application.
     */
    private void registerFrame(String path, JInternalFrame frame) {
        // Registering the same path again replaces the earlier frame in the map.
        synchronized (openFrames) {
            openFrames.put(path, frame);
        }
    }

    /**
     * An internal method to check if an item with the given path is
     * already opened.
     * @param path The path to an item.
     * @return Return true if the item has been opened, otherwise return false.
     */
    private boolean hasFrame(String path) {
        synchronized (openFrames) {
            if (openFrames.containsKey(path))
                return true;
            else
                return false;
        }
    }

    /**
     * Returns an internal frame by looking up a given path to the item.
     * @param path The path to the item associated with the frame.
     * @return The frame for the given item.
     */
    private JInternalFrame getFrame(String path) {
        synchronized (openFrames) {
            if (openFrames.containsKey(path))
                return (JInternalFrame)openFrames.get(path);
            else
                return null;
        }
    }

    /**
     * Loads settings from the application settings to the UI.
     */
    private void loadSettings() {
        // The stored theme index must be 0 or 1 to match the two combo entries, since
        // setSelectedIndex throws for other values. A null captured path shows as the text "null".
        AppSettings settings = AppSettings.getInstance();

        // Configure theme setting:
        themeComboBox.setSelectedIndex(AppSettings.getInstance().getLookFeel());

        // Configure random password generator:
        randomCharsField.setText(settings.randChars);
        overrideFileCheckBox.setSelected(settings.extractOverwrite);
        upperLowerCheckBox.setSelected(settings.randBothCase);
        randomLengthField.setText("" + settings.randLength);
        captureFolderField.setText("" + AppSettings.getInstance().getCapturedPath());
        
        javaHomeLabel.setText(System.getProperty("java.home"));
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void buildComponents() {

        java.awt.GridBagConstraints gridBagConstraints;

        tabbedPane = new javax.swing.JTabbedPane();
        loginTab = new javax.swing.JPanel();
        loginPanel = new javax.swing.JPanel();
        databaseFileLabel = new javax.swing.JLabel();
        createDatabaseButton = new javax.swing.JButton();
        loginHelpButton = new javax.swing.JButton();
        browseButton = new javax.swing.JButton();
        passwordLabel = new javax.swing.JLabel();
        fileComboBox = new javax.swing.JComboBox();
        passwordField = new javax.swing.JPasswordField();
        loginButton = new javax.swing.JButton();
        walletTab = new javax.swing.JPanel();
        mainSplitPane = new javax.swing.JSplitPane();
        leftPanel = new javax.swing.JPanel();
        saveButton = new javax.swing.JButton();
        treeSplitPane = new javax.swing.JSplitPane();
        buttonScroll = new javax.swing.JScrollPane();
        treeButtonPanel = new javax.swing.JPanel();
        addFolderButton = new javax.swing.JButton();
        renameButton = new javax.swing.JButton();
        deleteButton = new javax.swing.JButton();
        searchField = new javax.swing.JTextField();
        findButton = new javax.swing.JButton();
        expandButton = new javax.swing.JButton();
        collapseButton = new javax.swing.JButton();
        reorderButton = new javax.swing.JButton();
        changePasswordButton = new javax.swing.JButton();
        welcomeButton = new javax.swing.JButton();
        treeScroll = new javax.swing.JScrollPane();
        itemTree = new javax.swing.JTree();
        logoutButton = new javax.swing.JButton();
        treeHelpButton = new javax.swing.JButton();
        desktopPane = new javax.swing.JDesktopPane();
        welcomeFrame = new javax.swing.JInternalFrame();
        welcomeScroll = new javax.swing.JScrollPane();
        welcomeTextArea = new javax.swing.JTextArea();
        storePasswordButton = new javax.swing.JButton();
        storeFilesButton = new javax.swing.JButton();
        storeWebFormButton = new javax.swing.JButton();
        clearClipboardButton = new javax.swing.JButton();
        closeAllButton = new javax.swing.JButton();
        fileInfoScroll = new javax.swing.JScrollPane();
        fileInfoArea = new javax.swing.JTextArea();
        masterFileLabel = new javax.swing.JLabel();
        masterFileComboBox = new javax.swing.JComboBox();
        miscPanel = new javax.swing.JPanel();
        aboutButton = new javax.swing.JButton();
        themeComboBox = new javax.swing.JComboBox();
        themeLabel = new javax.swing.JLabel();
        applyButton = new javax.swing.JButton();
        randomCharsField = new javax.swing.JTextField();
        randomCharsLabel = new javax.swing.JLabel();
        upperLowerCheckBox = new javax.swing.JCheckBox();
        randomLengthLabel = new javax.swing.JLabel();
        randomLengthField = new javax.swing.JTextField();
        archiveLabel = new javax.swing.JLabel();
        overrideFileCheckBox = new javax.swing.JCheckBox();
        installPluginButton = new javax.swing.JButton();
        removePluginButton = new javax.swing.JButton();
        clearHistoryButton = new javax.swing.JButton();
        captureFolderField = new javax.swing.JTextField();
        capturedFolderLabel = new javax.swing.JLabel();
        resetSettingsButton = new javax.swing.JButton();
        miscHelpButton = new javax.swing.JButton();
        javaPathLabel = new javax.swing.JLabel();
        javaHomeLabel = new javax.swing.JLabel();

        // The close button does nothing by itself; onWindowClosing decides whether to save, exit
        // or hide.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("DorriNix");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                onWindowClosing(evt);
            }
        });

        loginTab.setLayout(new java.awt.GridBagLayout());

        // Null layout: each child is placed by the setBounds call that follows its add.
        loginPanel.setLayout(null);

        loginPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        databaseFileLabel.setText("Database File:");
        loginPanel.add(databaseFileLabel);
        databaseFileLabel.setBounds(16, 48, 104, 20);

        createDatabaseButton.setText("Create New Database");
        createDatabaseButton.setToolTipText("Click to create a DorriNix file with a blank password.");
        createDatabaseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        createDatabaseButton.setMaximumSize(new java.awt.Dimension(140, 22));
        createDatabaseButton.setMinimumSize(new java.awt.Dimension(140, 22));
        createDatabaseButton.setPreferredSize(new java.awt.Dimension(140, 22));
        createDatabaseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createDatabase(evt);
            }
        });
        createDatabaseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                createDatabaseHint(evt);
            }
        });
        loginPanel.add(createDatabaseButton);
        createDatabaseButton.setBounds(124, 16, 176, 22);

        loginHelpButton.setText("Help");
        loginHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHelpClicked(evt);
            }
        });
        loginHelpButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                helpHint(evt);
            }
        });
        loginPanel.add(loginHelpButton);
        loginHelpButton.setBounds(304, 16, 84, 23);

        browseButton.setText("...");
        browseButton.setToolTipText("Choose an existing file to open.");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowseClicked(evt);
            }
        });
        browseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                browseHint(evt);
            }
        });
        loginPanel.add(browseButton);
        browseButton.setBounds(552, 48, 30, 23);

        passwordLabel.setText("Password:");
        loginPanel.add(passwordLabel);
        passwordLabel.setBounds(16, 76, 104, 20);

        fileComboBox.setEditable(true);
        fileComboBox.setToolTipText("Select a file to open.");
        fileComboBox.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                fileListHint(evt);
            }
        });
        loginPanel.add(fileComboBox);
        fileComboBox.setBounds(124, 48, 425, 20);

        passwordField.setToolTipText("Enter password to login.");
        passwordField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLoginClicked(evt);
            }
        });
        passwordField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                loginFieldHint(evt);
            }
        });
        loginPanel.add(passwordField);
        passwordField.setBounds(124, 76, 175, 20);

        loginButton.setText("Login");
        loginButton.setToolTipText("Read the file and open it in the main window.");
        loginButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        loginButton.setMinimumSize(new java.awt.Dimension(40, 22));
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPasswordEntered(evt);
            }
        });
        loginButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                loginButtonHint(evt);
            }
        });
        loginPanel.add(loginButton);
        loginButton.setBounds(304, 72, 85, 25);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 591;
        gridBagConstraints.ipady = 127;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        loginTab.add(loginPanel, gridBagConstraints);

        // Tab order sets the indices used by setEnabledAt: 0 is Login, 1 is Wallet, 2 is
        // Miscellaneous.
        tabbedPane.addTab("Login", loginTab);

        walletTab.setLayout(new java.awt.GridBagLayout());

        mainSplitPane.setDividerLocation(240);
        mainSplitPane.setDividerSize(7);
        mainSplitPane.setContinuousLayout(true);
        mainSplitPane.setOneTouchExpandable(true);
        leftPanel.setLayout(new java.awt.GridBagLayout());

        leftPanel.setMinimumSize(new java.awt.Dimension(200, 85));
        saveButton.setText("Save");
        saveButton.setToolTipText("Save All Data");
        saveButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        saveButton.setMaximumSize(new java.awt.Dimension(70, 22));
        saveButton.setMinimumSize(new java.awt.Dimension(70, 22));
        saveButton.setPreferredSize(new java.awt.Dimension(70, 22));
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSaveDatabase(evt);
            }
        });
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                saveHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 3, 3, 3);
        leftPanel.add(saveButton, gridBagConstraints);

        treeSplitPane.setDividerLocation(170);
        treeSplitPane.setDividerSize(7);
        treeSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        treeSplitPane.setOneTouchExpandable(true);
        buttonScroll.setMinimumSize(new java.awt.Dimension(200, 20));
        buttonScroll.setPreferredSize(new java.awt.Dimension(200, 150));
        treeButtonPanel.setLayout(null);

        addFolderButton.setText("Add Folder");
        addFolderButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addFolderButton.setMinimumSize(new java.awt.Dimension(120, 22));
        addFolderButton.setPreferredSize(new java.awt.Dimension(120, 22));
        addFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddFolder(evt);
            }
        });
        addFolderButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                addFolderHint(evt);
            }
        });
        treeButtonPanel.add(addFolderButton);
        addFolderButton.setBounds(8, 36, 116, 24);

        renameButton.setText("Rename");
        renameButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        renameButton.setMinimumSize(new java.awt.Dimension(120, 22));
        renameButton.setPreferredSize(new java.awt.Dimension(120, 22));
        renameButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRenameClicked(evt);
            }
        });
        renameButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                renameHint(evt);
            }
        });
        treeButtonPanel.add(renameButton);
        renameButton.setBounds(8, 64, 116, 24);

        deleteButton.setText("Delete");
        deleteButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deleteButton.setMinimumSize(new java.awt.Dimension(120, 22));
        deleteButton.setPreferredSize(new java.awt.Dimension(120, 22));
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDeleteClicked(evt);
            }
        });
        deleteButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                deleteHint(evt);
            }
        });
        treeButtonPanel.add(deleteButton);
        deleteButton.setBounds(8, 92, 116, 24);

        searchField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSearchEntered(evt);
            }
        });
        searchField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                searchDetailHint(evt);
            }
        });
        treeButtonPanel.add(searchField);
        searchField.setBounds(8, 120, 116, 24);

        findButton.setText("Find");
        findButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        findButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSearchClicked(evt);
            }
        });
        findButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                searchHint(evt);
            }
        });
        treeButtonPanel.add(findButton);
        findButton.setBounds(132, 120, 90, 23);

        expandButton.setText("Expand");
        expandButton.setToolTipText("Expand All Folders");
        expandButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        expandButton.setMinimumSize(new java.awt.Dimension(45, 22));
        expandButton.setPreferredSize(new java.awt.Dimension(45, 22));
        expandButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onExpandClicked(evt);
            }
        });
        expandButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                expandHint(evt);
            }
        });
        treeButtonPanel.add(expandButton);
        expandButton.setBounds(132, 8, 90, 23);

        collapseButton.setText("Collapse");
        collapseButton.setToolTipText("Collapse All Folders");
        collapseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        collapseButton.setMinimumSize(new java.awt.Dimension(45, 22));
        collapseButton.setPreferredSize(new java.awt.Dimension(45, 22));
        collapseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCollapseClicked(evt);
            }
        });
        collapseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                collapseHint(evt);
            }
        });
        treeButtonPanel.add(collapseButton);
        collapseButton.setBounds(132, 36, 90, 23);

        reorderButton.setText("Re-order");
        reorderButton.setToolTipText("Sort all folders and items inside folders");
        reorderButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        reorderButton.setMinimumSize(new java.awt.Dimension(45, 22));
        reorderButton.setPreferredSize(new java.awt.Dimension(45, 22));
        reorderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onReorderClicked(evt);
            }
        });
        reorderButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                reorderHint(evt);
            }
        });
        treeButtonPanel.add(reorderButton);
        reorderButton.setBounds(132, 64, 90, 23);

        changePasswordButton.setText("Change Password");
        changePasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        changePasswordButton.setMinimumSize(new java.awt.Dimension(91, 22));
        changePasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onChangePasswordClicked(evt);
            }
        });
        changePasswordButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                changePasswordHint(evt);
            }
        });
        treeButtonPanel.add(changePasswordButton);
        changePasswordButton.setBounds(8, 8, 116, 24);

        welcomeButton.setText("Welcome");
        welcomeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        welcomeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showWelcomeWindow(evt);
            }
        });
        welcomeButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showWelcomeHint(evt);
            }
        });
        treeButtonPanel.add(welcomeButton);
        welcomeButton.setBounds(132, 92, 90, 23);

        buttonScroll.setViewportView(treeButtonPanel);

        treeSplitPane.setTopComponent(buttonScroll);
        itemTree.setShowsRootHandles(true);
        itemTree.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener() {
            public void treeCollapsed(javax.swing.event.TreeExpansionEvent evt) {
                onTreeCollapsed(evt);
            }
            public void treeExpanded(javax.swing.event.TreeExpansionEvent evt) {
                onTreeExpanded(evt);
            }
        });
        itemTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onTreeClick(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                treeUsageHint(evt);
            }
        });
        treeScroll.setViewportView(itemTree);
        treeSplitPane.setBottomComponent(treeScroll);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 2, 2, 2);
        leftPanel.add(treeSplitPane, gridBagConstraints);

        logoutButton.setText("Logout");
        logoutButton.setToolTipText("Logout of this screen");
        logoutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        logoutButton.setMaximumSize(new java.awt.Dimension(70, 22));
        logoutButton.setMinimumSize(new java.awt.Dimension(70, 22));
        logoutButton.setPreferredSize(new java.awt.Dimension(70, 22));
        logoutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLogoutClicked(evt);
            }
        });
        logoutButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                logoutHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 3, 3, 3);
        leftPanel.add(logoutButton, gridBagConstraints);

        treeHelpButton.setText("Help");
        treeHelpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        treeHelpButton.setMaximumSize(new java.awt.Dimension(22, 22));
        treeHelpButton.setMinimumSize(new java.awt.Dimension(60, 22));
        treeHelpButton.setPreferredSize(new java.awt.Dimension(60, 22));
        treeHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onShowHelpDialog(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 3, 3, 3);
        leftPanel.add(treeHelpButton, gridBagConstraints);

        mainSplitPane.setLeftComponent(leftPanel);

        welcomeFrame.getContentPane().setLayout(new java.awt.GridBagLayout());

        welcomeFrame.setIconifiable(true);
        welcomeFrame.setMaximizable(true);
        welcomeFrame.setResizable(true);
        welcomeFrame.setTitle("Welcome");
        welcomeFrame.setVisible(true);
        welcomeFrame.addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameIconified(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameOpened(javax.swing.event.InternalFrameEvent evt) {
            }
        });
        welcomeScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        welcomeScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        welcomeScroll.setPreferredSize(new java.awt.Dimension(250, 92));
        welcomeTextArea.setColumns(20);
        welcomeTextArea.setEditable(false);
        welcomeTextArea.setLineWrap(true);
        welcomeTextArea.setRows(5);
        welcomeTextArea.setText("1) Store New Password: to store a new password such as email account, a web account, a credit card, social security number, etc.\n\n2) Store Files and Data: compress and secure files with a password protection.\n\n3) Store Web Form: store a web form, so you can use later to fill web form, such as a registration form.");
        welcomeTextArea.setWrapStyleWord(true);
        welcomeScroll.setViewportView(welcomeTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 5, 2);
        welcomeFrame.getContentPane().add(welcomeScroll, gridBagConstraints);

        storePasswordButton.setText("Store New Password");
        storePasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        storePasswordButton.setMinimumSize(new java.awt.Dimension(140, 24));
        storePasswordButton.setPreferredSize(new java.awt.Dimension(140, 24));
        storePasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOpenPasswordForm(evt);
            }
        });
        storePasswordButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                storePasswordHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(storePasswordButton, gridBagConstraints);

        storeFilesButton.setText(" Store Files and Data");
        storeFilesButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        storeFilesButton.setMinimumSize(new java.awt.Dimension(140, 24));
        storeFilesButton.setPreferredSize(new java.awt.Dimension(140, 24));
        storeFilesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOpenArchiveForm(evt);
            }
        });
        storeFilesButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                storeFilesHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(storeFilesButton, gridBagConstraints);

        storeWebFormButton.setText("Store Web Form");
        storeWebFormButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        storeWebFormButton.setMinimumSize(new java.awt.Dimension(140, 24));
        storeWebFormButton.setPreferredSize(new java.awt.Dimension(140, 24));
        storeWebFormButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onNewWebForm(evt);
            }
        });
        storeWebFormButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                storeWebFormHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(storeWebFormButton, gridBagConstraints);

        clearClipboardButton.setText("Clear Clipboard");
        clearClipboardButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        clearClipboardButton.setMinimumSize(new java.awt.Dimension(140, 24));
        clearClipboardButton.setPreferredSize(new java.awt.Dimension(140, 24));
        clearClipboardButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearClipboard(evt);
            }
        });
        clearClipboardButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                clearClipboardHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(clearClipboardButton, gridBagConstraints);

        closeAllButton.setText("Close All Forms");
        closeAllButton.setMinimumSize(new java.awt.Dimension(140, 24));
        closeAllButton.setPreferredSize(new java.awt.Dimension(140, 24));
        closeAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCloseAll(evt);
            }
        });
        closeAllButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                closeAllHint(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(closeAllButton, gridBagConstraints);

        fileInfoScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        fileInfoScroll.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        fileInfoArea.setColumns(20);
        fileInfoArea.setEditable(false);
        fileInfoArea.setLineWrap(true);
        fileInfoArea.setRows(5);
        fileInfoArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                masterFileHint(evt);
            }
        });
        fileInfoScroll.setViewportView(fileInfoArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(fileInfoScroll, gridBagConstraints);

        masterFileLabel.setText("Master Database File:");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 2, 2);
        welcomeFrame.getContentPane().add(masterFileLabel, gridBagConstraints);

        // Placeholder content; onMasterDropdownOpening replaces it with the paths of the open
        // frames.
        masterFileComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "item 1" }));
        masterFileComboBox.setMinimumSize(new java.awt.Dimension(140, 24));
        masterFileComboBox.setPreferredSize(new java.awt.Dimension(240, 24));
        masterFileComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onMasterSelected(evt);
            }
        });
        masterFileComboBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                onMasterDropdownOpening(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        welcomeFrame.getContentPane().add(masterFileComboBox, gridBagConstraints);

        welcomeFrame.setBounds(64, 52, 504, 468);
        // The welcome frame is never registered in openFrames, so closeAllFrames and
        // clearDatabaseView leave it open.
        desktopPane.add(welcomeFrame, javax.swing.JLayeredPane.DEFAULT_LAYER);

        mainSplitPane.setRightComponent(desktopPane);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 590;
        gridBagConstraints.ipady = 333;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        walletTab.add(mainSplitPane, gridBagConstraints);

        tabbedPane.addTab("Wallet", walletTab);

        miscPanel.setLayout(null);

        aboutButton.setText("About");
        aboutButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        aboutButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAboutClicked(evt);
            }
        });
        miscPanel.add(aboutButton);
        aboutButton.setBounds(16, 72, 115, 25);

        // Entry order matters: the selected index is stored as lookFeel, 0 for the system and 1
        // for the cross-platform look and feel.
        themeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Windows", "Metal" }));
        themeComboBox.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                themeHint(evt);
            }
        });
        miscPanel.add(themeComboBox);
        themeComboBox.setBounds(136, 112, 350, 22);

        themeLabel.setText("Theme:");
        miscPanel.add(themeLabel);
        themeLabel.setBounds(16, 112, 70, 20);

        applyButton.setText("Apply");
        applyButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onApplySettings(evt);
            }
        });
        applyButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                saveSettingsHint(evt);
            }
        });
        miscPanel.add(applyButton);
        applyButton.setBounds(412, 352, 80, 25);

        // Defaults only; loadSettings overwrites these fields from AppSettings.
        randomCharsField.setText("abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()");
        randomCharsField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                randomCharsHint(evt);
            }
        });
        miscPanel.add(randomCharsField);
        randomCharsField.setBounds(136, 148, 350, 19);

        randomCharsLabel.setText("Random Characters:");
        miscPanel.add(randomCharsLabel);
        randomCharsLabel.setBounds(16, 148, 115, 20);

        upperLowerCheckBox.setText("User Upper and Lower Case Letters");
        upperLowerCheckBox.setToolTipText("Use upper and lower cases to generate passwords");
        upperLowerCheckBox.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                upperCaseHint(evt);
            }
        });
        miscPanel.add(upperLowerCheckBox);
        upperLowerCheckBox.setBounds(136, 208, 245, 20);

        randomLengthLabel.setText("Random Length:");
        miscPanel.add(randomLengthLabel);
        randomLengthLabel.setBounds(16, 180, 115, 20);

        randomLengthField.setText("12");
        randomLengthField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                randomLengthHint(evt);
            }
        });
        miscPanel.add(randomLengthField);
        randomLengthField.setBounds(136, 180, 75, 19);

        archiveLabel.setText("Archive:");
        miscPanel.add(archiveLabel);
        archiveLabel.setBounds(16, 240, 120, 20);

        overrideFileCheckBox.setText("Override File When Extract");
        overrideFileCheckBox.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                overwriteHint(evt);
            }
        });
        miscPanel.add(overrideFileCheckBox);
        overrideFileCheckBox.setBounds(136, 240, 280, 23);

        installPluginButton.setText("Install Firefox plugin");
        installPluginButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        installPluginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInstallPlugin(evt);
            }
        });
        installPluginButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                installPluginHint(evt);
            }
        });
        miscPanel.add(installPluginButton);
        installPluginButton.setBounds(188, 44, 155, 25);

        removePluginButton.setText("Remove Firefox plugin");
        removePluginButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        removePluginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onUninstallPlugin(evt);
            }
        });
        removePluginButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                removePluginHint(evt);
            }
        });
        miscPanel.add(removePluginButton);
        removePluginButton.setBounds(188, 72, 155, 25);

        clearHistoryButton.setText("Clear Database History");
        clearHistoryButton.setToolTipText("Clear all the file names and paths from the drop down list in the login screen.");
        clearHistoryButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        clearHistoryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClearHistory(evt);
            }
        });
        clearHistoryButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                clearHistoryHint(evt);
            }
        });
        miscPanel.add(clearHistoryButton);
        clearHistoryButton.setBounds(140, 312, 150, 23);

        captureFolderField.setText("/Main/web");
        captureFolderField.setToolTipText("The application will try to use this folder path if exists.");
        captureFolderField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                captureFolderHint(evt);
            }
        });
        miscPanel.add(captureFolderField);
        captureFolderField.setBounds(140, 280, 345, 19);

        capturedFolderLabel.setText("Captured Form Folder:");
        miscPanel.add(capturedFolderLabel);
        capturedFolderLabel.setBounds(8, 276, 115, 20);

        resetSettingsButton.setText("Reset Settings");
        resetSettingsButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        resetSettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRevertSettings(evt);
            }
        });
        resetSettingsButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                revertSettingsHint(evt);
            }
        });
        miscPanel.add(resetSettingsButton);
        resetSettingsButton.setBounds(260, 352, 135, 25);

        miscHelpButton.setText("Help");
        miscHelpButton.setToolTipText("Show a help window.");
        miscHelpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        miscHelpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOpenHelpPage(evt);
            }
        });
        miscPanel.add(miscHelpButton);
        miscHelpButton.setBounds(16, 40, 116, 25);

        javaPathLabel.setText("Java Path:");
        miscPanel.add(javaPathLabel);
        javaPathLabel.setBounds(12, 408, 95, 20);

        javaHomeLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        miscPanel.add(javaHomeLabel);
        javaHomeLabel.setBounds(140, 408, 345, 20);

        tabbedPane.addTab("Miscellaneous", miscPanel);

        getContentPane().add(tabbedPane, java.awt.BorderLayout.CENTER);

        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Overridden in initUi by the saved window size, centred the same way.
        setBounds((size.width - 936) / 2, (size.height - 679) / 2, 936, 679);
    }

    /**
     * Selects an open frame for this given item from the master file combo
     * box.
     * @param evt An item event object.
     */
    private void onMasterSelected(ItemEvent evt) {
        String name = null;
        // Only the SELECTED half of a selection change is handled. The blank first entry and names
        // with no open frame are ignored.
        if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
            return;
        }
        name = (String)masterFileComboBox.getSelectedItem();
        if (name == null || name.trim().length() <= 0) {
            return;
        }
        JInternalFrame f = (JInternalFrame)openFrames.get(name);
        if (f == null) {
            return;
        }
        // Position 0 puts the frame in front within its layer.
        desktopPane.setPosition(f, 0);
        try {
            if (f.isIcon()) {
                f.setIcon(false);
            }
            f.setSelected(true);
        }
        catch (Exception ex) {}
    }

    /**
     * Shows a list of all open windows.
     * @param evt A popup menu event object.
     */
    private void onMasterDropdownOpening(PopupMenuEvent evt) {
        // Rebuilt each time the list opens, so it always reflects openFrames and the placeholder
        // from buildComponents is gone once opened.
        Iterator it = openFrames.keySet().iterator();
        DefaultComboBoxModel model = (DefaultComboBoxModel)masterFileComboBox.getModel();
        model.removeAllElements();
        // Add an empty line for the current form:
        model.addElement("");
        while (it.hasNext()) {
            model.addElement(it.next());
        }
    }

    /**
     * Raise the welcome window to the top.
     * @param evt An action event object.
     */
    private void showWelcomeWindow(ActionEvent evt) {
        desktopPane.setPosition(welcomeFrame, 0);
        try {
            if (welcomeFrame.isIcon()) {
                welcomeFrame.setIcon(false);
            }
            welcomeFrame.setSelected(true);
        }
        catch (Exception ex) {}
    }
    private void showWelcomeHint(MouseEvent evt) {
        showHint("Click to show the welcome window.");
    }
    private void removePluginHint(MouseEvent evt) {
        showHint("Click to un-install Firefox extension for DorriNix.");
    }
    private void installPluginHint(MouseEvent evt) {
        showHint("Click to install Firefox extension for DorriNix.");
    }
    private void masterFileHint(MouseEvent evt) {
        showHint("This is the master database file name.");
    }
    private void saveSettingsHint(MouseEvent evt) {
        showHint("click here to save new changes to the settings.  Some settings may not be reflected right away, such as theme/skin.");
    }
    private void revertSettingsHint(MouseEvent evt) {
        showHint("Click here to revert changes to the settings from the last save.");
    }
    private void clearHistoryHint(MouseEvent evt) {
        showHint("Click here to clear the list of recently used database files in the login screen.");
    }
    private void helpHint(MouseEvent evt) {
        showHint("Click here to get help.");
    }
    private void captureFolderHint(MouseEvent evt) {
        showHint("When you capture a web form using FireFox.  The information will be save into this folder.");
    }
    private void overwriteHint(MouseEvent evt) {
        showHint("When extract archive, if this is checked, then existing file will be overwritten.  If not checked, then existing file will not be overwritten.");
    }
    private void upperCaseHint(MouseEvent evt) {
        showHint("If selected upper case letters are also used in the random password generation.");
    }
    private void randomLengthHint(MouseEvent evt) {
        showHint("The number of characters to generate for random password field.");
    }
    private void randomCharsHint(MouseEvent evt) {
        showHint("These are characters used to generate random password.  Only lower case characters are needed here.");
    }
    private void themeHint(MouseEvent evt) {
        showHint("Click here to select a different skin.");
    }
    private void clearClipboardHint(MouseEvent evt) {
        showHint("Clear the system clipboard.");
    }
    private void storeWebFormHint(MouseEvent evt) {
        showHint("Use to store web forms.");
    }
    private void storeFilesHint(MouseEvent evt) {
        showHint("Use to store 1 or more files securely.");
    }
    private void closeAllHint(MouseEvent evt) {
        showHint("Close all the forms currently created.");
    }
    private void storePasswordHint(MouseEvent evt) {
        showHint("To store new password or any sensitive text you want to keep private.");
    }

    /**
     * Closes all open windows.  This only affects windows that belong to this
     * database file.
     * @param evt An action event object.
     */
    private void onCloseAll(ActionEvent evt) {
        closeAllFrames();
    }

    /**
     * Closes all open frames in the application.  All the open frames are
     * in the open frames map.
     */
    private void closeAllFrames() {
        // Keys are copied first because entries are removed inside the loop. Only frames in
        // openFrames are closed; blank forms opened from the welcome window are never registered.
        Iterator it = openFrames.keySet().iterator();
        List list = new LinkedList();
        while (it.hasNext()) {
            list.add((String)it.next());
        }
        JInternalFrame frame = null;
        String key = null;
        for (int i = list.size() - 1; i >= 0; i--) {
            key = (String)list.get(i);
            frame = (JInternalFrame)openFrames.get(key);
            if (key != null) {
                openFrames.remove(key);
                frame.setVisible(false);
                frame.dispose();
            }
        }
    }

    /**
     * Opens a new blank web form.
     * @param evt An action event object.
     */
    private void onNewWebForm(ActionEvent evt) {
        openWebForm();
    }

    /**
     * Opens a new blank password form.
     * @param evt An action event object.
     */
    private void onOpenPasswordForm(ActionEvent evt) {
        openPasswordForm();
    }

    /**
     * Opens a new blank archive form.
     * @param evt An action event object.
     */
    private void onOpenArchiveForm(ActionEvent evt) {
        openArchiveForm();
    }

    private void loginFieldHint(MouseEvent evt) {
        showHint("Enter a password for the selected database above, and press enter to login.");
    }
    private void loginButtonHint(MouseEvent evt) {
        showHint("Enter a password for the selected database above, and press this button to login.");
    }
    private void browseHint(MouseEvent evt) {
        showHint("Click to select an existing DorriNix database from a file system.");
    }
    private void fileListHint(MouseEvent evt) {
        showHint("This is a list of recently used databases.  Select a database and enter a password to login.");
    }

    /**
     * Shows the help dialog.
     * @param evt An action event object.
     */
    private void onHelpClicked(ActionEvent evt) {
        showHelpDialog();
    }
    private void searchHint(MouseEvent evt) {
        showHint("Enter some letters of the keywords you wish to search and press find to search for an item in the database." +
                "Press the find button again to find the next match.");
    }
    private void reorderHint(MouseEvent evt) {
        showHint("Select a folder, then click this button to re-order all items inside it.");
    }
    private void collapseHint(MouseEvent evt) {
        showHint("Click this button to collapse all folders in the database.");
    }
    private void expandHint(MouseEvent evt) {
        showHint("Click this button to expand all folders in the database.");
    }
    private void addFolderHint(MouseEvent evt) {
        showHint("Select a folder in the database and click add folder button " +
                " to add a new folder and put inside the selected folder.");
    }
    private void renameHint(MouseEvent evt) {
        showHint("Select an item in the database and click rename button to enter a new name.");
    }
    private void deleteHint(MouseEvent evt) {
        showHint("Select an item in the database and click the delete button to \n" +
                "delete the item from the database.");
    }
    private void searchDetailHint(MouseEvent evt) {
        showHint("Type in some letter of your key words and \n" +
                "press the find button to find an entry in the database.\n" +
                "Press the find button again to show the next match.");
    }
    private void treeUsageHint(MouseEvent evt) {
        showHint("Double click on folder to expand/collapse folder.\n" +
                "Right click on an item to see popup menu for more features.");
    }
    private void logoutHint(MouseEvent evt) {
        showHint("Log out of the master database file.");
    }
    private void saveHint(MouseEvent evt) {
        showHint("Save all the new changes to the master database file.");
    }
    private void createDatabaseHint(MouseEvent evt) {
        // showHint replaces the text; the calls after it append to it.
        showHint("To secure your information, you must first create a database file.\n");
        appendHelpText("Click to create a new secured master database file.\n" +
                "It will have no password.\n", true);
        appendHelpText("To change the password after creating the database, ", true);
        appendHelpText("use the change password button in the Wallet window.", true);
    }
    private void changePasswordHint(MouseEvent evt) {
        showHint("Change the password on master database file.");
    }

    /**
     * Shows a simple help text in the help dialog.
     * @param hint The hint to display.
     */
    final void showHint(String hint) {
        appendHelpText(hint, false);
    }

    /**
     * Sets or appends some text in the help panel, but only while the help
     * dialog is visible.
     * @param text The text to show.
     * @param append If true, the text is appended to the current help text.
     */
    final void appendHelpText(String text, boolean append) {
        // Hints are dropped unless the help dialog exists and is showing. helpPanel is created
        // together with helpDialog, so it is set whenever this check passes.
        if (helpDialog == null || !helpDialog.isVisible()) {
            return;
        }
        helpPanel.setTextOrAppend(text, append);
    }

    final void showHelpDialog() {
        // Created once and reused. It is non-modal, so hover hints keep updating it while the main
        // window is in use. It sits at the screen's top right: on a 1280-wide screen it spans x
        // 1030 to 1280.
        if (helpDialog == null) {
            helpDialog = new JDialog(this, "Help", false);
            helpPanel = new MessagePanel();
            helpDialog.setContentPane(helpPanel);
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            helpDialog.setBounds((int)(size.getWidth() - 250), 0, 250, 400);
            helpPanel.setText("Point mouse over an item to see help on that item.");

            // Set it on top:
            helpDialog.setAlwaysOnTop(true);
        }
        helpDialog.setVisible(true);
    }

    private void onReorderClicked(ActionEvent evt) {
        reorderItems();
    }

    /**
     * Reorders all items inside the selected folder.
     */
    private void reorderItems() {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        BaseNode folderItem = null;
        DefaultMutableTreeNode folderNode = null;
        folderNode = AppUtil.getSelectedNode(itemTree);
        if (folderNode == null) {
            return;
        }
        folderItem = (BaseNode)folderNode.getUserObject();
        // Only folders, including the root, can be reordered.
        if (!(folderItem instanceof FolderNode)) {
            JOptionPane.showMessageDialog(this, "Please select a folder to re-order items inside it.");
            return;
        }

        FolderNode folder = (FolderNode)folderItem;
        int n = folder.getChildCount();
        // With zero or one child there is nothing to reorder, and no dialog is shown.
        if (n <= 1) {
            return;
        }

        String[] labels = new String[n];
        DefaultMutableTreeNode[] nodes = new DefaultMutableTreeNode[n];
        // values starts as the identity 0..n-1. After the dialog, values[i] is read as the
        // original index of the item now at position i.
        Integer[] values = new Integer[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = (DefaultMutableTreeNode)folderNode.getChildAt(i);
            labels[i] = ((BaseNode)nodes[i].getUserObject()).getLabel();
            values[i] = new Integer(i);
        }

        // Display the list arrangement panel:
        JDialog dialog = new JDialog(this, true);
        ListArrangePanel panel = new ListArrangePanel();
        // Preset to true, so the reorder below runs only if the panel clears it.
        panel.cancelled = true;
        panel.setMessage("Please reorder the list and click Ok:");
        panel.setItems(labels, values);
        dialog.setContentPane(panel);
        dialog.setResizable(false);
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        dialog.setBounds((size.width - 400) / 2, (size.height - 470) / 2, 400, 470);
        // The dialog is modal, so setVisible returns only after it closes.
        dialog.setVisible(true);
        if (panel.cancelled) {
            return;
        }

        // Rearrange the items inside the tree:
        DefaultMutableTreeNode node = null;

        // Clear all children from the tree node:
        folder.clearChildren();
        // Data children and tree children are rebuilt in the same order, so afterwards the view
        // order equals the data order.
        folderNode.removeAllChildren();
        for (int i = 0; i < n; i++) {
            // Example: n = 3 and values {2, 0, 1} put the old third child first, then the old
            // first and second.
            node = nodes[values[i].intValue()];
            folder.addChild((BaseNode)node.getUserObject());
            model.insertNodeInto(node, folderNode, i);
        }
        // Let java swing know of this structure change:
        model.nodeStructureChanged(folderNode);

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }

    private void onOpenHelpPage(ActionEvent evt) {
        showHelpPage(null, 800, 600);
    }
    private void onRevertSettings(ActionEvent evt) {
        loadSettings();
    }
    private void onClearHistory(ActionEvent evt) {
        AppSettings settings = AppSettings.getInstance();
        DefaultComboBoxModel model = (DefaultComboBoxModel)fileComboBox.getModel();
        // Clears both the stored list and the combo box, so the login screen offers no recent file
        // afterwards.
        settings.clearRecentFiles();
        model.removeAllElements();
    }

    /**
     * Listener for un-installing the plugin.
     * @param evt
     */
    private void onUninstallPlugin(ActionEvent evt) {
        uninstallFirefoxPlugin();
    }

    /**
     * Uninstalls the plugin for firefox by deleting the extension file from
     * the Firefox profile directory.
     */
    private void uninstallFirefoxPlugin() {

        javax.swing.JOptionPane.showMessageDialog(this,
                "Please exit all Firefox windows before continue.\n" +
                "This uninstallation only works under Windows XP environment.");

        // Choose the target folder:
        String toPath = null;
        String home = System.getProperty("user.home");
        File defPath = new File(home, "\\Application Data\\Mozilla\\Firefox\\Profiles");
        if (defPath.exists()) {
            toPath = defPath.getAbsolutePath();
        }
        toPath = FormHelper.chooseFile(this, true,
                home + File.separator + "\\Application Data\\Mozilla\\Firefox\\Profiles",
                "Select Firefox user profile directory",
                javax.swing.JFileChooser.DIRECTORIES_ONLY);
        if (toPath == null) {
            return;
        }

        File f = new File(toPath);
        if (!f.exists()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }
        if (!f.isDirectory()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }

        // Find out the target directory:
        File extension = new File(f, "extensions");
        // The chosen folder may be a single profile that holds extensions directly, or the folder
        // of profiles. In the second case, only the first entry listed is tried.
        if (!extension.exists()) {
            File[] subs = f.listFiles();
            if (subs.length <= 0) {
                javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
                return;
            }
            extension = new File(subs[0], "extensions");
        }
        if (!extension.exists()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }
        if (!extension.isDirectory()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }

        // Remove the extension file:
        try {
            // If the file already exist, then delete it:
            File ext = new File(extension, "dorrinix@dorrinix.com");
            if (ext.exists() && !ext.delete()) {
                javax.swing.JOptionPane.showMessageDialog(this, "Error while trying to un-install the plugin for Firefox.");
                return;
            }
        }
        catch (Exception ex) {
            javax.swing.JOptionPane.showMessageDialog(this, "Error while trying to un-install the plugin for Firefox.");
            return;
        }

        javax.swing.JOptionPane.showMessageDialog(this, "Un-install the plugin for Firefox successfully.");
    }

    /**
     * Listener for the installation of the firefox plugin.
     * @param evt
     */
    private void onInstallPlugin(ActionEvent evt) {
        installFirefoxPlugin();
    }

    /**
     * Installs the plugin for firefox by writing an extension file, which
     * holds the path of the plugin directory, into the Firefox profile
     * directory.
     */
    private void installFirefoxPlugin() {

        javax.swing.JOptionPane.showMessageDialog(this,
                "Please exit all Firefox windows before continue.\n" +
                "This installation only works under Windows XP environment.");

        // Choose the target folder:
        String toPath = null;
        String home = System.getProperty("user.home");
        File defPath = new File(home, "\\Application Data\\Mozilla\\Firefox\\Profiles");
        if (defPath.exists()) {
            toPath = defPath.getAbsolutePath();
        }
        toPath = FormHelper.chooseFile(this, true,
                home + File.separator + "\\Application Data\\Mozilla\\Firefox\\Profiles",
                "Select Firefox user profile directory",
                javax.swing.JFileChooser.DIRECTORIES_ONLY);
        if (toPath == null) {
            return;
        }

        File f = new File(toPath);
        if (!f.exists()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }
        if (!f.isDirectory()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }

        // Find out the target directory:
        File extension = new File(f, "extensions");
        // The chosen folder may be a single profile that holds extensions directly, or the folder
        // of profiles. In the second case, only the first entry listed is tried.
        if (!extension.exists()) {
            File[] subs = f.listFiles();
            if (subs.length <= 0) {
                javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
                return;
            }
            extension = new File(subs[0], "extensions");
        }
        if (!extension.exists()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }
        if (!extension.isDirectory()) {
            javax.swing.JOptionPane.showMessageDialog(this, "The directory is not a valid Firefox profile directory.");
            return;
        }

        // Create the extension file:
        FileWriter fw = null;
        BufferedWriter writer = null;
        try {
            // The extension file holds only the resolved plugin directory path.
            String str = AppSettings.resolvePath("\\firefox");
            File ext = new File(extension, "dorrinix@dorrinix.com");
            fw = new FileWriter(ext);
            writer = new BufferedWriter(fw);
            writer.write(str);
        }
        catch (Exception ex) {
            javax.swing.JOptionPane.showMessageDialog(this, "Error while trying to install the plugin for Firefox.");
            return;
        }
        finally {
            if (writer != null) {
                // Closing the BufferedWriter flushes it and closes fw as well; the second close
                // has no further effect.
                try {writer.close();} catch (Exception ex) {}
            }
            if (fw != null) {
                try {fw.close();} catch (Exception ex) {}
            }
        }

        javax.swing.JOptionPane.showMessageDialog(this, "Install the plugin for Firefox successfully.");
    }

    private void onChangePasswordClicked(ActionEvent evt) {
        openChangePasswordDialog();
    }
    private void onClearClipboard(ActionEvent evt) {
        clearClipboard();
    }

    /**
     * Clears the system clipboard.  Any error is ignored.
     */
    private void clearClipboard() {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Clipboard clipboard = tk.getSystemClipboard();
            if (clipboard == null) {
                return;
            }
            // The selection is passed as its own owner; the empty string replaces whatever was
            // copied.
            StringSelection selection = new StringSelection("");
            clipboard.setContents(selection, selection);
        }
        catch (Exception ex) {}
    }

    /**
     * Save the expanded state of a node.  It will be restored next time
     * the tree is loaded.
     * @param evt The event object.
     */
    private void onTreeExpanded(TreeExpansionEvent evt) {
        // Save the folder expanded status:
        TreePath path = null;
        DefaultMutableTreeNode node = null;
        path = evt.getPath();
        BaseNode item = null;

        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        item = (BaseNode)node.getUserObject();
        // Only folders store the state. Because the open flag is saved, expanding or collapsing
        // alone makes the data count as modified, which leads to a save prompt on logout or exit.
        if (item instanceof FolderNode) {
            FolderNode folder = (FolderNode)item;
            folder.open = true;
            // Mark the data as modified by the change in open status:
            EncryptedDataFile.getInstance().modified = true;
        }
    }

    /**
     * Save the collapsed state of a node.  It will be restored next time
     * the tree is loaded.
     * @param evt The event object.
     */
    private void onTreeCollapsed(TreeExpansionEvent evt) {
        // Save the folder collapsed status:
        TreePath path = null;
        DefaultMutableTreeNode node = null;
        path = evt.getPath();
        BaseNode item = null;

        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        item = (BaseNode)node.getUserObject();
        if (item instanceof FolderNode) {
            FolderNode folder = (FolderNode)item;
            folder.open = false;
            // Mark the data as modified by the change in open status:
            EncryptedDataFile.getInstance().modified = true;
        }
    }

    /**
     * User presses the enter key after typing in the search text box.
     * @param evt
     */
    private void onSearchEntered(ActionEvent evt) {
        searchItems();
    }

    /**
     * User clicks on the find button on the wallet panel.
     * @param evt
     */
    private void onSearchClicked(ActionEvent evt) {
        searchItems();
    }

    /**
     * Searches for the pattern entered in the search text box on the wallet
     * panel.
     */
    private void searchItems() {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
        if (node == null) {
            return;
        }
        BaseNode rootItem = (BaseNode)node.getUserObject();
        if (rootItem == null) {
            return;
        }

        // Get the search text string:
        String s = searchField.getText();
        // Empty text does nothing. The text is upper-cased before being given to BaseNode.matches.
        if (s == null || s.length() <= 0) {
            return;
        }

        // Starting searching from the current selected item
        String[] path = AppUtil.getSelectedPathNames(itemTree, false);

        // Match for a pattern:
        s = s.toUpperCase();
        Vector outPath = new Vector();
        // The first pass resumes after the selected item. If it finds nothing and there was a
        // selection, a second pass starts from the top, so the search wraps around. With no
        // selection, the first pass already started at the top.
        boolean match = matchPath(rootItem, s, path, 0, outPath, true);
        if (!match) {
            outPath.clear();
            // Search from the beginning:
            if (path != null) {
                match = matchPath(rootItem, s, null, 0, outPath, false);
            }
        }
        if (!match) {
            JOptionPane.showMessageDialog(this, "There is no match found.");
            return;
        }

        // Recompute the new path by adding the root name back:
        outPath.insertElementAt(rootItem.getLabel(), 0);
        if (path == null) {
            path = AppUtil.getPathNames(node);
        }
        if (path == null) {
            return;
        }
        // outPath now holds the labels from the root down, with the root label added in front of
        // those matchPath collected.
        String[] newPath = new String[outPath.size()];
        for (int i = 0; i < outPath.size(); i++) {
            newPath[i] = (String)outPath.elementAt(i);
        }
        node = FormHelper.findTreeNodeByParts(newPath, itemTree);
        if (node == null) {
            return;
        }

        // At this point, we know the value of the node to Highlight:
        itemTree.scrollPathToVisible(new TreePath(node.getPath()));
        itemTree.setSelectionPath(new TreePath(node.getPath()));
        BaseNode item = (BaseNode)node.getUserObject();
        String[] parts = AppUtil.getPathNames(node);
        String name = AppUtil.joinPath(parts);
        JInternalFrame frame = null;
        JInternalFrame openFrame = null;
        // If already opened a tab for this node, then open the existing tab:
        if (hasFrame(name)) {
            openFrame = getFrame(name);
            if (openFrame != null) {
                try {
                    openFrame.setSelected(true);
                }
                catch (PropertyVetoException ex1) {
                    ex1.printStackTrace();
                }

            }
            return;
        }

        if (!(item instanceof FolderNode)) {
            if (item instanceof FormNode) {
                frame = openWebFrame((FormNode)item, node);
            }
            else if (item instanceof PasswordEntry) {
                frame = openPasswordFrame((PasswordEntry)item, node);
            }
            else if (item instanceof ArchiveNode) {
                frame = openArchiveFrame((ArchiveNode)item, node);
            }

        }

        if (frame != null) {
            registerFrame(name, frame);
        }
    }

    /**
     * Appends a name to the last child name path for the given item.
     * @param node The node to match.
     * @param pattern The current pattern to match.
     * @param oldPath The old path of a selected item.
     * @param index The index to the next name in the old path.
     * @param newPath The new path to return back.
     * @param selectNext If true, the search still follows the old path and
     * only items after the previously selected one are matched.
     * @return Returns true if the tree item matches the name pattern,
     * and if at least one item's name matches the pattern.
     */
    private boolean matchPath(BaseNode node, String pattern, String[] oldPath,
            int index, Vector newPath, boolean selectNext) {

        // Example: Main holds A (with a1 and a2) and B. With Main/A/a1 selected, the order tried
        // is a1's children, a2, then B; A, a1 and everything before them are skipped.
        String name = null;
        boolean match = false;
        // oldPath[index] is the label at this node's depth in the previously selected path, or
        // null past its end.
        if (oldPath != null && oldPath.length > index) {
            name = oldPath[index];
        }
        // While selectNext holds, the search is still walking down the old selection. That node
        // itself is not tested, so the selected item is never matched again.
        if (selectNext && name != null) {
            if (node.getLabel().equals(name)) {
                selectNext = true;
            }
            else {
                selectNext = false;
            }
        }
        else {
            selectNext = false;
            if (node.matches(pattern)) {
                // The root item itself never counts as a match:
                if (!(index == 0)) {
                    match = true;
                }
                else {
                    match = false;
                }
                if (match) {
                    return true;
                }
            }
        }
        index++;

        name = null;
        if (oldPath != null && oldPath.length > index) {
            name = oldPath[index];
        }
        // On the old path, the children start at the one named next in it, and only that child
        // continues with selectNext. Later siblings are searched normally and earlier ones are
        // skipped. If the name is not found, startIndex ends at the child count and no child is
        // searched.
        int startIndex = 0;
        if (name != null && selectNext) {
            selectNext = false;
            for (startIndex = 0; startIndex < node.getChildCount(); startIndex++) {
                BaseNode child = node.getChild(startIndex);
                if (child.getLabel().equals(name)) {
                    selectNext = true;
                    break;
                }
            }
        }

        for (; startIndex < node.getChildCount(); startIndex++) {
            BaseNode child = node.getChild(startIndex);
            match = matchPath(child, pattern, oldPath, index, newPath, selectNext);
            selectNext = false;
            if (match) {
                // Labels are inserted at the front while the recursion unwinds, so newPath runs
                // from the top child down to the match, without the root.
                newPath.insertElementAt(child.getLabel(), 0);
                return true;
            }
        }

        return false;
    }
    private void onCollapseClicked(ActionEvent evt) {
        setAllExpanded(itemTree, false);
    }
    private void onExpandClicked(ActionEvent evt) {
        setAllExpanded(itemTree, true);
    }

    /**
     * Expands or collapes the tree.
     * @param tree
     * @param expand
     */
    public final void setAllExpanded(JTree tree, boolean expand) {
        TreeNode root = (TreeNode)tree.getModel().getRoot();

        // Traverse tree from root
        setExpandedRecursive(tree, new TreePath(root), expand);
    }

    /**
     * Expands or collapes the tree recursively.
     * @param tree
     * @param parent
     * @param expand
     */
    private void setExpandedRecursive(JTree tree, TreePath parent, boolean expand) {
        // Traverse children
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                setExpandedRecursive(tree, path, expand);
            }
        }

        // Expansion or collapse must be done bottom-up
        if (expand) {
            tree.expandPath(parent);
        }
        else {
            tree.collapsePath(parent);
        }
    }

    private void onShowHelpDialog(ActionEvent evt) {
        showHelpDialog();
    }
    private void onSaveDatabase(ActionEvent evt) {
        MainNode rootItem = null;
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
        // The tree root is always a MainNode, set in initUi or by buildTree. It is handed to the
        // data file, so the saved content is what the tree shows.
        rootItem = (MainNode)rootNode.getUserObject();

        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        dataFile.rootGroup = rootItem;

        // Save the data to a file:
        String error = dataFile.save();
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, "Save Database", JOptionPane.ERROR_MESSAGE);
        }
        else {
            // modified stays set when save returns an error, so a later logout still prompts.
            EncryptedDataFile.getInstance().modified = false;
        }
    }

    final void copyToClipboard(String s) {
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            Clipboard clipboard = tk.getSystemClipboard();
            if (clipboard == null) {
                return;
            }
            StringSelection selection = new StringSelection(s);
            clipboard.setContents(selection, selection);
        }
        catch (Exception ex) {}
    }

    /**
     * Show a dialog to let the user select a folder.
     * @return A path to the folder, or null if no folder was chosen.
     */
    public final String[] chooseFolder() {

        // Create a folder picker in a modal dialog:
        JDialog dialog = new JDialog(this, "Please select a folder", true);
        FolderPicker picker = new FolderPicker();
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        BaseNode rootItem = (BaseNode)((DefaultMutableTreeNode)model.getRoot()).getUserObject();
        picker.addItem(rootItem);
        String parts[] = null;
        // A node must be selected; moveSelected calls this only after checking that the selection
        // is not empty.
        DefaultMutableTreeNode node = AppUtil.getSelectedNode(itemTree);
        parts = new String[node.getLevel() + 1];
        TreeNode[] nodes = node.getPath();
        for (int i = 0; i < nodes.length; i++) {
            parts[i] = ((BaseNode)((DefaultMutableTreeNode)nodes[i]).getUserObject()).getLabel();
        }
        picker.selectPath(parts);
        dialog.setContentPane(picker);

        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        dialog.setBounds((size.width - 500) / 2, (size.height - 500) / 2, 500, 500);

        // The dialog is modal, so setVisible returns once the picker closes.
        dialog.setVisible(true);
        if (!picker.confirmed) {
            return null;
        }
        return picker.getSelectedPath();
    }
    private void onDeleteClicked(ActionEvent evt) {
        deleteSelected();
    }

    /**
     * Deletes all currently selected items from the hierarchy tree.
     */
    private void deleteSelected() {
        TreePath[] paths = itemTree.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select an item to delete.");
            return;
        }

        // Delete starting from the last selected node:
        for (int i = paths.length - 1; i >= 0; i--) {
            // A false result, from Cancel or a missing node, stops the remaining deletions.
            if (!deleteNode(paths[i])) {
                break;
            }
        }

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }

    private boolean deleteNode(TreePath path) {
        if (path == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to delete.");
            return false;
        }

        DefaultMutableTreeNode node = null;
        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return false;
        }

        BaseNode item = (BaseNode)node.getUserObject();
        // The root is refused, but true is returned so the other selected items are still offered
        // for deletion.
        if (item instanceof MainNode) {
            JOptionPane.showMessageDialog(this, "You cannot delete the root node.");
            return true;
        }

        // Yes deletes. No skips this item and lets deleteSelected go on, and closing the dialog
        // counts as No. Only Cancel returns false and stops the remaining deletions.
        int ret = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to delete item: \"" +
                item.getLabel() + "\"?",
                "DorriNix",
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (ret == JOptionPane.YES_OPTION) {
            BaseNode parentItem = null;
            DefaultMutableTreeNode parentNode = null;
            // The path is taken while the node is still attached; after removeNodeFromParent it
            // could no longer be computed. Frames for the node and everything under it are closed
            // before the removal.
            String nodePath = AppUtil.joinPath(AppUtil.getPathNames(node));

            // Close any frames opened for this node or for items under it:
            removeFramesUnder(nodePath, null);

            DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
            parentNode = (DefaultMutableTreeNode)node.getParent();
            parentItem = (BaseNode)parentNode.getUserObject();
            // The data parent and the tree are updated together, so what is saved matches the
            // view.
            parentItem.removeChild((BaseNode)node.getUserObject());
            model.removeNodeFromParent(node);
        }
        else if (ret == JOptionPane.CANCEL_OPTION) {
            return false;
        }
        return true;
    }
    private void onRenameClicked(ActionEvent evt) {
        renameSelected();
    }

    /**
     * Changes the label of the selected item.
     */
    private void renameSelected() {
        TreePath path = null;
        path = itemTree.getSelectionPath();
        if (path == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to rename.");
            return;
        }

        DefaultMutableTreeNode node = null;
        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to rename.");
            return;
        }

        BaseNode item = (BaseNode)node.getUserObject();
        if (item instanceof MainNode) {
            JOptionPane.showMessageDialog(this, "You cannot rename the root node.");
            return;
        }

        DefaultTreeModel model = null;
        model = (DefaultTreeModel)itemTree.getModel();

        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
        if (parentNode == null) {
            return;
        }
        BaseNode parentItem = (BaseNode)parentNode.getUserObject();

        String newLabel = promptLabel(item.getLabel(), parentItem);
        if (newLabel == null) {
            return;
        }

        // Change frames that are opened:
        // The path is rebuilt from the parent plus the current label because the item still
        // carries the old label here, so renameFrames must run before setLabel below. With parent
        // path P, old label "mail" and new label "post", frames at P/mail and below move to
        // P/post.
        String oldPath = AppUtil.joinPath(AppUtil.getPathNames(parentNode));
        String newPath = oldPath + "/" + newLabel;
        oldPath = oldPath + "/" + item.getLabel();
        renameFrames(oldPath, newPath);

        item.setLabel(newLabel);
        model.nodeChanged(node);

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;

    }

    /**
     * Scans through all the open frames list and find any that have the
     * given old path.  Then rename the path according to the new path
     * parameter.
     * @param oldPath The old path to find.
     * @param newPath The new path to change to.
     */
    private void renameFrames(String oldPath, String newPath) {

        JInternalFrame frame = null;
        EntryForm panel = null;
        synchronized(openFrames) {
            // Keys are copied into a list first because the loop removes and re-puts map entries,
            // which would break a live key-set iterator.
            Iterator it = openFrames.keySet().iterator();
            Object o = null;
            List list = new LinkedList();
            while (it.hasNext()) {
                list.add((String)it.next());
            }
            for (int i = 0; i < list.size(); i++) {
                frame = (JInternalFrame)openFrames.get(list.get(i));
                if (frame == null) {
                    continue;
                }
                o = frame.getContentPane();
                if (!(o instanceof EntryForm)) {
                    continue;
                }
                panel = (EntryForm)o;
                String path = panel.getPath();
                if (path == null || path.length() == 0) {
                    continue;
                }
                // A case-insensitive prefix test comes first, then an exact match or a match on
                // oldPath plus "/". Renaming P/mail therefore moves P/mail and P/mail/x, but
                // leaves P/mailbox alone even though it shares the prefix.
                if (!path.toLowerCase().startsWith(oldPath.toLowerCase())) {
                    continue;
                }
                if (path.equalsIgnoreCase(oldPath)) {
                    // Change the frame path name:
                    JInternalFrame f = (JInternalFrame)openFrames.remove(panel.getPath());
                    panel.setPath(newPath);
                    openFrames.put(panel.getPath(), f);
                    continue;
                }
                else {
                    String s = oldPath + "/";
                    if (path.toLowerCase().startsWith(s.toLowerCase())) {
                        int len = oldPath.length();
                        JInternalFrame f = (JInternalFrame)openFrames.remove(panel.getPath());
                        // With oldPath P/mail, newPath P/post and frame path P/mail/x, skipping
                        // len + 1 characters leaves "x", giving P/post/x.
                        panel.setPath(newPath + "/" + path.substring(len + 1));
                        openFrames.put(panel.getPath(), f);
                    }
                }
            }
        }
    }

    /**
     * Scans through all the open frames list and close any windows that
     * have the given nodePath or a path under it.
     * @param nodePath The path of the formNode.
     * @param skipPath Not used.
     */
    private void removeFramesUnder(String nodePath, String skipPath) {
        JInternalFrame frame = null;
        EntryForm panel = null;
        synchronized(openFrames) {
            Iterator it = openFrames.keySet().iterator();
            Object o = null;
            List list = new LinkedList();
            while (it.hasNext()) {
                list.add((String)it.next());
            }
            for (int i = 0; i < list.size(); i++) {
                frame = (JInternalFrame)openFrames.get(list.get(i));
                if (frame == null) {
                    continue;
                }
                o = frame.getContentPane();
                if (!(o instanceof EntryForm)) {
                    continue;
                }
                panel = (EntryForm)o;
                String path = panel.getPath();
                if (path == null || path.length() == 0) {
                    return;
                }
                if (!path.toLowerCase().startsWith(nodePath.toLowerCase())) {
                    continue;
                }
                // Same rule as renameFrames: the exact path or anything below it after a "/",
                // ignoring case. The entry is removed before panel.close, so hasFrame no longer
                // finds it.
                if (path.equalsIgnoreCase(nodePath) ||
                        path.toLowerCase().startsWith((nodePath + "/").toLowerCase())) {
                    openFrames.remove(panel.getPath());
                    panel.close();
                }
            }
        }
    }

    /**
     * Displays a dialog and ask for a text label input.  Make sure the
     * text entered is valid and unique.
     * @param initValue The initial value to display in the dialog.
     * @param parentItem The parent item to check for unique value.
     * @return If the name is valid and unique, then the new name is retured.
     * Otherwise, return null.
     */
    final String promptLabel(String initValue, BaseNode parentItem) {

        String ret = null;
        BaseNode item = null;
        String message = "Enter a label: ";
        boolean valid = false;

        // Loops until the trimmed text passes validateName and no child of parentItem already has
        // that label. Cancel returns null at any point.
        while (!valid) {
            ret = javax.swing.JOptionPane.showInputDialog(this, message, initValue);
            if (ret == null) {
                return null;
            }
            ret = ret.trim();
            String s = AppUtil.validateName(ret);
            if (s != null) {
                // The validation message is shown above the prompt on the next round.
                message = s + "\nPlease enter a new label: ";
                continue;
            }
            item = parentItem.findChild(ret);
            if (item == null) {
                valid = true;
            }
            else {
                message = "The label \"" + ret + "\" already exist.\n" +
                        "Please enter a new label: ";
            }
        }
        return ret;
    }
    private void onAddFolder(ActionEvent evt) {
        DefaultMutableTreeNode newNode = null;
        DefaultMutableTreeNode selectedNode = null;
        FolderNode newFolder = null;
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        String folderName = null;
        TreePath selectedPath = null;

        selectedPath = itemTree.getSelectionPath();
        // A selected node is required, and it must hold a folder or the root, because its user
        // object is cast to FolderNode below.
        selectedNode = AppUtil.getSelectedNode(itemTree);

        // Prompts for the name of the folder:
        boolean accepted = false;
        while (!accepted) {
            folderName = JOptionPane.showInputDialog(this, "Please enter a folder name:");
            if (folderName == null) {
                return;
            }
            folderName = folderName.trim();
            String s = AppUtil.validateName(folderName);
            if (s != null) {
                JOptionPane.showMessageDialog(this, s);
            }
            else {
                // Verify the name does not already exits:
                int i = 0;
                // Duplicate names are checked against the tree children, ignoring case. A break
                // leaves i below the count, so the prompt is shown again.
                for (i = 0; i < selectedNode.getChildCount(); i++) {
                    BaseNode item = null;
                    item = (BaseNode)((DefaultMutableTreeNode)selectedNode.getChildAt(i)).getUserObject();
                    if (item.getLabel() == null) {
                        continue;
                    }
                    if (item.getLabel().equalsIgnoreCase(folderName)) {
                        JOptionPane.showMessageDialog(this, "The folder name was already used.");
                        break;
                    }
                }
                if (i == selectedNode.getChildCount()) {
                    accepted = true;
                }
                else if (selectedNode.getChildCount() <= 0) {
                    accepted = true;
                }
            }
        }

        newFolder = new FolderNode();
        newFolder.setLabel(folderName);
        newNode = new DefaultMutableTreeNode(newFolder);
        FolderNode folderData = (FolderNode)selectedNode.getUserObject();
        // The view index is the data child count before addChild: a folder with 3 children gets
        // the new one at index 3 in both. This relies on the view and data counts being equal.
        model.insertNodeInto(newNode, selectedNode, folderData.getChildCount());
        folderData.addChild(newFolder);
        itemTree.scrollPathToVisible(new TreePath(newNode.getPath()));
        itemTree.setSelectionPath(new TreePath(newNode.getPath()));

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }

    private void onTreeClick(MouseEvent evt) {

        int pos = itemTree.getRowForLocation(evt.getX(), evt.getY());
        if (pos < 0) {
            return;
        }
        TreePath path = itemTree.getPathForRow(pos);
        if (path == null) {
            return;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

        // Ignore clicks made with the Ctrl or Shift key held down:
        if ((evt.getModifiers() & MouseEvent.CTRL_MASK) > 0 ||
                (evt.getModifiers() & MouseEvent.SHIFT_MASK) > 0) {
            return;
        }

        Object userObject = null;
        JInternalFrame frame = null;

        userObject = node.getUserObject();

        // Pop up this menu if is right mouse key:
        if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
            // A right click on an item outside the current selection replaces the selection with
            // that item. On an item already selected, the multi-selection is kept, so Move and
            // Delete act on all of it.
            TreePath[] selections = itemTree.getSelectionPaths();
            // Make sure the current selected nodes contain this node:
            int i = 0;
            if (selections != null) {
                for (i = 0; i < selections.length && !selections[i].equals(path); i++) {
                }
            }
            if (selections == null || i >= selections.length) {
                itemTree.setSelectionPath(path);
            }
            javax.swing.JPopupMenu popup = new JPopupMenu();
            ActionListener listener = new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    String cmd = evt.getActionCommand();
                    if (cmd == null) {
                        return;
                    }
                    if (cmd.equals("Move")) {
                        moveSelected();
                    }
                    else if (cmd.equals("Goto Form Address")) {
                        openWebSite();
                    }
                    else if (cmd.equals("Copy Password")) {
                        copyPassword();
                    }
                    else if (cmd.equals("Copy Username")) {
                        copyUsername();
                    }
                    else if (cmd.equals("Rename")) {
                        renameSelected();
                    }
                    else if (cmd.equals("Delete")) {
                        deleteSelected();
                    }
                    else if (cmd.equals("Set Icon")) {
                        setIcon();
                    }
                    else if (cmd.equals("Reset Icon")) {
                        resetIcon();
                    }
                    else if (cmd.equals("")) {

                    }
                }
            };
            JMenuItem menu = null;
            menu = new JMenuItem("Rename");
            menu.addActionListener(listener);
            popup.add(menu);
            menu = new javax.swing.JMenuItem("Move");
            menu.addActionListener(listener);
            popup.add(menu);
            menu = new javax.swing.JMenuItem("Delete");
            menu.addActionListener(listener);
            popup.add(menu);

            // Type-specific entries: icon commands for folders (including the root), the address
            // for forms, and copy commands for password entries. Archives get only the three
            // common entries.
            if (userObject instanceof FolderNode) {
                menu = new javax.swing.JMenuItem("Set Icon");
                menu.addActionListener(listener);
                popup.add(menu);
                menu = new javax.swing.JMenuItem("Reset Icon");
                menu.addActionListener(listener);
                popup.add(menu);
            }
            else if (userObject instanceof FormNode) {
                menu = new javax.swing.JMenuItem("Goto Form Address");
                menu.addActionListener(listener);
                popup.add(menu);
            }
            else if (userObject instanceof PasswordEntry) {
                menu = new javax.swing.JMenuItem("Copy Password");
                menu.addActionListener(listener);
                popup.add(menu);
                menu = new javax.swing.JMenuItem("Copy Username");
                menu.addActionListener(listener);
                popup.add(menu);
            }

            popup.setBounds(0, 0, 80, 30);
            popup.show(itemTree, evt.getX(), evt.getY());
            return;
        }

        // Only a double click opens the item:
        if (evt.getClickCount() < 2) {
            return;
        }

        // The selection is narrowed to the item being opened.
        itemTree.setSelectionPath(path);

        // At this point, we know the value of the double clicked item:
        String[] parts = AppUtil.getPathNames(node);
        String name = AppUtil.joinPath(parts);

        JInternalFrame openFrame = null;

        // If already opened a tab for this node, then open the existing tab:
        if (hasFrame(name)) {
            // An item that is already open is restored from its icon and focused instead of being
            // opened a second time. The map key is its joined tree path.
            openFrame = getFrame(name);
            if (openFrame != null) {
                try {
                    if (openFrame.isIcon()) {
                        openFrame.setIcon(false);
                    }
                    openFrame.setSelected(true);
                }
                catch (PropertyVetoException ex1) {
                    ex1.printStackTrace();
                }

            }
            return;
        }

        // Folders never open a frame; a double click on them only toggles expansion through JTree
        // itself.
        if (!(userObject instanceof FolderNode)) {
            if (userObject instanceof FormNode) {
                frame = openWebFrame((FormNode)userObject, node);
            }
            else if (userObject instanceof PasswordEntry) {
                frame = openPasswordFrame((PasswordEntry)userObject, node);
            }
            else if (userObject instanceof ArchiveNode) {
                frame = openArchiveFrame((ArchiveNode)userObject, node);
            }
        }

        // Register the frame:
        if (frame != null) {
            registerFrame(name, frame);
        }
    }
    private void resetIcon() {
        DefaultMutableTreeNode node = null;
        BaseNode item = null;
        DefaultTreeModel model = null;
        TreePath path = null;

        TreePath[] paths = itemTree.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select a folder to reset the icon.");
            return;
        }
        // Only the first selected path is used, and non-folders are ignored without a message.
        path = paths[0];

        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return;
        }
        item = (BaseNode)node.getUserObject();
        if (item == null) {
            return;
        }
        if (!(item instanceof FolderNode)) {
            return;
        }
        item.icon = "";
        model = (DefaultTreeModel)itemTree.getModel();
        model.nodeChanged(node);
        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }
    private void setIcon() {
        DefaultMutableTreeNode node = null;
        BaseNode item = null;
        String icon = null;
        DefaultTreeModel model = null;
        TreePath path = null;

        TreePath[] paths = itemTree.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select a folder to set icon for.");
            return;
        }

        path = paths[0];

        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return;
        }

        item = (BaseNode)node.getUserObject();
        if (item == null) {
            return;
        }
        if (!(item instanceof FolderNode)) {
            return;
        }

        // Choose an icon:
        icon = FormHelper.importIcon(this, new ImageIcon[1]);
        // importIcon returns null when no icon is chosen, which leaves the folder unchanged.
        if (icon == null) {
            return;
        }

        item.icon = icon;
        model = (DefaultTreeModel)itemTree.getModel();
        model.nodeChanged(node);
        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }
    private void openWebSite() {
        DefaultMutableTreeNode node = null;
        BaseNode item = null;
        TreePath path = null;

        TreePath[] paths = itemTree.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select a form node to go to the web.");
            return;
        }

        path = paths[0];

        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return;
        }

        item = (BaseNode)node.getUserObject();
        if (item == null) {
            return;
        }
        if (!(item instanceof FormNode)) {
            return;
        }
        FormNode form = (FormNode)item;
        FormHelper.openFirstLink(form.address);
    }
    private void copyPassword() {
        TreePath path = null;
        DefaultMutableTreeNode node = null;

        path = itemTree.getSelectionPath();
        if (path == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to copy the password.");
            return;
        }
        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to copy the password.");
            return;
        }
        BaseNode item = (BaseNode)node.getUserObject();
        if (!(item instanceof PasswordEntry)) {
            JOptionPane.showMessageDialog(this, "You can copy a password only from a password field.");
            return;
        }
        PasswordEntry entry = (PasswordEntry)item;
        // The value stays on the clipboard until Clear Clipboard or a logout replaces it.
        copyToClipboard(entry.password);
    }
    private void copyUsername() {
        TreePath path = null;
        DefaultMutableTreeNode node = null;

        path = itemTree.getSelectionPath();
        if (path == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to copy the password.");
            return;
        }
        node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            JOptionPane.showMessageDialog(this, "Please select an item to copy the password.");
            return;
        }
        BaseNode item = (BaseNode)node.getUserObject();
        if (!(item instanceof PasswordEntry)) {
            JOptionPane.showMessageDialog(this, "You can copy a password only from a password field.");
            return;
        }
        PasswordEntry entry = (PasswordEntry)item;
        copyToClipboard(entry.userName);
    }
    /**
     * Move the selected node to a different folder.
     */
    private void moveSelected() {
        TreePath[] paths = itemTree.getSelectionPaths();
        String[] target = null;

        if (paths == null || paths.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select an item to move.");
            return;
        }
        target = chooseFolder();
        if (target == null) {
            return;
        }

        // Check if there is any folder that is being moved into
        // a child node located inside it:
        DefaultMutableTreeNode newParent = FormHelper.findTreeNodeByParts(target, itemTree);
        if (newParent == null) {
            return;
        }
        TreePath pathPrefix = new TreePath(newParent.getPath());
        // isDescendant is true when the destination is the selected path itself or lies below it.
        // Moving Main/A into Main/A or Main/A/B is therefore refused for the whole batch before
        // anything moves.
        for (int i = paths.length - 1; i >= 0; i--) {
            if (paths[i].isDescendant(pathPrefix)) {
                JOptionPane.showMessageDialog(this, "Cannot move an item into a folder inside it.");
                return;
            }
        }

        // Move starting from the last selected node:
        for (int i = paths.length - 1; i >= 0; i--) {
            // Each item is moved on its own; a refusal in moveNode shows a message and the loop
            // goes on with the rest.
            moveNode(paths[i], target);
        }

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
    }
    private boolean moveNode(TreePath path, String[] destinationPath) {
        DefaultMutableTreeNode oldNode = null;
        BaseNode oldItem = null;
        DefaultMutableTreeNode oldParentNode = null;
        BaseNode oldFolder = null;
        String[] oldPath = null;
        DefaultMutableTreeNode newNode = null;
        BaseNode newItem = null;

        if (path == null) {     // No node selected
            return false;
        }

        oldNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (oldNode == null) {
            return false;
        }

        oldItem = (BaseNode)oldNode.getUserObject();
        // The root is refused. The false result only skips this item, since moveSelected does not
        // read it.
        if (oldItem instanceof MainNode) {
            JOptionPane.showMessageDialog(this, "Cannot move \"Main\" folder.");
            return false;
        }

        // Make sure the parent node exists:
        oldPath = AppUtil.getPathNames(oldNode);
        oldParentNode = (DefaultMutableTreeNode)oldNode.getParent();
        if (oldParentNode == null) {
            JOptionPane.showMessageDialog(this, "Failed to locate the selected folder.");
            return false;
        }
        oldFolder = (BaseNode)oldParentNode.getUserObject();
        if (oldFolder == null) {
            JOptionPane.showMessageDialog(this, "Cannot find the user object.");
            return false;
        }

        // Make sure the destination exists:
        newNode = FormHelper.findTreeNodeByParts(destinationPath, itemTree);
        if (newNode == null) {
            JOptionPane.showMessageDialog(this, "Cannot locate the destination folder.");
            return false;
        }

        // The destination's user object is cast to FolderNode, so the target must be a folder or
        // the root.
        newItem = (FolderNode)newNode.getUserObject();
        if (newItem == null) {
            JOptionPane.showMessageDialog(this, "Cannot find the destination object.");
            return false;
        }
        // Verify the old value does not exist in the new destination:
        if (newItem.findChild(oldItem.getLabel()) != null) {
            JOptionPane.showMessageDialog(this,
                    "Cannot move item \"" +
                    oldItem.getLabel() + "\".\n" +
                    "An item with a same name already exists.");
            return false;
        }

        // Changes the frame in the opened frames list:
        String newPathStr = null;
        String oldPathStr;
        oldPathStr = AppUtil.joinPath(oldPath);
        newPathStr = AppUtil.joinPath(destinationPath);
        // The new frame path is the destination path plus the item's label: moving P/mail into Q
        // gives Q/mail.
        newPathStr = newPathStr + "/" + oldItem.getLabel();
        renameFrames(oldPathStr, newPathStr);

        // Moves the node to the new parent:
        oldFolder.removeChild(oldItem);
        oldParentNode.remove(oldNode);
        newItem.addChild(oldItem);
        newNode.insert(oldNode, newNode.getChildCount());

        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        // remove and insert on DefaultMutableTreeNode bypass the model, so both parents are
        // reported as structurally changed for the tree to redraw.
        model.nodeStructureChanged(oldParentNode);
        model.nodeStructureChanged(newNode);

        // Mark the database modified:
        EncryptedDataFile.getInstance().modified = true;
        return true;
    }
    /**
     * Finds the key by identity, since the map is keyed by path, not by frame. A frame that is not
     * registered is left open and visible.
     */
    final void unregisterFrame(JInternalFrame frame) {
        synchronized(this.openFrames) {
            String key = null;
            Set keys = openFrames.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                key = (String)it.next();
                if (openFrames.get(key) == frame) {
                    break;
                }
                key = null;
            }
            if (key != null) {
                openFrames.remove(key);
                frame.setVisible(false);
                frame.dispose();
            }
        }
    }

    /**
     * Loads and opens an archive form window.
     * @param archive The archive data to be shown in the form.
     * @param node The node containing the archive data.
     * @return Returns a reference to frame used.
     */
    private JInternalFrame openArchiveFrame(ArchiveNode archive, DefaultMutableTreeNode node) {
        JInternalFrame frame = new JInternalFrame();
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        // Closing goes through unregisterFrame instead of the default disposal, so the openFrames
        // entry is removed when the frame is disposed.
        frame.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        frame.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {

            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                unregisterFrame((JInternalFrame)evt.getSource());
            }
        });
        ArchiveInfoPanel panel = new ArchiveInfoPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(true);
        frame.setResizable(false);
        frame.setTitle("Archive Info Form");
        frame.setVisible(true);
        panel.loadArchiveInfo(archive, node);
        frame.setBounds(50, 50, 650, 200);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);

        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {
        }
        return frame;
    }

    /**
     * Opens a new blank archive form.
     */
    private void openArchiveForm() {
        // Blank forms are not registered in openFrames and keep JInternalFrame's default
        // dispose-on-close. They are not listed in the master combo box and closeAllFrames leaves
        // them; clearDatabaseView disposes them through the desktop pane.
        JInternalFrame frame = new JInternalFrame();
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        ArchiveInfoPanel panel = new ArchiveInfoPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(true);
        frame.setResizable(true);
        frame.setTitle("Archive Info Form");
        frame.setBounds(50, 50, 650, 200);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);

        panel.clearForm();
        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {
        }
        frame.setVisible(true);
    }

    /**
     * Opens a blank password form.
     */
    private void openPasswordForm() {
        JInternalFrame frame = new JInternalFrame();
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        PasswordEntryPanel panel = new PasswordEntryPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(false);
        frame.setResizable(false);
        frame.setTitle("Password Form");
        frame.setBounds(50, 50, 436, 396);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);

        panel.clearForm();
        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {
        }
        frame.setVisible(true);
    }

    /**
     * Open a password form panel within a frame.
     * @param entry The password data to be shown.
     * @param node The tree node containing the data.
     */
    private JInternalFrame openPasswordFrame(PasswordEntry entry, DefaultMutableTreeNode node) {
        JInternalFrame frame = new JInternalFrame();
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        // Same close handling as openArchiveFrame, so the map entry goes away with the frame.
        frame.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        frame.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {

            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                unregisterFrame((JInternalFrame)evt.getSource());
            }
        });
        PasswordEntryPanel panel = new PasswordEntryPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(false);
        frame.setResizable(false);
        frame.setTitle("Password Form");
        frame.setVisible(true);
        panel.loadEntry(entry, node);
        frame.setBounds(50, 50, 436, 396);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);
        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {
        }
        return frame;
    }

    /**
     * Opens a new web form panel within an internal frame.
     */
    private void openWebForm() {
        JInternalFrame frame = new JInternalFrame();
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        FormEditPanel panel = new FormEditPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(true);
        frame.setResizable(true);
        frame.setTitle("Web Form");
        frame.setBounds(50, 50, 700, 550);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);

        panel.clearForm();
        // Select this frame:
        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {}
        frame.setVisible(true);
    }

    /**
     * Open a web form panel which is embedded within an internal frame.
     * @param webForm
     */
    private JInternalFrame openWebFrame(FormNode webForm, DefaultMutableTreeNode node) {
        JInternalFrame frame = new JInternalFrame();
        // Set the Icon for this panel:
        try {
            frame.setFrameIcon(new ImageIcon(AppSettings.resolvePath("/images/appIcon.gif")));
        }
        catch (Exception ex) {
        }
        // Same close handling as openArchiveFrame, so the map entry goes away with the frame.
        frame.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        frame.addInternalFrameListener(new javax.swing.event.InternalFrameAdapter() {

            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                unregisterFrame((JInternalFrame)evt.getSource());
            }
        });
        FormEditPanel panel = new FormEditPanel(this, frame);
        frame.setContentPane(panel);
        frame.setClosable(true);
        frame.setIconifiable(true);
        frame.setMaximizable(true);
        frame.setResizable(true);
        frame.setTitle("Web Form");
        frame.setVisible(true);
        panel.showForm(webForm, node);
        frame.setBounds(50, 50, 700, 550);
        desktopPane.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
        desktopPane.setPosition(frame, 0);
        // Select this frame:
        try {
            frame.setSelected(true);
        }
        catch (Exception ex) {}
        return frame;
    }

    /**
     * Scrolls to display a path in the tree.
     * @param path The path to a node to scroll to.
     */
    public final void scrollToPath(TreePath path) {
        itemTree.scrollPathToVisible(path);
    }

    /**
     * Select an item on a given path.
     * @param path The path to a node.
     */
    public final void selectPath(TreePath path) {
        itemTree.setSelectionPath(path);
    }

    /**
     * Returns a tree node corresponding to a path to an item in the tree.
     * @param path A path to locate the item.  The path must be in a unix format.
     * @return Returns a tree node corresponding to a path to an item in the tree.
     */
    final DefaultMutableTreeNode findNode(String path) {
        return FormHelper.findTreeNode(path, itemTree);
    }
    final void insertNode(MutableTreeNode node, String[] path, int position) {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        model.insertNodeInto(node, findNodeByPath(path), position);
    }

    /**
     * Informs the tree of a data change in the node.  This method
     * will update the tree display with the new value.
     * @param node The node that has been modified or changed.
     */
    final void refreshNode(MutableTreeNode node) {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        model.nodeChanged(node);
    }

    /**
     * Finds a node in the tree for the specified path.
     * @param path A path to a node.
     * @return Returns a node found with the specified path.
     */
    final DefaultMutableTreeNode findNodeByPath(String[] path) {
        return FormHelper.findTreeNodeByParts(path, itemTree);
    }

    /**
     * Applies the current values of the settings.  Some of the values
     * may not be activated until the application is restarted.
     * @param evt
     */
    private void onApplySettings(ActionEvent evt) {
        int index = themeComboBox.getSelectedIndex();
        // Only indices 0 and 1 exist; anything else falls back to 0, the system look and feel.
        if (index < 0 || index >= 2) {
            index = 0;
        }
        String chars = randomCharsField.getText();
        // The trimmed length must exceed 20: 20 characters are refused, 21 are accepted.
        if (chars == null || chars.trim().length() <= 20) {
            JOptionPane.showMessageDialog(this, "There must at least be 20 or more random characters.");
            return;
        }
        String lenStr = randomLengthField.getText();
        if (lenStr == null) {
            JOptionPane.showMessageDialog(this, "Random character length cannot be empty.");
            return;
        }
        int len = 0;
        // A value that does not parse leaves len at 0 and is refused by the length check. "12" is
        // accepted; "4" and "abc" are not.
        try {
            len = Integer.parseInt(lenStr);
        }
        catch (Exception ex) {}
        if (len <= 4) {
            JOptionPane.showMessageDialog(this, "Random character length must be at least 5.");
            return;
        }

        // Save the folder path to the captured web forms:
        String savedPath = captureFolderField.getText();
        if (savedPath == null) {
            savedPath = "";
        }
        savedPath = savedPath.trim();

        // These values change only the in-memory settings; saveSettings writes them when the
        // window closes. The look and feel is read only in the constructor, hence the restart
        // notice.
        AppSettings settings = AppSettings.getInstance();
        settings.lookFeel = index;
        settings.randChars = chars.trim();
        settings.randLength = len;
        settings.randBothCase = upperLowerCheckBox.isSelected();
        settings.extractOverwrite = overrideFileCheckBox.isSelected();
        settings.capturedPath = savedPath;
        JOptionPane.showMessageDialog(this, "The theme will be updated the next time you run the application.");
    }

    /**
     * Shows an "about" window for this application.
     * @param evt The event object.
     */
    private void onAboutClicked(ActionEvent evt) {
        javax.swing.JOptionPane.showMessageDialog(this, "<html><body><b>" +
                "DorriNix 2.1 <br>" +
                "Copyright (c) 2006 by Alex Sample.<br>" +
                "All rights reserved.<br>" +
                "alex.sample@mail.example<br>" +
                "Click \"Help\" for more information." +
                "</body></html>"
                );
    }

    /**
     * Opens a help page and displays the given content.
     * If the given content is null, the contents of readme.txt is shown
     * in a page of 800 x 600.
     * @param content A content to display in the help page.
     * @param width
     * @param height
     */
    private void showHelpPage(String content, int width, int height) {
        StringBuffer sb = new StringBuffer();
        String line = null;
        BufferedReader reader = null;
        FileReader fr = null;
        String text = content;

        if (content == null) {
            try {
                String path = AppSettings.resolvePath("/readme.txt");
                fr = new FileReader(path);
                reader = new BufferedReader(fr);
                line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append('\n');
                    line = reader.readLine();
                }
            }
            catch (Exception ex) {
            }
            finally {
                if (reader != null) {
                    try {reader.close();} catch (Exception ex) {}
                }
            }
            text = sb.toString();
        }

        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        JDialog dialog = new JDialog(this, "DorriNix Help", false);
        if (content == null) {
            width = 800;
            height = 600;
        }
        dialog.setBounds((size.width - width) / 2, (size.height - height) / 2, width, height);

        JTextArea textArea = new JTextArea();
        textArea.setMargin(new Insets(5, 5, 5, 5));
        textArea.setText(text);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(textArea);

        dialog.getContentPane().add(scroll, java.awt.BorderLayout.CENTER);
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * Attempts to log in if password is entered.
     * @param evt
     */
    private void onLoginClicked(ActionEvent evt) {
        login();
    }

    /**
     * Listener to logout of the database.
     * @param evt
     */
    private void onLogoutClicked(ActionEvent evt) {
        logout();
    }

    /**
     * Closes the current database and returns to the database login panel.
     */
    private void logout() {
        if (!confirmUnsavedChanges()) {
            return;
        }
        closeDatabase();
    }

    /**
     * Cleans up the form view, closes the database file, and display
     * the login panel.
     */
    private void closeDatabase() {
        clearDatabaseView();
        EncryptedDataFile df = EncryptedDataFile.getInstance();
        df.reset();
        showLoginTab();
    }

    /**
     * Creates a new database file with a blank password, then logs into it.
     * @param evt An action event object.
     */
    private void createDatabase(ActionEvent evt) {
        String fileName = FormHelper.chooseFile(this, false, null,
                "Please enter a new DorriNix filename.",
                javax.swing.JFileChooser.FILES_ONLY);
        if (fileName == null) {
            return;
        }
        File f = new File(fileName);
        // An existing file is overwritten only after a Yes.
        if (f.exists()) {
            int ret = JOptionPane.showConfirmDialog(this,
                    "The file already exist.\nAre you sure you want to override?",
                    "Save File",
                    JOptionPane.YES_NO_OPTION);
            if (ret != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // A new database always starts with an empty password.
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        dataFile.password = "";
        dataFile.fileName = fileName;
        dataFile.newDatabase();
        fileComboBox.setSelectedItem(f.getAbsolutePath());
        dataFile.saveData(false);
        // login reads the file name from this combo box and the password from passwordField, not
        // from dataFile.
        fileComboBox.setSelectedItem(fileName);
        login();
    }

    /**
     * Closes all windows and clear out the tree view.
     */
    private void clearDatabaseView() {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
        BaseNode item = (BaseNode)node.getUserObject();
        // This clears the item tree, but the tree is not cleared unless
        // a structure change is notified to the tree model:
        item.clearChildren();
        node.removeAllChildren();

        closeAllFrames();
        // The clipboard is emptied on logout, so a copied password or user name does not stay
        // there after the session.
        clearClipboard();

        // Clear the fields:
        searchField.setText("");
        fileInfoArea.setText("");

        // Catches internal frames not tracked in openFrames, such as blank forms. The welcome
        // window is kept, and it is recognised only by its title "Welcome", ignoring case.
        JInternalFrame[] frames = desktopPane.getAllFrames();
        JInternalFrame f = null;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getTitle() == null ||
                    frames[i].getTitle().equalsIgnoreCase("Welcome")) {
                // Skip the welcome window
                continue;
            }
            f = frames[i];
            f.setVisible(false);
            f.dispose();
        }
    }
    private void onPasswordEntered(ActionEvent evt) {
        login();
    }

    /**
     * Open a database and pass the validation of the password.
     */
    private void login() {
        // An empty password is passed on as it is; only the file name is required.
        String password = new String(passwordField.getPassword());
        String fileName = (String)fileComboBox.getSelectedItem();
        if (fileName == null || fileName.trim().length() <= 0) {
            JOptionPane.showMessageDialog(this, "Please select a file to open.");
            return;
        }
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        dataFile.password = password;
        dataFile.fileName = fileName;

        // On a load error nothing else changes: the tree, the tabs and the password field stay as
        // they were.
        String error = dataFile.load(fileName);
        if (error != null) {
            JOptionPane.showMessageDialog(this, error);
            return;
        }
        populateTree();

        // Cleared only after populateTree, because the expandPath calls in buildTree fire
        // onTreeExpanded, which marks the data modified. Clearing it earlier would make a fresh
        // login ask to save unchanged data.
        EncryptedDataFile.getInstance().modified = false;
        EncryptedDataFile.getInstance().loaded = true;

        // Update the main file selection box:
        DefaultComboBoxModel model = (DefaultComboBoxModel)masterFileComboBox.getModel();
        // Emptied here and refilled from openFrames whenever the list is opened.
        model.removeAllElements();

        fileInfoArea.setText(fileName);
        passwordField.setText("");
        // Tab 1 is enabled and selected before tab 0 is disabled, so the selected tab is never a
        // disabled one.
        tabbedPane.setEnabledAt(1, true);
        tabbedPane.setSelectedIndex(1);
        tabbedPane.setEnabledAt(0, false);

        // Update the combo box:
        updateRecentFiles(fileName);
    }

    /**
     * Populates items to the hierarchy tree.
     */
    private void populateTree() {
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        MainNode rootNode = dataFile.rootGroup;
        if (rootNode == null) {
            return;
        }

        buildTree(rootNode, null);
    }

    /**
     * Adds the given file to the recent files list and refills the file
     * combo box.
     * @param fileName The new file to be added in the list.
     */
    private void updateRecentFiles(String fileName) {
        if (fileName == null) {
            return;
        }
        DefaultComboBoxModel model = (DefaultComboBoxModel)fileComboBox.getModel();

        AppSettings settings = AppSettings.getInstance();
        settings.addRecentFile(fileName);
        // The combo box is rebuilt from the settings' list after the add, so its order and length
        // follow AppSettings.
        model.removeAllElements();
        for (int i = 0; i < settings.getRecentFileCount(); i++) {
            model.addElement(settings.getRecentFile(i));
        }
        fileComboBox.setSelectedItem(fileName);
    }

    /**
     * Populates the drop down list of the file combo box with recent list
     * of files.
     */
    private void refreshFileList() {
        DefaultComboBoxModel model = (DefaultComboBoxModel)fileComboBox.getModel();
        AppSettings settings = AppSettings.getInstance();

        model.removeAllElements();
        int i = 0;
        for (i = 0; i < settings.getRecentFileCount(); i++) {
            model.addElement(settings.getRecentFile(i));
        }
        // The first recent file is preselected when the list is not empty.
        if (i > 0) {
            fileComboBox.setSelectedItem(settings.getRecentFile(0));
        }
    }

    /**
     * Hides the wallet tab, and shows the login tab.
     */
    private void showLoginTab() {
        tabbedPane.setEnabledAt(0, true);
        tabbedPane.setEnabledAt(1, false);
        tabbedPane.setSelectedIndex(0);
    }

    /**
     * Displays a change password dialog.
     */
    private void openChangePasswordDialog() {
        // The dialog is modal, so setVisible returns after the panel closes.
        JDialog dialog = new JDialog(this, "New Password", true);
        dialog.setBounds(200, 200, 350, 220);
        ChangePasswordPanel panel = new ChangePasswordPanel();
        dialog.setContentPane(panel);
        dialog.setVisible(true);

        if (panel.cancelled) {
            return;
        }
        String s = panel.getOldPassword();
        String pw1 = panel.getNewPassword();
        String pw2 = panel.getConfirmPassword();

        if (!pw1.equals(pw2)) {
            // Same password not entered twice,
            // changing password is cancelled.
            return;
        }
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        // The old password is checked against the one used to load the file.
        if (!s.equals(dataFile.password)) {
            JOptionPane.showMessageDialog(this, "The old password is wrong.");
            return;
        }

        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
        // The tree's current root is saved under the new password, so unsaved edits are written as
        // well.
        dataFile.rootGroup = (MainNode)node.getUserObject();

        dataFile.password = pw1;

        String error = dataFile.save();
        if (error != null) {
            JOptionPane.showMessageDialog(this, error);
            return;
        }

        dataFile.modified = false;

    }
    private void onBrowseClicked(ActionEvent evt) {
        String fileName = FormHelper.chooseFile(this, true, null, "Please select a file to open.", javax.swing.JFileChooser.FILES_ONLY);
        if (fileName == null) {
            return;
        }
        fileComboBox.setSelectedItem(fileName);
    }

    private void onWindowClosing(WindowEvent evt) {
        // Save the position and size of this window:
        try {
            // The window size is saved before the exit question, so it is stored even if the user
            // then cancels. initUi uses it to size the next window.
            AppSettings set = AppSettings.getInstance();
            set.appWidth = getWidth();
            set.appHeight = getHeight();
            set.saveSettings();
        }
        catch (Exception ex) {}
        confirmExit();
    }

    /**
     * Confirms exiting the application, and close the application.
     * If the "exitOnClose" field of this form is set to true, then exit
     * the java application.  Otherwise hide the window.
     */
    private void confirmExit() {
        if (!confirmUnsavedChanges()) {
            return;
        }

        try {
            // Wakes the main thread waiting in runAndWait; this also happens when the window is
            // only hidden.
            synchronized(lock) {
                lock.notifyAll();
            }
        }
        catch (Exception ex) {}
        if (exitOnClose) {
            // exitOnClose is true for a form started by main; otherwise it is whatever the last
            // getInstance caller asked for.
            EncryptedDataFile.getInstance().reset();
            System.exit(0);
        }
        else {
            MainForm.this.setVisible(false);
        }
    }

    /**
     * Confirms if there is any changes in the database.  If the database
     * file is changed, then ask for confirmation to save the changes.
     * @return Returns true if the code should continue processing the
     * closing or logout, otherwise (on cancel or a failed save) the code
     * should terminate the process.
     */
    private boolean confirmUnsavedChanges() {
        // If the data is modified since the last save, then prompt to save:
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        if (dataFile.modified) {
            // Yes saves and continues, No continues without saving, and Cancel stops; closing the
            // dialog counts as No. A failed save also stops, so unsaved data is not dropped.
            int ret = JOptionPane.showConfirmDialog(this,
                    "The data was changed, do you want to save?",
                    "DorriNix",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (ret == JOptionPane.YES_OPTION) {
                String error = dataFile.save();
                if (error != null) {
                    JOptionPane.showMessageDialog(this, error, "Save Database", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            else if (ret == JOptionPane.CANCEL_OPTION) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a JTree from the database tree.
     * @param item The item to be processed and added into the tree.
     * @param parentNode
     */
    private void buildTree(BaseNode item, DefaultMutableTreeNode parentNode) {
        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode newNode = null;

        // Folders keep the default allowsChildren of true, while entries are created with false.
        // The model asks allowsChildren, so entries draw as leaves and folders as folders even
        // when empty. The root also takes this branch, or the whole tree would be skipped as
        // unknown.
        if (item instanceof FolderNode) {
            // Add this item to the UI:
            newNode = new DefaultMutableTreeNode(item);
        }
        else if (item instanceof PasswordEntry) {
            newNode = new DefaultMutableTreeNode(item, false);
        }
        else if (item instanceof FormNode) {
            newNode = new DefaultMutableTreeNode(item, false);
        }
        else if (item instanceof ArchiveNode) {
            newNode = new DefaultMutableTreeNode(item, false);
        }
        else {
            System.out.println("Item not known: " + item.getLabel());
            return;
        }
        // If it's the root level, then set is as the root node:
        if (item instanceof MainNode) {
            // Only the root has no parent; every other item is inserted at the end of its parent's
            // tree children.
            model.setRoot(newNode);
        }
        else {
            model.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
        }
        BaseNode child = null;
        // Read before the children are built, since expanding an open subfolder fires
        // onTreeExpanded for this folder too and marks it open.
        boolean open = (item instanceof FolderNode) && ((FolderNode)item).open;

        // Process folder first:
        int count = item.getChildCount();
        // Subfolders are inserted before all other children, so the tree's child order can differ
        // from the data order. Data [entry a, folder F] shows as [F, a], so a view index and a
        // data index for the same child can differ.
        for (int i = 0; i < count; i++) {
            child = item.getChild(i);
            if (!(child instanceof FolderNode)) {
                continue;
            }
            buildTree(child, newNode);
        }
        for (int i = 0; i < count; i++) {
            child = item.getChild(i);
            if ((child instanceof FolderNode)) {
                continue;
            }
            buildTree(child, newNode);
        }

        // If the new item is a folder, then check if it is open, and
        // expand that node:
        TreePath path = null;
        // This runs after the children are built. expandPath on an open subfolder also expands its
        // parents, so the parent's own open flag has to be applied last to take effect.
        if (item instanceof FolderNode) {
            if (open) {
                path = new TreePath(newNode.getPath());
                itemTree.expandPath(path);
            }
            else {
                path = new TreePath(newNode.getPath());
                itemTree.collapsePath(path);
            }
        }
    }
    public static void main(String[] args) {
        runAndWait();
    }

    /**
     * Returns the instance of this class.  If an instance of this class
     * is already created, then return that instance instead of creating
     * another one.
     * @param exitOnClose If set to true, then closing the main form will
     * cause the application to exit.  Otherwise, the main window is just
     * hidden.
     * @return Returns the instance of this class.
     */
    public static synchronized MainForm getInstance(boolean exitOnClose) {
        AppSettings settings = AppSettings.getInstance();
        // Set before construction because initUi, which runs later on the event thread, shows the
        // window only if appVisible is true.
        settings.appVisible = true;

        if (instance == null) {
            instance = new MainForm();
        }
        // If a new caller asks for exit on close, then set that value:
        instance.exitOnClose = exitOnClose;
        // Every caller overwrites exitOnClose, so the latest call decides.
        return instance;
    }

    /**
     * Show or hide the application window.
     * @param show If set to true, the application window is show, otherwise
     * it is hidden.
     */
    public void showApp(boolean show) {
        AppSettings settings = AppSettings.getInstance();
        // appVisible mirrors visibility, and NORMAL restores the window if it was iconified.
        settings.appVisible = show;
        try {
            setExtendedState(JFrame.NORMAL);
            setVisible(show);
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
        }
    }

    /**
     * Creates the main form and waits until it is closed.
     */
    private static void runAndWait() {
        // Keep this application running until closing this window:
        try {
            // Created directly rather than through getInstance, so instance stays null and
            // exitOnClose keeps its default of true.
            MainForm form = new MainForm();

            // Blocks until confirmExit calls notifyAll on lock.
            synchronized(lock) {
                lock.wait();
            }
        }
        catch (Exception ex) {
        }
        catch (Throwable t) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interface Functions that allow the user of this class to pass various
    // commands so they can control this application.
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Returns the number of children under a given item.
     * @param path A path to point to the folder node.
     * @return Returns the children count of the folder.
     */
    public int getChildCount(String path) {
        DefaultMutableTreeNode node = FormHelper.findTreeNode(path, itemTree);
        if (node == null) {
            return 0;
        }

        if (path == null) {
            AppUtil.logMessage("null tree path");
        }
        else {
            AppUtil.logMessage("Tree path: " + path);
        }

        BaseNode item = (BaseNode)node.getUserObject();
        if (item == null) {
            return 0;
        }
        // Only folders report children; entries, unknown paths and a null user object all give 0.
        if (item instanceof FolderNode) {
            FolderNode folder = (FolderNode)item;
            return folder.getChildCount();
        }
        return 0;
    }

    /**
     * Returns info about an item on a given index.
     * @param parentPath A path pointing to the parent folder.
     * @param index The index to get info about.
     * @param name [ref] The name of the item.
     * @param type [ref] The type of the item, one of the following values:
     * 1: folder
     * 2: form
     * 3: password
     * -1: not known
     * @return Returns 1 if the item was found, otherwise 0.
     */
    public int getChildItem(String parentPath, int index, Object[] name, int[] type) {
        DefaultMutableTreeNode node = FormHelper.findTreeNode(parentPath, itemTree);
        if (node == null) {
            return 0;
        }
        // name and type are out-parameters with at least one element; only element 0 is written.
        if (name == null || name.length <= 0) {
            return 0;
        }
        if (type == null || type.length <= 0) {
            return 0;
        }

        BaseNode item = (BaseNode)node.getUserObject();
        if (item == null) {
            return 0;
        }
        BaseNode child = item.getChild(index);
        if (child == null) {
            return 0;
        }
        // Archives fall through to -1, since only folders, forms and password entries have codes.
        if (child instanceof FolderNode) {
            type[0] = 1;
        }
        else if (child instanceof FormNode) {
            type[0] = 2;
        }
        else if (child instanceof PasswordEntry) {
            type[0] = 3;
        }
        else {
            type[0] = -1;
        }

        name[0] = child.getLabel();
        return 1;
    }

    /**
     * Adds a new web form to the database.
     * @param p A path pointing to the parent node.
     * @param webAddress The web address for this form.
     * @param formId The form id to be added to the database.
     * @return Returns 0 if failed, or 1 if succeeded or an error occurred.
     */
    public int addForm(String p, String webAddress, Object[] formId) {
        String path = p;
        String address = webAddress;
        try {
            // A null path or "Main" means no folder was given. The captured-form folder from the
            // settings is used instead, falling back to the given path when that setting is empty;
            // a path that does not resolve falls back to "/Main".
            if (path == null || path.equalsIgnoreCase("Main")) {
                // Get the path for the last capture form if available:
                path = AppSettings.getInstance().getCapturedPath();
                // If no setting is found, then keep the given path:
                if (path == null || path.trim().length() <= 0) {
                    path = p;
                }
            }

            DefaultMutableTreeNode node = FormHelper.findTreeNode(path, itemTree);
            if (node == null) {
                path = "/Main";
                node = FormHelper.findTreeNode(path, itemTree);
            }
            if (node == null) {
                return 0;
            }
            FormNode newChild = null;
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }
            if (formId == null || formId.length <= 0) {
                return 0;
            }
            if (webAddress == null) {
                return 0;
            }
            webAddress = webAddress.trim();
            String upperAddress = webAddress.toUpperCase();
            if (upperAddress.startsWith("HTTP://WWW.")) {
                webAddress = webAddress.substring("HTTP://WWW.".length());
                upperAddress = webAddress.toUpperCase();
            }
            int i = upperAddress.lastIndexOf('.');
            if (i > 0) {
                webAddress = webAddress.substring(0, i);
            }
            if (webAddress.length() <= 0) {
                return 0;
            }
            String defaultName = webAddress.replace('/', '_');
            String name = null;
            BaseNode child = null;
            // Tries the plain name, then name_1, name_2 and so on, until the parent has no child
            // with that label.
            for (i = 1, name = defaultName; true; name = defaultName + "_" + i++) {
                child = item.findChild(name);
                if (child == null) {
                    break;
                }
            }
            // Create a new form node:
            newChild = new FormNode();
            newChild.setLabel(name);
            // Both fields hold the address exactly as passed in, untrimmed and with its prefix;
            // only the label uses the shortened form.
            newChild.comment = address;
            newChild.address = "" + address;
            item.addChild(newChild);
            final DefaultMutableTreeNode newTreeNode = new DefaultMutableTreeNode(newChild, false);
            final DefaultMutableTreeNode finalNode = node;
            Runnable action = new Runnable() {
                public void run() {
                    finalNode.add(newTreeNode);
                    DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
                    model.nodeStructureChanged(finalNode);
                }
            };
            // The tree node is added on the event thread, and this call waits until it is in place
            // because formId below is computed from its position. If called on the event thread
            // itself, invokeAndWait throws an Error, which the catch below does not catch.
            SwingUtilities.invokeAndWait(action);
            EncryptedDataFile.getInstance().modified = true;
            // Read from the view node, so it is the joined tree path that addFormField and the
            // other form calls pass to findTreeNode.
            formId[0] = AppUtil.joinPath(AppUtil.getPathNames(
                    newTreeNode));
            String error = EncryptedDataFile.getInstance().save();
            if (error != null) {
                // Save failed:
                return 0;
            }
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 1;
        }
        return 1;
    }

    /**
     * Adds a new field value to a web form.
     * @param formId The id pointing to a form.
     * @param name The field name to be added.
     * @param id The field id to be added.
     * @param type The field type to be added.
     * @param value The field value to be added.
     * @return Returns 0 if failed, or 1 if successfully added the field.
     */
    public int addFormField(String formId, String name, String id,
            String type, String value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(formId, itemTree);
            if (node == null) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }
            // A blank field name is skipped but still reported as success.
            if (name == null || name.trim().length() == 0) {
                return 1;
            }

            // A non-form item fails this cast; the exception is logged and 0 returned.
            FormNode form = (FormNode)item;
            FormField field = new FormField();
            field.name = name;
            field.id = id;
            field.type = type;
            field.value = value;
            form.addField(field);
            // Return success:
            String error = EncryptedDataFile.getInstance().save();
            // Each added field saves the whole database.
            if (error == null) {
                return 1;
            }
            else {
                return 0;
            }
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }
    }

    /**
     * Sets an attribute value to a web form.
     * @param formId The id pointing to a form.
     * @param attribute The form attribute to be set.
     * @param value The value of the attribute.
     * @return Returns 0 if failed, or 1 if successfully set the attribute.
     */
    public int setFormAttribute(String formId, String attribute, String value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(formId, itemTree);
            if (node == null) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }

            // Check that this item is a form:
            if (!(item instanceof FormNode)) {
                return 0;
            }
            FormNode form = (FormNode)item;
            // Attribute names match ignoring case, and "Name" sets the form name. An unknown or
            // null attribute changes nothing but still saves and returns 1.
            if (attribute != null && attribute.equalsIgnoreCase("Action")) {
                form.action = value;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Method")) {
                form.method = value;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("ID")) {
                form.id = value;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Address")) {
                form.address = value;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Name")) {
                form.name = value;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Comment")) {
                form.comment = value;
            }

            // Return success:
            String error = EncryptedDataFile.getInstance().save();
            if (error == null) {
                return 1;
            }
            else {
                return 0;
            }
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }
    }

    /**
     * Returns a form attribute value given a path and attribute name.
     * @param formId The id pointing to a form.
     * @param attribute The form attribute name to look for.
     * @param value [out/ref] The value of the attribute to return.
     * @return Returns 0 if failed, or 1 if successfully found the attribute
     * with the given name.
     */
    public int getFormAttribute(String formId, String attribute, Object[] value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(formId, itemTree);
            if (node == null) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }
            if (value == null || value.length == 0) {
                return 0;
            }

            // Check that this item is a form:
            if (!(item instanceof FormNode)) {
                return 0;
            }
            FormNode form = (FormNode)item;
            if (attribute != null && attribute.equalsIgnoreCase("Action")) {
                value[0] = form.action;
                return 1;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Method")) {
                value[0] = form.method;
                return 1;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("ID")) {
                value[0] = form.id;
                return 1;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Address")) {
                value[0] = form.address;
                return 1;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Name")) {
                value[0] = form.name;
                return 1;
            }
            else if (attribute != null && attribute.equalsIgnoreCase("Comment")) {
                value[0] = form.comment;
                return 1;
            }
            else {
                // Unknown names set the output to an empty string and report failure.
                value[0] = "";
                return 0;
            }
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }

    }

    /**
     * Checks the given folder path; any folder that is found counts as a
     * match.
     * @param folderPath The path under which to check the forms.
     * @param address The web address of the page.
     * @param action The real address to post to submit the form.
     * @param title The title of the page.
     * @param formId [out/ref] The returned form id.
     * @return Returns 0 if failed/not found, or 1 it found a match.
     */
    public int guessForm(String folderPath, String address, String action,
            String title, Object[] formId) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(folderPath, itemTree);
            if (node == null) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }
        return 1;
    }

    /**
     * Guesses and returns the value of a form field.
     * @param path The path pointing to the form to look for the field.
     * @param name The name of the field.
     * @param id The id of the field.
     * @param type The type of the field.
     * @param value The value of the field.
     * @param answer [out/ref] The returned value of the field.
     * @return Returns 0 if failed/not found, 1 if found match.
     */
    public int guessFormFieldValue(String path, String name, String id,
            String type, String value, Object[] answer) {

        DefaultTreeModel model = (DefaultTreeModel)itemTree.getModel();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
        double bestScore = 0;
        // answer must have at least one element, and it is written only when a field scores above
        // the current best. A best score of 0 means no field scored, and answer is then set to
        // empty.
        bestScore = bestFieldScore(node, path, name, id, type, value,
                bestScore, answer);

        if (answer[0] == null) {
            answer[0] = "";
        }
        if (bestScore == 0) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * Finds the best value in each of a folder's children.
     * @param node The current top node to start searching.
     * @param path The path given by the caller.
     * @param name The name of the field.
     * @param id The id of the field.
     * @param type The type of the field.
     * @param value The value of the field.
     * @param bestScore The current best score.
     * @param answer [out/ref] The output value for the field.
     * @return Returns the best score of the children nodes starting from the
     * node parameter.
     */
    private double bestFieldScore(DefaultMutableTreeNode node, String path,
            String name, String id,
            String type, String value, double bestScore, Object[] answer) {
        BaseNode item = (BaseNode)node.getUserObject();
        double thisScore = 0;

        // Check the forms directly inside this folder:
        for (int i = 0; i < item.getChildCount(); i++) {
            BaseNode item2 = item.getChild(i);
            if (!(item2 instanceof FormNode)) {
                continue;
            }
            FormNode form = (FormNode)item2;
            // Search the field's that match this entry the most:
            for (int n = 0; n < form.getFieldCount(); n++) {
                thisScore = FormHelper.scoreMatch(form, form.getField(n),
                        path, name, id, type, value);
                // Strictly greater, so among equal scores the first one found keeps its value:
                // scores 0.4, 0.7, 0.7 leave the answer from the first 0.7.
                if (thisScore > bestScore) {
                    bestScore = thisScore;
                    answer[0] = form.getField(n).value;
                }
            }
        }

        // bestScore is passed down, so a subtree changes answer only when it beats everything seen
        // so far.
        for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
            thisScore = bestFieldScore(child, path, name, id, type, value, bestScore, answer);
            if (thisScore > bestScore) {
                bestScore = thisScore;
            }
        }
        return bestScore;
    }

    /**
     * Gets the path to a similar form given its name and web address.
     * Normally a name is used for the form identification.  Web address
     * alone is not enough because we can have the same web address
     * and different user names.
     * @param parentPath A path to locate the folder node to search for the
     * similar form.
     * @param formName The name of the form to look for.
     * @param webAddress The web address of the form.
     * @param location [out/ref] The return path for the match form.
     * @return Returns 0 if failed / not found, otherwise return 1.
     */
    public int getForm(String parentPath, String formName, String webAddress,
            Object[] location) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(parentPath, itemTree);
            if (location == null || location.length <= 0) {
                return 0;
            }

            String newPath = null;
            // An unknown parent path searches the whole tree from the root.
            if (node == null) {
                node = (DefaultMutableTreeNode)itemTree.getModel().getRoot();
            }
            newPath = findFormPath(node, webAddress, formName);
            if (newPath == null) {
                return 0;
            }
            location[0] = newPath;
            return 1;
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }
    }

    /**
     * Searches the tree node and return the path to a FormNode that
     * matches the given address and user name.
     * @param node The current node to search.
     * @param address The address to look for.
     * @param name The user name to look for.
     * @return Returns the path to a form node that matches this given address and
     * user name, if found.  Otherwise return null.
     */
    private String findFormPath(DefaultMutableTreeNode node, String address, String name) {
        BaseNode item = (BaseNode)node.getUserObject();
        DefaultMutableTreeNode child = null;
        BaseNode item2 = null;
        FormNode form = null;
        boolean nameMatched = false;

        // Search in the children nodes:
        for (int i = item.getChildCount() - 1; i >= 0; i--) {
            // Forms are tried from the last child back, so among several matches the one added
            // last wins. The address is compared ignoring case. A null name accepts any form name;
            // otherwise it must equal the form's name, ignoring case.
            item2 = item.getChild(i);

            if (!(item2 instanceof FormNode)) {
                continue;
            }
            form = (FormNode)item2;
            // If the address does not match, then this form is not a match:
            if (form.address == null || !form.address.equalsIgnoreCase(address)) {
                continue;
            }
            // Name is not null, so it must match:
            if (name != null) {
                if (name.equalsIgnoreCase(form.name)) {
                    nameMatched = true;
                }
            }
            else {
                nameMatched = true;
            }

            if (nameMatched) {
                String path = AppUtil.joinPath(AppUtil.getPathNames(node));
                String newPath = path + "/" + item2.getLabel();
                return newPath;
            }
        }

        // Search in the children folder:
        for (int i = item.getChildCount() - 1; i >= 0; i--) {
            // Subfolders are searched only after all forms at this level, also from the last one
            // back, depth first.
            child = (DefaultMutableTreeNode)node.getChildAt(i);
            item2 = (BaseNode)child.getUserObject();

            if (!(item2 instanceof FolderNode)) {
                continue;
            }
            // Search this child folder:
            String newPath = findFormPath(child, address, name);
            if (newPath != null) {
                return newPath;
            }
        }
        return null;
    }

    /**
     * Returns info about a field from a web form.
     * @param path The id pointing to a form.
     * @param index The field index to return.
     * @param name [out/ref] The returned field name.
     * @param id [out/ref] The returned field id.
     * @param type [out/ref] The returned field type.
     * @param value [out/ref] The returned field value.
     * @return Returns 0 if failed to find the index item from the form.
     * Otherwise it returns 1.
     */
    public int getFormField(String path, int index,
            Object[] name, Object[] id, Object[] type, Object[] value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(path, itemTree);
            if (node == null) {
                return 0;
            }
            if (name == null || name.length <= 0) {
                return 0;
            }
            if (id == null || id.length <= 0) {
                return 0;
            }
            if (type == null || type.length <= 0) {
                return 0;
            }
            if (value == null || value.length <= 0) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }

            // Check that this item is a form:
            if (!(item instanceof FormNode)) {
                return 0;
            }
            FormNode form = (FormNode)item;
            FormField field = form.getField(index);
            if (field == null) {
                return 0;
            }
            name[0] = field.name;
            id[0] = field.id;
            type[0] = field.type;
            value[0] = field.value;
            // Return success:
            return 1;
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }
    }

    /**
     * Searches for the field whose name is most similar to a given name and
     * returns its id, type, and value.
     * @param path The path pointing to the form.
     * @param name The name of the field to look for.
     * @param id [out/ref] Stores the id of the field found.
     * @param type [out/ref] Stores the type of the field found.
     * @param value [out/ref] Stores the value of the field found.
     * @return Returns 0 if failed to find the field.  Otherwise it returns 1.
     */
    public int getFormFieldByName(String path, String name, Object[] id, Object[] type, Object[] value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(path, itemTree);
            if (node == null) {
                return 0;
            }
            if (id == null || id.length <= 0) {
                return 0;
            }
            if (type == null || type.length <= 0) {
                return 0;
            }
            if (value == null || value.length <= 0) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }

            // Check that this item is a FormNode:
            if (!(item instanceof FormNode)) {
                return 0;
            }
            // Loop through elements and match each field name:
            FormNode form = (FormNode)item;
            FormField best = null;
            FormField curr = null;
            double bestScore = 0;
            for (int i = 0; i < form.getFieldCount(); i++) {
                curr = form.getField(i);
                double s = FormHelper.similarity(name, curr.name);
                // Strictly greater, so the first field with the top similarity wins. A field
                // scoring 0 is never chosen, so all-zero scores report failure.
                if (s > bestScore) {
                    bestScore = s;
                    best = curr;
                }
            }
            if (best == null) {
                return 0;
            }
            id[0] = best.id;
            type[0] = best.type;
            value[0] = best.value;
            // Return success:
            return 1;
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }

    }

    /**
     * Get a form field by comparing some unique ID value of the form field.
     * @param path The path pointing to the form.
     * @param id The unique id of the field to look for.
     * @param name [out/ref] Stores the name of the field that has the same id.
     * @param type [out/ref] Stores the type of the field found.
     * @param value [out/ref] Stores the value of the field found.
     * @return Returns 0 if failed to find the field,
     * otherwise it returns a non-zero value.
     */
    public int getFormFieldById(String path, String id, Object[] name, Object[] type, Object[] value) {
        try {
            DefaultMutableTreeNode node = FormHelper.findTreeNode(path, itemTree);
            if (node == null) {
                return 0;
            }
            if (name == null || name.length <= 0) {
                return 0;
            }
            if (type == null || type.length <= 0) {
                return 0;
            }
            if (value == null || value.length <= 0) {
                return 0;
            }
            BaseNode item = (BaseNode)node.getUserObject();
            if (item == null) {
                return 0;
            }

            // Check that this item is a FormNode:
            if (!(item instanceof FormNode)) {
                return 0;
            }
            // Loop through elements and match each field id:
            FormNode form = (FormNode)item;
            FormField field = null;
            int i = 0;
            for (i = 0; i < form.getFieldCount(); i++) {
                field = form.getField(i);
                // Takes the first field whose id equals the given one, ignoring case; a null id
                // matches nothing.
                if (field.id != null && field.id.equalsIgnoreCase(id)) {
                    // Match the field:
                    break;
                }
                field = null;
            }
            if (field == null) {
                return 0;
            }
            name[0] = field.name;
            type[0] = field.type;
            value[0] = field.value;
            // Return success:
            return 1;
        }
        catch (Exception ex) {
            AppUtil.logException(ex);
            return 0;
        }

    }

    /**
     * Returns the total number of fields within a form.
     * @param formId The path pointing to the web form.
     * @return Returns 0 if failed, or the number of fields in the form.
     */
    public int getFormFieldCount(String formId) {
        DefaultMutableTreeNode node = FormHelper.findTreeNode(formId, itemTree);
        if (node == null) {
            return 0;
        }
        BaseNode item = (BaseNode)node.getUserObject();
        if (item == null) {
            return 0;
        }

        // Check that this item is a form:
        if (item instanceof FormNode) {
            FormNode form = (FormNode)item;
            return form.getFieldCount();
        }
        else {
            return 0;
        }
    }

    /**
     * Checks if this database was initialized and the data file loaded
     * successfully.
     * @return 0 if not successful, otherwise it returns 1.
     */
    public int isLogin() {
        EncryptedDataFile dataFile = EncryptedDataFile.getInstance();
        // loaded is set by login after a successful load.
        if (dataFile.loaded) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
