/*
 * Calls SkinUtil's static and instance methods directly, without Spring, on a skins directory that
 * Skins.layOut lays out once. The tests list themes by SkinType, read compact and packed skins,
 * save settings, compile SCSS, store a preview in a mock session and rewrite skin text. All tests
 * share that directory, and compilesThemesThroughCompass leaves Mine's skin_styles.scss broken for
 * any later call in this class.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DSRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.SkinUtil.SkinType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** SkinUtil's calls on a laid-out skinsDir, compiling through stubs/compass. */
class SkinUtilTest {

    private static File skins;

    @BeforeAll
    static void layOut() throws Exception {
        skins = Skins.layOut("skinutil-webroot");
    }

    /**
     * Sorted through a TreeSet so the lists compare in a fixed order, whatever order getThemes
     * returns.
     */
    private static List<String> themes(SkinType type) throws Exception {
        return List.copyOf(new TreeSet<String>(SkinUtil.getThemes(type)));
    }

    private static Map settings(String theme) throws Exception {
        return (Map) SkinUtil.getSkinConfigMap(theme).get("settings");
    }

    @Test
    void findsFileSystemAndCompactSkins() throws Exception {
        // Base has an empty _userSettings.scss and Mine a filled one, and the split between BASE
        // and USER_ON_FILESYSTEM follows that. ALL also holds Plain, which layOut does not write,
        // and the two compact skins.
        assertEquals(List.of("Base"), themes(SkinType.BASE));
        assertEquals(List.of("Mine"), themes(SkinType.USER_ON_FILESYSTEM));
        assertEquals(List.of("Base", "Mine"), themes(SkinType.ON_FILESYSTEM));
        assertEquals(List.of("dark_compact", "packedOne"), themes(SkinType.USER_RECORD_ON_DISK));
        assertEquals(List.of("Base", "Mine", "Plain", "dark_compact", "packedOne"), themes(SkinType.ALL));
        // A theme name that climbs out of the skins directory is rejected.
        assertThrows(Exception.class, () -> SkinUtil.assertValidTheme("../x"));

        // Display names come from the skin names: dark_compact becomes Dark Compact, and packedOne
        // becomes Packed One.
        assertEquals(Map.of("dark_compact", "Dark Compact", "packedOne", "Packed One"), SkinUtil.getCompactSkinNames());
        assertEquals("dark_compact", SkinUtil.getCompactSkin("dark_compact").get("name"));
        assertNull(SkinUtil.getCompactSkin("noSuchSkin"));
        // packedOne exists only as a .skin.json inside a zip, so its record is read out of the
        // archive.
        assertEquals("packedOne", SkinUtil.extractCompactSkin("packedOne").get("name"));
        assertEquals("red", settings("Base").get("color"));
        assertEquals("green", settings("dark_compact").get("color"));
        assertEquals("gray", settings("packedOne").get("color"));

        SkinUtil.saveSkinSettings("Mine", "$a: 1;");
        assertEquals("$a: 1;", SkinUtil.getSkinSettings("Mine"));
        // Saving to a theme with no directory fails without creating one.
        assertThrows(Exception.class, () -> SkinUtil.saveSkinSettings("Nowhere", "$a: 1;"));
        assertFalse(new File(skins, "Nowhere").exists());
    }

    @Test
    void compilesThemesThroughCompass() throws Exception {
        SkinUtil.saveUserSettings("Mine", "$color: navy;");
        // navy wins because skin_styles.scss imports _userSettings before the !default red in
        // _skinSettings.
        assertTrue(SkinUtil.compileTheme("Mine").contains("color: navy"));
        Skins.write(skins, "Mine/template/sass/skin_styles.scss", ".Mine { color: $undefined; }");
        Exception failed = assertThrows(Exception.class, () -> SkinUtil.compileTheme("Mine"));
        assertTrue(failed.getMessage().contains("Undefined variable"), failed.getMessage());

        // Compiles New, a theme with no directory, from Base's SCSS with the given settings and
        // font config. The output is accepted in either of two CSS layouts.
        String css = SkinUtil.compileTheme("New", "Base", "$color: purple;",
                "{\"fontCss\":\"@font-face { src: url([FONTS]Inter/inter.woff2); }\",\"fontList\":[\"Inter\"]}");
        assertTrue(css.contains(".New {\n  color: purple; }") || css.contains(".New {\n  color: purple;\n}"), css);
        // [FONTS] in fontCss becomes a path relative to the compiled CSS that reaches
        // system/helpers/fonts.
        assertTrue(css.contains("url(../../system/helpers/fonts/Inter/inter.woff2)"), css);
        // No temporary files may be left in the skins directory after compiling.
        assertFalse(Arrays.stream(skins.list()).anyMatch(IOUtil::isTmpFileName));

        MockHttpServletRequest http = new MockHttpServletRequest();
        DSRequest request = new DSRequest("isc_userSkin", "custom").setValues(Map.of("theme", "Next",
                "baseTheme", "Base", "content", "$color: orange;", "livePreview", false));
        // updatePreview needs a request context with an HTTP session to store its result in.
        request.setContext(RequestContext.instance(null, http, new MockHttpServletResponse()));
        new SkinUtil().updatePreview(request);
        // The session map keys entries by theme name plus a suffix, such as Next_base for the base
        // theme.
        Map stored = (Map) http.getSession().getAttribute("isc.skinEditor.tmpSkinStyles");
        assertEquals("Base", stored.get("Next_base"));
        assertTrue(((String) stored.get("Next_skinStylesCSS")).contains(".Next"));
        assertTrue(((String) stored.get("Next_skinStylesCSS")).contains("orange"));
        assertFalse(Arrays.stream(skins.list()).anyMatch(IOUtil::isTmpFileName));
    }

    @Test
    void rewritesSkinText() throws Exception {
        // Symbol a's body is replaced in place, and the new symbol b is appended before </svg> on
        // an indented line.
        assertEquals("<svg><symbol id=\"a\">new</symbol>\n  <symbol id='b'>b</symbol>\n</svg>", SkinUtil.updateSvgSymbols(
                "<svg><symbol id=\"a\">old</symbol>\n</svg>", "<symbol id=\"a\">new</symbol><symbol id='b'>b</symbol>"));
        // Everything from the start marker through the end marker is replaced.
        assertEquals("a NEW b", SkinUtil.replaceThemeVariables("a //>theme_variables old //<theme_variables b", "NEW"));
        // Only the variables named in the map change; --y keeps red.
        assertEquals(":root { --x: 2px; --y: red; }",
                SkinUtil.replaceCssVariables(":root { --x: 1px; --y: red; }", Map.of("x", "2px")));
        assertEquals("a: var(--isc-b_1);", SkinUtil.convertVariableNames("a: $b_1;"));
        assertEquals("fonts: ['Inter', 'Roboto'] }", SkinUtil.updateSkinFontList("fonts: ['Arial'] }", List.of("Inter", "Roboto")));
        // An empty font list leaves the brackets empty.
        assertEquals("fonts: [] }", SkinUtil.updateSkinFontList("fonts: [] }", List.of()));
        String loadSkin = "start\n    x = 1;\n    // if CSS is loaded\n    end";
        // The custom JS goes in before the line holding "// if CSS is loaded".
        assertEquals("start\n    x = 1;\n\n    // Custom Skin Editor JS\n\ncustom();\n\n\n    // if CSS is loaded\n    end",
                SkinUtil.injectCustomLoadSkinContent(loadSkin, "{\"customJS\":\"custom();\"}"));
        assertEquals("base\n\n    /* Custom Skin Editor CSS */ \n\n.c {}\n\n",
                SkinUtil.injectCustomCSSContent("base", "{\"customCSS\":\".c {}\"}"));

        DSRequest metadata = new DSRequest("isc_userSkin", "custom").setValues(Map.of("metadata", Map.of("a", 1)));
        new SkinUtil().updateVariableMetadata(metadata);
        // skins is webRoot/isomorphic/skins, so two parents up is the webroot.
        File webRoot = skins.getParentFile().getParentFile();
        assertEquals("{\"a\":1}", Files.readString(new File(webRoot, "tools/skinTools/data/variableMetadata.json").toPath()));
    }
}
