package com.dorrinix.model;

/**
 * @brief Marker interface implemented by form and archive nodes.
 */
public interface Searchable 
{
}
