package com.belvenix.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** A file on the server's disk, read and written as UTF-8 text. */
public class ISCFile {

    private final File file;

    private ISCFile(String path) {
        this.file = new File(path);
    }

    public static ISCFile newInstance(String path) {
        return new ISCFile(path);
    }

    /** The absolute form of the path with "." and ".." resolved and "/" separators. */
    public static String canonicalizePath(String path) {
        return Paths.get(path).toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    /**
     * Splits "name.type.format" into fileName, fileType and fileFormat; the type and format are
     * taken from the end, so "notes.txt" is name "notes", type "txt".
     */
    public static Map<String, Object> parseFileExtensions(String path) {
        Map<String, Object> parts = new HashMap<>();
        int slash = path.lastIndexOf('/');
        // With no "/" lastIndexOf gives -1, so dir is "" and the whole path is the file part.
        String dir = path.substring(0, slash + 1);
        // The -1 limit keeps trailing empty parts, so "notes." gives a fileType key holding null
        // instead of no fileType key.
        String[] names = path.substring(slash + 1).split("\\.", -1);
        int n = names.length;
        // With three or more parts the last two are type and format and the rest is the name:
        // "a.b.ds.xml" gives name "a.b", type "ds", format "xml".
        int nameParts = n >= 3 ? n - 2 : 1;
        parts.put("fileName", emptyToNull(dir + String.join(".", Arrays.copyOf(names, nameParts))));
        if (n >= 2) parts.put("fileType", emptyToNull(names[nameParts]));
        if (n >= 3) parts.put("fileFormat", emptyToNull(names[n - 1]));
        return parts;
    }

    private static String emptyToNull(String text) {
        return text.isEmpty() ? null : text;
    }

    public String getCanonicalPath() throws IOException {
        return file.getCanonicalPath().replace('\\', '/');
    }

    public boolean exists() {
        return file.exists();
    }

    public long length() {
        return file.length();
    }

    /** The file's text, or null when there is no such file. */
    public String getAsString() throws IOException {
        if (!file.exists()) return null;
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void write(String contents) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        // A null text writes an empty file; existing contents are replaced, not appended to.
        Files.write(file.toPath(), (contents == null ? "" : contents).getBytes(StandardCharsets.UTF_8));
    }
}
