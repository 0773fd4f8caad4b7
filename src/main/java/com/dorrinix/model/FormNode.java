package com.dorrinix.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * 
 * 
 * @brief This class encapsulates a node object.
 */
public final class FormNode extends BaseNode implements Searchable
{	
	/**
	 * @brief Name used to identify the form.
	 */
	public String name;
	
	/**
	 * @brief Address of the form.
	 */
	public String address;
	
	/**
	 * @brief Identifier of the form.
	 */
	public String id;
	
	/**
	 * @brief Method of the form.
	 */
	public String method;
	
	/**
	 * @brief Action of the form.
	 */
	public String action;
	
	public String comment;
	
	/**
	 * @brief Fields of the form.
	 */
	private List fields;
	
	/**
	 * Type 3 is written as <Type> by toXml and read back by parse.
	 */
	public FormNode()
	{		
		fields = new ArrayList();
		type = 3;
	}

	/**
	 * @brief Copy the contents of this form to the specified form.
	 * @param form The specified form.
	 */
	public final void copyTo( FormNode form )
	{
		if( form == null ) {
			return;
		}
		
		form.name = name;
		form.address = address;
		form.id = id;
		form.method = method;
		form.action = action;
		form.comment = comment;
		form.label = label;
		
		form.fields.clear();
		for( int i = 0; i < getFieldCount(); i++ ) 
		{
			form.addField( getField( i ) );
		}
		
		form.icon = icon;
	}
	
	/**
	 * @brief Get the number of form fields.
	 * @return The number of form fields.
	 */
	public final int getFieldCount()
	{
		if( fields == null ) {
			return 0;
		} else {
			return fields.size();
		}
	}
	
	/**
	 * @brief Get the form field indicated by the specified index.
	 * @param idx The specified field index.
	 * @return The specified form field.
	 */
	public final FormField getField( int idx )
	{
		// An out-of-range index returns null rather than throwing.
		if( ( idx < 0 ) || ( idx >= getFieldCount() ) ) {
			return null;
		}
		return (FormField)fields.get( idx );
	}

	/**
	 * @brief Add a field to the form.
	 * @return null on success, otherwise an error message.
	 */
	public final String addField( FormField field ) 
	{		
		if( field == null ) {
			return "Invalid field object.";
		}
		
		// A copy is stored, so a form and its copies never share field objects.
		FormField copy = new FormField();
		field.copyTo( copy );
		
		fields.add( copy );
		return null;	
	}
	
	/**
	 * parse reads these elements by position, not by name, so their order must stay in step with
	 * it.
	 */
	@Override
	public final void toXml( StringBuffer sb )
	{
		if( sb == null ) {
			return;
		}
		sb.append( "<Form>" );
		sb.append( "<Label>" + ExchangeCipher.escapeXml( label ) + "</Label>" );
		sb.append( "<Icon>" + ExchangeCipher.escapeXml( icon ) + "</Icon>" );
		sb.append( "<Type>" + type + "</Type>" );
		sb.append( "<Name>" + ExchangeCipher.escapeXml( name ) + "</Name>" );
		sb.append( "<Address>" + ExchangeCipher.escapeXml( address ) + "</Address>" );
		sb.append( "<Id>" + ExchangeCipher.escapeXml( id ) + "</Id>" );
		sb.append( "<Method>" + ExchangeCipher.escapeXml( method ) + "</Method>" );
		sb.append( "<Action>" + ExchangeCipher.escapeXml( action ) + "</Action>" );
		sb.append( "<Comment>" + ExchangeCipher.escapeXml( comment ) + "</Comment>" );
		
		FormField field = null;
		
		sb.append( "<Fields>" );
		for( int i = 0; i < getFieldCount(); i++ ) 
		{
			field = (FormField)fields.get( i );
			field.toXml( sb );
		}
		sb.append( "</Fields>" );
		
		sb.append( "</Form>" );
	}
	
	/**
	 * Fields are appended to the existing list, which is not cleared first. The first field error
	 * is returned and stops the parse.
	 */
	public final String parse( Node node )
	{
		String errmsg = null;
		
		Node child = null;
		
		child = ExchangeCipher.getFirstNonTextChild( node );
		setLabel( ExchangeCipher.getNodeText( child ) );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		icon = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		type = ExchangeCipher.getNodeInt( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		name = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		address = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		id = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		method = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		action = ExchangeCipher.getNodeText( child );
		
		child = ExchangeCipher.getNextNonTextSibling( child );
		comment = ExchangeCipher.getNodeText( child );
		
		// Steps to the Fields element, then to its first field.
		child = ExchangeCipher.getNextNonTextSibling( child );
		child = ExchangeCipher.getFirstNonTextChild( child );
		
		FormField field = null;
		
		while( child != null ) 
		{
			field = new FormField();
			if( ( errmsg = field.parse( child ) ) != null ) {
				return errmsg;
			}
			addField( field );
			
			child = ExchangeCipher.getNextNonTextSibling( child );
		}
		
		return null;
	}

	/**
	 * str is compared against upper-cased values, so callers must pass upper-case text. The method
	 * value is not searched.
	 */
	@Override
	public final boolean matches( String str ) 
	{
		if( ( getLabel() != null ) && ( getLabel().toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( name != null ) && ( name.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( address != null ) && ( address.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( action != null ) && ( action.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( id != null ) && ( id.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else if( ( comment != null ) && ( comment.toUpperCase().indexOf( str ) >= 0 ) ) {
			return true;
		} else {
			return false;
		}
	}
}
