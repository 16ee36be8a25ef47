/*
 * Builds the skin fixtures that both skin test classes run on. layOut copies the test webroot,
 * then writes SCSS sources, compiled CSS and load_skin.js for two file-system themes. It also adds
 * a compact skin as a plain .skin.json, a packed one inside a .skin.zip, and one font file. Every
 * file goes through the write helper.
 */
package com.belvenix.util;

import com.belvenix.WebTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Lays out a skinsDir in a copy of the test webroot: file-system themes Base (empty
 * _userSettings.scss) and Mine, a compact skin dark_compact and a packed one packedOne.
 */
public class Skins {

    public static File layOut(String name) throws IOException {
        File webRoot = WebTest.copyWebRoot(name);
        File skins = new File(webRoot, "isomorphic/skins");
        for (String theme : new String[] {"Base", "Mine"}) {
            String sass = theme + "/template/sass/";
            // Base gets color red and Mine gets blue in config.json; Base's _userSettings.scss
            // stays empty.
            write(skins, sass + "config.json", "{\"settings\":{\"color\":\"" + (theme.equals("Base") ? "red" : "blue") + "\"}}");
            write(skins, sass + "_userSettings.scss", theme.equals("Base") ? "" : "$color: blue;");
            write(skins, sass + "_skinSettings.scss", "$color: red !default;");
            write(skins, sass + "_fonts.scss", "");
            // User settings are imported before skin settings, so a user $color wins over the
            // !default red.
            write(skins, sass + "skin_styles.scss", "@import \"userSettings\";\n@import \"skinSettings\";\n@import \"fonts\";\n."
                    + theme + " { color: $color; }\n");
            write(skins, theme + "/skin_styles.css", "." + theme + " { color: red; }");
            // The export tests expect the fonts list and the stylesheet path here to come out
            // rewritten for the exported skin.
            write(skins, theme + "/load_skin.js", "isc.Page.loadStyleSheet('skins/" + theme + "/skin_styles.css');\n"
                    + "isc.Skin = { fonts: ['Arial'] };\n    // if CSS is loaded\n    isc.ready = true;\n");
        }
        write(skins, "dark_compact/dark_compact.skin.json",
                "{\"name\":\"dark_compact\",\"userSettings\":\"{\\\"settings\\\":{\\\"color\\\":\\\"green\\\"}}\"}");
        new File(skins, "packedOne").mkdirs();
        // Closing the stream in the try block finishes the archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(skins, "packedOne/packedOne.skin.zip")))) {
            zip.putNextEntry(new ZipEntry("packedOne.skin.json"));
            zip.write("{\"name\":\"packedOne\",\"userSettings\":\"{\\\"settings\\\":{\\\"color\\\":\\\"gray\\\"}}\"}".getBytes());
        }
        // This is the file that the [FONTS] paths in the tests point at.
        write(webRoot, "isomorphic/system/helpers/fonts/Inter/inter.woff2", "font bytes");
        return skins;
    }

    public static void write(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates missing parent directories; Files.writeString overwrites an existing file.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
}
