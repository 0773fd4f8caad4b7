/*
 * Shows a progress dialog fed by a worker thread. Each setter stores its value, sets a pending
 * flag and posts this panel as a `Runnable` with `SwingUtilities.invokeLater`. `run` executes on
 * the event thread: the first call builds and shows a modal dialog, and each call then pushes
 * pending values into the labels and progress bar, closes the dialog if asked and shows any queued
 * message. The buttons talk back through two volatile flags, `skipFile` and `closed`, which the
 * worker polls; the worker must clear `skipFile` itself with `resetSkipFlag`.
 */
package com.dorrinix.form;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class ProgressDialogPanel extends JPanel implements Runnable {
	/**
	 * Set to true by the Skip File button on the event thread and read by the worker; it stays
	 * true until `resetSkipFlag` is called.
	 */
	public volatile boolean skipFile = false;
	/**
	 * Becomes true once `closeDialog` has run on the event thread, whether the worker asked for
	 * the close or the user pressed Cancel and Close.
	 */
	public volatile boolean closed = false;

	/**
	 * Each pending flag marks a value changed since the last `run`. Because `run` clears the flag
	 * and then reads the current value, several setter calls queued before one `run` collapse into
	 * a single update with the latest value.
	 */
	private boolean fileNamePending = false;
	private boolean bytesPending = false;
	private boolean closeRequested = false;
	private boolean progressPending = false;
	private boolean messagePending = false;
	/**
	 * Guards against building a second dialog when several queued `run` calls arrive.
	 */
	private boolean dialogShown = false;
	/**
	 * Never changed, so the dialog is always modal.
	 */
	private boolean modal = true;
	JFrame owner = null;
	String currentText = "";
	String messageText = "";
	/**
	 * Running total shown in the bytes label; it grows with `addBytesProcessed` and goes back to
	 * zero only through `resetBytesProcessed`.
	 */
	long bytesProcessed = 0;
	NumberFormat numberFormat;
	/**
	 * `progressBytes` accumulates through `addProgress` and is measured against `totalSize` for
	 * the percentage.
	 */
	long progressBytes;
	double totalSize;

	public ProgressDialogPanel(JFrame owner, boolean supportSkipFolder) {
		this.numberFormat = DecimalFormat.getInstance();
		this.progressBytes = 0;
		this.totalSize = 0;
		this.initComponents();
		this.owner = owner;
		// When hidden, the Skip Folder button takes no space; even when shown, its listener does
		// nothing.
		if(!supportSkipFolder) {
			this.skipFolderButton.setVisible(false);
		}
		numberFormat.setGroupingUsed(true);
	}

	public final void resetSkipFlag(){
		this.skipFile = false;
	}

	public final void addBytesProcessed(int len) {
		this.bytesProcessed += len;
		this.bytesPending = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}

	public final void setFileName(String fileName) {
		this.currentText = fileName;
		this.fileNamePending = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}
	
	public final void requestClose() {
		this.closeRequested = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Does not set `bytesPending`, so the label keeps its old number until the next
	 * `addBytesProcessed`.
	 */
	public final void resetBytesProcessed() {
		this.bytesProcessed = 0;
	}

	public final void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		this.progressPending = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * Adds to the running total instead of replacing it, so callers pass each new chunk rather
	 * than the overall amount.
	 */
	public final void addProgress(long progressBytes) {
		this.progressBytes += progressBytes;
		this.progressPending = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}

	/**
	 * The message is kept apart from currentText, so a file name set after it does not replace it.
	 */
	public final void showMessage(String message) {
		this.messageText = message;
		this.messagePending = true;
		try {
			SwingUtilities.invokeLater(this);
		} catch (Exception ex) {
		}
	}

	@Override
	public final void run() {
		// `setVisible(true)` on a modal dialog blocks this call until the dialog closes but keeps
		// dispatching events. The later queued `run` calls therefore do the label updates while
		// the first one waits, and they skip this block because `dialogShown` is already true.
		if(!this.dialogShown){
			synchronized(this){
				// If a close was requested before the first `run`, no dialog is ever built.
				if(!this.dialogShown && !this.closeRequested){
					this.dialogShown = true;
					JDialog dialog = new JDialog(this.owner, "Progress", this.modal);
					// The window close box is disabled, so the only ways out are Cancel and Close
					// or `requestClose`.
					dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					dialog.setBounds(100, 100, 600, 200);
					dialog.setContentPane(this);
					dialog.setVisible(true);
				}
			}			
		}
		
		if (this.fileNamePending) {
			this.fileNamePending = false;
			this.fileNameLabel.setText(this.currentText);
		}
		if (this.bytesPending) {
			this.bytesPending = false;
			this.bytesProcessedLabel.setText(numberFormat.format(this.bytesProcessed));
		}
		if (this.progressPending) {
			this.progressPending = false;
			// A zero total leaves the bar untouched and avoids dividing by zero, but the size
			// label is still refreshed.
			if (this.totalSize > 0) {
				// Adding 0.5 before truncation rounds to the nearest percent; for example, 2 of 3
				// bytes gives 66.67 + 0.5, which truncates to 67, and 1 of 3 gives 33.83, which
				// truncates to 33.
				int percentage = (int) ((this.progressBytes * 100) / this.totalSize + 0.5);
				this.progressBar.setValue(percentage);
			}
			// The locale's grouping format is used, so for example 1234567 of 2000000 might read
			// "1,234,567/2,000,000".
			this.totalSizeLabel.setText(numberFormat.format(this.progressBytes) + "/"
					+ numberFormat.format(this.totalSize));
		}
		// `closeRequested` is never cleared, so every later `run` posts another close as well.
		if (this.closeRequested) {
			this.closeDialog();
		}
		// Handled after the close step, so a message queued alongside a close is still shown,
		// parented to the panel.
		if (this.messagePending){
			this.messagePending = false;
			JOptionPane.showMessageDialog(this, this.messageText);
		}
	}

	private void initComponents() {
		this.fileTitleLabel = new JLabel();
		this.bytesProcessedTitleLabel = new JLabel();
		this.fileNameLabel = new JLabel();
		this.bytesProcessedLabel = new JLabel();
		this.cancelButton = new JButton();
		this.skipFileButton = new JButton();
		this.skipFolderButton = new JButton();
		this.progressBar = new JProgressBar();
		this.percentTitleLabel = new JLabel();
		this.totalSizeLabel = new JLabel();
		this.totalSizeTitleLabel = new JLabel();
		
		// ======== this ========
		{
			// Titles sit in column 0 and value fields start at column 2, spanning six columns with
			// horizontal fill; the buttons share row 4 below them.
			this.setLayout(new GridBagLayout());
			
			// ---- fileTitleLabel ----
			this.fileTitleLabel.setText("File:");
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.ipadx = 66;
				c.ipady = 6;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.fileTitleLabel, c);
			}
			
			// ---- bytesProcessedTitleLabel ----
			this.bytesProcessedTitleLabel.setText("Byte Processed:");
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 1;
				c.ipadx = 18;
				c.ipady = 6;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.bytesProcessedTitleLabel, c);
			}
			
			// ---- fileNameLabel ----
			this.fileNameLabel.setBorder(BorderFactory.createEtchedBorder());
			this.fileNameLabel.setMinimumSize(new Dimension(300, 20));
			this.fileNameLabel.setPreferredSize(new Dimension(300, 20));
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 0;
				c.gridwidth = 6;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.fileNameLabel, c);
			}
			
			// ---- bytesProcessedLabel ----
			this.bytesProcessedLabel.setBorder(BorderFactory.createEtchedBorder());
			this.bytesProcessedLabel.setMaximumSize(new Dimension(300, 20));
			this.bytesProcessedLabel.setMinimumSize(new Dimension(300, 20));
			this.bytesProcessedLabel.setPreferredSize(new Dimension(300, 20));
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 1;
				c.gridwidth = 6;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.bytesProcessedLabel, c);
			}
			
			// ---- cancelButton ----
			this.cancelButton.setText("Cancel and Close");
			this.cancelButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					onCancelAndClose(e);
				}
			});
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 5;
				c.gridy = 4;
				c.ipadx = 70;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.cancelButton, c);
			}
			
			// ---- skipFileButton ----
			this.skipFileButton.setText("Skip File");
			this.skipFileButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					onSkipFile(e);
				}
			});
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 4;
				c.gridy = 4;
				c.ipadx = 57;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.skipFileButton, c);
			}
			
			// ---- skipFolderButton ----
			this.skipFolderButton.setText("Skip Folder");
			this.skipFolderButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					// just do nothing
				}
			});
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 4;
				c.gridwidth = 3;
				c.ipadx = 35;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.skipFolderButton, c);
			}
			
			// ---- progressBar ----
			this.progressBar.setStringPainted(true);
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 2;
				c.gridwidth = 6;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.progressBar, c);
			}
			
			// ---- percentTitleLabel ----
			this.percentTitleLabel.setText("Percent Complete:");
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 2;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.percentTitleLabel, c);
			}
			
			// ---- totalSizeLabel ----
			this.totalSizeLabel.setBorder(BorderFactory.createEtchedBorder());
			this.totalSizeLabel.setMaximumSize(new Dimension(300, 20));
			this.totalSizeLabel.setMinimumSize(new Dimension(300, 20));
			this.totalSizeLabel.setPreferredSize(new Dimension(300, 20));
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 3;
				c.gridwidth = 6;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx = 1.0;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.totalSizeLabel, c);
			}
			
			// ---- totalSizeTitleLabel ----
			this.totalSizeTitleLabel.setText("Total Size:");
			{
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 3;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.insets = new Insets(5, 5, 5, 5);
				this.add(this.totalSizeTitleLabel, c);
			}
		}
	}

	private void onCancelAndClose(ActionEvent event) {
		this.closeDialog();
	}

	/**
	 * The work is posted to the event thread, so this may be called from any thread. A panel not
	 * yet placed in a dialog has a null ancestor; in that case only `closed` is set.
	 */
	public final void closeDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				closed = true;
				JDialog dialog = (JDialog) getTopLevelAncestor();
				if (dialog != null) {
					dialog.setVisible(false);
					dialog.dispose();
				}
			}
		});
	}

	public final void setSkipFileVisible(boolean visible) {
		this.skipFileButton.setVisible(visible);
	}

	/**
	 * Only raises the flag; the worker decides what skipping means and must reset the flag
	 * afterwards.
	 */
	private void onSkipFile(ActionEvent event) {
		this.skipFile = true;
	}

	private JButton skipFileButton;
	private JButton skipFolderButton;
	private JButton cancelButton;
	private JLabel fileTitleLabel;
	private JLabel bytesProcessedTitleLabel;
	private JLabel percentTitleLabel;
	private JLabel totalSizeTitleLabel;
	private JLabel bytesProcessedLabel;
	private JLabel fileNameLabel;
	private JLabel totalSizeLabel;
	private JProgressBar progressBar;
}
