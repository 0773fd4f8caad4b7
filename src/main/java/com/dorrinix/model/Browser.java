package com.dorrinix.model;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web addresses in the system's web browser.
 */
public final class Browser {

    private Browser() {
    }

    /**
     * Opens the url with the desktop's browse action where it is supported,
     * otherwise with xdg-open.  A failure is logged.
     */
    public static final void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Runtime.getRuntime().exec(new String[] {"xdg-open", url});
            }
        } catch (Exception e) {
            AppUtil.logException(e);
        }
    }
}
