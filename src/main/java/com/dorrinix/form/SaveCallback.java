/*
 * Handed by storeArchive to an ArchiveWorker: save() runs the panel's add-or-update tree action
 * chosen by the button text, closes the panel on success, and returns any error.
 */
package com.dorrinix.form;

public final class SaveCallback {
    final ArchiveInfoPanel outerPanel;
    /** 
     * Constructor
     */
    SaveCallback(ArchiveInfoPanel outerPanel) {
        this.outerPanel = outerPanel;
    }

    public final String save() {
        String errorMessage;
        if ((errorMessage = ArchiveInfoPanel.runInfoAction(outerPanel, ArchiveInfoPanel.getAddInfoButton(outerPanel).getText())) == null) {
            outerPanel.close();
        }
        
        return errorMessage;
    }    
}
