/*
 * Swing form that edits one archive entry of the master database tree. It holds the archive file
 * path, its password, an icon and a table of entries, and hands storing and extracting to
 * ArchiveWorker threads. Column one holds entry names, with a trailing "/" marking folders. Column
 * two holds the absolute path of a file to add, or an empty string for rows listed from an archive
 * or typed-in folders. The add-info button's text, "Add Info" or "Update Info", is the state
 * SaveCallback reads after a save to choose between inserting a tree node and updating the one
 * named in the path field.
 */
package com.dorrinix.form;

import com.dorrinix.model.AppUtil;
import com.dorrinix.model.ArchiveNode;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.Searchable;
import com.dorrinix.model.ZipVault;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class lets the user create an archive and secure it with a password.  The archive file is then
 * attached to an archive info entry in the master database tree.
 */

public final class ArchiveInfoPanel extends javax.swing.JPanel implements EntryForm {
    /**
     * Set by loadArchiveInfo to the node being shown; the other methods here build fresh
     * ArchiveNode objects from the fields instead of reading it.
     */
    ArchiveNode archiveInfo;
    MainForm mainForm;
    /**
     * The frame hosting this panel: showing or hiding contentPanel resizes it by contentHeight,
     * and close unregisters and disposes it.
     */
    JInternalFrame internalFrame = null;
    /**
     * Pixel height added to the frame when the content is expanded. Collapsing records the panel's
     * real height here so the next expand restores it, and toggleContent raises anything under 100
     * to 100.
     */
    int contentHeight = 300;
    /**
     * True once the table holds the archive's entries, after a successful openArchive or after
     * clearForm; while true, expanding skips reopening the archive.
     */
    boolean contentShown = false;
    /**
     * Password the table's contents were last listed or stored with. It is passed to ArchiveWorker
     * alongside the password now in the field, and storeArchive replaces it when a save starts.
     */
    private String lastPassword;
    /**
     * Set when entries are added, removed or a folder is created; browseArchiveFile asks before
     * discarding such changes, and it and loadArchiveInfo reset the flag.
     */
    private boolean changed = false;
    
    /** 
     * Constructor
     */
    public ArchiveInfoPanel(MainForm mainForm, JInternalFrame frame) {
        this.mainForm = mainForm;
        this.internalFrame = frame;
        
        // Must run first, since every step below uses the table and scroll pane it creates.
        initComponents();

        //
        // Enable drag and drop in file entries table
        //
        this.entryTable.setDragEnabled(true);
        // One handler is shared by the table and the scroll pane, so drops are accepted both on
        // rows and on the empty viewport below the last row.
        FileDropHandler fileDropHandler = new FileDropHandler(this);
        this.entryTable.setTransferHandler(fileDropHandler);
        this.scrollPane.setTransferHandler(fileDropHandler);

        //
        // Make new file column size wider
        //
        TableColumn fileNameCol;
        // Both lookups use the header strings given to the table model in initComponents; renaming
        // a header there means changing it here too.
        if ((fileNameCol = this.entryTable.getColumn("New File")) != null) {
            fileNameCol.setPreferredWidth(300);
        }
        
        //
        // Make the entry name the same length
        //
        TableColumn entryNameCol;
        // Both columns get the same width, and with automatic resizing turned off below, long
        // names make the table scroll sideways instead of squeezing columns.
        if ((entryNameCol = this.entryTable.getColumn("Entry Name")) != null) {
            entryNameCol.setPreferredWidth(300);
        }
        
        //
        // Make the table scroll horizontally
        //
        this.entryTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
    }
    
    /** 
     * The internal add files implementation.
     * 
     * @return error null if no error, error message if failed.
     */
    final String addFiles(File[] files) {
        // Adds each chosen or dropped file, and for folders everything under them, optionally
        // inside a folder row selected in the table. Each file's parent path becomes the root that
        // addFileEntry strips, so entry names start at the file's own name. Returns the first
        // error from addFileEntry and stops, leaving rows already added in place; on success the
        // table is told its data changed.
        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        
        String folder = "";
        int row = -1;
        String cellValue = "";
        int reply = 0;
        String errorMessage;
        
        // The form is marked changed before anything is checked, so even a call that ends in an
        // error makes browseArchiveFile ask for confirmation.
        this.changed = true;
        
        //
        // If a cell with folder name is selected, remember it as the candidate folder to add the files to.
        //
        if (((row = this.entryTable.getSelectedRow()) >= 0) && (row < tableModel.getRowCount())) {
            cellValue = (String)tableModel.getValueAt(row, 0);
            if (cellValue == null) {
                cellValue = "";
            }
            if (cellValue.endsWith("/")) {
                folder = cellValue;
            }
            else {
                folder = "";
            }
        }
        
        //
        // Build the list of names in the table so that addFileEntry can efficiently check for the duplicates.
        //
        HashMap cache = new HashMap();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            cellValue = (String)tableModel.getValueAt(i, 0);
            if ((cellValue != null) && (cellValue.trim().length() > 0)) {
                cache.put(cellValue, cellValue);
            }
        }
        
        // showOptionDialog returns the index of the chosen option: index 0, the quoted folder
        // name, equals OK_OPTION, while "No folder" (1) or closing the dialog (-1) drops back to
        // the top level.
        if (folder.length() > 0) {
            cellValue = "\"" + folder + "\"";
            reply = JOptionPane.showOptionDialog(  this  
                                                  ,"Please select a folder to add to:"
                                                  ,"Archive Files"
                                                  ,JOptionPane.OK_CANCEL_OPTION
                                                  ,JOptionPane.PLAIN_MESSAGE
                                                  ,null
                                                  ,new String[]{cellValue, "No folder"}
                                                  ,cellValue);
            if (reply != JOptionPane.OK_OPTION) {
                folder = "";
            }
        }

        String rootDirectory = null;
        String absolutePath = null;
        String name = null;
        
        // A selected folder row already ends in "/"; this keeps the join right for any other
        // non-empty value.
        if ((folder.length() > 0) && (!folder.endsWith("/"))) {
            folder = folder + "/";
        }
        
        for (int i = 0; i < files.length; i++) {
            absolutePath = files[i].getAbsolutePath();
            name = files[i].getName();
            if (name == null) {
                name = "";
            }
            // Cutting the name off the absolute path leaves the parent path with its trailing
            // separator. For example "/data/docs/pics" with name "pics" gives root "/data/docs/",
            // so the folder becomes entry "pics/" and its child "/data/docs/pics/x.png" becomes
            // "pics/x.png".
            rootDirectory = absolutePath.substring(0, absolutePath.length() - name.length());

            if ((errorMessage = addFileEntry( files[i]
                                             ,rootDirectory
                                             ,folder
                                             ,tableModel
                                             ,cache)) != null) {
                return errorMessage;                                       
            }
        }
        
        //
        // Notify table model.
        //
        tableModel.fireTableDataChanged();
        
        return null;
    }
    
    /** 
     * Add a file entry to the table.  Folders are added recursively with their children.
     * 
     * @param file file to add
     * @param rootDirectory root directory
     * @param folder folder to add the files to
     * @param tableModel table model of the table
     * @param cache cached data for duplicate checking
     * 
     * @return null if add successful, otherwise the error message.
     */
    private String addFileEntry(File file, String rootDirectory, String folder, DefaultTableModel tableModel, HashMap cache) {
        String absolutePath = null;
        String name;
        String entryName;
        
        // Existence is checked before anything is recorded; a null or missing path returns its
        // message and adds nothing.
        if (file == null) {
            return "The file or folder does not exist.";
        }
        
        absolutePath = file.getAbsolutePath();
        if (!file.exists()) {
            return "The file or folder \"" + absolutePath + "\" does not exist.";
        }
        
        // A null folder is treated as the top level, so names are never prefixed with "null".
        if (folder == null) {
            folder = "";
        }
        this.changed = true;

        // Folders and files derive their names the same way; folders additionally get a trailing
        // "/" and then recurse into their children with the same root and target folder.
        if (file.isDirectory()) {
            //
            // For directory, don't add entry if it is already in the list
            //
            name = null;
            // A path not starting with the root falls back to the bare name, losing any parent
            // folders from the entry name.
            if (absolutePath.startsWith(rootDirectory)) {
                name = absolutePath.substring(rootDirectory.length());
            }
            else {
                name = file.getName();
            }
            
            // With target folder "backup/" and relative name "pics", the entry is "backup/pics/"
            // and its child file becomes "backup/pics/x.png".
            entryName = folder + name;
            
            //
            // Make sure a directory name ends with '/'.
            //
            if ((entryName.length() > 0) && (!entryName.endsWith("/"))) {
                entryName = entryName + "/";
            }
            
            // A folder already listed is not added again, but its children are still walked, so
            // files new to it are picked up.
            if ((entryName.length() > 0) && (!cache.containsKey(entryName))) {
                cache.put(entryName, entryName);
                tableModel.addRow(new Object[]{ entryName, absolutePath });
            }
            
            //
            // Recursively add the children
            //
            File[] children;
            // listFiles returns null when the folder cannot be read, and its contents are then
            // skipped.
            if ((children = file.listFiles()) != null) {
                for (int i = 0; i < children.length; i++) {
                    addFileEntry(children[i], rootDirectory, folder, tableModel, cache);
                }
            }
        }
        else {
            name = null;
            
            //
            // Compute the entry name relative to the root directory.
            //
            if (absolutePath.startsWith(rootDirectory)) {
                name = absolutePath.substring(rootDirectory.length());
            }
            else {
                name = file.getName();
            }
            
            entryName = folder + name;
            
            // A duplicate name is skipped without notice, so re-adding a file keeps the first row
            // and its source path.
            if (!cache.containsKey(entryName)) {
                cache.put(entryName, entryName);
                tableModel.addRow(new Object[]{ entryName, absolutePath });
            }
        }
        
        return null;
    }
    
    /** 
     * Clear the form fields.
     */
    public final void clearForm() {
        // Resets the form for a new archive: fields and table emptied, extracting disabled, and
        // the button set to "Add Info" so a later save inserts a new tree node.
        this.pathField.setText("");
        this.archiveFileField.setText("");
        this.passwordField.setText("");
        this.extractButton.setEnabled(false);
        this.addInfoButton.setText("Add Info");
        
        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        tableModel.setRowCount(0);
        tableModel.fireTableDataChanged();
        
        // Clearing the remembered password means no earlier archive's password is handed to the
        // next worker.
        lastPassword = "";
        
        //
        // Show the content pane expanded.
        //
        boolean expanded = this.viewContentToggle.isSelected();
        this.viewContentToggle.setSelected(true);
        // Content is marked shown without opening any archive, so the empty table counts as the
        // archive's contents and later toggles do not try to list one.
        this.contentShown = true;
        int contentHeight = this.internalFrame.getHeight();
        this.internalFrame.setSize(this.internalFrame.getWidth(), contentHeight + (expanded ? 0 : this.contentHeight));
        this.viewContentToggle.setText("Hide Content");
        this.contentPanel.setVisible(this.viewContentToggle.isSelected());
    }
    
    /** 
     * Load the archive info into the form.
     */
    public final void loadArchiveInfo(Searchable so, DefaultMutableTreeNode node) {
        // The cast expects the searchable to be an ArchiveNode. The path field is built from the
        // tree node's ancestors, and applyInfoAction later uses that text to find the node again.
        ArchiveNode ai = (ArchiveNode)so;
        
        this.archiveInfo = ai;
        this.archiveFileField.setText(this.archiveInfo.archiveFile);
        this.passwordField.setText(this.archiveInfo.password);
        String[] pathNames = AppUtil.getPathNames(node);
        String path = AppUtil.joinPath(pathNames);
        this.pathField.setText(path);
        // The icon name is kept as the label's text, which fillArchiveInfo reads back as the icon
        // name; the image itself is only a preview.
        this.iconPreview.setText(this.archiveInfo.icon);
        this.iconPreview.setIcon(null);
        
        // The image is looked up on the class path under "/icons/"; if that fails, the preview
        // keeps just the name.
        try {
            if ((this.archiveInfo.icon != null) && (this.archiveInfo.icon.length() > 0)) {
                URL url = this.getClass().getResource("/icons/" + this.archiveInfo.icon);
                ImageIcon icon = new ImageIcon(url);
                this.iconPreview.setIcon(icon);
            }
        }
        catch (Exception e2) {
            // Its OK if exception is generated.
        }
        
        // Entries are not listed here: the table is emptied and the content collapsed, so the
        // archive is opened only when the user expands it and can correct the password first.
        // Hiding the panel here does not resize the frame.
        this.contentPanel.setVisible(false);
        this.viewContentToggle.setSelected(false);
        this.viewContentToggle.setText("View Content");
        this.contentShown = false;
        this.changed = false;
        ((DefaultTableModel)this.entryTable.getModel()).setRowCount(0);
        // "Update Info" makes the next save copy values into the existing node instead of
        // inserting a new one.
        this.addInfoButton.setText("Update Info");
    }

    //========================================================
    // Generated GUI
    //========================================================

    private void initComponents() {
        pathLabel = new JLabel();
        pathField = new JTextField();
        archiveFileLabel = new JLabel();
        archiveFileField = new JTextField();
        archiveBrowseButton = new JButton();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        generateButton = new JButton();
        showPasswordButton = new JButton();
        iconBrowseButton = new JButton();
        resetButton = new JButton();
        iconPreview = new JLabel();
        iconLabel = new JLabel();
        contentPanel = new JPanel();
        selectNoneButton = new JButton();
        selectAllButton = new JButton();
        extractButton = new JButton();
        removeButton = new JButton();
        addFilesButton = new JButton();
        newFolderButton = new JButton();
        scrollPane = new JScrollPane();
        entryTable = new JTable();
        addInfoButton = new JButton();
        helpButton = new JButton();
        viewContentToggle = new JToggleButton();

        // Column 0 holds labels, fields start at column 2, and small buttons sit in columns 7 and
        // 8. Rows 0, 2, 4 and 7 hold path, archive file, password and icon, row 8 the content
        // toggle and row 9 the collapsible content panel.
        setLayout(new GridBagLayout());

        pathLabel.setText("Path:");
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 0;
        gb.gridwidth = 2;
        gb.ipady = 6;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(pathLabel, gb);

        // Both path and archive file fields are read-only; they change only through tree loading,
        // the label prompt and the file choosers.
        pathField.setEditable(false);
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 0;
        gb.gridwidth = 12;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.weightx = 0.8;
        gb.insets = new Insets(2, 2, 2, 2);
        add(pathField, gb);

        archiveFileLabel.setText("Archive File:");
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 2;
        gb.gridwidth = 2;
        gb.ipady = 6;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(archiveFileLabel, gb);

        archiveFileField.setEditable(false);
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 2;
        gb.gridwidth = 6;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.weightx = 0.5;
        gb.insets = new Insets(2, 2, 2, 2);
        add(archiveFileField, gb);

        archiveBrowseButton.setText("...");
        archiveBrowseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        archiveBrowseButton.setMaximumSize(new Dimension(45, 22));
        archiveBrowseButton.setMinimumSize(new Dimension(45, 22));
        archiveBrowseButton.setPreferredSize(new Dimension(45, 22));
        archiveBrowseButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                browseArchiveFile(evt);
            }
        });
        archiveBrowseButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showBrowseArchiveTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 8;
        gb.gridy = 2;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(archiveBrowseButton, gb);

        passwordLabel.setText("Password:");
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 4;
        gb.gridwidth = 2;
        gb.ipady = 6;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(passwordLabel, gb);

        passwordField.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showPasswordTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 4;
        gb.gridwidth = 5;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.ipady = 1;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.weightx = 0.5;
        gb.insets = new Insets(2, 2, 2, 2);
        add(passwordField, gb);

        generateButton.setText("Generate");
        generateButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        generateButton.setMaximumSize(new Dimension(70, 22));
        generateButton.setMinimumSize(new Dimension(70, 22));
        generateButton.setPreferredSize(new Dimension(70, 22));
        generateButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                generatePassword(evt);
            }
        });
        generateButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showGenerateTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 8;
        gb.gridy = 4;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(generateButton, gb);

        showPasswordButton.setText("Show");
        showPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        showPasswordButton.setMaximumSize(new Dimension(45, 22));
        showPasswordButton.setMinimumSize(new Dimension(45, 22));
        showPasswordButton.setPreferredSize(new Dimension(45, 22));
        showPasswordButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                showPassword(evt);
            }
        });
        showPasswordButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showShowPasswordTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 7;
        gb.gridy = 4;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(showPasswordButton, gb);

        iconBrowseButton.setText("...");
        iconBrowseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        iconBrowseButton.setMaximumSize(new Dimension(45, 22));
        iconBrowseButton.setMinimumSize(new Dimension(45, 22));
        iconBrowseButton.setPreferredSize(new Dimension(45, 22));
        iconBrowseButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                chooseIcon(evt);
            }
        });
        iconBrowseButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showIconTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 7;
        gb.gridy = 7;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(iconBrowseButton, gb);

        resetButton.setText("Reset");
        resetButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        resetButton.setMaximumSize(new Dimension(70, 22));
        resetButton.setMinimumSize(new Dimension(70, 22));
        resetButton.setPreferredSize(new Dimension(70, 22));
        resetButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                clearIcon(evt);
            }
        });
        resetButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showClearIconTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 8;
        gb.gridy = 7;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(resetButton, gb);

        iconPreview.setBorder(BorderFactory.createEtchedBorder());
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 7;
        gb.gridwidth = 5;
        gb.fill = GridBagConstraints.HORIZONTAL;
        gb.ipady = 16;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.weightx = 0.5;
        gb.insets = new Insets(2, 2, 2, 2);
        add(iconPreview, gb);

        iconLabel.setText("Icon:");
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 7;
        gb.gridwidth = 2;
        gb.ipady = 6;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        add(iconLabel, gb);

        contentPanel.setLayout(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createEtchedBorder());

        selectNoneButton.setText("Select None");
        selectNoneButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        selectNoneButton.setMaximumSize(new Dimension(100, 22));
        selectNoneButton.setMinimumSize(new Dimension(100, 22));
        selectNoneButton.setPreferredSize(new Dimension(120, 22));
        selectNoneButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                clearTableSelection(evt);
            }
        });
        selectNoneButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showClearSelectionTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 1;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(1, 5, 5, 5);
        contentPanel.add(selectNoneButton, gb);

        selectAllButton.setText("Select All");
        selectAllButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        selectAllButton.setMaximumSize(new Dimension(100, 22));
        selectAllButton.setMinimumSize(new Dimension(100, 22));
        selectAllButton.setPreferredSize(new Dimension(120, 22));
        selectAllButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                selectAllEntries(evt);
            }
        });
        selectAllButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showSelectAllTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 2;
        gb.gridy = 0;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(5, 5, 2, 5);
        contentPanel.add(selectAllButton, gb);

        extractButton.setText("Extract Files");
        extractButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        extractButton.setMaximumSize(new Dimension(100, 22));
        extractButton.setMinimumSize(new Dimension(100, 22));
        extractButton.setPreferredSize(new Dimension(120, 22));
        extractButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                extractFiles(evt);
            }
        });
        extractButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showExtractTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 1;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(1, 5, 5, 5);
        contentPanel.add(extractButton, gb);

        removeButton.setText("Remove Files");
        removeButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        removeButton.setMaximumSize(new Dimension(22, 22));
        removeButton.setMinimumSize(new Dimension(100, 22));
        removeButton.setPreferredSize(new Dimension(120, 22));
        removeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                removeSelectedEntries(evt);
            }
        });
        removeButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showRemoveTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 1;
        gb.gridy = 0;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(5, 5, 2, 5);
        contentPanel.add(removeButton, gb);

        addFilesButton.setText("Add Files");
        addFilesButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addFilesButton.setMaximumSize(new Dimension(22, 22));
        addFilesButton.setMinimumSize(new Dimension(100, 22));
        addFilesButton.setPreferredSize(new Dimension(120, 22));
        addFilesButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                onAddFiles(evt);
            }
        });
        addFilesButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showAddFilesTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 0;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(5, 5, 2, 5);
        contentPanel.add(addFilesButton, gb);

        newFolderButton.setText("New Folder");
        newFolderButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        newFolderButton.setMinimumSize(new Dimension(100, 22));
        newFolderButton.setPreferredSize(new Dimension(120, 22));
        newFolderButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                newFolder(evt);
            }
        });
        newFolderButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showNewFolderTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 1;
        gb.gridy = 1;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(1, 5, 5, 5);
        contentPanel.add(newFolderButton, gb);

        // The generated model starts with four empty rows so the table is not blank; their null
        // names are skipped by the duplicate caches and removed when content is loaded or the form
        // cleared. Neither column is editable, so names change only through the buttons and drops.
        entryTable.setModel(new DefaultTableModel(new Object[][]{
                    {null, null},
                    {null, null},
                    {null, null},
                    {null, null}
                },
                new String[]{"Entry Name", "New File"}) {
            Class[] columnClasses = new Class[]{String.class, String.class};
            boolean[] editable = new boolean[]{false, false};

            // Column classes and editability are looked up by column index; isCellEditable
            // receives row then column, so its second argument picks the flag.
            public final Class getColumnClass(int i) {
                return this.columnClasses[i];
            }

            public final boolean isCellEditable(int i, int i1) {
                return this.editable[i1];
            }
        });
        scrollPane.setViewportView(entryTable);

        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 2;
        gb.gridwidth = 6;
        gb.fill = GridBagConstraints.BOTH;
        // Internal padding enlarges the scroll pane's minimum size so the table area stays usable
        // in a small frame.
        gb.ipadx = 529;
        gb.ipady = 98;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.weightx = 1.0;
        gb.weighty = 1.0;
        gb.insets = new Insets(6, 4, 0, 10);
        contentPanel.add(scrollPane, gb);

        addInfoButton.setText("Add Info");
        addInfoButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addInfoButton.setMaximumSize(new Dimension(70, 22));
        addInfoButton.setMinimumSize(new Dimension(100, 22));
        addInfoButton.setPreferredSize(new Dimension(100, 22));
        addInfoButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                onStoreArchive(evt);
            }
        });
        addInfoButton.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showCreateArchiveTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 4;
        gb.gridy = 3;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(3, 4, 10, 0);
        contentPanel.add(addInfoButton, gb);

        helpButton.setText("?");
        helpButton.setToolTipText("Lock File:\n\n1) Click button \"...\" to select a file or folder to lock\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter a password or click Random to generate the password for you\n\n4) Click Lock File\n\n5) Confirm to update the record if record already exist.\n\nUnlock Files:\n\n1) Click button \"...\" to select a locked file\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter the password used in this locked file\n\n4) Click Unlock");
        helpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        helpButton.setMinimumSize(new Dimension(24, 24));
        helpButton.setPreferredSize(new Dimension(24, 24));
        // Clicking shows the main form's help dialog; the tooltip set above appears only on hover.
        helpButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                notifyMainForm(evt);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 3;
        gb.gridwidth = 2;
        gb.anchor = GridBagConstraints.NORTHWEST;
        gb.insets = new Insets(2, 2, 2, 2);
        contentPanel.add(helpButton, gb);

        // The content panel spans all 14 columns and takes all extra height, which is the space
        // toggleContent and collapseContent add to and take from the frame.
        gb = new GridBagConstraints();
        gb.gridx = 0;
        gb.gridy = 9;
        gb.gridwidth = 14;
        gb.gridheight = 2;
        gb.fill = GridBagConstraints.BOTH;
        gb.ipady = 100;
        gb.weightx = 1.0;
        gb.weighty = 1.0;
        add(contentPanel, gb);

        // The toggle shows one image unselected and another selected, both loaded from the class
        // path when the form is built.
        viewContentToggle.setIcon(new ImageIcon(getClass().getResource("/images/up.gif")));
        viewContentToggle.setText("View Content");
        viewContentToggle.setMinimumSize(new Dimension(120, 22));
        viewContentToggle.setPreferredSize(new Dimension(120, 22));
        viewContentToggle.setSelectedIcon(new ImageIcon(getClass().getResource("/images/down.gif")));
        viewContentToggle.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent evt) {
                toggleContent(evt);
            }
        });
        viewContentToggle.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                showViewContentTip(e);
            }
        });
        gb = new GridBagConstraints();
        gb.gridx = 7;
        gb.gridy = 8;
        gb.gridwidth = 2;
        add(viewContentToggle, gb);        
    }

    /**
     * Tool Tips.
     */
    private void showCreateArchiveTip(MouseEvent evt) {
        // Hover hints: each mouseEntered listener wired in initComponents calls one of these
        // methods, which passes text to the main form with showHint followed by appendHelpText
        // calls.
        mainForm.showHint("Click to create a secured archive and add an entry");
        mainForm.appendHelpText(" about this archive to the master database.", true);        
        mainForm.appendHelpText("Users will be asked to select a secured archive file name", true);
        mainForm.appendHelpText(", a location in the master database tree and a label for this archive.", true);        
    }    
    
    private void showClearSelectionTip(MouseEvent evt) {
        mainForm.showHint("Click to clear any selection of entries in the archive table.");
    }    
    
    private void showNewFolderTip(MouseEvent evt) {
        mainForm.showHint("Create a new empty folder so that new files/folders can be added");
        mainForm.appendHelpText(" to this folder.", true);
    }
    
    private void showExtractTip(MouseEvent evt) {
        mainForm.showHint("Select 1 or more files, then click to extract the files to ");
        mainForm.appendHelpText("the file system.", true);        
    }
    
    private void showSelectAllTip(MouseEvent evt) {
        mainForm.showHint("Click to select all entries in the archive.");
    }
    
    private void showRemoveTip(MouseEvent evt) {
        mainForm.showHint("Remove existing or newly added files from archive.");
    }    
    
    private void showAddFilesTip(MouseEvent evt) {
        mainForm.showHint("Add more files to archive to secure.  Users can add many files or folders.");
    }
    
    private void showViewContentTip(MouseEvent evt) {
        mainForm.showHint("Toggle show/hide the archive content.  The first time ");
        mainForm.appendHelpText("the content is shown, a password may be needed if the existing ", true);
        mainForm.appendHelpText("is wrong.  Also, a progress dialog will show up to show the progress.", true);        
    }
    
    private void showClearIconTip(MouseEvent evt) {
        mainForm.showHint("Clear the icon selected for this item.");
    }
    
    private void showIconTip(MouseEvent evt) {
        mainForm.showHint("Click to select an icon file (gif/jpg) for this archive item.");
        mainForm.appendHelpText("The icon is shown in the tree to the left.", true);
    }
    
    private void showGenerateTip(MouseEvent evt) {
        mainForm.showHint("Generate a random password using letters and length in the miscellaneous tab.");
    }   
    
    private void showShowPasswordTip(MouseEvent evt) {
        mainForm.showHint("Toggle show/hide the password.");
    }
    
    private void showPasswordTip(MouseEvent evt) {
        mainForm.showHint("Enter a password for the archive to be secured.");
        mainForm.appendHelpText("This is needed because the archive is stored in a separate file.", true);
    }

    private void showBrowseArchiveTip(MouseEvent evt) {
        mainForm.showHint("Enter a password and click to select an existing secured archive.  Existing form content will be cleared out.");
    }
    
    /**
     * Actions
     */
    private void notifyMainForm(ActionEvent evt) {
        this.mainForm.showHelpDialog();
    }

    /**
     * Runs on a new thread, so the first listing of a large archive does not freeze the window.
     * The same Runnable is then posted with invokeLater for its second pass, which does all
     * resizing and control updates on the event thread.
     */
    private void toggleContent(ActionEvent evt) {
        //
        // Step 1 opens the archive off the event thread, step 2 updates the UI on the event thread.
        //
        Thread t = new Thread(new Runnable() {
            // step and openError persist across the two runs of this one object, carrying the
            // listing result from the worker thread to the event thread.
            private int step = 1;
            String openError = null;
            public final void run() {
                if (step == 1) {
                    // The archive is listed only when expanding for the first time; later expands
                    // reuse the table, and a failure leaves openError set for step 2.
                    if (viewContentToggle.isSelected() && !contentShown) {
                        ArchiveNode an = new ArchiveNode();
                        an.archiveFile = archiveFileField.getText();
                        // openArchive takes the archive file from this node but reads the password
                        // from the field again itself.
                        an.password = new String(passwordField.getPassword());
                        openError = openArchive(an);
                    }
                    step = 2;
                    SwingUtilities.invokeLater(this);
                }
                else {
                    int size = internalFrame.getHeight();
                    // Guards against a tiny recorded height: if the panel measured 40 when last
                    // collapsed, the frame still grows by 100.
                    if (contentHeight < 100) {
                        contentHeight = 100;
                    }
                    if (viewContentToggle.isSelected()) {
                        // Content already listed just grows the frame back; a fresh successful
                        // listing also marks it shown and refreshes the table.
                        if (contentShown) {
                            internalFrame.setSize(internalFrame.getWidth(), size + contentHeight);
                            viewContentToggle.setText("Hide Content");
                            internalFrame.setResizable(true);
                            extractButton.setEnabled(true);
                        }
                        else if (openError == null) {
                            internalFrame.setSize(internalFrame.getWidth(), size + contentHeight);
                            viewContentToggle.setText("Hide Content");
                            contentShown = true;
                            internalFrame.setResizable(true);
                            DefaultTableModel tableModel = (DefaultTableModel)entryTable.getModel();
                            tableModel.fireTableDataChanged();
                            extractButton.setEnabled(true);
                        }
                        else {
                            // On failure the error is shown and the toggle is unselected, so the
                            // visibility step below keeps the panel hidden.
                            JOptionPane.showMessageDialog(ArchiveInfoPanel.this, openError);
                            viewContentToggle.setSelected(false);
                            internalFrame.setResizable(false);
                        }
                    }
                    else {
                        // Collapsing records the panel's current height, including any user
                        // resizing, before shrinking the frame by that amount.
                        viewContentToggle.setText("View Content");
                        contentHeight = contentPanel.getHeight();
                        internalFrame.setSize(internalFrame.getWidth(), size - contentHeight);
                        internalFrame.setResizable(false);
                    }
                    // Panel visibility always follows the final toggle state, including after a
                    // failed open deselected it.
                    contentPanel.setVisible(viewContentToggle.isSelected());
                }
            }
        });
        t.start();
    }
    
    /**
     * Open the archive, extract the list of archive entries and add it to the table.
     */
    private String openArchive(ArchiveNode ai) {
        // Lists the archive's entries into the table, using the password from the field; on
        // success that password becomes lastPassword and contentShown is set. Returns null on
        // success or an error message, leaving the table as it was on error.
        ZipVault vault = new ZipVault();
        List entries = new ArrayList();
        
        String password = new String(this.passwordField.getPassword());
        String errorMessage = null;
        
        // Prepare progress dialog.
        ProgressDialogPanel dialog = new ProgressDialogPanel((JFrame)this.getTopLevelAncestor(), false);
        // The progress dialog is built before validation and handed to listEntries; it is closed
        // here only when listing reports an error.
        dialog.setSkipFileVisible(false);
        
        if ((ai == null) || (ai.archiveFile == null) || (ai.archiveFile.length() <= 0)) {
            return "Archive information is invalid.";
        }
        
        if ((errorMessage = vault.listEntries( ai.archiveFile
                                              ,password
                                              ,dialog
                                              ,entries)) != null) {
            dialog.requestClose();
            return errorMessage;
        }                  
        this.contentShown = true;
        this.lastPassword = password;
            
        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        // The table is replaced, not merged, so rows added earlier are dropped. Each row gets the
        // entry name and an empty second column, unlike rows added from disk, which carry an
        // absolute path.
        tableModel.setRowCount(0);
        for (int i = 0; i < entries.size(); i++) {
            tableModel.addRow(new Object[]{ entries.get(i), "" });
        }
        
        return null;
    }

    private void collapseContent() {
        // Hides the content and marks it unlisted, so the next expand opens the archive again, as
        // needed after another file is chosen. The frame shrinks only if the panel was visible, by
        // its measured height, which is also kept as contentHeight.
        int size = internalFrame.getHeight();
        viewContentToggle.setText("View Content");
        if (contentPanel.isVisible()) {
            contentHeight = contentPanel.getHeight();
            internalFrame.setSize(internalFrame.getWidth(), size - contentHeight);
        }
        contentPanel.setVisible(false);
        viewContentToggle.setSelected(false);
        contentShown = false;
        internalFrame.setResizable(false);
    }
    
    private void onStoreArchive(ActionEvent evt) {
        this.storeArchive();
    }

    /**
     * Copies the form's fields into the given node; the only error returned is for a null node.
     */
    private String fillArchiveInfo(ArchiveNode ai) {
        if (ai == null) {
            return "The archive info object is null.";
        }

        String path = null;
        String[] pathNames;
        String label;
        
        ai.archiveFile = this.archiveFileField.getText();
        ai.password = new String(this.passwordField.getPassword());

        label = "";
        path = this.pathField.getText();
        // The label is the last element splitPath returns for the path field; an empty path leaves
        // it empty. When adding, applyInfoAction replaces it with the label the user types.
        if ((path != null) && (path.trim().length() > 0)) {
            pathNames = FormHelper.splitPath(path);
            if ((pathNames != null) && (pathNames.length > 0)) {
                label = pathNames[pathNames.length - 1];
            }
        }        
        ai.setLabel(label);
        
        // The preview's text is the icon name, trimmed, so clearing it with Reset clears the
        // stored icon.
        String iconName = this.iconPreview.getText();
        if (iconName != null) {
            ai.icon = iconName.trim();
        }
        
        return null;
    }

    /**
     * Add the archive info to the tree or update the existing node.
     */
    private String applyInfoAction(String btnText) {
        // Reached through SaveCallback once the archive is written; the button text chooses
        // between adding a node and updating one. Returns null on success, or a message on cancel,
        // an unknown action or a node that cannot be found.
        String[] pathNames = null;
        DefaultMutableTreeNode node = null;
        DefaultMutableTreeNode nd = null;
        ArchiveNode ai = new ArchiveNode();
        
        String errorMessage;
        if((errorMessage = this.fillArchiveInfo(ai)) != null) {
            return errorMessage;
        }

        if (btnText == null) {
            return "Could not recognized action.  Please close and try again.";
        }
        
        // Adding asks the main form for a folder path; null means the user cancelled.
        if (btnText.equalsIgnoreCase("Add Info")) {
            if ((pathNames = this.mainForm.chooseFolder()) == null) {
                return "Cancel by user when select a path to store the information.";
            }
        }

        if (btnText.equalsIgnoreCase("Add Info")) {
            // The node at the chosen path must hold a FolderNode, as its user object is cast
            // below. The new leaf node (allowsChildren false) is appended after the folder's
            // existing children, both in the tree and in the FolderNode's own list, at the same
            // index.
            nd = this.mainForm.findNodeByPath(pathNames);
            
            String label = null;
            label = this.mainForm.promptLabel("", (BaseNode)nd.getUserObject());
            if (label == null) {
                return "Cancel by user when input a label for the archive information.";
            }
            ai.setLabel(label);
            // The path field then names the new node, which lets a later "Update Info" find it by
            // path.
            this.pathField.setText(AppUtil.joinPath(pathNames) + "/" + label);
            node = new DefaultMutableTreeNode(ai, false);
            FolderNode fd = (FolderNode)nd.getUserObject();
            int index = fd.getChildCount();
            this.mainForm.insertNode(node, pathNames, index);
            fd.addChild(ai);
        }
        else {
            // Updating finds the node by the path field's text and copies the form's values into
            // its existing ArchiveNode, so the tree keeps the same object.
            node = this.mainForm.findNode(this.pathField.getText());
            if (node == null) {
                return "The archive info node could not be found.  Please try to add the archive again.";
            }
            Object userObject = node.getUserObject();
            if (!(userObject instanceof ArchiveNode)) {
                return "The archive info node could not be found.  Please try to add the archive again.";
            }
            ai.copyTo((ArchiveNode)userObject);
        }
        // Either way the node is refreshed, scrolled to and selected, the button switches to
        // update mode and the shared EncryptedDataFile is flagged modified.
        this.mainForm.refreshNode(node);
        this.mainForm.scrollToPath(new TreePath(node.getPath()));
        this.mainForm.selectPath(new TreePath(node.getPath()));
        this.addInfoButton.setText("Update Info");
        EncryptedDataFile edfile = EncryptedDataFile.getInstance();
        edfile.modified = true;
        
        return null;
    }

    private void clearTableSelection(ActionEvent evt) {
        this.entryTable.clearSelection();
    }
    
    private void selectAllEntries(ActionEvent evt) {
        // The guard keeps addRowSelectionInterval from being called with an end of -1 on an empty
        // table.
        if (this.entryTable.getRowCount() > 0) {
            this.entryTable.addRowSelectionInterval(0, this.entryTable.getRowCount() - 1);
        }
    }

    /**
     * Remove all selected entries.
     */
    private void removeSelectedEntries(ActionEvent evt) {
        int[] rows;
        
        // Only the selected rows go; removing a folder row leaves the rows for its contents in
        // place.
        if ((rows = this.entryTable.getSelectedRows()) == null) {
            return;
        }
        this.changed = true;
        
        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        // Rows are removed from the highest index down, since getSelectedRows lists them ascending
        // and each removal shifts later rows up. With rows 1 and 3 selected, row 3 goes first so
        // row 1 still names the right entry.
        for (int i = rows.length - 1; i >= 0; i--) {
            tableModel.removeRow(rows[i]);
        }
        tableModel.fireTableDataChanged();
    }

    private void onAddFiles(ActionEvent evt) {
        File[] files;
        
        // A null result means the chooser was cancelled; an error from addFiles is shown, while
        // rows added before the error stay.
        if ((files = FormHelper.chooseFiles( this
                                            ,true
                                            ,null
                                            ,"Please select folders or files to add to the archive."
                                            ,JFileChooser.FILES_AND_DIRECTORIES)) == null) {
            return;
        }
        
        String errorMessage;
        if ((errorMessage = this.addFiles(files)) != null) {
            JOptionPane.showMessageDialog(this, errorMessage);
        }
    }
    
    private void newFolder(ActionEvent evt) {
        // Adds an empty folder entry, nested inside the selected folder row if any; its second
        // column is empty because no file on disk backs it.
        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        
        String folder = "";
        int row = -1;
        String cellValue = "";
        String entryName = "";
        String folderName = null;
        
        //
        // If a cell with folder name is selected, create the new folder inside it.
        //
        if (((row = this.entryTable.getSelectedRow()) >= 0) && (row < tableModel.getRowCount())) {
            cellValue = (String)tableModel.getValueAt(row, 0);
            if (cellValue == null) {
                cellValue = "";
            }
            if (cellValue.endsWith("/")) {
                folder = cellValue;
            }
            else {
                folder = "";
            }
        }
        
        //
        // Build the list of names in the table.
        //
        HashMap cache = new HashMap();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            cellValue = (String)tableModel.getValueAt(i, 0);
            if ((cellValue != null) && (cellValue.trim().length() > 0)) {
                cache.put(cellValue, cellValue);
            }
        }
        
        // null means the dialog was cancelled; blank input is also ignored.
        if ((folderName = JOptionPane.showInputDialog(this, "Enter a new folder(s): ")) == null) {
            return;
        }

        if (folderName.trim().length() == 0) {
            return;
        }
        
        folderName = folderName.trim();
        // A leading "/" is dropped so entries stay relative, and "/" alone is ignored. Input
        // "/raw" with "pics/" selected gives "pics/raw/"; "a/b" gives a single row "a/b/" with no
        // separate "a/" row.
        if (folderName.charAt(0) == '/') {
            if (folderName.length() > 1) {
                folderName = folderName.substring(1);
            }
            else {
                return;
            }
        }
        
        entryName = folder + folderName;
        if (!entryName.endsWith("/")) {
            entryName = entryName + "/";
        }
        // An existing name adds no row, but the table is still refreshed and the form still marked
        // changed.
        if (!cache.containsKey(entryName)) {
            tableModel.addRow(new Object[]{ entryName, "" });
        }
        tableModel.fireTableDataChanged();
        this.changed = true;
    }

    /**
     * Extract all selected files.
     */
    private void extractFiles(ActionEvent evt) {
        
        // Extraction reads the archive named in the field, which must exist; the user then picks a
        // target directory.
        String outputFilePath = this.archiveFileField.getText();
        
        if ((outputFilePath == null) || (outputFilePath.trim().length() <= 0)) {
            JOptionPane.showMessageDialog(this, "Please enter an output file name first.");
            return;
        }
        
        File outputFile = null;
        if (!(outputFile = new File(outputFilePath)).exists()) {
            JOptionPane.showMessageDialog(this, "The file \"" + outputFilePath + "\" does not exist.");
            return;
        }
        
        String outputDirectory = null;
        if ((outputDirectory = FormHelper.chooseFile( this
                                                     ,true
                                                     ,null
                                                     ,"Please select output directory"
                                                     ,JFileChooser.DIRECTORIES_ONLY)) == null) {
            return;
        }

        String archivePassword = new String(this.passwordField.getPassword());
        archivePassword = archivePassword.trim();

        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();

        ProgressDialogPanel dialog = new ProgressDialogPanel((JFrame)this.getTopLevelAncestor(), false);
        
        // The worker gets the selected row indices, lastPassword and the field's trimmed password,
        // with false where storeArchive passes true. It runs on its own thread with a progress
        // dialog and no callback, so the form is left open.
        ArchiveWorker worker = new ArchiveWorker(  outputFilePath
                                                            ,outputDirectory
                                                            ,this.lastPassword
                                                            ,archivePassword
                                                            ,false
                                                            ,tableModel
                                                            ,dialog
                                                            ,this.entryTable.getSelectedRows());
        Thread t = new Thread(worker);
        t.start();        
    }


    /**
     * Return true if data is stored successfully.
     */
    private boolean storeArchive() {
        DefaultTableModel tableModel = null;
        int rowCount = 0;
        ProgressDialogPanel dialog;
        
        // An empty table is refused before any password or file prompt.
        if ((rowCount = (tableModel = (DefaultTableModel)this.entryTable.getModel()).getRowCount()) <= 0) {
            JOptionPane.showMessageDialog(this, "There is no file in the archive to store.");
            return false;
        }
        
        // The field's password is trimmed, so spaces at its ends are not stored; an empty result
        // needs confirmation, and YES_OPTION is 0.
        String archivePassword = new String(this.passwordField.getPassword());
        
        String outputFilePath = null;
        File outputFile = null;
        archivePassword = archivePassword.trim();
        
        if (archivePassword.length() <= 0) {
            if (JOptionPane.showConfirmDialog( this
                                              ,"The password used was empty. Do you want to continue?"
                                              ,"Archive"
                                              ,JOptionPane.YES_NO_OPTION) != 0) {
                return false;
            }
        }        

        // Only when no archive file is set yet does the user pick one: an existing directory is
        // refused and an existing file needs overwrite confirmation. A file already named in the
        // field is written without asking.
        if (((outputFilePath = this.archiveFileField.getText()) == null) || (outputFilePath.trim().length() <= 0)) {
            if ((outputFilePath = FormHelper.chooseFile( this
                                                        ,false
                                                        ,null
                                                        ,"Please enter a file name to store the archive."
                                                        ,JFileChooser.FILES_ONLY)) == null) {
                return false;
            }

            //
            // Handle the situation in which the file already exists.
            //
            if ((outputFile = new File(outputFilePath)).exists()) {
                if (outputFile.isDirectory()) {
                    JOptionPane.showMessageDialog(this, "Cannot save file.  The file \"" + outputFilePath + "\" is a directory.");
                    return false;
                }

                if (JOptionPane.showConfirmDialog( this
                                                  ,"The file \"" + outputFilePath + "\" already exist.\nAre you sure you want to override the file?"
                                                  ,"Save File"
                                                  ,JOptionPane.YES_NO_OPTION) != 0) {
                    return false;
                }                        
            }
            this.archiveFileField.setText(outputFilePath);
        }
        // The worker gets the whole table model plus the selected rows, the old password in
        // lastPassword and the new one. Its SaveCallback adds or updates the tree entry and closes
        // the form once the write is done.
        dialog = new ProgressDialogPanel((JFrame)this.getTopLevelAncestor(), true);
        ArchiveWorker worker = new ArchiveWorker(  outputFilePath
                                                            ,null
                                                            ,this.lastPassword
                                                            ,archivePassword
                                                            ,true
                                                            ,tableModel
                                                            ,dialog
                                                            ,this.entryTable.getSelectedRows());
        worker.callback = new SaveCallback(this);
        // lastPassword takes the new password as soon as the worker is built, before it reports
        // success; returning true means a save was started, not finished.
        this.lastPassword = archivePassword;
        Thread t = new Thread(worker);
        t.start();        
        return true;
    }
    
    private void clearIcon(ActionEvent evt) {
        // Clearing the text is what removes the icon, because fillArchiveInfo stores the label
        // text as the icon name.
        this.iconPreview.setText("");
        this.iconPreview.setIcon(null);
    }
    
    private void chooseIcon(ActionEvent evt) {
        // importIcon fills the one-element array with the loaded image and returns the chosen
        // name, or null when cancelled, which leaves the preview unchanged.
        ImageIcon[] icons = new ImageIcon[1];
        String selectedFile;
        if ((selectedFile = FormHelper.importIcon(this, icons)) != null) {
            this.iconPreview.setText(selectedFile);
            this.iconPreview.setIcon(icons[0]);
        }
    }
 
    private void showPassword(ActionEvent evt) {
        FormHelper.togglePasswordVisibility(this.showPasswordButton, this.passwordField, false);
    }
    
    private void generatePassword(ActionEvent evt) {
        // The new password is put in the field, then visibility is toggled with true, where the
        // Show button passes false.
        this.passwordField.setText(FormHelper.generatePassword());
        FormHelper.togglePasswordVisibility(this.showPasswordButton, this.passwordField, true);
    }
    
    private void browseArchiveFile(ActionEvent evt) {
        String outputFilePath = null;

        //
        // If there is any change in the existing opened archive, warn the user that if he continues this operation,
        // he will loose any change he has made.
        //
        if (this.changed) {
            if (JOptionPane.showConfirmDialog( this
                                              ,"The archive has changed.  Continue will loose all the changes.\nAre you sure you want to continue?"
                                              ,"Archive"
                                              ,JOptionPane.YES_NO_OPTION) != 0) {
                return;
            }
        }
        this.changed = false;
        
        if ((outputFilePath = FormHelper.chooseFile( this
                                                    ,true
                                                    ,null
                                                    ,"Please select archive file name."
                                                    ,JFileChooser.FILES_ONLY)) == null) {
            return;
        }
        // The new file is only named, not opened: content is collapsed and marked unlisted and the
        // table emptied, so a later expand lists it with the password then in the field.
        this.archiveFileField.setText(outputFilePath);
        this.collapseContent();

        DefaultTableModel tableModel = (DefaultTableModel)this.entryTable.getModel();
        tableModel.setRowCount(0);
        tableModel.fireTableDataChanged();        
    }
    
    /**
     * Unregister the internal frame from the main form and close it.
     */        
    public final void close() {
        // The frame is unregistered first, even if it is null; it is hidden and disposed only
        // while visible.
        this.mainForm.unregisterFrame(this.internalFrame);
        if ((this.internalFrame != null) && (this.internalFrame.isVisible())) {
            this.internalFrame.setVisible(false);
            this.internalFrame.dispose();
        }
    }

    public final void setPath(String s) {
        this.pathField.setText(s);
    }
    
    public final String getPath() {
        return this.pathField.getText();
    }

    /**
     * Accessors used by SaveCallback.
     */
    static final String runInfoAction(ArchiveInfoPanel panel, String btnText) {
        // These static package-level methods give SaveCallback access to the private
        // applyInfoAction and addInfoButton.
        return panel.applyInfoAction(btnText);
    }

    static final JButton getAddInfoButton(ArchiveInfoPanel panel) {
        return panel.addInfoButton;
    }
    
    /**
     * Components created in initComponents; the constructor calls it before touching any of them.
     */
    private JButton addInfoButton;
    private JButton extractButton;
    private JButton selectAllButton;
    private JButton helpButton;
    private JButton generateButton;
    private JButton addFilesButton;
    private JButton newFolderButton;
    private JButton removeButton;
    private JButton resetButton;
    private JButton iconBrowseButton;
    private JButton archiveBrowseButton;
    private JButton selectNoneButton;
    private JToggleButton viewContentToggle;
    private JButton showPasswordButton;
    private JLabel pathLabel;
    private JLabel archiveFileLabel;
    private JLabel passwordLabel;
    private JLabel iconLabel;
    private JLabel iconPreview;
    private JPasswordField passwordField;
    private JPanel contentPanel;
    private JScrollPane scrollPane;
    private JTable entryTable;
    private JTextField archiveFileField;
    private JTextField pathField;
}
