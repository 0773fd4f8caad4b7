/*
 * Shows and edits one saved web-form record: its address, comment, icon, field rows and four
 * advanced properties, plus the read-only tree path it lives at. showForm copies a FormNode and
 * its tree position into the widgets, and buildForm reads the widgets back into a fresh FormNode.
 * saveForm either inserts that node under a folder the user picks, or copies it onto the existing
 * node found through the path field. It then refreshes and selects the node in the tree, flags the
 * shared data file as modified and closes the hosting frame. Whether a save adds or updates
 * depends only on the main button's text, which showForm, clearForm and saveForm switch between
 * "Add Form" and "Update Form".
 */
package com.dorrinix.form;

import com.dorrinix.model.AppUtil;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.FormField;
import com.dorrinix.model.FormNode;
import com.dorrinix.model.Searchable;

import java.awt.GridBagConstraints;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Editor panel that lives inside a JInternalFrame owned by the main window; all hints, folder
 * prompts and tree changes go through the MainForm it is given.
 */
public final class FormEditPanel extends JPanel implements EntryForm {  
   
    /** Creates the panel for editing a saved web form. */
    public FormEditPanel(MainForm mainForm, JInternalFrame frame ) {
        // mainForm must be non-null, since every hint and every save calls it. frame may be null;
        // close() checks it before hiding.
        this.mainForm = mainForm;
        this.frame = frame;
        initComponents();
    }      
           
    /** Creates the child components and lays them out. */
    private void initComponents() {
        pathField = new javax.swing.JTextField();
        addressLabel = new javax.swing.JLabel();
        addressScroll = new javax.swing.JScrollPane();
        addressArea = new javax.swing.JTextArea();
        goButton = new javax.swing.JButton();
        commentLabel = new javax.swing.JLabel();
        commentScroll = new javax.swing.JScrollPane();
        commentArea = new javax.swing.JTextArea();
        iconLabel = new javax.swing.JLabel();
        iconPreview = new javax.swing.JLabel();
        browseIconButton = new javax.swing.JButton();
        resetButton = new javax.swing.JButton();
        addFormButton = new javax.swing.JButton();
        addFieldButton = new javax.swing.JButton();
        removeFieldButton = new javax.swing.JButton();
        separator = new javax.swing.JSeparator();
        helpButton = new javax.swing.JButton();
        fieldsScroll = new javax.swing.JScrollPane();
        fieldsTable = new javax.swing.JTable();
        fieldsLabel = new javax.swing.JLabel();
        advancedScroll = new javax.swing.JScrollPane();
        advancedTable = new javax.swing.JTable();
        advancedLabel = new javax.swing.JLabel();
        pathLabel = new javax.swing.JLabel();

        GridBagConstraints gridBagConstraints;

        // Labels sit in grid column 0 spanning two cells, and editors start at column 7 spanning
        // five. Rows run: path at 0, address at 2 to 4 (Go button at 3), icon at 5, comment at 7
        // and 8, fields at 9 to 12 (Add and Remove at 10 and 11), advanced at 13 and 14, separator
        // at 15, and the help and save buttons at 16.
        setLayout(new java.awt.GridBagLayout());

        // The listener on the panel itself gives the general hint whenever the pointer enters the
        // panel area; child components register their own, more specific hints below.
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showFormHelp(evt);
            }
        });

        // Read-only, so the path can only come from code. buildForm takes the last segment of this
        // text as the form label.
        pathField.setEditable(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(pathField, gridBagConstraints);

        addressLabel.setText("Address:");
        addressLabel.setMaximumSize(new java.awt.Dimension(60, 22));
        addressLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        addressLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(addressLabel, gridBagConstraints);

        addressScroll.setMinimumSize(new java.awt.Dimension(300, 60));
        addressScroll.setPreferredSize(new java.awt.Dimension(300, 60));
        // Lines wrap at any character here, while commentArea below also wraps at word boundaries.
        addressArea.setLineWrap(true);
        addressArea.setMargin(new java.awt.Insets(5, 5, 5, 5));
        addressArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showAddressHelp(evt);
            }
        });

        addressScroll.setViewportView(addressArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(addressScroll, gridBagConstraints);

        goButton.setText("Go");
        goButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        goButton.setMinimumSize(new java.awt.Dimension(100, 22));
        goButton.setPreferredSize(new java.awt.Dimension(100, 22));
        // Opening a link is delegated to FormHelper, which receives the whole address text, not
        // just one line.
        goButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openAddress(evt);
            }
        });
        goButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showGoHelp(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(goButton, gridBagConstraints);

        commentLabel.setText("Comment:");
        commentLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        commentLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(commentLabel, gridBagConstraints);

        commentScroll.setMinimumSize(new java.awt.Dimension(300, 60));
        commentScroll.setPreferredSize(new java.awt.Dimension(300, 60));
        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        commentArea.setMargin(new java.awt.Insets(5, 5, 5, 5));
        commentArea.setMinimumSize(new java.awt.Dimension(300, 60));
        commentArea.setPreferredSize(new java.awt.Dimension(300, 60));
        commentArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showCommentHelp(evt);
            }
        });

        commentScroll.setViewportView(commentArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(commentScroll, gridBagConstraints);

        iconLabel.setText("Icon:");
        iconLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        iconLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(iconLabel, gridBagConstraints);

        // Besides showing the image, this label's text stores the icon file name, and buildForm
        // reads that text back as the form's icon.
        iconPreview.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(iconPreview, gridBagConstraints);

        browseIconButton.setText("...");
        // Lets the user pick an icon through FormHelper; the result lands in iconPreview.
        browseIconButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseIcon(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(browseIconButton, gridBagConstraints);

        resetButton.setText("Reset");
        // Clears only the icon, leaving every other field as it is.
        resetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearIcon(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 9;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(resetButton, gridBagConstraints);

        addFormButton.setText("Add Form");
        addFormButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // No action command is set, so a JButton reports its current text as the command. saveForm
        // compares that text with "Add Form" to choose between inserting and updating, so renaming
        // the button changes the behaviour.
        addFormButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveForm(evt);
            }
        });
        addFormButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showUpdateHelp(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 8;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 2;
        // Internal padding widens the save button beyond its text width.
        gridBagConstraints.ipadx = 77;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(addFormButton, gridBagConstraints);

        addFieldButton.setText("Add");
        addFieldButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addFieldButton.setMinimumSize(new java.awt.Dimension(100, 22));
        addFieldButton.setPreferredSize(new java.awt.Dimension(100, 22));
        addFieldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addField(evt);
            }
        });
        addFieldButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showAddHelp(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(addFieldButton, gridBagConstraints);

        removeFieldButton.setText("Remove");
        removeFieldButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        removeFieldButton.setMinimumSize(new java.awt.Dimension(100, 22));
        removeFieldButton.setPreferredSize(new java.awt.Dimension(100, 22));
        removeFieldButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeField(evt);
            }
        });
        removeFieldButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showRemoveHelp(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(removeFieldButton, gridBagConstraints);

        separator.setMinimumSize(new java.awt.Dimension(200, 5));
        separator.setPreferredSize(new java.awt.Dimension(500, 5));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.gridwidth = 12;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(separator, gridBagConstraints);

        helpButton.setText("?");
        helpButton.setToolTipText("Lock File:\n\n1) Click button \"...\" to select a file or folder to lock\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter a password or click Random to generate the password for you\n\n4) Click Lock File\n\n5) Confirm to update the record if record already exist.\n\nUnlock Files:\n\n1) Click button \"...\" to select a locked file\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter the password used in this locked file\n\n4) Click Unlock");
        helpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        // Clicking opens the main window's help dialog rather than a hint line.
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showHelp(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.ipadx = 21;
        gridBagConstraints.ipady = 6;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(helpButton, gridBagConstraints);

        // Starts with four rows of null cells. Columns 0 to 3 (Name, Id, Type, Value) are the
        // indexes showForm and buildForm use. showForm and clearForm remove these rows; if a new
        // form is saved first, each null row becomes a FormField and is kept only if isEmpty()
        // returns false.
        fieldsTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null},
                        {null, null, null, null}
                },
                new String [] {
                        "Name", "Id", "Type", "Value"
                }
        ) {
            // Declaring String for every column makes the table use plain text editors, so edited
            // cells hold Strings for the casts in buildForm.
            Class[] columnClasses = new Class[] {
                    java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };

            public Class getColumnClass(int columnIndex) {
                return columnClasses[columnIndex];
            }
        });
        fieldsScroll.setViewportView(fieldsTable);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(fieldsScroll, gridBagConstraints);

        fieldsLabel.setText("Fields:");
        fieldsLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        fieldsLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(fieldsLabel, gridBagConstraints);

        // The four rows are fixed and positional: 0 is form name, 1 form id, 2 action and 3
        // method. showForm, clearForm and buildForm all address them by these row numbers in
        // column 1, so reordering rows here would swap the properties.
        advancedTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                        {"Form Name", null},
                        {"Form Id", null},
                        {"Action", null},
                        {"Method", null}
                },
                new String [] {
                        "Name", "Value"
                }
        ) {
            Class[] columnClasses = new Class[] {
                    java.lang.String.class, java.lang.String.class
            };
            // Column 0 holds the fixed property names and cannot be edited; only the values in
            // column 1 can be changed.
            boolean[] editable = new boolean [] {
                    false, true
            };

            public Class getColumnClass(int columnIndex) {
                return columnClasses[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return editable [columnIndex];
            }
        });
        // Gives the advanced-properties hint when the pointer enters the table.
        advancedTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                showAdvancedHelp(evt);
            }
        });

        advancedScroll.setViewportView(advancedTable);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(advancedScroll, gridBagConstraints);

        advancedLabel.setText("Advanced:");
        advancedLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        advancedLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(advancedLabel, gridBagConstraints);

        pathLabel.setText("Path:");
        pathLabel.setMinimumSize(new java.awt.Dimension(100, 22));
        pathLabel.setPreferredSize(new java.awt.Dimension(100, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(pathLabel, gridBagConstraints);

    }

    /**
     * Builds the hint text from one showHint call followed by appendHelpText pieces; the mouse
     * event itself is not used.
     */
    private void showFormHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "This form is rarely used to enter data.  Users usually");
        mainForm.appendHelpText( " use Firefox web browser and DorriNix extension to capture", true );
        mainForm.appendHelpText( " web form data.\n", true );
        mainForm.appendHelpText( " Read the readme.txt file and the see the miscellaneous area", true);
        mainForm.appendHelpText( " to see how to install the FireFox extension.", true);
    }
    
    /**
     * Hint for the save button, shown whether its text is "Add Form" or "Update Form".
     */
    private void showUpdateHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Click to add/update the form in the master database. \n");
        mainForm.appendHelpText( "Remember to save the master database afterward to store it in disk.", true);
    }    

    private void showAdvancedHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "These are other hidden form information that advanced users ");
        mainForm.appendHelpText( "would know about.", true );
    }
    
    /**
     * Hint for the Remove button next to the fields table.
     */
    private void showRemoveHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Click to remove a selected entry in the form fields.");
    }
    
    private void showAddHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Click add to add a new entry into the form field.");
    }
    
    private void showCommentHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Enter any comment you want to have here.");
    }
    
    /**
     * Hint for the address area, shown from three text pieces.
     */
    private void showAddressHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Enter a web address here.  It should be in its own line.\n");
        mainForm.appendHelpText( "In another word, there should be no other information in that line.\n", true );
        mainForm.appendHelpText( "Users can enter other information in a different line (by press enter.", true);
    }
    
    /**
     * Hint for the Go button next to the address area.
     */
    private void showGoHelp( java.awt.event.MouseEvent evt ) {
        mainForm.showHint( "Click to go to the first web address if one exists.");
    }
    
    /**
     * Action handler for the "?" button.
     */
    private void showHelp( java.awt.event.ActionEvent evt ) {
        mainForm.showHelpDialog();        
    }
         
    /**
     * Loads a stored form into the widgets and switches the panel to update mode. node must really
     * be a FormNode, or the cast throws ClassCastException. The path text comes from selectedNode
     * through AppUtil, so a later update can find the same tree node again by that string.
     */
    public void showForm( Searchable node, final DefaultMutableTreeNode selectedNode ) {
        FormNode formNode = (FormNode)node;

        DefaultTableModel m = (DefaultTableModel)advancedTable.getModel();
        // Writes into column 1 only, keeping the property names in column 0. Row indexes must
        // match the ones buildForm reads.
        m.setValueAt(formNode.name, 0, 1);
        m.setValueAt(formNode.id, 1, 1);
        m.setValueAt(formNode.action, 2, 1);
        m.setValueAt(formNode.method, 3, 1);
        m.fireTableDataChanged();

        String[] pathNames = AppUtil.getPathNames(selectedNode);
        String path = AppUtil.joinPath(pathNames);

        pathField.setText(path);
        addressArea.setText( formNode.address );
        commentArea.setText(formNode.comment);
        iconPreview.setText(formNode.icon);
        // Clears the previous image first, so a failed load below leaves no picture from another
        // form.
        iconPreview.setIcon(null);
        try {
            if ((formNode.icon != null) && (formNode.icon.trim().length() > 0)) {
                // The icon is looked up as a classpath resource under /icons/. A missing resource
                // or a failed load is caught below, leaving the file name shown as text with no
                // image.
                ImageIcon icon = new ImageIcon(getClass().getResource("/icons/" + formNode.icon));
                iconPreview.setIcon(icon);
            }
        } catch (Exception ex) {
            // icon not found, ignore
        }
        DefaultTableModel fieldModel = (DefaultTableModel)fieldsTable.getModel();
        // Dropping all rows removes both the initial placeholder rows and any rows left from an
        // earlier form before the stored fields are added.
        fieldModel.setRowCount(0);
        for (int count=0; count < formNode.getFieldCount(); count++) {
            FormField ff = formNode.getField(count);
            fieldModel.addRow(new Object[]{ff.name, ff.id, ff.type, ff.value});
        }
        fieldModel.fireTableDataChanged();
        // From now on a save copies onto the existing node instead of inserting a new one.
        addFormButton.setText( "Update Form");
    }
    
    /**
     * Empties every widget and returns the panel to add mode, so the next save asks for a folder
     * and a label.
     */
    public void clearForm() {
        addressArea.setText( "" );
        commentArea.setText("");
        iconPreview.setText("");
        iconPreview.setIcon(null);

        DefaultTableModel m = (DefaultTableModel)advancedTable.getModel();
        // Writes empty strings instead of removing rows, because the four advanced rows are
        // positional and must stay.
        for( int i=0; i<m.getRowCount(); i++ ) {
            m.setValueAt("", i, 1);
        }
        m.fireTableDataChanged();
        
        pathField.setText("");
        addressArea.setText( "" );
        commentArea.setText("");
        iconPreview.setText("");
        iconPreview.setIcon(null);
        
        DefaultTableModel fieldModel = (DefaultTableModel)fieldsTable.getModel();
        // All field rows are dropped, so a form built straight after clearing has no fields until
        // Add is used.
        fieldModel.setRowCount(0);        
        fieldModel.fireTableDataChanged();
        // Restores the text that saveForm treats as the add command.
        addFormButton.setText( "Add Form");
    }
    
    /**
     * Always returns a new, detached FormNode built from the widgets; the requireId argument is
     * not read. Advanced values are taken by row index, and the label comes from the last segment
     * of the path. For example, if FormHelper.splitPath returns ["Web", "Mail", "Login"], the
     * label is "Login"; an empty or blank path gives "".
     */
    private FormNode buildForm( boolean requireId ) {
        FormNode formNode = new FormNode();
                            
        String path = pathField.getText();
        DefaultTableModel m = (DefaultTableModel)advancedTable.getModel();
        // Casts assume String cells. The String column class ensures this for edited cells, and
        // showForm stores the FormNode's own field values.
        formNode.name = (String)m.getValueAt(0, 1);
        formNode.id = (String)m.getValueAt(1, 1);
        formNode.action = (String)m.getValueAt(2, 1);
        formNode.method = (String)m.getValueAt(3, 1);
        
        
        formNode.address = this.addressArea.getText();
        formNode.comment = this.commentArea.getText();
        
        String label = "";
        if ((path != null) && (path.trim().length() > 0)) {
            String[] names = FormHelper.splitPath(path);
            if ((names != null) && (names.length > 0)) {
                label = names[names.length-1];
            }
        }
        formNode.setLabel(label);
                    
        // The label text can be null when showForm was given a form with no icon, so it is checked
        // before trimming. A trimmed empty string is stored as the icon name.
        String iconPath = iconPreview.getText();
        if (iconPath != null) formNode.icon = iconPath.trim();
        DefaultTableModel fieldModel = (DefaultTableModel)fieldsTable.getModel();
        // Each table row becomes a FormField, and rows whose isEmpty() returns true are left out,
        // so blank rows from Add never reach the saved form.
        for( int i=0; i<fieldModel.getRowCount(); i++ ) {
            FormField formField = new FormField();
            formField.name = (String)fieldModel.getValueAt(i, 0);
            formField.id = (String)fieldModel.getValueAt(i, 1);
            formField.type = (String)fieldModel.getValueAt(i, 2);
            formField.value = (String)fieldModel.getValueAt(i, 3);
            if (!formField.isEmpty()) {
                formNode.addField(formField);
            }
        }
        return formNode;
    }
    
    /**
     * Removes the selected row, or tells the user to select one when nothing is selected
     * (getSelectedRow returns -1). No row sorter is installed, so the view index equals the model
     * index used by removeRow.
     */
    private void removeField( java.awt.event.ActionEvent evt) {
        DefaultTableModel m = (DefaultTableModel)fieldsTable.getModel();
        int row = fieldsTable.getSelectedRow();
        if (row >= 0 && row < m.getRowCount()) {
            m.removeRow(row);
            m.fireTableRowsDeleted(row, row);
        } else {
            JOptionPane.showMessageDialog(this, "Please select a field to remove."); 
        }
            
    }
    
    /**
     * Appends a row of empty strings rather than nulls, so buildForm's String casts and isEmpty()
     * see text values.
     */
    private void addField( java.awt.event.ActionEvent evt) {
        DefaultTableModel m = (DefaultTableModel)fieldsTable.getModel();
        m.addRow(new Object[]{"", "", "", ""});
    }
    
    /**
     * Saves the panel's contents. In add mode it asks for a folder and a label, creates a leaf
     * tree node and attaches it both to the tree and to the parent FolderNode. In update mode it
     * copies the new values onto the node found by the path. Both paths then refresh, scroll to
     * and select the node, flag the data file as modified and close the frame. Cancelling any
     * prompt returns without changing anything.
     */
    private void saveForm( java.awt.event.ActionEvent evt) {        
        FormNode formNode = buildForm( true );
        
        if( formNode == null)  return;  
        
        DefaultMutableTreeNode treeNode = null;
        DefaultMutableTreeNode parentFolderNode = null;
        String formName = null;
        String nodeLabel = null;
        String[] pathNames = null;
        // The command is the save button's text, "Add Form" or "Update Form", compared without
        // regard to case. Any other text falls through to update mode.
        String cmd = evt.getActionCommand();
        if (cmd == null) return;
        if( cmd.equalsIgnoreCase("Add Form")) {
            // A null result from chooseFolder means the user cancelled, so nothing is saved.
            pathNames = mainForm.chooseFolder();
            if (pathNames == null) return;
        }
        if( cmd.equalsIgnoreCase("Add Form")) {
            parentFolderNode =mainForm.findNodeByPath(pathNames);            
                                    
            // let user supply the label for the saved form
            formName = "";
            // An empty string is offered as the default label, and the parent's BaseNode goes with
            // the prompt. A null answer aborts the save.
            if ((nodeLabel = mainForm.promptLabel(formName, (BaseNode)parentFolderNode.getUserObject())) == null) {
                return;
            }
            formNode.setLabel( nodeLabel );
            // Recording the full new path here lets a later save in update mode find this node
            // through findNode.
            pathField.setText(AppUtil.joinPath(pathNames) + "/" + nodeLabel);

            // need to create a new node here
            treeNode = new DefaultMutableTreeNode( formNode, false );
            FolderNode parentFolder = (FolderNode)parentFolderNode.getUserObject();
            // The insert index is read before addChild runs, so it is the old child count and the
            // node goes at the end. With three existing children it goes in at index 3, and the
            // folder then holds four.
            mainForm.insertNode(treeNode, pathNames, parentFolder.getChildCount());
            parentFolder.addChild( formNode );               
        } else { // cmd = "Update Form"
                       
            // Update mode finds its target only through the path in pathField. That field is
            // not editable, so the path comes from showForm, setPath or a previous add.
            treeNode = mainForm.findNode( pathField.getText() );
            
            if( treeNode == null ) {
                JOptionPane.showMessageDialog(this, "The form node could not be found.  Please try to add the form again.");
                return;
            }
            
            Object node = treeNode.getUserObject();
            if( !(node instanceof FormNode)) {
                JOptionPane.showMessageDialog(this, "The form node could not be found.  Please try to add the form again.");
                return;
            }
            
            // Copying into the existing object, rather than replacing it, keeps the tree node's
            // user object identity, so the tree and any other references still point at the same
            // FormNode.
            formNode.copyTo( (FormNode)node );
        }
        // update tree
        mainForm.refreshNode(treeNode);
        
        // make this updated node to appear in view
        mainForm.scrollToPath( new TreePath(treeNode.getPath()));
        // The same node is both scrolled into view and selected, so the tree shows the saved form.
        mainForm.selectPath( new TreePath(treeNode.getPath()));

        // some content has changed
        EncryptedDataFile.getInstance().modified = true;
        // After a save the panel is in update mode, so saving again updates the same node instead
        // of adding a duplicate.
        addFormButton.setText( "Update Form");
        this.close();
    }
    
    /**
     * Emptying the label text makes buildForm store an empty icon name.
     */
    private void clearIcon( java.awt.event.ActionEvent evt ) {
        this.iconPreview.setText("");
        this.iconPreview.setIcon(null);
    }
    
    /**
     * The one-element array serves as an output slot: importIcon returns the chosen file name and
     * places the loaded image in slot 0. A null name leaves the current preview unchanged.
     */
    private void chooseIcon( java.awt.event.ActionEvent evt ) {
        ImageIcon[] iconOutput = new ImageIcon[1];
        String iconFilename = FormHelper.importIcon(this, iconOutput);
        if (iconFilename != null) {
            iconPreview.setText(iconFilename);
            iconPreview.setIcon(iconOutput[0]);
        }
    }
    
    /**
     * Hands the whole address text to FormHelper, which opens its first link.
     */
    private void openAddress( java.awt.event.ActionEvent evt ) {
        FormHelper.openFirstLink(addressArea.getText());
    }
    
    /**
     * Unregisters the frame from the main window first, even when it is null or already hidden.
     * The frame is hidden and disposed only when it is non-null and visible.
     */
    public void close() {
        this.mainForm.unregisterFrame(frame);
        if (frame != null && frame.isVisible()) {
            frame.setVisible(false);
            frame.dispose();
        }
    }
    
    /**
     * Sets the path that update mode uses to find the target node; the button text, and so the
     * save mode, is not changed.
     */
    public void setPath( String path ) {
        pathField.setText( path );
    }
    
    /**
     * Returns the path text exactly as held in the read-only field.
     */
    public String getPath() {
        return pathField.getText();
    }

    /**
     * Host window used for hints, help, folder and label prompts, tree lookups and frame
     * registration.
     */
    private MainForm mainForm;        
    /**
     * Frame hosting this panel; close() hides and disposes it.
     */
    private JInternalFrame frame;
    /**
     * Its text doubles as the save command that saveForm branches on.
     */
    private javax.swing.JButton addFormButton;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JScrollPane advancedScroll;
    private javax.swing.JLabel advancedLabel;
    private javax.swing.JTextArea addressArea;
    private javax.swing.JButton helpButton;
    private javax.swing.JButton removeFieldButton;
    private javax.swing.JButton goButton;
    private javax.swing.JButton addFieldButton;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JScrollPane addressScroll;
    private javax.swing.JScrollPane fieldsScroll;
    /**
     * Holds the slash-joined tree path of the form being edited; it is the only link between this
     * panel and an existing node in update mode.
     */
    private javax.swing.JTextField pathField;
    private javax.swing.JButton resetButton;
    private javax.swing.JLabel commentLabel;
    private javax.swing.JScrollPane commentScroll;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JTextArea commentArea;
    private javax.swing.JLabel fieldsLabel;
    private javax.swing.JSeparator separator;
    private javax.swing.JButton browseIconButton;
    private javax.swing.JTable advancedTable;
    /**
     * Its text stores the icon file name that buildForm saves, and its icon shows the loaded
     * image.
     */
    private javax.swing.JLabel iconPreview;
    private javax.swing.JTable fieldsTable;

}
