/*
 * Exercises SkinUtil's export, exportAsRecord and updateDensity against records stored through
 * DSRequest in the running app, reading results back from mock servlet responses. Skins.layOut
 * runs at class load, so the app starts over a laid-out skins webroot; storeRecords then adds one
 * user skin and one base skin once for the whole class. unzip turns a response body into zip
 * entries, and rpc builds the RPCManager each export call needs. The second test flips the static
 * ServletTools.hasUserSkinDS flag, so it restores it in a finally block.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvenix.datasource.DSRequest;
import com.belvenix.js.JSTranslater;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ServletTools;
import com.belvenix.spring.Application;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Exports and density updates on the isc_userSkin records of the demo database. */
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SkinExportTest {

    static {
        try {
            Skins.layOut("skinexport-webroot");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The settings carry a key named after the skin, Stored; exports rename it, so the Shiny
     * export's config holds Shiny:1 instead.
     */
    private static final String SETTINGS = "{\"settings\":{\"color\":\"teal\",\"Stored\":1},\"customCSS\":\".mine {}\"}";

    /**
     * The PER_CLASS lifecycle lets this non-static method run once before both tests.
     */
    @BeforeAll
    void storeRecords() throws Exception {
        new DSRequest("isc_userSkin", "add").setValues(Map.of("name", "Stored", "userSettings", SETTINGS)).execute();
        new DSRequest("isc_baseSkin", "add").setValues(Map.of("name", "Base", "skinConfig", "{\"settings\":{\"color\":\"red\"}}")).execute();
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // readAllBytes reads only to the end of the current entry, so each name maps to that
            // entry's bytes alone.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }

    private static RPCManager rpc(MockHttpServletResponse response) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Gives the RPCManager a transaction whose operations list is empty.
        request.setParameter("_transaction", "{\"operations\":[]}");
        return new RPCManager(null, request, response);
    }

    private static String userSettings() throws Exception {
        return (String) new DSRequest("isc_userSkin", "fetch").setCriteria(Map.of("name", "Stored")).execute().getDataMap().get("userSettings");
    }

    @Test
    void exportsRecordsAndUpdatesDensity() throws Exception {
        assertEquals(Boolean.TRUE, ServletTools.hasUserSkinDS);
        assertEquals("teal", ((Map) SkinUtil.getSkinConfigMap("Stored").get("settings")).get("color"));

        // Exports the stored skin Stored under the new name Shiny. The fontCss path uses the
        // [FONTS] marker, which the export resolves to the font file Skins.layOut writes.
        Map<String, Object> values = new HashMap<>(Map.of("baseSkin", "Base", "name", "Stored", "exportName", "Shiny",
                "content", "$color: teal;", "skinStylesContent", ".Stored { color: teal; }", "asBaseSkin", false,
                "userConfig", Map.of("fontList", List.of("Inter"), "fontCss", "@font-face { src: url([FONTS]Inter/inter.woff2); }")));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new SkinUtil().export(new DSRequest("isc_userSkin", "custom").setValues(values), rpc(response), response);
        assertEquals("attachment; fileName=\"Shiny.zip\"", response.getHeader("content-disposition"));
        Map<String, byte[]> zip = unzip(response.getContentAsByteArray());
        // The stylesheet's .Stored selector comes out renamed to .Shiny.
        assertEquals(".Shiny { color: teal; }", new String(zip.get("Shiny/skin_styles.css")));
        assertEquals("$color: teal;", new String(zip.get("Shiny/template/sass/_userSettings.scss")));
        assertEquals("font bytes", new String(zip.get("Shiny/fonts/Inter/inter.woff2")));
        // The user CSS comes from the stored record's customCSS, which the request values do not
        // carry.
        assertEquals(".mine {}", new String(zip.get("Shiny/template/sass/_userStyles.scss")));
        assertTrue(new String(zip.get("Shiny/load_skin.js")).contains("skins/Shiny/skin_styles.css"));
        assertTrue(new String(zip.get("Shiny/load_skin.js")).contains("fonts: ['Inter']"));
        Map config = (Map) JSTranslater.instance().fromJS(new String(zip.get("Shiny/template/sass/config.json")));
        assertEquals("Shiny", config.get("name"));
        // The color comes from the stored record, teal, not from the base skin's red, and the
        // Stored key now reads Shiny.
        assertEquals(Map.of("color", "teal", "Shiny", 1), config.get("settings"));

        response = new MockHttpServletResponse();
        new SkinUtil().exportAsRecord(new DSRequest("isc_userSkin", "custom").setValues(Map.of("name", "Stored", "exportName", "shiny")),
                rpc(response), response);
        // The record export nests Shiny.skin.zip inside the outer zip under a capitalized folder.
        // The record itself keeps the lower-case exportName and carries no pk.
        Map<String, byte[]> inner = unzip(unzip(response.getContentAsByteArray()).get("Shiny/Shiny.skin.zip"));
        Map record = (Map) JSTranslater.instance().fromJS(new String(inner.get("Shiny.skin.json")));
        assertEquals("shiny", record.get("name"));
        assertNull(record.get("pk"));
        assertTrue(((String) record.get("userSettings")).contains("\"shiny\":1"));

        // updateDensity rewrites the stored record's userSettings, which is read back here through
        // a fresh fetch.
        SkinUtil.updateDensity(new DSRequest("isc_userSkin", "custom").setValues(Map.of("name", "Stored", "density", "compact")));
        assertEquals("compact", ((Map) JSTranslater.instance().fromJS(userSettings())).get("density"));
    }

    @Test
    void skipsExportsWithoutTheUserSkinDataSource() throws Exception {
        ServletTools.hasUserSkinDS = false;
        try {
            MockHttpServletResponse response = new MockHttpServletResponse();
            new SkinUtil().export(new DSRequest("isc_userSkin", "custom").setValues(Map.of("name", "Stored")), rpc(response), response);
            new SkinUtil().exportAsRecord(new DSRequest("isc_userSkin", "custom").setValues(Map.of("name", "Stored")), rpc(response), response);
            // Read before updateDensity, to show that the call leaves the record unchanged.
            String before = userSettings();
            SkinUtil.updateDensity(new DSRequest("isc_userSkin", "custom").setValues(Map.of("name", "Stored", "density", "spacious")));
            // Both exports wrote into the same response, so an empty body shows that neither wrote
            // anything.
            assertEquals(0, response.getContentAsByteArray().length);
            assertEquals(before, userSettings());
        } finally {
            ServletTools.hasUserSkinDS = true;
        }
    }
}
