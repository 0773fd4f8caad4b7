package com.dorrinix.model;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class EncryptedDataFile {

    private static EncryptedDataFile instance = null;
    private FileLock fileLock = null;
    private RandomAccessFile dataFile = null;
    private List entries = null;

    /** The password to use to encrypt/decrypt the data file */
    public String password = null;
    /**
     * This flag will be set to true when a database in the old format has
     * been loaded from a file.
     */
    public boolean loaded = false;
    /** Contains the name of the file loaded */
    public String fileName = "data.xml";
    /** 
     * Set this flag to true if the data has been modified but not saved into
     * the file
     */
    public boolean modified = false;
    /**
     * The root group that holds all data entries.
     */
    public MainNode rootGroup = null;

    private EncryptedDataFile() {
        entries = new ArrayList();
    }

    /** Returns the singleton object. */
    public static final EncryptedDataFile getInstance() {
        if (instance == null) {
            synchronized (EncryptedDataFile.class) {
                if (instance == null) {
                    instance = new EncryptedDataFile();
                } else {
                    return instance;
                }
            }
        }
        return instance;
    }

    /** Removes all entries from the object. */
    public final void clearEntries() {
        entries.clear();
    }


    /** 
     * Returns an output stream for writing data into the file.  If dataFile
     * is null, this method will first open the given file and lock it.
     * If the file cannot be opened and locked, this method returns null.
     *
     * @see #dataFile
     * @see RandomAccessOutputStream
     */
    private OutputStream openOutput(String file) {
        boolean closeFile = true;
        OutputStream out = null;

        try {
            if (dataFile == null) {
                dataFile = lockAndOpen(file);
            }
            if (dataFile == null) {
                return null;
            }
            closeFile = false;
            out = new RandomAccessOutputStream(this, dataFile);
        } catch (Exception e) {
            out = null;
        } finally {
            if (closeFile) {
                try {
                    if (dataFile != null) {
                        dataFile.close();
                    }
                } catch (Exception ix) {
                } finally {
                    dataFile = null;
                }
            }
        }
        return out;
    }

    /** 
     * Generate a random 32 byte array for use as salt.  Build a key from
     * the first 16 bytes of the SHA digest of the password followed by the
     * salt.  Use the generated key to encrypt the zipped text into fileName.
     * The file will be stored in the format - <salt><encrypted zipped text>
     *
     * @param streamText The data to write into the file.
     * @see #rootGroup
     * @see #password
     * @see #openOutput(String)
     */
    private boolean writeEncrypted(String streamText) {
        byte saltArray[] = null;
        MessageDigest sha = null;
        byte digest[] = null;
        byte keyArray[] = null;
        SecretKeySpec key = null;
        Cipher cipher = null;
        OutputStream out = null;
        ZipOutputStream zip = null;
        CipherOutputStream cipherOut = null;

        try {
            if (password == null) {
                password = "";
            }

            saltArray = new byte[32];
            new SecureRandom().nextBytes(saltArray);

            sha = MessageDigest.getInstance("SHA");
            sha.update(password.getBytes());
            sha.update(saltArray);
            digest = sha.digest();
            keyArray = new byte[16];
            System.arraycopy(digest, 0, keyArray, 0, 16);
            key = new SecretKeySpec(keyArray, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            out = openOutput(fileName);
            if (out == null) {
                return false;
            }

            out.write(saltArray);
            out.flush();

            cipherOut = new CipherOutputStream(out, cipher);
            zip = new ZipOutputStream(cipherOut);


            zip.putNextEntry(new ZipEntry("Data"));
            zip.write(streamText.getBytes("UTF-8"));
            zip.closeEntry();
            out.flush();

        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception ix) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns an input stream to read the data file content from a
     * RandomAccessFile.  If the global RandomAccessFile dataFile is null,
     * this method will first open the given file and lock it.
     *
     * @see #dataFile
     */
    private InputStream openInput(String file) {
        boolean closeFile = true;
        InputStream in = null;

        try {
            if (dataFile == null) {
                dataFile = lockAndOpen(file);
            }
            if (dataFile == null) {
                return null;
            }
            closeFile = false;
            in = new RandomAccessInputStream(this, dataFile);
        } catch (Exception e) {
            in = null;
        } finally {
            if (closeFile) {
                try {
                    if (dataFile != null) {
                        dataFile.close();
                    }
                } catch (Exception ix) {
                } finally {
                    dataFile = null;
                }
            }
        }
        return in;
    }

    /**
     * Try to open the file as read and write and then use the value of
     * the newly created RandomAccessFile to call FileChannel.tryLock().
     * After calling tryLock, if the result is NOT null and valid, return the
     * value of the global dataFile.  Otherwise return null.
     *
     * @see #dataFile
     */
    private RandomAccessFile lockAndOpen(String file) {
        boolean closeFile = true;
        FileChannel channel = null;
        FileLock lock = null;

        try {
            dataFile = new RandomAccessFile(file, "rws");
            channel = dataFile.getChannel();
            lock = channel.tryLock();
            if (lock == null) {
                return null;
            }
            if (lock.isValid() == false) {
                return null;
            }
            closeFile = false;
            return dataFile;
        } catch (Exception e) {
            return null;
        } finally {
            if (closeFile) {
                try {
                    if (channel != null) {
                        channel.close();
                    }
                    if (dataFile != null) {
                        dataFile.close();
                    }
                } catch (Exception ix) {
                } finally {
                    dataFile = null;
                }
            }
        }
    }

    /**
     * Reads the 32 byte salt from the file, derives the key from the password
     * and returns a stream of the decrypted zipped content, or null on error.
     */
    private ZipInputStream openZipInput(String fileName, String password) {
        SecretKeySpec key = null;
        Cipher cipher = null;
        CipherInputStream cipherIn = null;
        ZipInputStream zipIn = null;
        BufferedInputStream buff = null;
        InputStream in = null;
        byte array[] = null;
        MessageDigest sha = null;
        byte digest[] = null;

        try {
            if (password == null) {
                password = "";
            }
            in = openInput(fileName);
            if (in == null) {
                return null;
            }

            buff = new BufferedInputStream(in);
            array = new byte[32];
            buff.read(array);
            sha = MessageDigest.getInstance("SHA");
            sha.update(password.getBytes());
            sha.update(array);
            digest = sha.digest();
            array = new byte[16];
            System.arraycopy(digest, 0, array, 0, 16);
            key = new SecretKeySpec(array, "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            cipherIn = new CipherInputStream(buff, cipher);
            zipIn = new ZipInputStream(cipherIn);
        } catch (Exception ex) {
            return null;
        }

        return zipIn;
    }

    /**
     * Reset the internal data.  Set loaded to false, set fileName and
     * password to empty strings.  Try to release fileLock and close the file
     * dataFile, and then set both to null.  Set modified to false also.
     * Call clearEntries().
     *
     * @see #loaded
     * @see #fileName
     * @see #password
     * @see #modified
     */
    public final void reset() {
        this.loaded = false;
        this.fileName = "";
        this.password = "";
        try {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (Exception e) {
                }
            }

            if (dataFile != null) {
                try {
                    dataFile.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        } finally {
            dataFile = null;
            fileLock = null;
        }

        modified = false;
        clearEntries();
    }

    /** Starts an empty database: rootGroup becomes a new MainNode labelled "Main". */
    public final void newDatabase() {
        rootGroup = new MainNode();
        rootGroup.setLabel("Main");
    }

    /** @see #saveData(boolean) */
    public final String save() {
        return saveData(true);
    }

    /**
     * This method calls writeEncrypted(String) and passes in the XML format
     * of the data stored at rootGroup.  If writeEncrypted returns false, this
     * method will return an appropriate error message.  Otherwise return null.
     * When saveToFile is true, an empty password is reported as an error.
     * @see #rootGroup
     * @see #writeEncrypted(String)
     */
    public final String saveData(boolean saveToFile) {
        StringBuffer stream = null;
        BaseNode nx = null;

        if (saveToFile) {
            if (password == null || password.trim().length() <= 0) {
                return "The password must be set before the database can be saved.";
            }
        }

        stream = new StringBuffer();
        stream.append("<?xml version='1.0' encoding='utf-8'?>\n");
        stream.append("<Main>");
        stream.append("<Version>2.0</Version>");
        if (rootGroup != null) {
            rootGroup.toXml(stream);
        } else {
            nx = new MainNode();
            nx.setLabel("Root");
            nx.toXml(stream);
        }
        stream.append("</Main>");

        if (writeEncrypted(stream.toString()) == false) {
            return "Failed to store data into the database file.";
        }
        modified = false;
        return null;
    }

    /**
     * Open the input stream of the given file and use the password to obtain
     * the unencrypted XML string.  Parse it and build rootGroup from it.
     *
     * @param fileToLoad Filename to load.
     * @return If password failed, a wrong xml format is encounter or any other
     * IO error occurs, a non-null error message will be returned.  Otherwise
     * this method returns null.
     */
    public final String load(String fileToLoad) {
        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        Document document = null;
        Node root = null;
        Node nx = null;
        PasswordEntry e = null;
        ZipInputStream zipIn = null;
        String errMsg = null;

        try {
            factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setIgnoringElementContentWhitespace(true);
            // reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = factory.newDocumentBuilder();

            zipIn = openZipInput(fileToLoad, password);
            if (zipIn == null) {
                errMsg = "Failed to read data file.  Please check the password.\n" +
                        "Make sure the file is valid and not opened by another application.";
                return errMsg;
            }

            if (zipIn.getNextEntry() == null) {
                errMsg = "Failed to read data file.  Please check the password.\n" +
                        "Make sure the file is valid and not opened by another application.";
                return errMsg;
            }

            document = builder.parse(zipIn);
            nx = document.getFirstChild();
            if (nx == null) {
                errMsg = "Invalid data was encounter while loading the file.";
                return errMsg;
            }
            root = nx;
            while (root != null) {
                if (root.getNodeType() == Node.ELEMENT_NODE) {
                    if (root.getNodeName().equalsIgnoreCase("Main")) {
                        break;
                    }
                }
                root = ExchangeCipher.getNextNonTextSibling(root);
            }

            int index = 1;
            if (root == null) {
                errMsg = "The data is invalid.";
                return errMsg;
            }
            nx = ExchangeCipher.getFirstNonTextChild(root);

            //
            // check to see if this is the new database format or the old
            // format.
            //
            if (nx == null || nx.getNodeName().equals("Version") == false) {
                rootGroup = new MainNode();
                rootGroup.setLabel("Main");

                while (nx != null) {
                    e = new PasswordEntry();
                    root = ExchangeCipher.getFirstNonTextChild(nx);
                    e.userName = ExchangeCipher.getNodeText(root);
                    root = ExchangeCipher.getNextNonTextSibling(root);
                    e.password = ExchangeCipher.getNodeText(root);
                    root = ExchangeCipher.getNextNonTextSibling(root);

                    String label = ExchangeCipher.getNodeText(root);
                    if (label != null) {
                        label = label.replaceAll("/", "_");
                    } else {
                        label = "Label" + index++;
                    }
                    e.setLabel(label);
                    root = ExchangeCipher.getNextNonTextSibling(root);

                    e.comment = ExchangeCipher.getNodeText(root);
                    nx = ExchangeCipher.getNextNonTextSibling(nx);

                    rootGroup.addChild(e);
                }
                this.loaded = true;
                return null;
            }

            nx = ExchangeCipher.getNextNonTextSibling(nx);

            rootGroup = new MainNode();
            return rootGroup.parse(nx);
        } catch (Exception ex) {
            errMsg = "The data is invalid.";
            return errMsg;
        } finally {
            try {
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (Exception ix) {
            }

            if (errMsg != null && dataFile != null) {
                try {
                    dataFile.close();
                } catch (Exception e1) {
                } finally {
                    dataFile = null;
                }
            }
        }
    }
}
