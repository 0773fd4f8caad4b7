package com.dorrinix.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * @brief Include various general utility methods.
 */
public final class AppUtil 
{
	/**
	 * @brief Get the labels along the path of the selection. When isFolder is
	 *        true the path of the innermost selected folder is used instead.
	 */
	public static final String[] getSelectedPathNames( JTree tree, boolean isFolder )
	{
		// With isFolder set, the deepest selected folder is used, which falls back to the tree
		// root, so this branch returns at least the root label even when nothing is selected.
		DefaultMutableTreeNode node = null;
		
		if( isFolder ) {		
			node = AppUtil.getSelectedNode( tree );		
			return AppUtil.getPathNames( node );
		}

		TreePath treePath = null;
		
		// Without a selection the result is an empty array, never null.
		if( ( treePath = tree.getSelectionPath() ) == null ) {
			return new String[ 0 ];
		}
		
		node = (DefaultMutableTreeNode)treePath.getLastPathComponent(); 
		return AppUtil.getPathNames( node );
	}

	/**
	 * @brief Get the labels of the nodes along the path
	 *        of the specified node.
	 * @param node The specified node.
	 * @return An array of node labels corresponding to the path
	 * of the specified node.
	 */
	public static final String[] getPathNames( DefaultMutableTreeNode node )
	{
		// A null node gives an empty array, while the two checks below give null, so callers must
		// handle both.
		if( node == null ) {
			return new String[ 0 ];
		}
		
		// The number of nodes on the path is equal to the level of the node
		// plus one (since the path level starts from zero).
		
		String[] path = new String[ node.getLevel() + 1 ];
		
		DefaultMutableTreeNode pathNode = null;
		
		TreeNode[] nodeTree = null;
		
		if( ( nodeTree = node.getPath() ) == null ) {
			return null;
		}
		if( nodeTree.length == 0 ) {
			return null;
		}
		
		// Every node on the path must hold a BaseNode as its user object. For example, a node two
		// levels below the root yields three labels.
		for( int i = 0; i < nodeTree.length; i++ ) {
			pathNode = (DefaultMutableTreeNode)nodeTree[ i ];
			path[ i ] = ((BaseNode)pathNode.getUserObject()).getLabel();
		}
		
		return path;
	}
	
	/**
	 * Walks the selection path from the root and keeps the last node of the leading run of
	 * folders. Nodes with a null user object are skipped. For example, selecting Main/Bank/Form
	 * returns the Bank node. With no selection, or no folder on the path, the model root is
	 * returned.
	 */
	public static final DefaultMutableTreeNode getSelectedNode( JTree tree )
	{		
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		
		DefaultMutableTreeNode pathNode = null;
		DefaultMutableTreeNode folderNode = null;
		
		TreePath path = tree.getSelectionPath();		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		
		if( path != null ) {
			BaseNode baseNode = null;
			for( int i = 0; i < path.getPathCount(); i++ ) 
			{
				pathNode = (DefaultMutableTreeNode)path.getPathComponent( i ); 
				if( ( baseNode = (BaseNode)pathNode.getUserObject() ) == null ) continue;
				if( !( baseNode instanceof FolderNode ) ) {
					break;
				}
				folderNode = pathNode;
			}
			if( folderNode != null ) {
				root = folderNode;
			}
		}
		
		return root;
	}

	/**
	 * @brief Copy the contents of a source file into the destination file.
	 * @param sourceFile The input file.
	 * @param destFile The destination file.
	 * @return true on success, false otherwise.
	 */
	public static final boolean copyFile( File sourceFile, File destFile )
	{
		FileInputStream in = null;
		FileOutputStream out = null;
		int count = 0;
		
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;

		try {
			byte[] buf = new byte[ 512 ];

			in = new FileInputStream( sourceFile );
			bin = new BufferedInputStream( in );
			
			out = new FileOutputStream( destFile );
			bout = new BufferedOutputStream( out );

			count = bin.read( buf );
			
			while( count >= 0 ) 
			{
				// A zero-length read writes nothing. Only -1 ends the copy.
				if( count > 0 ) {
					bout.write( buf, 0, count );
				}
				count = bin.read( buf );
			}
			
		} catch( Exception e ) {
			// Any failure returns false, and the destination may already hold part of the data.
			return false;	
		} finally {
			try {
				bin.close();
			} catch( Exception e ) {}
			try {
				bout.close();
			} catch( Exception e ) {}
		}

		return true;
	}
	
	/**
	 * @brief Join the elements of a specified string array as a single path.
	 * @return The path join.
	 */
	public static final String joinPath( String[] list )
	{
		// Each element is prefixed with "/", so {"Main","Bank"} gives "/Main/Bank". An empty array
		// gives "".
		StringBuffer sb = new StringBuffer();
		
		if( list == null ) {
			return "";
		}
		
		for( int i = 0; i < list.length; i++ ) {
			sb.append( "/" + list[ i ] );
		}
	
		return sb.toString();
	}
	
	/**
	 * Appends the stack trace to the log file. Any failure to write is silently ignored.
	 */
	public static final void logException( Exception e )
	{
		FileWriter writer = null;
		PrintWriter pwriter = null;
		
		try {				
			writer = new FileWriter( "c:\\log.txt", true );
			pwriter = new PrintWriter( writer );
			e.printStackTrace( pwriter );
			pwriter.flush();					
		} catch( Exception ex ) {			
		} finally {
			try { pwriter.close(); } catch( Exception ex ) {}
			try { writer.close(); } catch( Exception ex ) {}
		}
	}

	/**
	 * @brief Validate a name of a node.
	 * @return null if the name is valid, otherwise a message is returned 
	 *         describing why the name is not valid.
	 */
	public static final String validateName( String name )
	{
		// Whitespace-only names are rejected. "/" is rejected because joinPath uses it as the
		// separator.
		if( ( name == null ) || ( name.trim().length() <= 0 ) ) {
			return "A name cannot be empty.";
		} 
		
		for( int i = 0; i < name.length(); i++ ) 
		{
			char ch = name.charAt( i );
			if( ch == '/' ) {
				return "A name cannot have \"/\" character.";
			}
		}
		
		return null;
	}
	
	/**
	 * Appends one line per call. Write failures are ignored.
	 */
	public static final void logMessage( String msg )
	{
		FileWriter writer = null;
		PrintWriter pwriter = null;
		
		try {				
			writer = new FileWriter( "c:\\log.txt", true );
			pwriter = new PrintWriter( writer );
			pwriter.println( msg );
			pwriter.flush();
		} catch( Exception ex ) {			
		} finally {
			try { pwriter.close(); } catch( Exception ex ) {}
			try { writer.close(); } catch( Exception ex ) {}
		}		
	}
	
}
