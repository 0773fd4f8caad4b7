/*
 * Holds one field of a form (name, id, value and type strings) and can copy it into another field.
 * It is written as a Field XML element, and parse reads the four children by position in the order
 * toXml writes them.
 */
package com.dorrinix.model;

import org.w3c.dom.Node;

public final class FormField 
{
	public String name;
	public String id;
	public String value;
	public String type;
	
	public FormField() {}
	
	public final boolean isEmpty()
	{
		// A field counts as empty only when all four strings are null or whitespace; for example,
		// name "  " with the rest null gives true.
		if( ( ( name  != null ) && ( name.trim().length() > 0 ) )
			||  ( ( id != null ) && ( id.trim().length() > 0 ) ) 
			|| ( ( value != null ) && ( value.trim().length() > 0 ) ) 
			|| ( ( type != null ) && ( type.trim().length() > 0 ) ) ) {			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * @brief Assign the current settings of this field to the given field.
	 * @param field The given field where the values are assigned.
	 */
	public final void copyTo( FormField field )
	{
		if( field == null ) {
			return;
		}	
		
		// Strings are immutable, so copying the references leaves the two fields independent.
		field.name = name;
		field.id = id;
		field.value = value;
		field.type = type;	
	}
	
	@Override
	public final String toString()
	{
		// A null name shows as an empty string rather than "null".
		if( name == null ) {
			return "";
		} else {
			return name;
		}
	}
	
	public final void toXml( StringBuffer sb )
	{
		if( sb == null ) {
			return;
		}	
		
		sb.append( "<Field>" );
		sb.append( "<Name>" + ExchangeCipher.escapeXml( name ) + "</Name>" );
		sb.append( "<Id>" + ExchangeCipher.escapeXml( id ) + "</Id>" );
		sb.append( "<Value>" + ExchangeCipher.escapeXml( value ) + "</Value>" );
		sb.append( "<Type>" + ExchangeCipher.escapeXml( type ) + "</Type>" );
		sb.append( "</Field>" );
	}
	
	public final String parse( Node node )
	{
		Node child = null;
		
		child = ExchangeCipher.getFirstNonTextChild( node );
		name = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		id = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		value = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		type = ExchangeCipher.getNodeText( child );
		
		return null;
	}
}
