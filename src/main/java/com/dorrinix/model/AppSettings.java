/*
 * Holds the application's user settings in one shared instance, which reads them from
 * settings.conf in the application directory when it is first created and writes them all back
 * through saveSettings. The application directory is found from the location of a marker resource
 * on the class path and is cached after the first successful lookup. Changing the recent-file list
 * or the last used file saves at once, but changes to the public fields reach the file only on the
 * next saveSettings call. Loaded values are range-checked, or replaced by defaults when they are
 * missing or cannot be parsed.
 */
package com.dorrinix.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public final class AppSettings {

    /**
     * Created lazily by getInstance, so the constructor's load runs once per class loader.
     */
    private static AppSettings instance = null;
    /**
     * Contains the full path to the application directory.  Use the method
     * getAppDirectory() instead of the class field.
     *
     * @see #getAppDirectory()
     */
    private static String appDirectory = null;
    /** Recently used files, the most recent first. */
    private List recentFiles = null;
    /**
     * Becomes null after clearRecentFiles or when settings.conf has no LastUsedFile key;
     * getLastUsedFile then falls back to the newest recent file.
     */
    private String lastUsedFile = "";
    private String userName = "";
    /**
     * Contains the main application screen width.  If the loaded value is
     * below 200, the default value of 800 is used.
     */
    public int appWidth = 800;
    /**
     * Contains the main application screen height.  If the loaded value is
     * below 200, the default value of 600 is used.
     */
    public int appHeight = 600;
    /**
     * Stays null until a CreateDate value, in milliseconds since the epoch, is loaded or
     * getCreateDate is first called; saveSettings calls getCreateDate, so the first save fixes the
     * time.
     */
    private Date createDate = null;
    /**
     * Only 0 and 1 are kept; loadSettings and getLookFeel reset any other value to 0.
     */
    public int lookFeel = 0;
    /** Stores a list of characters to use to generate a random password. */
    public String randChars = "abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()";
    /** 
     * Stores the default length of the generated password.
     */
    public int randLength = 12;
    /** 
     * Set this to true to generate the password with both upper and lower case
     * characters.
     */
    public boolean randBothCase = false;
    /**
     * Set this value to true if you enable the extract operation to overwrite
     * existing files.  Set this value to false otherwise.
     */
    public boolean extractOverwrite = true;
    /**
     * Stores the captured path, saved as the CapturedPath setting.
     */
    public String capturedPath = "";
    public boolean appVisible = true;

    /**
     * The list is created before loadSettings because the load clears and fills it; a missing or
     * unreadable settings file leaves every field at its default.
     */
    private AppSettings() {
        try {
            recentFiles = new ArrayList();
            loadSettings();
        } catch (Exception e) {
        }
    }

    /**
     * Saving at once writes the emptied list over the stored file0, file1... keys, and
     * LastUsedFile is left out of the file because it is now null.
     */
    public final void clearRecentFiles() {
        recentFiles = new ArrayList();
        lastUsedFile = null;
        saveSettings();
    }

    /** Returns the singleton object. */
    public static final synchronized AppSettings getInstance() {
        // The method is synchronized, so concurrent first calls build and load only one instance.
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * The URL's file part is decoded through URI.getPath, so %20 becomes a space, and its parent
     * directory is cached. The method returns null when the resource is absent or the path cannot
     * be decoded, and then tries again on the next call.
     */
    public static final synchronized String getAppDirectory() {
        URL url = null;
        String path = null;
        File file = null;

        try {
            if (appDirectory == null) {
                url = AppSettings.class.getResource(
                        "/DD107C56-E795-11D9-8BDE-F66BAD1E3F3A");
                if (url == null) {
                    return null;
                }
                path = url.getFile();
                path = new URI(path).getPath();

                file = new File(path);
                appDirectory = file.getParent();
                return appDirectory;

            } else {
                return appDirectory;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /** Returns the given path appended to the application directory. */
    public static final String resolvePath(String path) {
        // No separator is added, so callers pass paths with a leading "/", such as
        // "/settings.conf".
        return AppSettings.getAppDirectory() + path;
    }

 
    /**
     * Loads the file settings.conf as a Java Properties file.  Obtain the
     * data for each file0, file1... item and place it into recentFiles.
     *
     * @see #recentFiles
     */
    private void loadSettings() {
        Properties prop = null;
        File file = null;
        FileInputStream inStr = null;
        String value = null;
        int index = 0;
        String tmp = null;
        String tmp2 = null;

        try {
            prop = new Properties();

            file = new File(AppSettings.resolvePath("/settings.conf"));
            inStr = new FileInputStream(file);
            prop.load(inStr);

            // load the recent files list.
            index = 0;
            // Cleared so that a repeated load does not add entries twice.
            recentFiles.clear();
            // Keys are read as file0, file1 and so on up to the first missing index, so with file0
            // and file2 but no file1, only file0 is loaded.
            while (true) {
                value = (String) prop.get("file" + index);
                if (value == null) {
                    break;
                }
                recentFiles.add(index, value);
                index += 1;
            }

            lastUsedFile = (String) prop.get("LastUsedFile");
            this.userName = (String) prop.get("UserName");
            value = (String) prop.get("AppWidth");
            tmp = (String) prop.get("AppHeight");
            try {
                // A missing or unparsable value throws and keeps the current size; the checks
                // below then replace anything under 200, so a stored width of 150 becomes 800.
                appWidth = Integer.parseInt(value);
                appHeight = Integer.parseInt(tmp);
            } catch (Exception ex) {
            }

            if (appWidth < 200) {
                appWidth = 800;
            }
            if (appHeight < 200) {
                appHeight = 600;
            }

            long dateValue = 0L;
            value = prop.getProperty("CreateDate");
            try {
                if (value == null) {
                    createDate = null;
                } else {
                    // The value is the millisecond count written by saveSettings; an unparsable
                    // one leaves createDate null, so getCreateDate will supply the current time.
                    dateValue = Long.parseLong(value);
                    createDate = new Date(dateValue);
                }
            } catch (Exception ex) {
                createDate = null;
            }

            value = prop.getProperty("LookFeel");
            if (value == null) {
                value = "0";
            }
            try {
                lookFeel = Integer.parseInt(value);
                if (lookFeel < 0 || lookFeel > 1) {
                    lookFeel = 0;
                }
            } catch (Exception ex) {
                lookFeel = 0;
            }

            // A missing RandChars keeps the current character set, and a missing or unparsable
            // RandLength keeps the current length.
            value = prop.getProperty("RandChars");
            tmp = prop.getProperty("RandLength");
            tmp2 = prop.getProperty("RandBothCase");
            String extractOver = prop.getProperty("ExtractOverwrite");
            if (value != null) {
                randChars = value;
            }

            try {
                randLength = Integer.parseInt(tmp);
            } catch (Exception e) {
            }

            // Only the exact text "true" turns the flag on; "TRUE", "yes" or a missing key give
            // false.
            if (tmp2 == null || tmp2.equals("true") == false) {
                randBothCase = false;
            } else {
                randBothCase = true;
            }

            // Same rule as above, so a settings file without ExtractOverwrite turns overwriting
            // off even though the field starts as true.
            if (extractOver == null || extractOver.equals("true") == false) {
                extractOverwrite = false;
            } else {
                extractOverwrite = true;
            }

            // May become null when the key is missing; getCapturedPath maps that to an empty
            // string.
            capturedPath = prop.getProperty("CapturedPath");
        } catch (Exception e) {
        } finally {
            try {
                if (inStr != null) {
                    inStr.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Store the application settings into settings.conf.
     *
     *  Store each recent files as file0, file1... fileN
     */
    public final void saveSettings() {
        Properties prop = null;
        int index = 0;
        File file = null;
        FileOutputStream outStr = null;

        try {
            prop = new Properties();
            // Index 0, the most recent file, is written as file0, and loadSettings reads the keys
            // back in the same order.
            for (index = 0; index < recentFiles.size(); index += 1) {
                prop.put("file" + index, recentFiles.get(index));
            }
            // Properties does not accept null values, so null fields are left out instead of being
            // written.
            if (lastUsedFile != null) {
                prop.put("LastUsedFile", lastUsedFile);
            }
            if (this.userName != null) {
                prop.put("UserName", getUserName());
            }
            prop.put("AppWidth", "" + appWidth);
            prop.put("AppHeight", "" + appHeight);
            // getCreateDate assigns the current time when no date was loaded, and from then on
            // that stored value is reloaded on each start.
            prop.put("CreateDate", "" + getCreateDate().getTime());
            prop.put("LookFeel", "" + lookFeel);
            prop.put("RandChars", randChars);
            prop.put("RandLength", "" + randLength);
            prop.put("RandBothCase", "" + randBothCase);
            prop.put("ExtractOverwrite", "" + extractOverwrite);
            prop.put("CapturedPath", "" + getCapturedPath());

            file = new File(AppSettings.resolvePath("/settings.conf"));
            outStr = new FileOutputStream(file);
            // Any failure here is swallowed, and callers get no signal that the settings were not
            // written.
            prop.store(outStr, null);
        } catch (Exception e) {
        } finally {
            try {
                if (outStr != null) {
                    outStr.close();
                }
            } catch (Exception ex) {
            }
        }

    }

    public final int getRecentFileCount() {
        if (recentFiles == null) {
            return 0;
        }
        return recentFiles.size();
    }

    public final String getLastUsedFile() {
        if (lastUsedFile == null && recentFiles.size() > 0) {
            lastUsedFile = (String) recentFiles.get(0);
        }
        return lastUsedFile;
    }

    public final void setLastUsedFile(String file) {
        this.lastUsedFile = file;
        saveSettings();
    }

    public final String getRecentFile(int index) {
        // Out-of-range indexes, including negative ones, return null instead of throwing.
        if (index >= 0 && index < recentFiles.size()) {
            return (String) recentFiles.get(index);
        }
        return null;
    }

    public final void addRecentFile(String file) {
        if (file == null) {
            return;
        }
        int index = 0;

        // The loop walks backwards so that a removal does not shift indexes not yet visited, and
        // every copy of the file is removed.
        for (index = recentFiles.size() - 1; index >= 0; index -= 1) {
            if (recentFiles.get(index).equals(file)) {
                recentFiles.remove(index);
            }
        }

        // With [a, b, c], adding b removes it and inserts it first, giving [b, a, c].
        recentFiles.add(0, file);

        // Caps the list at 20 entries by dropping the oldest ones from the end.
        for (index = recentFiles.size() - 1; index >= 20; index -= 1) {
            recentFiles.remove(index);
        }

        saveSettings();
    }

    public final String getUserName() {
        if (this.userName != null) {
            return this.userName.trim();
        } else {
            return this.userName;
        }
    }

    public final Date getCreateDate() {
        if (createDate == null) {
            createDate = new Date();
        }
        return createDate;
    }

    public final int getLookFeel() {
        if (lookFeel < 0 || lookFeel > 1) {
            lookFeel = 0;
        }
        return lookFeel;
    }

    public final String getCapturedPath() {
        if (capturedPath == null) {
            return "";
        }
        return capturedPath;
    }
}
