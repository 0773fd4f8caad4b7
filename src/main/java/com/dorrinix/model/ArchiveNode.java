/*
 * Holds one archive entry of the tree: a file path and its password, besides the label and icon.
 * toXml writes it as an ArchiveInfo XML element, and parse reads it back by child position, so
 * both methods must keep the order Label, Icon, Type, ArchiveFile, Password.
 */
package com.dorrinix.model;

import org.w3c.dom.Node;

public final class ArchiveNode extends BaseNode implements Searchable
{
	/**
	 * @brief Archive file / path.
	 */
	public String archiveFile = "";
	
	/**
	 * @brief Password to the archive.
	 */
	public String password = "";
	
	public ArchiveNode() 
	{
		// Type 4 marks archive nodes; parse later overwrites it with the stored value.
		type = 4;
	}

	/**
	 * @brief Assign the contents of this node to another node.
	 * @param archive The target archive where the contents are copied  
	 */	
	public final void copyTo( ArchiveNode archive )
	{
		if( archive == null ) {
			return;
		}
		
		// Type and children are not copied; the target keeps its own.
		archive.archiveFile = archiveFile;
		archive.password = password;
		archive.label = label;
		archive.icon = icon;
	}
	
	@Override
	public final void toXml( StringBuffer sb )
	{
		if( sb == null ) {
			return;
		}
		sb.append( "<ArchiveInfo>" );
		
		sb.append( "<Label>" + ExchangeCipher.escapeXml( label ) + "</Label>" );
		sb.append( "<Icon>" + ExchangeCipher.escapeXml( icon ) + "</Icon>" );
		sb.append( "<Type>" + type + "</Type>" );		
		
		sb.append( "<ArchiveFile>" + ExchangeCipher.escapeXml( archiveFile ) + "</ArchiveFile>" );
		sb.append( "<Password>" + ExchangeCipher.escapeXml( password ) + "</Password>" );

		sb.append( "</ArchiveInfo>" );
	}
	
	/**
	 * Reads the five children by position, ignoring their tag names, and always returns null,
	 * which FolderNode.parse treats as success.
	 */
	public final String parse( Node node )
	{
		Node child = null;
		Node sibling = null;
		
		child = ExchangeCipher.getFirstNonTextChild( node );		
		setLabel( ExchangeCipher.getNodeText( child ) );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		icon = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		type = ExchangeCipher.getNodeInt( child );

		sibling = ExchangeCipher.getNextNonTextSibling( child );
		
		archiveFile = ExchangeCipher.getNodeText( sibling );
		
		sibling = ExchangeCipher.getNextNonTextSibling( sibling );
		
		password = ExchangeCipher.getNodeText( sibling );
		
		return null;
	}

	@Override
	public final boolean matches( String str )
	{
		// Each field is upper-cased but str is used as given, so the search ignores case only when
		// the caller passes an upper-case string.
		if( ( getLabel() != null ) && ( getLabel().toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( archiveFile != null ) && ( archiveFile.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( password != null ) && ( password.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else {
			return false;
		}
	}
}
