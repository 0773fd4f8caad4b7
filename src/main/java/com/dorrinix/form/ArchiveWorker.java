package com.dorrinix.form;

import com.dorrinix.model.ZipVault;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Stores the table's entries into the archive file, or extracts the archive's entries into an
 * output directory, on its own thread.  Column 0 of the table holds the entry name (folders end
 * in "/"), column 1 the source path of a newly added item or "" for an entry already in the
 * archive.
 */
final class ArchiveWorker implements Runnable {
    /**
     * Called on the event thread after the archive was stored, to add or update the tree entry.
     */
    SaveCallback callback = null;
    private String archiveFile;
    private String outputDirectory;
    private String oldPassword;
    private String newPassword;
    private boolean store;
    private DefaultTableModel tableModel;
    private ProgressDialogPanel dialog;
    private int[] selectedRows;

    ArchiveWorker(String archiveFile, String outputDirectory, String oldPassword, String newPassword,
            boolean store, DefaultTableModel tableModel, ProgressDialogPanel dialog, int[] selectedRows) {
        this.archiveFile = archiveFile;
        this.outputDirectory = outputDirectory;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.store = store;
        this.tableModel = tableModel;
        this.dialog = dialog;
        this.selectedRows = selectedRows;
    }

    public final void run() {
        if (this.store) {
            storeArchive();
        }
        else {
            extractArchive();
        }
    }

    /**
     * Writes the new archive into a temporary file beside the archive file, which it replaces
     * only when every step succeeded.
     */
    private void storeArchive() {
        ZipVault vault = new ZipVault();
        StringBuffer sb = new StringBuffer();
        Hashtable copied = new Hashtable();
        File archive = new File(this.archiveFile).getAbsoluteFile();
        File temp = null;

        try {
            temp = File.createTempFile("archive", ".tmp", archive.getParentFile());
            appendMessage(sb, vault.createArchive(temp.getPath(), this.newPassword, isSet(this.newPassword), this.dialog));
            this.dialog.setTotalSize(countNamedRows());
            for (int i = 0; (sb.length() == 0) && (i < this.tableModel.getRowCount()); i++) {
                String name = getName(i);
                String source = (String)this.tableModel.getValueAt(i, 1);
                if (name == null) {
                    continue;
                }
                if ((source != null) && (source.length() > 0)) {
                    appendMessage(sb, vault.addFile(new File(source), name, this.dialog));
                }
                else if (name.endsWith("/")) {
                    appendMessage(sb, vault.addFile(null, name, this.dialog));
                }
                else {
                    copied.put(name, name);
                }
            }
            // extractEntries closes the dialog, so it runs last.
            if ((sb.length() == 0) && (copied.size() > 0)) {
                appendMessage(sb, vault.extractEntries(this.archiveFile, this.oldPassword, isSet(this.oldPassword), copied));
            }
            if (sb.length() == 0) {
                // Closing writes the archive's last data; closeArchive would hide a failure here.
                vault.zipOut.close();
            }
            vault.closeArchive();
            if (sb.length() == 0) {
                Files.move(temp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (Exception ex) {
            vault.closeArchive();
            appendMessage(sb, "Failed to store the archive \"" + this.archiveFile + "\".");
        }

        if (sb.length() > 0) {
            if (temp != null) {
                temp.delete();
            }
            this.dialog.showMessage(sb.toString());
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                String errorMessage;
                if ((errorMessage = callback.save()) != null) {
                    dialog.showMessage(errorMessage);
                }
            }
        });
    }

    /**
     * Extracts the selected entries, or all of them when no row is selected.
     */
    private void extractArchive() {
        String password = isSet(this.oldPassword) ? this.oldPassword : this.newPassword;
        Hashtable names = null;

        if ((this.selectedRows != null) && (this.selectedRows.length > 0)) {
            names = new Hashtable();
            for (int i = 0; i < this.selectedRows.length; i++) {
                String name = getName(this.selectedRows[i]);
                if (name != null) {
                    names.put(name, name);
                }
            }
        }

        String errorMessage;
        if ((errorMessage = new ZipVault().extractArchive( this.archiveFile
                                                           ,this.outputDirectory
                                                           ,password
                                                           ,isSet(password)
                                                           ,this.dialog
                                                           ,names)) != null) {
            this.dialog.showMessage(errorMessage);
        }
    }

    /**
     * Returns the entry name in the given row, or null when it is null or blank.
     */
    private String getName(int row) {
        String name = (String)this.tableModel.getValueAt(row, 0);
        if ((name == null) || (name.trim().length() <= 0)) {
            return null;
        }
        return name;
    }

    private int countNamedRows() {
        int count = 0;
        for (int i = 0; i < this.tableModel.getRowCount(); i++) {
            if (getName(i) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * A password counts as set when it is not blank, as ZipVault.listEntries decides.
     */
    private static boolean isSet(String password) {
        return (password != null) && (password.trim().length() > 0);
    }

    private static void appendMessage(StringBuffer sb, String message) {
        if (message != null) {
            sb.append(message).append("\n");
        }
    }
}
