package com.dorrinix.model;

/**
 * 
 * 
 * @brief The main root folder.
 */
public final class MainNode extends FolderNode
{	
	public MainNode()
	{
		type = 0;
	}

	/**
	 * Always "Main", whatever setLabel stored.
	 */
	@Override
	public final String getLabel()
	{
		return "Main";
	}
}
