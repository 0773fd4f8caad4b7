/*
 * Writes and reads zip archives, optionally AES-encrypted with a key derived from the password and
 * a 32-byte salt stored in clear at the start of the file. createArchive opens the output and sets
 * zipOut; addFile, addStream and extractEntries then write entries into it, and closeArchive
 * finishes the zip and closes the file. extractArchive unpacks into a folder, listEntries collects
 * entry names, and extractEntries copies selected entries from another archive into the open one;
 * all three open their input through openArchiveInput. A ProgressDialogPanel receives progress,
 * and its skipFile and closed flags end copy loops early. The buffer and errorMessage fields are
 * shared by every call on an instance.
 */
package com.dorrinix.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import com.dorrinix.form.ProgressDialogPanel;

public final class ZipVault {
    /**
     * Underlying file of the archive being written; closeArchive closes it after zipOut so that
     * buffered and encrypted data is written out first.
     */
    private FileOutputStream fileOut = null;
    public ProgressDialogPanel listener = null;
    public ZipOutputStream zipOut = null;
    /**
     * 1 MiB read buffer reused by addStream and extractArchive for every chunk copied.
     */
    public byte[] buffer = new byte[1024 * 1024];
    /**
     * Incremented once per addFile call that does not throw, including skipped files and paths
     * that are neither a file nor a directory.
     */
    public long entryCount = 0;
    /**
     * Holds the result of the most recent operation; null means success.
     */
    private String errorMessage = null;

    public ZipVault() {
    }

    /**
     * Opens filePath for writing and prepares zipOut, returning null on success or an error
     * message; on failure zipOut stays null, so later addFile calls report a store failure.
     */
    public final String createArchive(String filePath, String password, boolean operateInMemory, ProgressDialogPanel listener) {
        MessageDigest md = null;

        this.errorMessage = null;
        this.listener = listener;
        this.zipOut = null;

        boolean isError = false;

        try {
            this.fileOut = new FileOutputStream(filePath);
            BufferedOutputStream bos = new BufferedOutputStream(this.fileOut);

            if (operateInMemory) {
                if (password == null) {
                    password = "";
                }
                byte[] salt = new byte[32];
                for (int i = 0; i < salt.length; i++) {
                    // Each salt byte takes a value from 0 to 254 before the cast.
                    salt[i] = (byte) (Math.random() * 255.0);
                }
                // Key is the first 16 bytes of the SHA digest of the password bytes followed by
                // the salt; openArchiveInput must derive it the same way. getBytes uses the
                // platform default charset, so a non-ASCII password can give a different key on
                // another platform.
                md = MessageDigest.getInstance("SHA");
                md.update(password.getBytes());
                md.update(salt);
                byte[] digest = md.digest();
                byte[] keyArray = new byte[16];
                System.arraycopy(digest, 0, keyArray, 0, 16);
                SecretKeySpec key = new SecretKeySpec(keyArray, "AES");
                Cipher aes = Cipher.getInstance("AES");
                aes.init(Cipher.ENCRYPT_MODE, key);
                CipherOutputStream cos = null;

                // The salt is written unencrypted ahead of the encrypted zip data.
                bos.write(salt);
                bos.flush();

                // Everything written after the salt passes through the cipher, which is why
                // openArchiveInput reads the 32 salt bytes before wrapping its stream.
                cos = new CipherOutputStream(bos, aes);
                this.zipOut = new ZipOutputStream(cos);
            }
            else {
                this.zipOut = new ZipOutputStream(bos);
            }
        }
        catch (Exception e) {
            // The error path closes fileOut here and the finally block repeats the close and the
            // message; closing a stream twice is harmless.
            isError = true;
            if (this.fileOut != null) {
                try { this.fileOut.close(); } catch (Exception x) {}
            }
            this.errorMessage = "Error during initialization phase.";
        }
        finally {
            if (isError) {
                if (this.fileOut != null) {
                    try { this.fileOut.close(); } catch (Exception x) {}
                }
                this.errorMessage = "Error during initialization phase.";
            }
        }

        return this.errorMessage;
    }

    /**
     * zipOut must be closed first: that writes the zip directory and, through the cipher stream,
     * its final block; closing fileOut first would cut the archive short. All errors are ignored.
     */
    public final void closeArchive() {
        try {
            if (this.zipOut != null) {
                try { this.zipOut.close(); this.zipOut = null; } catch (Exception x) {}
            }
            if (this.fileOut != null) {
                try { this.fileOut.close(); } catch (IOException ioe) {}
            }
            if (this.listener != null) {
                this.listener.requestClose();
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Stores a regular file through addStream, or a directory entry when file is null or a
     * directory, returning null or an error message. listener is used without a null check.
     */
    public final String addFile(File file, String fileName, ProgressDialogPanel listener) {
        FileInputStream fis = null;

        this.errorMessage = null;

        try {
            if (file != null && file.isFile()) {
                fis = new FileInputStream(file);
                listener.setFileName(file.getPath());
                // Platform separators become '/', so "docs\a.txt" on Windows is stored as
                // "docs/a.txt".
                this.errorMessage = this.addStream(fis, fileName.replace(File.separatorChar, '/'), listener);
            }
            else if (file == null || file.isDirectory()) {
                // Zip marks directory entries by a trailing '/', so "docs" becomes "docs/".
                if (!fileName.endsWith("/")) {
                    fileName = fileName + "/";
                }
                fileName = fileName.replace(File.separatorChar, '/');
                ZipEntry zipEntry = new ZipEntry(fileName);
                this.zipOut.putNextEntry(zipEntry);
                this.zipOut.closeEntry();
            }
            // Reached even when addStream returned a skip or stop message, because it reports
            // those rather than throwing.
            this.entryCount++;
            listener.addProgress(1);
        }
        catch (Exception ex) {
            this.errorMessage = "Failed to store file/folder \"" + (file == null ? fileName : file.getPath()) + "\".";
        }
        finally {
            if (fis != null) { try { fis.close(); } catch (Exception x) {} }
        }
        return this.errorMessage;
    }

    /**
     * Copies the stream into a new entry named fileName until end of stream; I/O errors propagate
     * to the caller. Returns null, or a message when the listener asked to skip or stop.
     */
    public final String addStream(InputStream is, String fileName, ProgressDialogPanel listener) throws Exception {
        ZipEntry zipEntry = new ZipEntry(fileName);
        this.zipOut.putNextEntry(zipEntry);
        listener.resetBytesProcessed();
        int count = 0;
        this.errorMessage = null;
        // read returns -1 at end of stream; a zero-byte read writes nothing and keeps looping.
        for (count = is.read(this.buffer); count >= 0; count = is.read(this.buffer)) {
            if (listener.skipFile) {
                listener.resetSkipFlag();
                this.errorMessage = "Skip file: " + fileName;
                break;
            }
            else if (listener.closed) {
                this.errorMessage = "Stop in the middle of file: " + fileName;
                break;
            }
            else {
                if (count > 0) {
                    this.zipOut.write(this.buffer, 0, count);
                    listener.addBytesProcessed(count);
                }
            }
        }
        // Closed on every path that does not throw, so a skipped or stopped file stays in the
        // archive with the data copied so far.
        this.zipOut.closeEntry();
        return this.errorMessage;
    }


    /**
     * Copies entries whose names are keys in entries from the archive at filePath into the zipOut
     * opened by createArchive, using the listener stored there, so createArchive must run first.
     * Returns null or the collected messages.
     */
    public final String extractEntries(String filePath, String password, boolean isEncrypted, Hashtable entries) {
        ZipInputStream zis = null;

        if (entries == null) {
            return "There is no file to store.";
        }

        this.errorMessage = null;
        StringBuffer sb = new StringBuffer();

        try {
            zis = this.openArchiveInput(filePath, password, isEncrypted);
            ZipEntry zipEntry = null;

            // A null stream or an archive with no first entry is reported as an invalid file or
            // wrong password; the finally block still runs on this early return.
            if (zis == null) {
                this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
            }
            else {
                zipEntry = zis.getNextEntry();
                if (zipEntry == null) {
                    this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
                }
            }

            if (this.errorMessage != null) {
                return this.errorMessage;
            }

            String fileName = null;

            while (zipEntry != null) {
                if (this.listener.closed) { break; }

                fileName = zipEntry.getName();

                if (entries.containsKey(fileName)) {
                    this.listener.addProgress(1);
                    this.listener.setFileName(fileName);
                    if (zipEntry.isDirectory()) {
                        ZipEntry destEntry = new ZipEntry(fileName);
                        this.zipOut.putNextEntry(destEntry);
                        this.zipOut.closeEntry();
                    }
                    else {
                        // addStream reads zis only up to the end of the current entry, since
                        // ZipInputStream signals end of stream at each entry boundary.
                        this.errorMessage = this.addStream(zis, fileName, this.listener);
                        if (this.errorMessage != null) {
                            sb.append("Failed to write data for \"" + fileName + "\".\n");
                        }
                        this.zipOut.closeEntry();
                    }

                }
                else {
                    // Unselected entries are skipped without copying.
                    zis.closeEntry();
                }

                zipEntry = zis.getNextEntry();
            }
        }
        catch (Exception ex) {
            // Any exception ends the loop; earlier per-entry messages stay in sb ahead of this
            // one.
            sb.append("Failed to unlock data for \"" + filePath + "\".\n");
        }
        finally {
            if (zis != null) { try { zis.close(); } catch (Exception x) {} }
            this.listener.requestClose();
        }

        if (sb.length() > 0) {
            this.errorMessage = sb.toString();
            return this.errorMessage;
        }

        return null;
    }


    /**
     * Unpacks the archive into path, either every entry when entries is null or only entries whose
     * names are its keys. Returns null or the collected messages.
     */
    public final String extractArchive(String filePath, String path, String password, boolean isEncrypted, ProgressDialogPanel listener, Hashtable entries) {
        File file = null;
        ZipInputStream zis = null;
        OutputStream os = null;
        StringBuffer sb = new StringBuffer();

        this.errorMessage = null;

        try {
            file = new File(filePath);

            // Progress is in bytes of the archive file when extracting everything and in entries
            // otherwise; each branch below adds progress in the matching unit.
            if (entries == null) {
                listener.setTotalSize(file.length());
            }
            else {
                listener.setTotalSize(entries.size());
            }

            zis = this.openArchiveInput(filePath, password, isEncrypted);

            if (zis == null) {
                this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
                return this.errorMessage;
            }

            ZipEntry zipEntry = zis.getNextEntry();

            if (zipEntry == null) {
                this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
                return this.errorMessage;
            }

            String fileName = null;

            while (zipEntry != null) {
                if (listener.closed) {
                    sb.append("Action stopped by user.");
                    break;
                }

                fileName = zipEntry.getName();

                if (entries == null || entries.containsKey(fileName)) {
                    if (entries != null) {
                        listener.addProgress(1);
                    }

                    if (zipEntry.isDirectory()) {
                        ensureDirectory(path, fileName);
                        zis.closeEntry();
                        if (entries == null) {
                            listener.addProgress(zipEntry.getCompressedSize());
                        }
                    }
                    else {
                        // null here means the target lies outside path, its parent cannot be used
                        // as a folder, or it exists and overwriting is disabled; the entry is then
                        // reported and skipped.
                        if ((os = openOutputFile(path, fileName)) != null) {
                            int count = zis.read(this.buffer);
                            listener.setFileName(fileName);
                            listener.resetBytesProcessed();
                            // A skip or stop breaks out with the file partly written, and that
                            // partial file is closed and left on disk.
                            while (count >= 0) {
                                if (listener.skipFile) {
                                    listener.resetSkipFlag();
                                    break;
                                }
                                else if (listener.closed) {
                                    break;
                                }
                                else {
                                    if (count > 0) {
                                        os.write(this.buffer, 0, count);
                                    }
                                    listener.addBytesProcessed(count);
                                    count = zis.read(this.buffer);
                                }
                            }

                            os.close();
                        }
                        else {
                            sb.append("Data for \"" + fileName + "\" was not written.  File exists or write fails.\n");
                        }

                        zis.closeEntry();
                        if (entries == null) {
                            // Compressed size is read after closeEntry, once the entry's data has
                            // been consumed.
                            listener.addProgress(zipEntry.getCompressedSize());
                        }
                    }
                }
                else {
                    zis.closeEntry();
                }

                zipEntry = zis.getNextEntry();
            }
        }
        catch (Exception ex) {
            sb.append("Failed to unlock data for \"" + filePath + "\".\n");
        }
        finally {
            if (zis != null) { try { zis.close(); } catch (Exception x) {} }
            if (os != null) { try { os.close(); } catch (Exception x) {} }
            listener.requestClose();
        }

        if (sb.length() > 0) {
            this.errorMessage = sb.toString();
            return this.errorMessage;
        }

        return null;
    }

    /**
     * Fills filePaths with every entry name in the archive, clearing it first, and returns null or
     * an error message.
     */
    public final String listEntries(String filePath, String password, ProgressDialogPanel listener, List filePaths) {
        ZipInputStream zis = null;
        StringBuffer sb = new StringBuffer();

        this.errorMessage = null;

        try {
            if (filePaths == null) {
                this.errorMessage = "The list cannot be null.";
                return this.errorMessage;
            }

            filePaths.clear();

            boolean isEncrypted = false;
            // A blank password means the file is read as plain zip, so "  " does not select
            // decryption.
            if (password == null || password.trim().length() <= 0) {
                isEncrypted = false;
            }
            else {
                isEncrypted = true;
            }

            zis = this.openArchiveInput(filePath, password, isEncrypted);

            if (zis == null) {
                this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
                return this.errorMessage;
            }

            ZipEntry zipEntry = zis.getNextEntry();

            if (zipEntry == null) {
                this.errorMessage = "Failed to read the input file.  The file could be invalid or a wrong password was used.";
                return this.errorMessage;
            }

            String fileName = null;

            while (zipEntry != null) {
                fileName = zipEntry.getName();

                listener.setFileName(fileName);

                // The name is added before the stop check, so the entry at which the user stopped
                // is still listed.
                filePaths.add(fileName);

                if (listener.closed) {
                    sb.append("Action stopped by user.");
                    break;
                }

                zipEntry = zis.getNextEntry();
            }
        }
        catch (Exception ex) {
            sb.append("Failed to unlock data for \"" + filePath + "\".\n");
        }
        finally {
            if (zis != null) { try { zis.close(); } catch (Exception x) {} }
            // Both requestClose and closeDialog are called here, unlike the other operations,
            // which call only requestClose.
            listener.requestClose();
            listener.closeDialog();
        }

        if (sb.length() > 0) {
            this.errorMessage = sb.toString();
            return this.errorMessage;
        }

        return null;
    }


    /**
     * Returns a buffered stream for path/fileName, creating parent folders, or null when the
     * target resolves outside path, the parent exists but is not a folder, folder creation fails,
     * the file exists while extractOverwrite is off, or opening fails.
     */
    private static OutputStream openOutputFile(String path, String fileName) {
        OutputStream os = null;
        File dir = null;
        File file = null;
        try {
            file = new File(path, fileName);
            // Stops entry names such as "../x" or absolute names from writing outside path; the
            // check compares canonical paths.
            if (!isWithinFolder(new File(path, "."), file)) {
                return null;
            }

            dir = file.getParentFile();
            if (dir.exists()) {
                if (!dir.isDirectory()) {
                    return null;
                }
            }
            else {
                if (!dir.mkdirs()) {
                    return null;
                }
            }
            if (!AppSettings.getInstance().extractOverwrite && file.exists()) {
                return null;
            }
            os = new FileOutputStream(file);
            os = new BufferedOutputStream(os);
        }
        catch (Exception ex) {
            return null;
        }
        return os;
    }

    /**
     * Creates the folder for a directory entry when it stays inside path; failures, including a
     * false result from mkdirs, are ignored.
     */
    private static void ensureDirectory(String path, String fileName) {
        File dir = null;
        File file = null;
        try {
            dir = new File(path);
            file = new File(dir, fileName);
            if (!isWithinFolder(new File(dir, "."), file)) {
                return;
            }
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        catch (Exception ex) {
        }
    }


    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that a base of "/data/out" accepts "/data/out/x" but rejects "/data/outside/x".
     */
    private static boolean isWithinFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) {
            return true;
        }
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return filePath.startsWith(basePath);
    }

    /**
     * Opens the archive for reading, decrypting when isEncrypted is set, and returns null on any
     * failure. A wrong password is not detected here; it shows up later as a missing first entry
     * or an exception while reading.
     */
    private static ZipInputStream openArchiveInput(String filePath, String password, boolean isEncrypted) {
        ZipInputStream zis = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        CipherInputStream cis = null;
        MessageDigest md = null;
        Cipher aes = null;

        try {
            if (password == null) {
                password = "";
            }
            fis = new FileInputStream(filePath);
            bis = new BufferedInputStream(fis);
            if (isEncrypted) {
                byte[] salt = new byte[32];

                // The unencrypted salt precedes the encrypted zip data.
                StreamUtil.readFully(bis, salt);

                md = MessageDigest.getInstance("SHA");
                md.update(password.getBytes());
                md.update(salt);
                byte[] digest = md.digest();
                byte[] keyArray = new byte[16];
                System.arraycopy(digest, 0, keyArray, 0, 16);
                SecretKeySpec key = new SecretKeySpec(keyArray, "AES");
                aes = Cipher.getInstance("AES");
                aes.init(Cipher.DECRYPT_MODE, key);
                cis = new CipherInputStream(bis, aes);
            }
            if (isEncrypted) {
                zis = new ZipInputStream(cis);
            }
            else {
                zis = new ZipInputStream(bis);
            }
        }
        catch (Exception ex) {
            // Only fis is closed, since the wrapping streams hold no other resources.
            zis = null;
            if (fis != null) { try { fis.close(); } catch (Exception x) {} }
        }

        return zis;
    }
}
