/*
 * Accepts files dragged onto a component and forwards them as a `File` array to an
 * `ArchiveInfoPanel` through `addFiles`. `canImport` accepts both string and file-list flavors,
 * but `importData` acts only on file lists. A string-only drop is therefore accepted and does
 * nothing. Any exception during import makes the drop report failure. Drags started from the
 * component export an empty string.
 */
package com.dorrinix.form;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

/**
 * Drop handler that passes dropped file lists to the ArchiveInfoPanel. A non-null return from
 * addFiles is shown as an error message.
 */
public final class FileDropHandler extends TransferHandler {
	/**
	 * Both receives the files and serves as the parent of any error dialog.
	 */
	ArchiveInfoPanel fileImporter;

	public FileDropHandler(ArchiveInfoPanel fileImporter) {
		this.fileImporter = fileImporter;
	}
	@Override
	protected final Transferable createTransferable(JComponent c) {
		// Any drag out of the component carries only an empty string.
		return new StringSelection("");
	}
	@Override
	public final int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	@Override
	public final boolean importData(JComponent c, Transferable t) {
		try {
			DataFlavor[] flavors = t.getTransferDataFlavors();
			if (this.containsFileList(flavors)) {
				// Elements of the raw list are cast to `File` one by one; a non-`File` element
				// throws, and the catch-all below turns that into a false return.
				List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				File[] fileArray = new File[files.size()];
				for (int i = 0; i < files.size(); i++) {
					fileArray[i] = (File) files.get(i);
				}
				String error = this.fileImporter.addFiles(fileArray);
				if (error != null) {
					JOptionPane.showMessageDialog(this.fileImporter, error);
				}
			}
			// Returns true once the data was read, even when `addFiles` reported an error or no
			// file list was present.
			return true;
		} catch (final UnsupportedFlavorException ufe) {
			// do nothing
		} catch (final IOException ioe) {
			// do nothing
		} catch (Exception e) {

		}
		// Reached only after an exception, which is swallowed without a message.
		return false;
	}

	@Override
	protected final void exportDone(JComponent c, Transferable data, int action) {
		try {
			if (MOVE == action) {
				System.out.println("Moved.");
				DataFlavor[] flavors = data.getTransferDataFlavors();
				if (this.containsFileList(flavors)) {
					List files = (List) data.getTransferData(DataFlavor.javaFileListFlavor);
					File[] fileArray = new File[files.size()];
					for (int i = 0; i < files.size(); i++) {
						fileArray[i] = (File) files.get(i);
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public final boolean canImport(JComponent c, DataFlavor[] flavors) {
		// Scans every offered flavor and returns true on the first string or file-list match, so
		// an empty array yields false.
		for (int i = 0; i < flavors.length; i++) {
			if (DataFlavor.stringFlavor.equals(flavors[i])) {
				return true;
			}
			if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	private boolean containsFileList(DataFlavor[] flavors) {
		for (int i = 0; i < flavors.length; i++) {
			if (DataFlavor.javaFileListFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}
}
