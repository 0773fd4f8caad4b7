package com.dorrinix.model;

import java.util.Vector;

/**
 * 
 * 
 * @brief This class encapsulates a node object.
 */
public class BaseNode 
{
	protected String label = null;
	
	public String icon = null;
	
	/**
	 * @brief Type of this node.
	 * Each node has a type (0 main, 1 folder, 3 form, 4 archive).
	 */	
	public int type;
	
	/**
	 * getChildCount assumes this vector is never null.
	 */
	protected Vector children = new Vector();
	
	public String getLabel()
	{
		return label;
	}
	
	/**
	 * Returns the label field itself, not getLabel, so a MainNode gives its stored label here.
	 */
	@Override
	public final String toString()
	{
		return label;
	}

	/**
	 * @brief Set the label of this node.
	 * @param label The specified label.
	 * @return true always.
	 */
	public final boolean setLabel( String label )
	{
		this.label = label;
		return true;
	}
	
	public final boolean addChild( BaseNode child )
	{
		if( child == null ) {
			return false;
		}
		children.addElement( child );		
		return true;
	}
	
	/**
	 * @brief Remove the specified node from the children of this node.
	 * @param node The specified node.
	 * @return true if found successfully and removed, otherwise false.  
	 */
	public final boolean removeChild( BaseNode node )
	{
		BaseNode child = null;
		
		if( children == null ) {
			return false;
		} 
		
		for( int i = 0; i < getChildCount(); i++ ) 
		{
			// Removes only the first match. addChild rejects null, so every element can be
			// dereferenced.
			if( ( child = (BaseNode)children.elementAt( i ) ).equals( node ) ) {
				children.remove( i );
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @brief Find the direct child of this node having the given name.
	 * @param childName Name of the child.
	 * @return The child if found otherwise null.
	 */
	public final BaseNode findChild( String childName )
	{
		if( childName == null ) {
			return null;
		}
		
		BaseNode child = null;
		
		if( children == null ) {
			return null;
		} 
		
		for( int i = 0; i < getChildCount(); i++ ) 
		{
			child = (BaseNode)children.elementAt( i );
			// The match ignores case and the first hit wins. A child with a null label never
			// matches.
			if( childName.equalsIgnoreCase( child.getLabel() ) ) {
				return child;
			}
		}
		
		return null;
	}
	
	/**
	 * @brief Purge the children nodes of this node.
	 */
	public final void clearChildren()
	{
		if( children == null ) {
			return;
		} 
		
		children.removeAllElements();
	}
	
	/**
	 * @brief Get the child count of this node.
	 * @return The child count of this node.  
	 */
	public final int getChildCount()
	{
		return children.size();
	}
	
	/**
	 * @brief Get the child node associated with this node.
	 * @param idx Index specifying the child node.
	 * @return The child node associated with this node.
	 */
	public final BaseNode getChild( int idx )
	{
		BaseNode node = null;
		
		if( children == null ) {
			return null;
		}		
		if( ( idx < 0 ) || ( idx >= children.size() ) ) {
			return null;
		}
		
		node = (BaseNode)children.elementAt( idx );
		return node; 
	}
	
	/**
	 * Writes a generic Node element. Subclasses replace it with their own layout.
	 */
	public void toXml( StringBuffer sb )
	{
		if( sb == null ) {
			return;
		}
		sb.append( "<Node>" );
		sb.append( "<Label>" + ExchangeCipher.escapeXml( label ) + "</Label>" );
		sb.append( "<Icon>" + ExchangeCipher.escapeXml( icon ) + "</Icon>" );
		sb.append( "<Type>" + type + "</Type>" );
		
		BaseNode baseNode = null;
		
		sb.append( "<Children>" );
		for( int i = 0; i < getChildCount(); i++ ) 
		{
			baseNode = (BaseNode)children.elementAt( i );
			baseNode.toXml( sb );
		}
		sb.append( "</Children>" );
		
		sb.append( "</Node>" );
	}
	
	/**
	 * str must already be upper case for the match to ignore case.
	 */
	public boolean matches( String str )
	{
		if( getLabel() == null ) {
			return false;
		} else if( getLabel().toUpperCase().indexOf( str ) >= 0 ) {
			return true;
		} else {
			return false;
		}
	}
}
