/*
 * Shows a scrollable, word-wrapping text area whose content callers can replace or extend; setText
 * is the replace case of setTextOrAppend.
 */
package com.dorrinix.form;

public final class MessagePanel extends javax.swing.JPanel {

    /** Creates new form MessagePanel */
    public MessagePanel() {
        initComponents();
    }

    public void setText(String text) {
        setTextOrAppend(text, false);
    }

    /**
     * With append true the text is added at the end of the current content with no separator; with
     * false it replaces everything.
     */
    public void setTextOrAppend(String text, boolean append) {
        if (append) {
            textArea.append(text);
        } else {
            textArea.setText(text);
        }
    }

    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        scrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();

        setLayout(new java.awt.GridBagLayout());

        textArea.setColumns(20);
        // Line and word wrapping keep long messages within the area's width, so only vertical
        // scrolling is needed.
        textArea.setLineWrap(true);
        textArea.setRows(5);
        textArea.setWrapStyleWord(true);

        scrollPane.setViewportView(textArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        // ipadx and ipady enlarge the scroll pane's preferred size, which gives the panel a larger
        // initial size.
        gridBagConstraints.ipadx = 367;
        gridBagConstraints.ipady = 267;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 7, 8);
        add(scrollPane, gridBagConstraints);
    }

    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JTextArea textArea;
}
