/*
 * Loads server settings once into a shared instance from server.properties on the classpath, and
 * answers each lookup from System properties first, then the file, then a fixed table of defaults.
 * Typed getters parse that string. The path getters expand $isomorphicDir and $webRoot by looking
 * those settings up in turn, then make the result absolute with forward slashes. A missing file
 * leaves only System properties and defaults.
 */
package com.belvenix.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server settings: server.properties from the classpath, with System properties on top, so that
 * -DwebRoot=... wins over the file.
 */
public class Config {

    /**
     * Set by the first getGlobal call that loads without error; after that every call returns the
     * same instance.
     */
    private static Config global;
    private static boolean springBootApp;

    /**
     * Used only when neither a System property nor the file gives the key. These values are not
     * trimmed and may themselves hold $webRoot or $isomorphicDir for getPath to expand.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("isomorphicDir", "$webRoot/isomorphic");
        DEFAULTS.put("skinsDir", "$isomorphicDir/skins");
        DEFAULTS.put("toolsDir", "$webRoot/tools");
        DEFAULTS.put("tmpDir", System.getProperty("java.io.tmpdir"));
        DEFAULTS.put("project.datasources", "$webRoot/shared/ds");
        DEFAULTS.put("project.ui", "$webRoot/shared/ui");
    }

    private final Properties properties = new Properties();

    public static synchronized Config getGlobal() {
        if (global == null) {
            Config config = new Config();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream("server.properties")) {
                // Properties.load takes both "key: value" and "key=value" lines.
                if (in != null) config.properties.load(in);
            } catch (IOException e) {
                // global stays null here, so a later call tries the load again.
                throw new UncheckedIOException(e);
            }
            global = config;
        }
        return global;
    }

    public static String defaultCharset() {
        return getGlobal().getString("RPCManager.defaultCharset", "UTF-8");
    }

    public static boolean isSpringBootApp() {
        return springBootApp;
    }

    public static void setSpringBootApp(boolean value) {
        springBootApp = value;
    }

    public Object get(String key) {
        return getString(key);
    }

    public String getString(String key) {
        String value = System.getProperty(key);
        if (value == null) value = properties.getProperty(key);
        // Values from either source are trimmed, so "key = /srv/app " gives "/srv/app".
        return value != null ? value.trim() : DEFAULTS.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // Any text other than "true", in any letter case, gives false; the default applies only
        // when the key is unset everywhere.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        // Text that is not an integer throws NumberFormatException rather than falling back to the
        // default.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * The setting as an absolute path with "/" separators, $webRoot and $isomorphicDir expanded.
     */
    public String getPath(String key) {
        return expandPath(getString(key));
    }

    /** A comma-separated list of paths, each expanded as getPath does. */
    public List<String> getPathList(String key) {
        List<String> paths = new ArrayList<>();
        String value = getString(key);
        if (value != null) {
            for (String path : value.split(",")) {
                if (!path.trim().isEmpty()) paths.add(expandPath(path.trim()));
            }
        }
        return paths;
    }

    private String expandPath(String value) {
        if (value == null) return null;
        for (String root : new String[] {"isomorphicDir", "webRoot"}) {
            if (value.contains("$" + root)) {
                // Resolving a root goes through getPath, so skinsDir expands to $isomorphicDir,
                // then to $webRoot/isomorphic, then to the webRoot setting; if a root is unset,
                // the whole path is null.
                String rootPath = getPath(root);
                if (rootPath == null) return null;
                value = value.replace("$" + root, rootPath);
            }
        }
        // A path that starts with a scheme (ds://files) names a DataSource, not a folder.
        if (value.matches("^[a-z]+:/.*")) return value;
        return new File(value).getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
    }
}
