/*
 * Edits one password entry (user name, password, comment and icon name) inside an internal frame
 * and writes it into the tree held by MainForm. The text on the Add/Update button picks the mode.
 * In add mode onAddPassword asks MainForm for a folder and a name, then inserts a new node in both
 * the tree and the parent FolderNode. Otherwise it looks up the node named by the read-only path
 * field and copies the form into the existing PasswordEntry. loadEntry fills the form and switches
 * to update mode, and clearForm switches back. Each save flags the master data file as modified
 * and closes the frame.
 */
package com.dorrinix.form;

import com.dorrinix.model.AppUtil;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.EncryptedDataFile;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.PasswordEntry;
import com.dorrinix.model.Searchable;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public final class PasswordEntryPanel extends javax.swing.JPanel implements EntryForm {

    /** Creates new form PasswordEntryPanel */
    public PasswordEntryPanel(MainForm mainForm, JInternalFrame dialog) {

        this.mainForm = mainForm;
        this.dialogFrame = dialog;
        initComponents();
    }

    /**
     *
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        pathLabel = new javax.swing.JLabel();
        pathField = new javax.swing.JTextField();
        userNameLabel = new javax.swing.JLabel();
        userNameField = new javax.swing.JTextField();
        copyUserNameButton = new javax.swing.JButton();
        generateButton = new javax.swing.JButton();
        copyPasswordButton = new javax.swing.JButton();
        showPasswordButton = new javax.swing.JButton();
        passwordLabel = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        commentLabel = new javax.swing.JLabel();
        iconLabel = new javax.swing.JLabel();
        iconPreview = new javax.swing.JLabel();
        browseIconButton = new javax.swing.JButton();
        resetIconButton = new javax.swing.JButton();
        addPasswordButton = new javax.swing.JButton();
        commentScroll = new javax.swing.JScrollPane();
        commentArea = new javax.swing.JTextArea();
        separator = new javax.swing.JSeparator();
        goButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();

        // With a null layout, each component is placed by the absolute pixel bounds set right
        // after it.
        setLayout(null);

        pathLabel.setText("Path:");
        add(pathLabel);
        pathLabel.setBounds(16, 12, 65, 20);

        // The user cannot edit the path. It changes only through setPath, loadEntry, clearForm and
        // the add flow, and the update branch uses it to find the node.
        pathField.setEditable(false);
        add(pathField);
        pathField.setBounds(84, 12, 315, 20);

        userNameLabel.setText("UserName:");
        add(userNameLabel);
        userNameLabel.setBounds(16, 64, 65, 20);

        userNameField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                userNameHint(evt);
            }
        });

        add(userNameField);
        userNameField.setBounds(84, 64, 175, 25);

        copyUserNameButton.setText("Copy");
        copyUserNameButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        copyUserNameButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCopyUserName(evt);
            }
        });
        copyUserNameButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                copyUserNameHint(evt);
            }
        });

        add(copyUserNameButton);
        copyUserNameButton.setBounds(276, 64, 50, 25);

        generateButton.setText("Generate");
        generateButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        generateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onGeneratePassword(evt);
            }
        });
        generateButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                generateHint(evt);
            }
        });

        add(generateButton);
        generateButton.setBounds(336, 64, 76, 25);

        copyPasswordButton.setText("Copy");
        copyPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        copyPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCopyPassword(evt);
            }
        });
        copyPasswordButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                copyPasswordHint(evt);
            }
        });

        add(copyPasswordButton);
        copyPasswordButton.setBounds(276, 92, 50, 25);

        showPasswordButton.setText("Show");
        showPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        showPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onToggleShow(evt);
            }
        });
        showPasswordButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                toggleHint(evt);
            }
        });

        add(showPasswordButton);
        showPasswordButton.setBounds(336, 92, 76, 25);

        passwordLabel.setText("Password:");
        add(passwordLabel);
        passwordLabel.setBounds(16, 92, 65, 20);

        passwordField.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                passwordHint(evt);
            }
        });

        add(passwordField);
        passwordField.setBounds(84, 92, 175, 20);

        commentLabel.setText("Comment:");
        add(commentLabel);
        commentLabel.setBounds(16, 128, 65, 20);

        iconLabel.setText("Icon:");
        add(iconLabel);
        iconLabel.setBounds(16, 232, 65, 20);

        // The label's text also stores the chosen icon's file name, which collectFormData reads
        // back into the entry.
        iconPreview.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        add(iconPreview);
        iconPreview.setBounds(84, 232, 210, 25);

        browseIconButton.setText("...");
        browseIconButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowseIcon(evt);
            }
        });

        add(browseIconButton);
        browseIconButton.setBounds(300, 232, 30, 25);

        resetIconButton.setText("Reset");
        resetIconButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        resetIconButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onResetIcon(evt);
            }
        });

        add(resetIconButton);
        resetIconButton.setBounds(340, 232, 72, 25);

        // This text is also the button's action command, which onAddPassword uses to choose
        // between adding and updating.
        addPasswordButton.setText("Add Password");
        addPasswordButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        addPasswordButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAddPassword(evt);
            }
        });
        addPasswordButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                addPasswordHint(evt);
            }
        });

        add(addPasswordButton);
        addPasswordButton.setBounds(300, 296, 115, 25);

        commentArea.setLineWrap(true);
        commentArea.setWrapStyleWord(true);
        commentArea.setMargin(new java.awt.Insets(5, 5, 5, 5));
        commentArea.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                commentHint(evt);
            }
        });

        commentScroll.setViewportView(commentArea);

        add(commentScroll);
        commentScroll.setBounds(84, 128, 320, 84);
        add(separator);
        separator.setBounds(24, 284, 388, 5);

        goButton.setText("Go");
        goButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        goButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onGo(evt);
            }
        });
        goButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                goHint(evt);
            }
        });

        add(goButton);
        goButton.setBounds(12, 156, 64, 24);

        helpButton.setText("?");
        helpButton.setToolTipText("Lock File:\n\n1) Click button \"...\" to select a file or folder to lock\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter a password or click Random to generate the password for you\n\n4) Click Lock File\n\n5) Confirm to update the record if record already exist.\n\nUnlock Files:\n\n1) Click button \"...\" to select a locked file\n\n2) Click a button \"...\" to select a folder to save the data to\n\n3) Enter the password used in this locked file\n\n4) Click Unlock");
        helpButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onHelp(evt);
            }
        });

        add(helpButton);
        helpButton.setBounds(12, 296, 28, 24);

    }

    /**
     * Each hover handler sends a first hint line through showHint and adds any further lines
     * through appendHelpText, passing true.
     */
    private void addPasswordHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Click to add/update the password form into the master database.");
        mainForm.appendHelpText("Remember to save the master database so that it's stored in disk.", true);
    }

    private void commentHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Enter your comment here.  If there is a web address you need to enter, ");
        mainForm.appendHelpText("enter it here, start with http://... in its own line\n", true);
        mainForm.appendHelpText("You can enter other information in other lines.", true);
    }

    private void copyUserNameHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Copy the username into the system clipboard.");
        mainForm.appendHelpText("Remember to clear it after use so no one can steal it.", true);
    }

    private void toggleHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Toggle show/hide the password field.");
    }

    private void generateHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Generate a random password.");
    }

    private void copyPasswordHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Click to copy the password into the system clipboard.");
        mainForm.appendHelpText("Remember to clear the clipboard after use so no one can steal it.", true);
    }

    private void passwordHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Enter or generate a password for this field.");
        mainForm.appendHelpText("This can be your email password, bank pin, SSN, credit card, etc.", true);
        mainForm.appendHelpText("You can also store information in the comment field.", true);
    }

    private void userNameHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Enter a username for this password.  It's optional.");
    }

    private void onHelp(java.awt.event.ActionEvent evt) {
        mainForm.showHelpDialog();
    }

    private void goHint(java.awt.event.MouseEvent evt) {
        mainForm.showHint("Click to go to the first web address in the comment area if one exists.");
    }

    private void onGo(java.awt.event.ActionEvent evt) {
        // The whole comment text is passed, and FormHelper is left to find and open the first
        // link.
        String comment = commentArea.getText();

        FormHelper.openFirstLink(comment);
    }

    public void clearForm() {
        userNameField.setText("");
        pathField.setText("");
        passwordField.setText("");
        commentArea.setText("");
        iconPreview.setText("");
        iconPreview.setIcon(null);

        // Restoring this text puts the button back into add mode for its next click.
        addPasswordButton.setText("Add Password");
    }
    /**
     * Builds a fresh PasswordEntry from the fields first. In add mode it becomes the new node's
     * object; in update mode its values go into the entry already stored, so the node keeps its
     * existing object.
     */
    private void onAddPassword(java.awt.event.ActionEvent evt) {
        DefaultMutableTreeNode node = null;

        PasswordEntry entry = new PasswordEntry();
        String errorMsg = collectFormData(entry);
        if (errorMsg != null) {
            JOptionPane.showMessageDialog(this, errorMsg);
            return;
        }

        // By default the action command is the button text. "Add Password" (in any case) takes the
        // add branch, anything else such as "Update Password" takes the update branch, and a null
        // command aborts.
        String actionName = evt.getActionCommand();
        if (actionName == null) {
            return;
        }

        String[] path = null;

        if (actionName.equalsIgnoreCase("Add Password")) {
            path = mainForm.chooseFolder();    // no valid folder chosen, abort
            if (path == null) {
                return;
            }
        }

        if (actionName.equalsIgnoreCase("Add Password")) {
            // The chosen path is resolved to its tree node. That node's object serves as the
            // parent for promptLabel and is cast to FolderNode below, so the chosen node must hold
            // a FolderNode.
            DefaultMutableTreeNode folderNode = mainForm.findNodeByPath(path);

            // obtain the account name
            BaseNode parentItem = (BaseNode) folderNode.getUserObject();
            String accountName = mainForm.promptLabel("", parentItem);
            // A null name means the prompt was dismissed; nothing has been inserted yet, so
            // returning leaves both the tree and the model unchanged.
            if (accountName == null) {
                return;
            }

            entry.setLabel(accountName);
            // The shown path is the joined folder path, a slash and the account name, and findNode
            // in the update branch later looks the node up by this text.
            String thisPath = AppUtil.joinPath(path) + "/" + accountName;
            pathField.setText(thisPath);

            node = new DefaultMutableTreeNode(entry, false);      // entry node cannot have children

            FolderNode parentFolder = (FolderNode) folderNode.getUserObject();

            // Read before addChild so the tree node lands where the entry lands in the folder:
            // with three existing children, index is 3 and both become fourth; read afterwards it
            // would be 4.
            int index = parentFolder.getChildCount();

            mainForm.insertNode(node, path, index);

            parentFolder.addChild(entry);

        } else {
            // If no node matches the path text, or the match does not hold a PasswordEntry, the
            // user gets a message and nothing changes.
            node = mainForm.findNode(pathField.getText());
            if (node == null) {
                JOptionPane.showMessageDialog(this, "The password node could not be found.  Please try to add the password again.");
                return;
            }

            Object userObject = node.getUserObject();
            PasswordEntry existing = null;
            if (userObject instanceof PasswordEntry) {
                existing = (PasswordEntry) userObject;
            } else {
                JOptionPane.showMessageDialog(this, "The password node could not be found.  Please try to add the password again.");
                return;
            }

            // This is the only change made to the stored object; the node keeps that same object,
            // so the tree needs only a refresh.
            entry.copyTo(existing);
        }

        mainForm.refreshNode(node);
        mainForm.scrollToPath(new TreePath(node.getPath()));
        mainForm.selectPath(new TreePath(node.getPath()));

        // Switches the button so a further click updates the node just added instead of inserting
        // another.
        addPasswordButton.setText("Update Password");

        EncryptedDataFile masterDb = EncryptedDataFile.getInstance();
        // Only the flag is raised here; nothing is written to disk by this method.
        masterDb.modified = true;

        close();
    }

    /**
     * Copies the fields into entry and returns null; the only error case is a null entry. The
     * label becomes the last element of the split path, or empty when the path is blank, so a new
     * entry's label stays empty until onAddPassword sets the account name.
     */
    private String collectFormData(PasswordEntry entry) {
        if (entry == null) {
            return "A data object was empty.";
        }

        entry.userName = userNameField.getText();
        // getPassword returns a char array, which is turned into a String for the entry.
        entry.password = new String(passwordField.getPassword());
        entry.comment = commentArea.getText();

        String title = "";
        String path = pathField.getText();
        if (path != null && path.trim().length() > 0) {
            String[] pathArray = FormHelper.splitPath(path);
            if (pathArray != null && pathArray.length > 0) {
                title = pathArray[pathArray.length - 1];
            }
        }

        entry.setLabel(title);

        String icon = iconPreview.getText();
        // The preview text can be null after loadEntry with a null icon name; entry.icon then
        // keeps whatever value PasswordEntry starts with.
        if (icon != null) {
            entry.icon = icon.trim();
        }

        return null;
    }

    /**
     * matchingEntry must be a PasswordEntry, because it is cast without a check. The path field is
     * rebuilt from node's ancestry through AppUtil, and the update branch of onAddPassword later
     * uses it to find this node again.
     */
    public void loadEntry(Searchable matchingEntry, DefaultMutableTreeNode node) {
        PasswordEntry entry = (PasswordEntry) matchingEntry;

        userNameField.setText(entry.userName);
        passwordField.setText(entry.password);
        commentArea.setText(entry.comment);

        String[] path = AppUtil.getPathNames(node);
        String pathString = AppUtil.joinPath(path);
        pathField.setText(pathString);

        iconPreview.setText(entry.icon);
        // The old icon is cleared first, so if the load below fails, only the name is shown.
        iconPreview.setIcon(null);

        try {
            if (entry.icon != null && entry.icon.length() > 0) {
                // The icon name is looked up as a classpath resource under /icons/. For a missing
                // resource getResource returns null and the ImageIcon constructor throws, which
                // the empty catch absorbs.
                ImageIcon icon = new ImageIcon(getClass().getResource("/icons/" + entry.icon));
                iconPreview.setIcon(icon);
            }
        } catch (Exception ex) {
        }

        // The form now stands for an entry already in the tree, so the button switches to update
        // mode.
        addPasswordButton.setText("Update Password");

    }

    private void onResetIcon(java.awt.event.ActionEvent evt) {
        iconPreview.setText("");
        iconPreview.setIcon(null);
    }

    private void onBrowseIcon(java.awt.event.ActionEvent evt) {
       // A one-element array serves as an out parameter: importIcon returns the file name and puts
       // the loaded icon in slot 0. A null name means nothing was chosen, and the preview stays as
       // it was.
       ImageIcon[] iconsPtr = new ImageIcon[1];

       String filename = FormHelper.importIcon(this, iconsPtr);
       if (filename == null) {
           return;
       }
       
       iconPreview.setText(filename);
       iconPreview.setIcon(iconsPtr[0]);
    }

    private void onToggleShow(java.awt.event.ActionEvent evt) {
        FormHelper.togglePasswordVisibility(showPasswordButton, passwordField, false);
    }

    private void onCopyPassword(java.awt.event.ActionEvent evt) {
        String text = new String(passwordField.getPassword());
        mainForm.copyToClipboard(text);
    }

    private void onGeneratePassword(java.awt.event.ActionEvent evt) {
        passwordField.setText(FormHelper.generatePassword());
        // Runs after the new password is set and passes true, where the Show button passes false.
        FormHelper.togglePasswordVisibility(showPasswordButton, passwordField, true);
    }

    private void onCopyUserName(java.awt.event.ActionEvent evt) {
        String userName = userNameField.getText();
        // A null text is replaced by an empty string, so the clipboard call always gets a value.
        if (userName == null) {
            userName = "";
        }

        mainForm.copyToClipboard(userName);
    }    
    
    /**
     * The frame is unregistered even when it is hidden or null, but it is hidden and disposed only
     * while visible, so a second call does not dispose it again.
     */
    public void close() {
        mainForm.unregisterFrame(dialogFrame);

        if (dialogFrame != null && dialogFrame.isVisible()) {
            dialogFrame.setVisible(false);
            dialogFrame.dispose();
        }
    }
    
    /**
     * Update mode finds its node by this text, so setting it directs a later update at the node it
     * names.
     */
    public void setPath(String pathString) {
        pathField.setText(pathString);
    }

    public String getPath() {
        return pathField.getText();
    }

    /**
     * Owns the tree, clipboard and hint area; this panel delegates all of those operations to it.
     */
    private MainForm mainForm;
    /**
     * The frame that hosts this panel. It may be null, and then close only unregisters it.
     */
    private JInternalFrame dialogFrame;
    
    private javax.swing.JButton addPasswordButton;
    private javax.swing.JButton browseIconButton;
    private javax.swing.JButton copyPasswordButton;
    private javax.swing.JButton copyUserNameButton;
    private javax.swing.JLabel commentLabel;
    private javax.swing.JTextArea commentArea;
    private javax.swing.JScrollPane commentScroll;
    private javax.swing.JButton generateButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JLabel iconPreview;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JButton goButton;
    private javax.swing.JSeparator separator;
    private javax.swing.JButton resetIconButton;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JTextField pathField;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JButton showPasswordButton;
    private javax.swing.JLabel userNameLabel;
    private javax.swing.JTextField userNameField;
}
