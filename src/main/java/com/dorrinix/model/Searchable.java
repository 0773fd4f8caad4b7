package com.dorrinix.model;

/**
 * @brief Marker interface implemented by password, form and archive nodes.
 */
public interface Searchable 
{
}
