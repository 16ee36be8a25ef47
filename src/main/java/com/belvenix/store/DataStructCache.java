/*
 * Resolves a definition name to a file path by searching an ordered list of folders and returning
 * the first hit; loadInstance() then parses a found path into records. The file name is
 * name.kind.xml, with kind DS written as ds. DataSources are searched in project.datasources and
 * then the system schema folder, and other categories in project.<category>. A per-thread counter,
 * raised by disableDsPaths() and lowered by enableDsPaths(), skips ds: folders while it is above
 * zero, so nested calls must pair up.
 */
package com.belvenix.store;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSFileSpec;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Finds the files that define DataSources ("ID.ds.xml"), simple types ("name.type.xml"), screens
 * ("name.ui.xml") and projects ("name.proj.xml") in the configured folders, and loads them. A
 * folder may also be a DataSource of files ("ds://files"), searched unless the thread has turned
 * such paths off.
 */
public class DataStructCache {

    private static final ThreadLocal<Integer> dsPathsDisabled = ThreadLocal.withInitial(() -> 0);

    public static void disableDsPaths() {
        dsPathsDisabled.set(dsPathsDisabled.get() + 1);
    }

    public static void enableDsPaths() {
        // The counter never drops below zero, so an extra enable does not cancel a later disable.
        dsPathsDisabled.set(Math.max(0, dsPathsDisabled.get() - 1));
    }

    public static String getInstanceFile(String name, String category, String kind) throws Exception {
        return getInstanceFile(name, category, kind, null);
    }

    public static String getInstanceFile(String name, String category, String kind, DataTypeMap flags)
            throws Exception {
        // A null or empty name, or one holding a slash or backslash, returns null without
        // searching.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) return null;
        Config config = Config.getGlobal();
        String fileName = name + "." + ("DS".equals(kind) ? "ds" : kind) + ".xml";
        List<String> folders = config.getPathList("datasources".equals(category) ? "project.datasources" : "project." + category);
        if ("datasources".equals(category)) folders.add(config.getPath("isomorphicDir") + "/system/schema");
        for (String folder : folders) {
            if (folder.startsWith("ds:")) {
                if (dsPathsDisabled.get() == 0 && new DSFileSpec(folder + "/" + fileName).exists()) {
                    return folder + "/" + fileName;
                }
            } else if (new File(folder, fileName).isFile()) {
                return new File(folder, fileName).getAbsolutePath().replace('\\', '/');
            }
        }
        return null;
    }

    public static Object loadInstance(String path, String name, String kind) throws Exception {
        // Paths starting with ds: are read through the file DataSource; all others are read from
        // disk as UTF-8.
        try (Reader reader = path.startsWith("ds:") ? new DSFileSpec(path).getReader()
                : new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            return XML.toDSRecords(reader, null);
        }
    }
}
