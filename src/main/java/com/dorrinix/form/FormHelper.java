package com.dorrinix.form;

import com.dorrinix.model.AppSettings;
import com.dorrinix.model.AppUtil;
import com.dorrinix.model.BaseNode;
import com.dorrinix.model.Browser;
import com.dorrinix.model.FormField;
import com.dorrinix.model.FormNode;

import java.awt.Component;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * This utility class collects helper methods for forms, tree lookup,
 * password generation and file choosing.
 *
 */
public final class FormHelper
{
	/**
	 * Private constructor to prevent direct instantiation.
	 */
	private FormHelper()
	{
	}
	
	
	/**
	 * Opens the first link detected
	 *
	 * @param   text
	 */
	public static final void openFirstLink(String text)
	{
		if (text == null)
		{
			return;
		} // if
		
		StringTokenizer st = new StringTokenizer(text, "\n");
		String line;
		String link;
		
		while (st.hasMoreTokens())
		{
			line = st.nextToken();
			link = line.trim();
			line = line.trim().toLowerCase();
			
			if ((line.startsWith("http://")) || (line.startsWith("https://")))
			{
				Browser.openUrl(link);
				return;
			} // if (line.startsWith("http://")) || (line.startsWith("https://"))
		} // while (st.hasMoreTokens())
	}// static final void openFirstLink(String text)
	
	
	/**
	 * Toggle the password visibility
	 *
	 * @param   button
	 * @param   pwField
	 * @param   forceShow
	 */
	public static final void togglePasswordVisibility(JButton button,
	                                                  JPasswordField pwField,
	                                                  boolean forceShow)
	{
		String command = button.getActionCommand();
		
		if ((!forceShow) && (!command.equals("Show")))
		{
			button.setText("Show");
			pwField.setEchoChar('*');
			return;
		} // if
		
		button.setText("Hide");
		pwField.setEchoChar('\u0000');
	}// static final void togglePasswordVisibility(JButton button,JPasswordField pwField,boolean forceShow)
	
	
	/**
	 * Finds the DefaultMutableTreeNode
	 * by given path
	 *
	 * @param   path
	 * @param   tree
	 * @return
	 */
	public static final DefaultMutableTreeNode findTreeNode(String path, JTree tree)
	{
		if (path == null) {
			return null;
		}

		StringTokenizer st = new StringTokenizer(path, "/");
		List<String> tokenList = new ArrayList<String>();

		while (st.hasMoreTokens())
		{
			tokenList.add(st.nextToken());
		} // while (st.hasMoreTokens())

		String[] parts = new String[tokenList.size()];
		tokenList.toArray(parts);
		return findTreeNodeByParts(parts, tree);
	}// static final DefaultMutableTreeNode findTreeNode(String path, JTree tree)
	
	
	/**
	 * Splits an original string by '/' separator.
	 *
	 * @param   s
	 * @return
	 */
	public static final String [] splitPath(final String s)
	{
		if (s == null) {
			return null;
		}		
		
		StringTokenizer st = new StringTokenizer( s, "/" );
		List<String> tokenList = new ArrayList<String>();
		
		while (st.hasMoreTokens()) {
			tokenList.add(st.nextToken());
		}// while (st.hasMoreTokens())

		String [] parts = new String [tokenList.size()];
		tokenList.toArray( parts );
		return parts;
	}// splitPath(final String s)
	
	
	/**
	 * Finds the DefaultMutableTreeNode
	 * by given path
	 *
	 * @param   parts
	 * @param   tree
	 * @return
	 */
	public static final DefaultMutableTreeNode findTreeNodeByParts(String[] parts, JTree tree)
	{
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		DefaultMutableTreeNode node;
		DefaultMutableTreeNode child;
		
		if (parts == null)
		{
			return null;
		} // if (parts == null)
		
		node = root;
		child = root;
		
		if (parts.length > 1)
		{
			for (int i = 1; i < parts.length; ++i)
			{
				child = findChildByName(node, parts[i]);
				if (child == null)
				{
					return null;
				} // if (child == null)
				
				node = child;
			} // for (int i = 1; i < parts.length; ++i)
			
			return node;
		} // if (parts.length > 1)
		
		return node;
	}// static final DefaultMutableTreeNode findTreeNodeByParts(String [] parts, JTree tree)
	
	
	/**
	 * Finds specified children DefaultMutableTreeNode
	 * by given name
	 *
	 * @param   parent
	 * @param   name
	 * @return
	 */
	public static final DefaultMutableTreeNode findChildByName(DefaultMutableTreeNode parent, String name)
	{
		int count;
		DefaultMutableTreeNode child = null;
		BaseNode userObject = null;
		
		count = parent.getChildCount();
		
		for (int i = 0; i < count; ++i)
		{
			child = (DefaultMutableTreeNode) parent.getChildAt(i);
			userObject = (BaseNode) child.getUserObject();
			
			if (userObject.getLabel() == null)
			{
				continue;
			} // if (userObject.getLabel() == null)
			
			if (userObject.getLabel().equals(name))
			{
				return child;
			} // if (userObject.getLabel().equals(name))
		} // for (int i = 0; i < count; ++i)
		
		return null;
	}// static final public DefaultMutableTreeNode findChildByName(DefaultMutableTreeNode parent, String name)
	
	
	/**
	 * Fuzzy matching
	 *
	 * @param   s1
	 * @param   s2
	 * @return
	 */
	public static final double similarity(String s1, String s2)
	{
		if (s1 == null || s2 == null) {
			return 0;
		}

		// lowercase
		s1 = s1.toLowerCase();
		s2 = s2.toLowerCase();

		// get string lengths:
		int n1 = s1.length();
		int n2 = s2.length();

		if (n1 == 0 || n2 == 0) {
			return 0;
		}

		// setup our error matrix:
		int d[][] = new int[n1 + 1][n2 + 1];

		d[0][0] = 0;

		for (int i = 1; i <= n2; i++)
		{
			d[0][i] = i;
		} // for (int i = 1; i <= n2; i++)

		for (int i = 1; i <= n1; i++)
		{
			d[i][0] = i;
			char chari = s1.charAt(i - 1);

			for (int j = 1; j <= n2; j++)
			{
				int e = d[i - 1][j - 1];

				if (chari != s2.charAt(j - 1)) {
					e++;
				}

				int h = d[i - 1][j] + 1;
				int v = d[i][j - 1] + 1;
				d[i][j] = Math.min(e, Math.min(h, v));
			}// for (int j = 1; j <= n2; j++)
		}// for (int i = 1; i <= n1; i++)

		double max = Math.max(n1, n2);
		int distance = d[n1][n2];
		double sim = (max - distance) / max;
		return sim;
	}// static final double similarity(String s1, String s2)
	
	
	
	/**
	 * Calculates the matching score
	 *
	 * @param   form
	 * @param   field
	 * @param   address
	 * @param   formName
	 * @param   fieldName
	 * @param   fieldId
	 * @param   fieldType
	 *
	 * @return
	 */
	public static final double scoreMatch(FormNode form,
	                                      FormField field,
	                                      String address,
	                                      String formName,
	                                      String fieldName,
	                                      String fieldId,
	                                      String fieldType)
	{
		double match = 0;
		
		match += FormHelper.similarity(form.address, address) * 5;
		match += FormHelper.similarity(form.name,
		                               formName) * 5;
		
		if (field == null)
		{
			return match;
		} // if (field == null)
		
		match += FormHelper.similarity(field.name,
		                               fieldName) * 5;
		match += FormHelper.similarity(field.id,
		                               fieldId) * 3;
		match += FormHelper.similarity(field.type,
		                               fieldType) * 2;
		
		return match;
	}// static final public double scoreMatch(FormNode form, FormField field, String address, String formName, String fieldName, String fieldId, String fieldType)
	
	
	/**
	 * generatePassword
	 * @return
	 */
	static final String generatePassword()
	{
		StringBuffer sb = new StringBuffer();
		AppSettings settings = AppSettings.getInstance();
		String alphabet = settings.randChars;
		
		if ((alphabet == null) || (alphabet.trim().length() == 0))
		{
			alphabet = "abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()";
		} // if ((alphabet == null) || (alphabet.trim().length() == 0))
		
		if (settings.randBothCase)
		{
			alphabet = (alphabet.toLowerCase() + alphabet.toUpperCase());
		} // if (settings.randBothCase)
		
		int size = settings.randLength;
		int length = alphabet.length();
		int index;
		SecureRandom random = new SecureRandom();
		
		for (int counter = 0; counter < size; ++counter)
		{
			index = random.nextInt(length);
			sb.append(alphabet.charAt(index));
		} // for (int counter = 0; counter < size; ++counter)
		
		return sb.toString();
	}// static final String generatePassword()
	
	
	/**
	 * Opens a file/directory choose dialog
	 *
	 * @param   parent
	 * @param   open
	 * @param   path
	 * @param   dialogTitle
	 * @param   fileSelectionMode
	 * @return
	 */
	public static final String chooseFile(Component parent,
	                                      boolean open,
	                                      String path,
	                                      String dialogTitle,
	                                      int fileSelectionMode)
	{
		int selected;
		JFileChooser fileChooser = new JFileChooser();
		File file;
		File parentPath;
		AppSettings settings = AppSettings.getInstance();
		
		if (path == null)
		{
			if (settings.getLastUsedFile() == null)
			{
				file = new File(System.getProperty("user.home"));
			} // if (settings.getLastUsedFile() == null)
			else
			{
				file = new File(settings.getLastUsedFile());
			} // if (settings.getLastUsedFile() == null) : else
		} // if (path == null)
		else
		{
			file = new File(path);
		} // if (path == null) : else
		
		parentPath = file;
		
		if (!file.isDirectory())
		{
			parentPath = file.getParentFile();
			
			if (parentPath == null)
			{
				parentPath = file;
			} // if (parentPath == null)
		} // if (!file.isDirectory())
		
		if (dialogTitle != null)
		{
			fileChooser.setDialogTitle(dialogTitle);
		} // if (dialogTitle != null)
		
		if (path != null)
		{
			if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES))
			{
				fileChooser.setCurrentDirectory(parentPath);
			} // if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES))
			else
			{
				fileChooser.setSelectedFile(file);
			} // if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES)) : else
		} // if (path != null)
		else
		{
			fileChooser.setCurrentDirectory(parentPath);
		} // if (path != null) : else
		
		fileChooser.setFileSelectionMode(fileSelectionMode);
		
		if (open)
		{
			selected = fileChooser.showOpenDialog(parent);
		} // if (open)
		else
		{
			selected = fileChooser.showSaveDialog(parent);
		} // if (open) : else
		
		if (selected != JFileChooser.APPROVE_OPTION)
		{
			return null;
		} // if (selected != JFileChooser.APPROVE_OPTION)

		File selectedFile = fileChooser.getSelectedFile();

		if (selectedFile == null)
		{
			return null;
		} // if (selectedFile == null)

		settings.setLastUsedFile(selectedFile.getPath());
		return selectedFile.getPath();
	}// static final public String chooseFile(Component parent,boolean open,String path,String dialogTitle,int fileSelectionMode)


	/**
	 * Opens a file/directory choose dialog
	 *
	 * @param   parent
	 * @param   open
	 * @param   path
	 * @param   dialogTitle
	 * @param   fileSelectionMode
	 * @return
	 */
	public static final File [] chooseFiles(Component parent,
	                                        boolean open,
	                                        String path,
	                                        String dialogTitle,
	                                        int fileSelectionMode)
	{
		int selected;
		JFileChooser fileChooser = new JFileChooser();
		File file;
		File parentPath;
		AppSettings settings = AppSettings.getInstance();

		if (path == null) {
			if (settings.getLastUsedFile() == null) {
				file = new File(System.getProperty("user.home"));
			}// if (settings.getLastUsedFile() == null)
			else {
				file = new File(settings.getLastUsedFile());
			}// if (settings.getLastUsedFile() == null) : else
		}// if (path == null)
		else {
			file = new File(path);
		}// if (path == null) : else

		parentPath = file;

		if (!file.isDirectory()) {
			parentPath = file.getParentFile();

			if (parentPath == null) {
				parentPath = file;
			}// if (parentPath == null)

		}// if (!file.isDirectory())

		if (dialogTitle != null) {
			fileChooser.setDialogTitle(dialogTitle);
		}// if (dialogTitle != null)

		if (path != null) {
			if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES))
			{
				fileChooser.setCurrentDirectory(parentPath);
			}// if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES))
			else {
				fileChooser.setSelectedFile(file);
			}// if ((fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) || (fileSelectionMode == JFileChooser.FILES_AND_DIRECTORIES)) : else
		}// if (path != null)
		else {
			fileChooser.setCurrentDirectory(parentPath);
		}// if (path != null) : else

		fileChooser.setFileSelectionMode(fileSelectionMode);
		fileChooser.setMultiSelectionEnabled(true);

		if (open) {
			selected = fileChooser.showOpenDialog(parent);
		}// if (open)
		else {
			selected = fileChooser.showSaveDialog(parent);
		}// if (open) : else

		if (selected != JFileChooser.APPROVE_OPTION) {
			return null;
		}// if (selected != JFileChooser.APPROVE_OPTION)

		File [] files = fileChooser.getSelectedFiles();

		File selectedFile = fileChooser.getSelectedFile();

		if (selectedFile != null) {
			settings.setLastUsedFile(selectedFile.getPath());
		}// if (selectedFile != null)

		return files;
	}// chooseFiles(Component parent, boolean open, String path, String dialogTitle, int fileSelectionMode)


	/**
	 * Lets the user pick an image and copies it into the icons folder
	 *
	 * @param parent
	 * @param icons
	 * @return
	 */
	static final String importIcon(Component parent, ImageIcon [] icons)
	{
		String iconPath = FormHelper.chooseFile(parent,
		                                        true,
		                                        null,
		                                        "Please select an image icon file.",
		                                        JFileChooser.FILES_ONLY);
		if (iconPath == null)
		{
			return null;
		} // if (iconPath == null)

		iconPath = iconPath.trim();
		
		try
		{
			ImageIcon image = new ImageIcon(iconPath);
			if (image.getIconWidth() <= 0)
			{
				// An unreadable image is refused by the catch below.
				throw new IllegalArgumentException(iconPath);
			} // if (image.getIconWidth() <= 0)
			File source = new File(iconPath);
			String originFileName = source.getName();
			String iconsPath = AppSettings.resolvePath("/icons");
			File newIconFile = new File(iconsPath, originFileName);

			boolean isFound = false;
			
			for (int suffix = 1; suffix < 10000; ++suffix)
			{
				try
				{
					if (newIconFile.exists())
					{
						newIconFile = new File(iconsPath, (originFileName + '_' + suffix));
						continue;
					} // if (newIconFile.exists())

					isFound = true;
					break;
				}
				catch (Exception ex)
				{
					break;
				}
			} // for (int suffix = 1; suffix < 10000; ++suffix)

			if (isFound)
			{
				if (source.getParentFile().equals(newIconFile.getParentFile()))
				{
					icons[0] = image;
					return source.getName();
				} // if (source.getParentFile().equals(newIconFile.getParentFile()))
				else
				{
					if (AppUtil.copyFile(source, newIconFile))
					{
						icons[0] = image;
						return newIconFile.getName();
					} // if (AppUtil.copyFile(source, newIconFile))
				} // if (source.getParentFile().equals(newIconFile.getParentFile())) : else

			} // if (isFound)

			return null;
		}
		catch (Exception ex)
		{
			JOptionPane.showMessageDialog(parent, "The selected file is not an image icon.");
			return null;
		} // try/catch
	}// static final String importIcon(Component parent, ImageIcon [] icons)
	

}
