/*
 * Lets the user enter an old password, a new one and a confirmation in three fixed-position
 * password fields, and closes its parent dialog only when the new and confirm entries match. The
 * OK button and pressing Enter in the confirmation field both lead to the same check. The Cancel
 * button closes the dialog at once. The outcome is left in the public `cancelled` flag, which the
 * caller reads along with the three getters once the dialog is gone. The panel must sit inside a
 * `JDialog`, because closing casts the top-level ancestor to that type.
 */
package com.dorrinix.form;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public final class ChangePasswordPanel extends JPanel {
	/**
	 * Starts as true, so a dialog closed any other way than a passing check reports cancelled; a
	 * failed check also leaves it true.
	 */
	public boolean cancelled = true;

	public ChangePasswordPanel() {

		this.initComponents();
	}

	private void initComponents() {
		this.okButton = new JButton();
		this.cancelButton = new JButton();
		this.oldPasswordLabel = new JLabel();
		this.oldPasswordField = new JPasswordField();
		this.newPasswordField = new JPasswordField();
		this.confirmPasswordField = new JPasswordField();
		this.newPasswordLabel = new JLabel();
		this.confirmPasswordLabel = new JLabel();
		
		// ======== this ========
		{
			// With no layout manager, every component stays at its `setBounds` rectangle, so any
			// resize or new field needs its coordinates edited by hand.
			this.setLayout(null);
			
			// ---- okButton ----
			this.okButton.setText("Ok");
			this.okButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					onOk(e);
				}
			});
			this.add(this.okButton);
			this.okButton.setBounds(220, 112, 110, 23);
			
			// ---- cancelButton ----
			this.cancelButton.setText("Cancel");
			this.cancelButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					onCancel(e);
				}
			});
			this.add(this.cancelButton);
			this.cancelButton.setBounds(100, 112, 90, 23);
			
			// ---- oldPasswordLabel ----
			this.oldPasswordLabel.setText("Old Password:");
			this.add(this.oldPasswordLabel);
			this.oldPasswordLabel.setBounds(10, 15, 150, 20);
			this.add(this.oldPasswordField);
			this.oldPasswordField.setBounds(180, 15, 150, 23);
			this.add(this.newPasswordField);
			this.newPasswordField.setBounds(180, 48, 150, 23);
			
			// ---- confirmPasswordField ----
			this.confirmPasswordField.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					onConfirm(e);
				}
			});
			this.add(this.confirmPasswordField);
			this.confirmPasswordField.setBounds(180, 80, 150, 23);
			
			// ---- newPasswordLabel ----
			this.newPasswordLabel.setText("New Password:");
			this.add(this.newPasswordLabel);
			this.newPasswordLabel.setBounds(8, 48, 120, 20);
			
			// ---- confirmPasswordLabel ----
			this.confirmPasswordLabel.setText("Confirm New Password:");
			this.add(this.confirmPasswordLabel);
			this.confirmPasswordLabel.setBounds(8, 80, 160, 20);
		}
	}

	private void onConfirm(ActionEvent event) {
		this.validateAndClose();
	}

	/**
	 * Get the text entered into the old password field.
	 */
	public final String getOldPassword() {
		// `getPassword` returns a char array, which is turned into a `String` for the caller.
		return new String(this.oldPasswordField.getPassword());
	}

	/**
	 * Get the text entered into the new password field.
	 */
	public final String getNewPassword() {
		return new String(this.newPasswordField.getPassword());
	}

	/**
	 * Get the text entered into the confirmation field.
	 */
	public final String getConfirmPassword() {
		return new String(this.confirmPasswordField.getPassword());
	}

	private void onOk(ActionEvent event) {
		this.validateAndClose();
	}

	private void validateAndClose() {
		// Validate: passwords must be the same.
		boolean cancel = false;
		// Only the new and confirm entries are compared; the old password is passed on without any
		// check here.
		String password1 = new String(this.newPasswordField.getPassword());
		String password2 = new String(this.confirmPasswordField.getPassword());
		// Uses an exact, case-sensitive match: "abc" against "abd" shows the message and keeps the
		// dialog open, while two empty fields count as equal and close it.
		if (!password2.equals(password1)) {
			JOptionPane.showMessageDialog(this,
					"The two new passwords are not the same.");
			cancel = true;
		}

		// Set before the dialog closes, so a caller waiting for a modal dialog to return reads the
		// final result.
		this.cancelled = cancel;
		if (!cancel) { // close
			// Throws `ClassCastException` if the panel is not hosted in a `JDialog`.
			JDialog dialog = (JDialog) this.getTopLevelAncestor();
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	private void onCancel(ActionEvent event) {
		this.cancelled = true;
		JDialog dialog = (JDialog) this.getTopLevelAncestor();
		dialog.setVisible(false);
		dialog.dispose();
	}

	private JButton okButton;
	private JButton cancelButton;
	private JLabel oldPasswordLabel;
	private JLabel newPasswordLabel;
	private JLabel confirmPasswordLabel;
	private JPasswordField newPasswordField;
	private JPasswordField confirmPasswordField;
	private JPasswordField oldPasswordField;
}
