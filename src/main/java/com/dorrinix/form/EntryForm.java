/*
 * Contract for entry forms that hold a path string and can be closed.
 */
package com.dorrinix.form;

public interface EntryForm {
    public void setPath(String path);    
    public String getPath();
    public void close();    
}
