/*
 * Lists DataSource IDs by scanning the system/schema folder under the configured isomorphicDir
 * path.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemSchemaTranslation {

    /** The IDs of the DataSources in the system schema folder, in name order. */
    public static List<String> getFrameworkDataSources() {
        List<String> ids = new ArrayList<>();
        String[] names = new File(Config.getGlobal().getPath("isomorphicDir") + "/system/schema").list();
        // File.list gives null when the folder is missing or unreadable, which yields an empty
        // list.
        if (names != null) {
            java.util.Arrays.sort(names);
            for (String name : names) {
                // Strips the suffix, so "User.ds.xml" becomes "User"; other files are skipped.
                if (name.endsWith(".ds.xml")) ids.add(name.substring(0, name.length() - ".ds.xml".length()));
            }
        }
        return ids;
    }
}
