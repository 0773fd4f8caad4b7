/*
 * Shows a single-selection folder tree inside a dialog so the user can pick one folder. The
 * constructor installs a placeholder root labeled Main. addItem then copies a BaseNode hierarchy
 * into the tree, keeping only FolderNode children and replacing the root when it is given a
 * MainNode. selectPath preselects a node by matching labels level by level, and getSelectedPath
 * reads the choice back. Select or a double click closes the enclosing JDialog once a folder is
 * selected, Cancel always closes it, and the opener reads confirmed afterwards.
 */
package com.dorrinix.form;

import com.dorrinix.model.AppUtil;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.FolderNode;
import com.dorrinix.model.MainNode;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class FolderPicker extends javax.swing.JPanel {

    /**
     * The opener reads this after the dialog closes. confirmSelection, run by Select and a double
     * click, sets it true; Cancel and closing the window leave it false.
     */
    public boolean confirmed = false;
    
    /** Creates new form FolderPicker */
    public FolderPicker() {
        initComponents();

        // Only one node can be selected at a time, so the selection always names a single path.
        folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        MainNode rootValue = new MainNode();

        rootValue.setLabel("Main");

        // This root allows children and is only a placeholder until addItem receives a MainNode,
        // which replaces it.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(rootValue, true);

        // With the true flag the model decides leaf status from each node's allowsChildren, so a
        // folder with no children still shows as a folder rather than a leaf.
        DefaultTreeModel model = new DefaultTreeModel(root, true);

        folderTree.setModel(model);

        // Row 0 is the root, so this expands the root row.
        folderTree.expandRow(0);
    }
    
    /**
     * Adds the item and its folder children under the root of the tree.
     * @param item
     */
    public void addItem(BaseNode item) {
        DefaultTreeModel model = (DefaultTreeModel) folderTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        addItemUnder(item, root);
    }

    /**
     * Selects the node reached by matching path[1..] against labels one level below the root at a
     * time; path[0] is skipped as the root's own label. A null path does nothing, and a path of
     * length 0 or 1 selects the root. If any label has no match, the method returns and the prior
     * selection stays. Example: {"Main","Work","Mail"} finds Work under the root, then Mail under
     * Work, and selects Mail.
     */
    public void selectPath(String[] path) {
        DefaultTreeModel model = (DefaultTreeModel) folderTree.getModel();
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) model.getRoot();

        if (path == null) {
            return;
        }

        if (path.length > 1) {
            // loop through path starting at index 1, because the first one should be the "Main" root
            for (int i = 1; i < path.length; i++) {
                DefaultMutableTreeNode next = findChild(parent, path[i]);
                if (next == null) {
                    return;
                }

                parent = next;
            }
        }

        TreePath treePath = new TreePath(parent.getPath());
        folderTree.setSelectionPath(treePath);
    }

    /**
     * Returns the first direct child whose BaseNode label equals label, or null if none does;
     * children with a null label never match. Every child's user object must be a BaseNode for the
     * cast to succeed.
     */
    private DefaultMutableTreeNode findChild(DefaultMutableTreeNode parent, String label) {
        DefaultMutableTreeNode node = null;

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            node = (DefaultMutableTreeNode) parent.getChildAt(i);
            BaseNode item = (BaseNode) node.getUserObject();
            if (item.getLabel() != null && item.getLabel().equals(label)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Copies item into the tree under parent and recurses only into its FolderNode children, so
     * non-folder children are left out. A MainNode becomes the new model root instead of a child,
     * which discards the existing root and ignores parent.
     */
    private void addItemUnder(BaseNode item, DefaultMutableTreeNode parent) {
        DefaultTreeModel model = (DefaultTreeModel) folderTree.getModel();
        DefaultMutableTreeNode currentNode = null;

        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(item);

        if (item instanceof MainNode) {
            model.setRoot(newNode);
        } else {
            // Each insertion at index 0 puts the new node first, so siblings added by the loop
            // below appear in reverse of item's child order: children A then B show as B, A.
            model.insertNodeInto(newNode, parent, 0);
        }

        currentNode = newNode;

        int count = item.getChildCount();
        for (int i = 0; i < count; i++) {
            BaseNode newItem = item.getChild(i);

            if (newItem instanceof FolderNode) {
                addItemUnder(newItem, currentNode);
            }

        }
    }

    /**
     * confirmSelection treats a null result as no folder chosen.
     */
    public String[] getSelectedPath() {
        String[] pathNameArray = AppUtil.getSelectedPathNames(folderTree, true);

        return pathNameArray;
    }

    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        cancelButton = new javax.swing.JButton();
        selectButton = new javax.swing.JButton();
        treeScroll = new javax.swing.JScrollPane();
        folderTree = new javax.swing.JTree();

        // Row 0 holds the tree, spanning four columns and taking all spare space. Row 1 holds
        // Cancel in column 2 and Select in column 3.
        setLayout(new java.awt.GridBagLayout());

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // Cancel's cell takes the spare width, and the EAST anchor pushes both buttons toward the
        // right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(cancelButton, gridBagConstraints);

        selectButton.setText("Select");
        selectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSelect(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 14;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(selectButton, gridBagConstraints);

        folderTree.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                onTreeClick(evt);
            }
        });

        treeScroll.setViewportView(folderTree);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 387;
        gridBagConstraints.ipady = 262;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(treeScroll, gridBagConstraints);
    }

    private void onTreeClick(java.awt.event.MouseEvent evt) {
        // Two or more clicks in one sequence confirm, the same as pressing Select.
        if (evt.getClickCount() >= 2) {
            confirmSelection();
        }
    }

    private void onSelect(java.awt.event.ActionEvent evt) {
        confirmSelection();
    }

    /**
     * Requires the panel to sit inside a JDialog, because the top-level ancestor is cast to
     * JDialog. confirmed is set before the selection check, so when the warning is shown the
     * dialog stays open with confirmed already true.
     */
    private void confirmSelection() {
        this.confirmed = true;

        JDialog theDialog = (JDialog)this.getTopLevelAncestor();
        if (this.getSelectedPath() == null) {
            JOptionPane.showMessageDialog(theDialog, "Please select a folder first.");
            return;
        }

        // If the dialog was shown modally, hiding it returns control to the opener's setVisible
        // call; dispose then frees the window.
        theDialog.setVisible(false);
        theDialog.dispose();
    }

    private void onCancel(java.awt.event.ActionEvent evt) {
        // Resets confirmed explicitly, since an earlier Select with no folder chosen may already
        // have set it.
        this.confirmed = false;

        JDialog theDialog = (JDialog)this.getTopLevelAncestor();
        theDialog.setVisible(false);
        theDialog.dispose();
    }
    private javax.swing.JButton cancelButton;
    private javax.swing.JTree folderTree;
    private javax.swing.JButton selectButton;
    private javax.swing.JScrollPane treeScroll;
}
