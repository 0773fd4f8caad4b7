/*
 * Draws each tree row with an icon chosen by node kind. A node uses its own icon file under
 * /icons/, resolved through AppSettings.resolvePath, when its icon string is not empty; otherwise
 * it uses a default loaded once for all renderers. The row text is the node's label, so the root
 * shows whatever its getLabel returns.
 */
package com.dorrinix.model;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public final class NodeIconRenderer extends DefaultTreeCellRenderer
{
	private static ImageIcon formIcon = null;
	
	private static ImageIcon passwordIcon = null;
	
	private static ImageIcon archiveIcon = null;

	static {
		// Each default is loaded in its own try, so one failing image leaves only that field null
		// and the others usable.
		try {
			formIcon = new ImageIcon( AppSettings.resolvePath( "/images/form.gif" ) );
		} catch( Exception e ) {}
		try {
			passwordIcon = new ImageIcon( AppSettings.resolvePath( "/images/pass.gif" ) );
		} catch( Exception e ) {}
		try {
			archiveIcon = new ImageIcon( AppSettings.resolvePath( "/images/archive.gif" ) );
		} catch( Exception e ) {}
	}
	
	public NodeIconRenderer() {}

	@Override
	public final Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean sel, boolean expanded, 
            boolean leaf, int row, boolean hasFocus)

    {
		DefaultMutableTreeNode node = null;
		
		// The base call sets the selection colours and the default folder or leaf icon; the code
		// below replaces only the icon and text.
		super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
        
		node = (DefaultMutableTreeNode)value;
		
		Object usrObj = null;
		
		// A node without a user object keeps the base rendering.
		if( ( usrObj = node.getUserObject() ) == null ) {
			return this;
		}
		
		BaseNode baseNode = (BaseNode)usrObj;
        
        // Folders are checked first, which also covers subclasses of FolderNode; a folder without
        // its own icon keeps the base icon.
        if( baseNode instanceof FolderNode ) {
        	if( ( baseNode.icon != null ) && ( baseNode.icon.length() > 0 ) ) {
        		// If building the custom icon throws, the icon set by the base call stays.
        		try {
        			setIcon( new ImageIcon(
        					AppSettings.resolvePath( "/icons/" + baseNode.icon ) ) );
        		} catch( Exception e ) {}
        	}
        }
        else if( baseNode instanceof PasswordEntry ) {
        	if( ( baseNode.icon != null ) && ( baseNode.icon.length() > 0 ) ) {
        		try {
        			setIcon( new ImageIcon( 
        					AppSettings.resolvePath( "/icons/" + baseNode.icon) ) );
        		} catch( Exception e ) {}
        	} else {
        		setIcon( passwordIcon );
        	}
        }
        else if( baseNode instanceof FormNode ) {
        	if( ( baseNode.icon != null ) && ( baseNode.icon.length() > 0 ) ) {
        		try {
        			setIcon( new ImageIcon( 
        						AppSettings.resolvePath( "/icons/" + baseNode.icon ) ) );
        		} catch( Exception e ) {}
        	} else {
        		setIcon( formIcon );
        	}        	
        }
        else if( baseNode instanceof ArchiveNode ) {
        	if( ( baseNode.icon != null ) && ( baseNode.icon.length() > 0 ) ) {
        		try {
        			setIcon( new ImageIcon( 
        						AppSettings.resolvePath( "/icons/" + baseNode.icon ) ) );
        		} catch( Exception e ) {}
        	} else {
        		setIcon( archiveIcon );
        	}        	
        }
        
        setText( baseNode.getLabel() );
        
        return this;
    }
}
