/*
 * Represents a folder in the tree and converts the folder and all its descendants to and from
 * nested XML. toXml recurses through each child's own toXml. parse rebuilds the subtree by reading
 * Label, Icon and Type, then the Children element, then Open, in the same order toXml writes them.
 * Child elements become folder, form, password or archive nodes according to their tag name.
 */
package com.dorrinix.model;

import org.w3c.dom.Node;

/**
 * 
 * 
 * @brief This class encapsulates a node object.
 */
public class FolderNode extends BaseNode
{
	/**
	 * Whether the folder is expanded; saved as the Open element after the children.
	 */
	public boolean open = true;
	
	public FolderNode()
	{		
		type = 1;
	}

	@Override
	public final void toXml( StringBuffer sb )
	{
		if( sb == null ) {
			return;
		}
		sb.append( "<Node>" );
		sb.append( "<Label>" + ExchangeCipher.escapeXml( this.getLabel() ) + "</Label>" );
		sb.append( "<Icon>" + ExchangeCipher.escapeXml( this.icon ) + "</Icon>" );
		sb.append( "<Type>" + this.type + "</Type>" );
		
		BaseNode baseNode = null;
		
		sb.append( "<Children>" );
		for( int i = 0; i < getChildCount(); i++ ) 
		{
			baseNode = (BaseNode)children.elementAt( i );
			baseNode.toXml( sb );
		}
		sb.append( "</Children>" );
		
		sb.append( "<Open>" + open + "</Open>" );
		
		sb.append( "</Node>" );
	}
	
	public final String parse( Node node )
	{		
		String errmsg = null;		
		Node child = null;		
		Node siblingNode = null;
		
		child = ExchangeCipher.getFirstNonTextChild( node );		
		setLabel( ExchangeCipher.getNodeText( child ) );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		icon = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		type = ExchangeCipher.getNodeInt( child );

		// siblingNode is the Children element; its elements are walked one by one below.
		siblingNode = ExchangeCipher.getNextNonTextSibling( child );
		
		child = ExchangeCipher.getFirstNonTextChild( siblingNode );
		
		FolderNode folderNode = null;
		
		PasswordEntry passEntry = null;
		ArchiveNode archNode = null;
		FormNode formNode = null;
		
		String nodeName = null;
		
		// Unknown tag names are skipped. The first child whose parse returns a message stops the
		// walk and returns that message, leaving the earlier children already added.
		while( child != null )
		{	
			nodeName = child.getNodeName();

			if( nodeName.equals( "Node" ) ) {
				folderNode = new FolderNode();
				if( ( errmsg = folderNode.parse( child ) ) != null ) {
					return errmsg;
				}
				addChild( folderNode );
			} else if( nodeName.equals( "Form" ) ) {
				formNode = new FormNode();
				if( ( errmsg = formNode.parse( child ) ) != null ) {
					return errmsg;
				}
				addChild( formNode );
			} else if( nodeName.equals( "Password" ) ) {
				passEntry = new PasswordEntry();
				if( ( errmsg = passEntry.parse( child ) ) != null ) {
					return errmsg;
				}
				addChild( passEntry );
			} else if( nodeName.equals( "ArchiveInfo" ) ) {
				archNode = new ArchiveNode();
				if( ( errmsg = archNode.parse( child ) ) != null ) {
					return errmsg;
				}
				addChild( archNode );				
			}
			
			child = ExchangeCipher.getNextNonTextSibling( child );
		}
		
		String result = null;
		
		// Only the exact text "true" opens the folder, so "True", any other text or a null result
		// leaves it closed.
		siblingNode =  ExchangeCipher.getNextNonTextSibling( siblingNode );
		if( ( result = ExchangeCipher.getNodeText( siblingNode ) ) != null ) {
			open = result.equals( "true" );
		} else {
			open = false;
		}
		
		return null;
	}
}
