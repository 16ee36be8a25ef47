package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ServletTools;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

/**
 * Static helpers that read, write, compile and export skins under skinsDir. The directories are
 * read from the global config once, when the class loads, so later config changes are not seen.
 */
public class SkinUtil {

    protected static Config config = Config.getGlobal();
    protected static Logger log = new Logger(SkinUtil.class.getName());

    protected static boolean inDevenv = config.getBoolean("devenv", false);

    protected static String compassCompileCommand = "compass compile ";

    protected static String tmpDir = config.getPath("tmpDir");
    protected static String skinsDir = config.getPath("skinsDir");
    protected static String skinToolsDir = config.getPath("toolsDir") + "/skinTools";
    protected static String fontsDir = config.getPath("isomorphicDir") + "/system/helpers/fonts";

    public static enum SkinType {
        BASE, USER, ON_FILESYSTEM, USER_ON_FILESYSTEM, USER_RECORD_ON_DISK, ALL
    }

    /**
     * A dev theme is one with an _internalSource folder. This switches the template folder and the
     * settings file names used below.
     */
    protected static boolean isDevTheme(String theme) {
        return new File(skinDir(theme) + "/_internalSource").exists();
    }

    protected static String skinTemplateDir(String theme) {
        return skinDir(theme) + (isDevTheme(theme) ? "/_internalSource" : "/template");
    }

    protected static String skinSettingsDir(String theme) {
        return skinTemplateDir(theme) + "/sass";
    }

    protected static String skinDir(String theme) {
        return skinsDir + "/" + theme;
    }

    protected static String skinSettingsFile(String theme) {
        // Example for theme Tahoe: dev gives .../_internalSource/sass/_ThemeTahoe.scss, otherwise
        // .../template/sass/_skinSettings.scss.
        return skinSettingsDir(theme) + "/" + (isDevTheme(theme) ? "_Theme" + theme : "_skinSettings") + ".scss";
    }

    protected static String skinSettingsCustomFile(String theme) {
        return skinSettingsDir(theme) + "/" + (isDevTheme(theme) ? "_Theme" + theme + "_custom" : "_skinStyles") + ".scss";
    }

    protected static String skinSettingsShowcaseFile(String theme) {
        if (isDevTheme(theme)) {
          return skinSettingsDir(theme) + "/_Theme" + theme + "_showcase.scss";
        } else {
            return "Not a Showcase theme.";
        }
    }

    protected static String skinConfigFile(String theme) {
        return skinSettingsDir(theme) + "/config.json";
    }

    protected static String skinCssPropertiesFile(String theme) {
        return skinSettingsDir(theme) + "/_cssProperties.scss";
    }

    protected static String userSettingsFile(String theme) {
        return skinSettingsDir(theme) + "/_userSettings.scss";
    }

    protected static String userFontCssFile(String theme) {
        return skinSettingsDir(theme) + "/_fonts.scss";
    }

    protected static String skinStylesSCSSFile(String theme) {
        return skinSettingsDir(theme) + "/skin_styles.scss";
    }

    protected static String skinStylesCSSFile(String theme) {
        return skinDir(theme) + "/skin_styles.css";
    }

    protected static String loadSkinFile(String theme) {
        return skinDir(theme) + "/" + LOAD_SKIN_JS;
    }

    protected static String variableMetadataFile() {
        return skinToolsDir + "/data/variableMetadata.json";
    }

    protected static String variableGroupMetadataFile() {
        return skinToolsDir + "/data/groupMetadata.json";
    }

    protected static String baseFlatWithCSSVariablesFile() {
        return skinToolsDir + "/data/_baseFlat_cssProps.scss";
    }

    protected static String skinBaseSCSSFile(String theme) {
        return skinSettingsDir(theme) + "/_base.scss";
    }

    protected static String getValidatedTheme(DSRequest req, String fieldName) throws Exception {
        return getValidatedTheme(req, fieldName, SkinType.ALL);
    }

    protected static String getValidatedTheme(DSRequest req, String fieldName, SkinType skinType) throws Exception {
        return getValidatedTheme((String) req.getValues().get(fieldName), skinType);
    }

    /**
     * Throws instead of returning false; the callers below use only the exception and ignore the
     * returned name.
     */
    protected static String getValidatedTheme(String theme, SkinType skinType) throws Exception {
        if (assertValidTheme(theme, skinType)) return theme;
        throw new Exception("Invalid theme name: " + theme);
    }

    protected static boolean assertValidTheme(String theme) throws Exception {
        return assertValidTheme(theme, SkinType.ALL);
    }

    /**
     * A null name, or one holding / or \, throws. ".", ".." and _tmp_ working copies give false.
     * ALL then accepts any other name without touching the disk. The other types check files, and
     * any error while checking is logged and gives false.
     */
    protected static boolean assertValidTheme(String theme, SkinType skinType) throws Exception {
        if (theme == null) {
            throw new Exception("Null theme in assertValidTheme()");
        } else if (theme.contains("/") || theme.contains("\\")) {
            throw new Exception("Invalid theme name: " + theme);
        }
        if (theme.equals(".") || theme.equals("..") || IOUtil.isTmpFileName(theme)) return false;

        if (skinType == SkinType.ALL) return true; // already checked for disallowed characters above

        // USER is only the negation of BASE, so a name with no skin folder at all also counts as
        // USER.
        if (skinType == SkinType.USER) return !assertValidTheme(theme, SkinType.BASE);

        try {
            // check user packaged skins
            if (skinType == SkinType.USER_RECORD_ON_DISK) {
                return isCompactSkin(theme) || isPackedCompactSkin(theme);
            }
            // check to see if a theme of the given name exists and is properly configured on the filesystem.
            // note that we don't require that _userSettings.scss exists, since we don't always need it.  However, if
            // we want to check that it's actually BASE or USER_ON_FILESYSTEM, we do - don't know whether it's empty
            // or not otherwise.
            if (!ISCFile.newInstance(skinConfigFile(theme)).exists()) return false;
            if (!ISCFile.newInstance(skinStylesCSSFile(theme)).exists()) return false;
            // ON_FILESYSTEM needs only config.json and skin_styles.css.
            if (skinType == SkinType.ON_FILESYSTEM) return true;
            ISCFile userSettingsFile = ISCFile.newInstance(userSettingsFile(theme));
            if (!userSettingsFile.exists()) return false;
            // BASE and USER_ON_FILESYSTEM differ only in the size of _userSettings.scss: empty for
            // a base skin, non-empty for a user skin.
            if (skinType == SkinType.BASE) return (userSettingsFile.length() == 0);
            if (skinType == SkinType.USER_ON_FILESYSTEM) return !(userSettingsFile.length() == 0);
        } catch (Exception e) {
            log.error("Unable to determine validity of base theme '" + theme + "'.", e);
            return false;
        }
        return false;
    }

    public static List getThemes(SkinType skinType) throws Exception {
        List themes = new ArrayList();
        for (File file : new File(skinsDir).listFiles()) {
            String theme = file.getName();  // just a folder name
            // A folder name containing a backslash makes assertValidTheme throw, which ends the
            // whole listing rather than skipping that folder.
            if (assertValidTheme(theme, skinType)) themes.add(theme);
        }
        return themes;
    }

    // Compact Skins

    private static ConcurrentMap<String, Map> compactSkinCache = new ConcurrentHashMap<String, Map>();

    /**
     * Results are cached per skin name and never refreshed, so later edits to the .skin.json or
     * .skin.zip are not seen. A null result is not cached, so a missing skin is looked up again on
     * each call.
     */
    public static Map getCompactSkin(String skinName) throws Exception {
        Map cached = compactSkinCache.get(skinName);
        if (cached != null) {
            return cached;
        }
        String skinConfig;
        Map skinConfigObj = null;
        // retrieve skin-JSON from file
        ISCFile f = ISCFile.newInstance(skinDir(skinName) + "/" + skinName + ".skin.json");
        if (!f.exists()) {
            // alternative: retrieve skin-JSON from zipfile
            f = ISCFile.newInstance(skinDir(skinName) + "/" + skinName + ".skin.zip");
            if (f.exists()) {
                skinConfigObj = extractCompactSkin(skinName);
            }
        }
        if (skinConfigObj == null) {
            skinConfig = f.getAsString();
            if ((skinConfig != null) && !"".equals(skinConfig)) {
                // parse with Isomorphic's JSON utils
                JSTranslater jst = JSTranslater.instance();
                skinConfigObj = (Map) jst.fromJS(skinConfig);
            }
        }
        if (skinConfigObj == null) return null;
        // If two threads load the same skin at once, the map stored first wins and both callers
        // get that one.
        Map oldValue = compactSkinCache.putIfAbsent(skinName, skinConfigObj);
        if (oldValue != null) return oldValue;
        return skinConfigObj;
    }

    /**
     * Maps folder name to display name for every folder holding a plain or packed compact skin. A
     * missing skinsDir gives an empty map in a Spring Boot app and throws otherwise.
     */
    public static Map<String, String> getCompactSkinNames() throws Exception {

        Map<String, String> skins = new HashMap<>();

        File baseDir = new File(skinsDir);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            if (Config.isSpringBootApp())
                return new HashMap<>();
            else
                throw new Exception("skinsDir does not exist or is not a directory");
        }
        File[] subDirs = baseDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            // check if the compact skin 'exists' in the subfolder
            for (File subDir : subDirs) {
                String skinName = subDir.getName();
                // an 'existing' compact skin may consist of a JSON *or* a compressed JSON
                if (isCompactSkin(skinName) || isPackedCompactSkin(skinName)) {
                    String displayName = transformCompactSkinDisplayName(skinName);
                    skins.put(skinName, displayName);
                }
            }
        }
        return skins;
    }

    // returns 'true' if the implied folder name yields a compact skin
    // a compact skin consists of at least the following files:
    // the implied 'skinName.skin.json' and, unlike in the 'legacy format', no 'load_skin.js'
    public static boolean isCompactSkin(String skinName) {
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // check for the presence of the implied json
        File configFile = new File(dir, skinName + ".skin.json");
        if (!configFile.exists() || !configFile.isFile()) {
            return false;
        }
        // check for the absence of 'load_skin.js'
        File loadSkinFile = new File(dir, "load_skin.js");
        // Must match LOAD_SKIN_JS, which loadSkinFile and export use for the same file.
        if (loadSkinFile.exists()) {
            return false;
        }
        return true;
    }

    // this method yields 'true' when a compact skin exists as a zip file, pending extraction
    public static boolean isPackedCompactSkin(String skinName) {
        // At most one of isCompactSkin and isPackedCompactSkin is true for a folder, since one
        // needs the .skin.json and the other needs it absent.
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return false;
        }
        // if found, check if an 'compressed' version exists
        File zipFile = new File(dir, skinName + ".skin.zip");
        if (zipFile.exists() && zipFile.isFile()) {
            // 'plain' JSON should not exist yet
            File configFile = new File(dir, skinName + ".skin.json");
            if (!configFile.exists())
                return true;
        }
        return false;
    }

    // this method reads the skin-JSON of a packed compact skin from its zip file
    public static Map extractCompactSkin(String skinName) throws Exception {
        // Returns null when the folder or zip is missing, when a plain .skin.json exists (that one
        // takes precedence), or when the entry is absent or empty. An I/O error is rethrown,
        // wrapped with the zip path.
        File dir = new File(skinsDir, skinName);
        if (!dir.exists() || !dir.isDirectory()) {
            return null; // to be sure the skin really exists
        }
        File zipFile = new File(dir, skinName + ".skin.json");
        if (zipFile.exists()) {
            return null;
        }
        zipFile = new File(dir, skinName + ".skin.zip");
        if (zipFile.exists() && zipFile.isFile()) {
            String skinConfig = null;
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Only an entry named exactly <name>.skin.json at the zip root is read, and
                    // only the first one found. exportAsRecord builds its inner zip this way,
                    // inside a folder of the same capitalized name.
                    if ((skinName + ".skin.json").equals(entry.getName())) {
                        // copy the entry contents to a string
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        // The whole entry is held in memory and decoded as UTF-8.
                        skinConfig = bos.toString(StandardCharsets.UTF_8);
                        break;
                    }
                    zis.closeEntry();
                }
            } catch (IOException e) {
                throw new Exception("Error while reading skin-JSON from zip: " + zipFile, e);
            }
            if ((skinConfig != null) && !"".equals(skinConfig)) {
                JSTranslater jst = JSTranslater.instance();
                Map skinConfigObj = (Map) jst.fromJS(skinConfig);
                return skinConfigObj;
            }
        }
        return null;
    }

    /**
     * Example: my_darkTheme becomes my darkTheme, then my dark Theme, then My Dark Theme. The rest
     * of each word is lowercased, so UI becomes Ui.
     */
    private static String transformCompactSkinDisplayName(String name) {
        String result = name.replace("_", " ");
        result = result.replaceAll("(?<=[a-z])(?=[A-Z])", " ");
        String[] words = result.split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    sb.append(word.substring(1).toLowerCase());
                }
                sb.append(" ");
            }
        }
        return sb.toString().trim();
    }

    // updates the svg-string with the newly given svg-symbols
    // if there is an svg-symbol with the same name, it will be replaced, otherwise it will be appended
    public static String updateSvgSymbols(String svgContent, String newSymbolContent) {
        // Symbols are applied in order against the growing result, so a later new symbol with the
        // same id replaces an earlier one. The id is the first id attribute in the symbol's text.
        String result = svgContent;

        Pattern symbolPattern = Pattern.compile("<symbol[^>]*>.*?</symbol>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher symbolMatcher = symbolPattern.matcher(newSymbolContent);

        Pattern idPattern = Pattern.compile("id=[\"']([^\"']+)[\"']");

        while (symbolMatcher.find()) {
            String singleSymbol = symbolMatcher.group();
            Matcher idMatcher = idPattern.matcher(singleSymbol);

            if (!idMatcher.find()) {
                throw new IllegalArgumentException("Symbol must have an id attribute: " + singleSymbol);
            }
            String symbolId = idMatcher.group(1);

            // Only a symbol whose opening tag carries the id is matched, and only the first such
            // symbol is replaced. The id is quoted, so its characters match literally.
            Pattern existingSymbolPattern = Pattern.compile(
                    "<symbol[^>]*id=[\"']" + Pattern.quote(symbolId) + "[\"'][^>]*>.*?</symbol>",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

            Matcher existingMatcher = existingSymbolPattern.matcher(result);
            // quoteReplacement keeps $ and \ in the new symbol literal. An appended symbol goes
            // before every </svg> in the content; if there is no </svg>, it is dropped.
            if (existingMatcher.find()) {
                // replace existing symbol
                result = existingMatcher.replaceFirst(Matcher.quoteReplacement(singleSymbol));
            } else {
                // add new symbol before closing </svg> tag
                result = result.replace("</svg>", "  " + singleSymbol + "\n</svg>");
            }
        }

        return result;
    }

    public static String getSkinStylesCSS(String theme) throws Exception {
        // The per-file getters and setters share this pattern. Validating as ON_FILESYSTEM throws
        // unless config.json and skin_styles.css exist, and a missing target file gives null
        // rather than an error.
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(skinStylesCSSFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    public static String getSkinSettings(String theme) throws Exception {
        // Order: the dev settings file if present. Otherwise, for a non-dev theme, the
        // theme_variables block of _base.scss. A dev theme without its settings file gives null.
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);

        // skinSettings file exists if the skin the user is looking is a dev skin
        ISCFile f = ISCFile.newInstance(skinSettingsFile(theme));
        if (f.exists()) {
            return f.getAsString();
        }

        // else if we have a base file for this skin
        if (!isDevTheme(theme)) {
            String result = "";
            f = ISCFile.newInstance(skinBaseSCSSFile(theme));
            if (f.exists()) {
                result = f.getAsString();
                int tagStart = result.indexOf("//>theme_variables");
                // A _base.scss that lacks either marker gives null.
                if (tagStart < 0) return null;
                int tagEnd = result.indexOf("//<theme_variables");
                if (tagEnd < 0) return null;
                // 18 is the length of //<theme_variables, so the closing marker is kept. Example:
                // a//>theme_variables X//<theme_variables b yields //>theme_variables
                // X//<theme_variables. If the closing marker comes before the opening one,
                // substring throws.
                tagEnd = tagEnd + 18;
                result = result.substring(tagStart, tagEnd);
                return result;
            }
        }
        return null;
    }

    public static void saveSkinSettings(String theme, String settings) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile.newInstance(skinSettingsFile(theme)).write(settings);
    }

    public static String getSkinSettingsCustom(String theme) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(skinSettingsCustomFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    public static void saveSkinSettingsCustom(String theme, String settings) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile.newInstance(skinSettingsCustomFile(theme)).write(settings);
    }

    public static String getSkinSettingsShowcase(String theme) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(skinSettingsShowcaseFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    public static void saveSkinSettingsShowcase(String theme, String content) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        // Checked here because skinSettingsShowcaseFile yields no file path for a non-dev theme.
        if (!isDevTheme(theme)) throw new Exception("Not a Showcase theme: " + theme);
        ISCFile.newInstance(skinSettingsShowcaseFile(theme)).write(content);
    }

    public static String getSkinConfig(String theme) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(skinConfigFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    // returns the skin-configMap
    public static Map getSkinConfigMap(String theme) throws Exception {

        String skinConfigStr = null;
        ISCFile f = ISCFile.newInstance(skinConfigFile(theme));
        if (f.exists()) {
            skinConfigStr = f.getAsString();
        }
        if (Boolean.TRUE.equals(ServletTools.hasUserSkinDS) && skinConfigStr == null) {
            // retrieve skin-data from the isc_userSkin DataSource
            DataSource userSkinDS = DataSourceManager.get("isc_userSkin");
            if (userSkinDS != null) {
                Map userRecord = new DSRequest("isc_userSkin", "fetch").setCriteria(DataTools.buildMap("name", theme)).execute().getDataMap();
                if (userRecord != null) {
                    skinConfigStr = (String) userRecord.get("userSettings");
                }
            }
        }
        if (skinConfigStr == null) {
            // nothing found so far:
            // 1. there is no file-based skin OR
            // 2. we did not execute the ds fetch because the DS was not available OR
            // 3. there is no ds based skin.
            // try compact skins next.
            if (isCompactSkin(theme)) {
                Map skin = getCompactSkin(theme);
                skinConfigStr = (String) skin.get("userSettings");
            }
            // consider the zipped compact skin
            if (skinConfigStr == null && isPackedCompactSkin(theme)) {
                Map zippedSkin = extractCompactSkin(theme);
                skinConfigStr = (String) zippedSkin.get("userSettings");
            }
        }
        if ((skinConfigStr != null) && !"".equals(skinConfigStr)) {
            // parse with Isomorphic's JSON utils
            JSTranslater jst = JSTranslater.instance();
            return (Map) jst.fromJS(skinConfigStr);
        }
        return null;
    }

    public static void updateSkinConfigFile(String theme, String config) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile.newInstance(skinConfigFile(theme)).write(config);
    }

    public static String getSkinCssProperties(String theme) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(skinCssPropertiesFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    public static void saveSkinCssProperties(String theme, String cssProperties) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile.newInstance(skinCssPropertiesFile(theme)).write(cssProperties);
    }

    public static String getUserSettings(String theme) throws Exception {
        getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
        ISCFile f = ISCFile.newInstance(userSettingsFile(theme));
        if (f.exists()) {
            return f.getAsString();
        } else {
            return null;
        }
    }

    public static void saveUserSettings(String theme, String userSettings) throws Exception {
        // Requires USER_ON_FILESYSTEM, so _userSettings.scss must already exist and be non-empty.
        // A base skin, whose file is empty, cannot be written through this.
        getValidatedTheme(theme, SkinType.USER_ON_FILESYSTEM);
        ISCFile.newInstance(userSettingsFile(theme)).write(userSettings);
    }

    // for developing in SCE, we take necessary steps to prepare the theme for compilation
    public static String updatesForLivePreview(String theme) throws Exception {
        // Overwrites the theme's _base.scss with the skin tools' _baseFlat_cssProps.scss.
        // updatePreview runs this only on its temporary copy. The result is always null.
        FileUtils.copyFile(new File(baseFlatWithCSSVariablesFile()), new File(skinBaseSCSSFile(theme)), false);
        if (isDevTheme(theme)) {
            String path = skinStylesSCSSFile(theme);
            ISCFile f = ISCFile.newInstance(path);
            String content = null;
            if (f.exists()) {
                content = f.getAsString();
            }
            if (content != null) {
                // Points the dev skin's import at the _base.scss just copied in, instead of the
                // shared series file.
                content = content.replace("../../../_internalSource/FlatSeries/sass/_baseFlat.scss", "./_base.scss");
            }
            ISCFile.newInstance(path).write(content);
        }
        return null;
    }

    public void updatePreview(DSRequest req) throws Exception {
        // Compiles a preview from a temporary copy of baseTheme and stores the CSS in the HTTP
        // session. Both names are checked only for allowed characters. livePreview must be
        // present, since a null fails on unboxing.
        Map values = req.getValues();
        String theme = getValidatedTheme(req, "theme"); //the theme we are changing
        String baseTheme = getValidatedTheme(req, "baseTheme"); //might be the same as theme if we are editing an existing theme
        String content = (String) values.get("content");
        Boolean livePreview = (Boolean) values.get("livePreview");

        File src = new File(skinDir(baseTheme));
        // A fresh name per call keeps concurrent previews of the same base skin apart, and the
        // _tmp_ prefix keeps the copy out of theme listings.
        String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
        File dst = null;

        try {
            dst = new File(skinDir(tmpTheme));
            // Clears a leftover from an earlier run so the copy starts from an empty target.
            if (dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
            FileUtils.copyDirectory(src, dst, false);

            if (livePreview) updatesForLivePreview(tmpTheme);
            ISCFile.newInstance(userSettingsFile(tmpTheme)).write(content);
            String skinStylesCSS = compileTheme(tmpTheme);
            // baseTheme is a regex, and every occurrence is replaced, also inside longer words.
            // theme is a replacement string, in which $ and \ are special.
            skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme); // switch theme names

            HttpSession session = req.getHttpServletRequest().getSession(true);
            Map tmpSkinStyles = (Map) session.getAttribute("isc.skinEditor.tmpSkinStyles");
            if (tmpSkinStyles == null) {
                tmpSkinStyles = new HashMap();
                session.setAttribute("isc.skinEditor.tmpSkinStyles", tmpSkinStyles);
            }
            // Keyed by theme, so a newer preview of the same theme replaces the older one in this
            // session.
            tmpSkinStyles.put(theme + "_base", baseTheme);
            tmpSkinStyles.put(theme + "_skinStylesCSS", skinStylesCSS);
        } finally {
            // Runs even when compiling fails, so no temporary skin folder is left behind.
            if (dst != null && dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
        }
    }

    public static String compileTheme(String theme) throws Exception {

        // compass doesn't seem to always be able to overwrite the target file
        // so to handle that scenario, we'll set it to writeable and re-set it to
        // the current setting on completion of the compile.
        File tmpSkinFile = new File(skinStylesCSSFile(theme));
        // Defaults to true when there is no output file yet, so the file compass creates is left
        // writable.
        boolean origWriteableSetting = true;
        if (tmpSkinFile.exists()) {
            origWriteableSetting = tmpSkinFile.canWrite();
            tmpSkinFile.setWritable(true);
        }
        // The template path is wrapped in single quotes for sh -c, so it must not contain a single
        // quote. Standard output is discarded, and the CSS is read back from skin_styles.css
        // below.
        ISCSystem result = ISCSystem.execute(compassCompileCommand + "'" + skinTemplateDir(theme) + "'");
        result.waitFor();
        int exitValue = result.exitValue();
        // A non-zero exit throws with the command and its error output.
        if (exitValue != 0) throw new Exception(result.getFormattedErrorString());
        tmpSkinFile.setWritable(origWriteableSetting);

        return ISCFile.newInstance(skinStylesCSSFile(theme)).getAsString();
    }

    // Compile a new theme instead of editing in place.
    // The base skin's files and directories will be cloned
    // into a tmp dir.  The content file will be written to the
    // tmp dir and compassed.  The results of the compass output will
    // be returned as a string.  Finally, the tmp dir will be deleted.
    public static String compileTheme(String theme, String baseTheme, String allSettings, String skinConfig) throws Exception {

        // theme needs only a valid name. baseTheme must be a base skin, with an empty
        // _userSettings.scss. skinConfig must parse to a map holding a fontCss string, or this
        // fails before compiling.
        getValidatedTheme(theme, SkinType.ALL);
        getValidatedTheme(baseTheme, SkinType.BASE);

        File src = new File(skinDir(baseTheme));
        String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
        File dst = null;
        try {
            dst = new File(skinDir(tmpTheme));
            if (dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
            FileUtils.copyDirectory(src, dst, false);

            ISCFile.newInstance(userSettingsFile(tmpTheme)).write(allSettings);

            // we pull out the fontCss and use that to populate the _fonts.scss file,
            // resolving the custom font path before saving.
            JSTranslater jst = JSTranslater.instance();
            Map skinConfigObj = (Map) jst.fromJS(skinConfig);
            String fontCss = (String) skinConfigObj.get("fontCss");

            // [FONTS] is a placeholder for the shared fonts folder, written as a relative path.
            // Example: url([FONTS]Roboto.woff) becomes
            // url(../../system/helpers/fonts/Roboto.woff).
            fontCss = fontCss.replaceAll("\\[FONTS\\]", "../../system/helpers/fonts/");
            ISCFile.newInstance(userFontCssFile(tmpTheme)).write(fontCss);

            ISCFile loadSkin = ISCFile.newInstance(loadSkinFile(tmpTheme));
            if (!loadSkin.exists()) {
                log.warn("no load_skin.js");
            } else {
                // A null or empty fontList leaves load_skin.js unchanged.
                List fonts = (List) skinConfigObj.get("fontList");
                String fContent = updateSkinFontList(loadSkin.getAsString(), fonts);
                loadSkin.write(fContent);
            }

            String skinStylesCSS = compileTheme(tmpTheme);
            // Same renaming as in updatePreview. The temporary copy is deleted in finally, whether
            // or not compiling succeeds.
            skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme); // switch theme names

            return skinStylesCSS;
        } finally {
            if (dst != null && dst.exists()) {
                FileUtils.deleteDirectory(dst);
            }
        }
    }

    // one set for each thread, so that exports running at once don't share it
    private static ThreadLocal<Set<String>> processedZipEntries = ThreadLocal.withInitial(HashSet::new);

    // Writes string content as a zip entry, replacing references to the theme
    // (and to the base skin) with the export name.
    public static void addZipEntry(ZipOutputStream zos, String fileName, String content, String theme, String exportName, boolean asBaseSkin, String baseSkin) throws Exception {
        // The first entry with a given name wins, and later ones are skipped with a warning. The
        // set is per thread and cleared only by export, so it must be cleared before each zip is
        // built.
        if (processedZipEntries.get().contains(fileName)) {
            log.warn("addZipEntry() : A file named " + fileName + " is already in this zip file - ignoring.");
            return ;
        } else {
            processedZipEntries.get().add(fileName);
        }
        zos.putNextEntry(new ZipEntry(fileName));
        if (content == null) {
            content = "";
        }
        if (theme == null) {
            theme = "";
        }
        // don't allow "theme" to be the empty string - causes a big mess.
        if (theme != "" && theme != exportName) {
            // The comparisons above are by reference. The "" set for a null theme and the "" from
            // the three-argument form are the same interned literal, so both skip this step. theme
            // is a regex matched on word boundaries: with theme MySkin and export name Ocean,
            // MySkin.css becomes Ocean.css but MySkinX stays.
            content = content.replaceAll("\\b" + theme + "\\b", exportName);
        }
        // we also check for instances of the baseSkin in case a user accidentally
        // used the base skin as a variable.  It's sassy behavior, but best we play it nice
        if (baseSkin != null) {
            // Runs after the theme substitution, so base-skin names turned into the theme name
            // here are not renamed again. An empty baseSkin matches only a word boundary, and with
            // an empty theme it inserts nothing.
            content = content.replaceAll("\\b" + baseSkin + "\\b", asBaseSkin ? exportName : theme);
        }

        // copyStreams closes only the input, so zos stays open for closeEntry and later entries.
        IOUtil.copyStreams(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), zos);
        zos.closeEntry();
    }

    // convenience form without theme name substitution
    public static void addZipEntry(ZipOutputStream zos, String fileName, String content) throws Exception {
        addZipEntry(zos, fileName, content, "", "", false, "");
    }

    // Method signature for non string content ("local" images and such)
    public static void addImageZipEntry(ZipOutputStream zos, String fileName, byte[] content) throws Exception {
        // No duplicate check, and the name is not recorded. A repeated name makes putNextEntry
        // throw ZipException.
        zos.putNextEntry(new ZipEntry(fileName));  
        IOUtil.copyStreams(new ByteArrayInputStream(content), zos);
        zos.closeEntry();
    }

    public static void addFileZipEntry(ZipOutputStream zos, String fileName, File srcFile) throws Exception {
        // Same first-wins rule as addZipEntry. The file is copied byte for byte, with no name
        // substitution.
        if (processedZipEntries.get().contains(fileName)) {
            log.warn("addZipFileEntry() : A file named " + fileName + " is already in this zip file - ignoring.");
            return ;
        } else {
            processedZipEntries.get().add(fileName);
        }
        zos.putNextEntry(new ZipEntry(fileName));
        IOUtil.copyStreams(new FileInputStream(srcFile), zos);
        zos.closeEntry();
    }

    public static String getFileAsText(String fileName) throws Exception {
        // A missing file gives the empty string, never null.
        String result = "";
        ISCFile file = ISCFile.newInstance(fileName);
        if (file.exists()) {
            result = file.getAsString();
        }
        return result;
    }

    // for exporting to a standalone record, we encapsulate the export
    // with the very minimum info needed to create the record.

    public void exportAsRecord(DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
        // Without the isc_userSkin DataSource this only logs and returns, leaving the response
        // untouched.
        if (!Boolean.TRUE.equals(ServletTools.hasUserSkinDS)) {
          log.warn("Can't export to a record - the isc_userSkin DataSource is not available");
          return ;
        }

        Map values = req.getValues();
        String theme = (String) values.get("name");
        String exportName = (String) values.get("exportName");
        // exportName must be non-empty. Example: ocean gives fileName Ocean, an outer entry
        // Ocean/Ocean.skin.zip and an inner entry Ocean.skin.json, the layout isPackedCompactSkin
        // looks for.
        String fileName = exportName.substring(0,1).toUpperCase() + exportName.substring(1);
        String zipPath = fileName + "/" + fileName + ".skin.json";

        // just the user settings for this record, with appropriate export name
        Map userRecord = new DSRequest("isc_userSkin", "fetch")
            .setCriteria(DataTools.buildMap("name", theme))
            .execute()
            .getDataMap();
        // A record named theme must exist. Its pk is dropped, and its name is set to the export
        // name before serializing.
        userRecord.remove("pk");
        userRecord.put("name", exportName);

        String userSettingsStr = (String) userRecord.get("userSettings");
        // theme is a regex here, matched on word boundaries.
        userSettingsStr = userSettingsStr.replaceAll("\\b" + theme + "\\b", exportName);
        userRecord.put("userSettings", userSettingsStr);
        String json = JSTranslater.strict().toJS(userRecord);

        // The headers must be set before the first write to the response stream.
        rpc.doCustomResponse();
        response.addHeader("content-disposition", "attachment; " + rpc.encodeParameter("fileName", exportName + ".zip"));
        response.setContentType("application/zip");

        // nested zip, holding just the single file, the skin.json
        // create a temporary ByteArrayOutputStream to hold the inner zip
        ByteArrayOutputStream innerZipStream = new ByteArrayOutputStream();
        ZipOutputStream innerZos = new ZipOutputStream(innerZipStream);

        // add our json file
        innerZos.putNextEntry(new ZipEntry(fileName + ".skin.json"));
        IOUtil.copyStreams(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), innerZos);
        innerZos.closeEntry();
        // The inner zip must be closed, which writes its central directory, before its bytes are
        // taken.
        innerZos.close();

        // nested zip as a byte array
        byte[] innerZipBytes = innerZipStream.toByteArray();

        // create the outer zipStream
        ZipOutputStream outerZos = new ZipOutputStream(response.getOutputStream());

        // add the nested zip file
        outerZos.putNextEntry(new ZipEntry(fileName + "/" + fileName + ".skin.zip"));
        IOUtil.copyStreams(new ByteArrayInputStream(innerZipBytes), outerZos);
        outerZos.closeEntry();

        outerZos.flush();
        // close finishes the outer zip and also closes the response stream.
        outerZos.close();
    }

    public void export(DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
        if (!Boolean.TRUE.equals(ServletTools.hasUserSkinDS)) {
          log.warn("Can't export a skin - the isc_userSkin DataSource is not available");
          return ;
        }
        Map values = req.getValues();
        // Clears this thread's entry names, which remain from any earlier export on the same
        // thread.
        processedZipEntries.get().clear();

        // baseSkin must exist on the filesystem, and name must not be a base skin. Records for
        // both must exist in isc_baseSkin and isc_userSkin. values must hold userConfig with
        // fontCss and a non-null asBaseSkin.
        String baseTheme = getValidatedTheme(req, "baseSkin", SkinType.ON_FILESYSTEM);
        String theme = getValidatedTheme(req , "name", SkinType.USER);
        String exportName = (String) values.get("exportName");
        String content = (String)values.get("content");
        String thumbnail = (String)values.get("thumbnail");
        String skinStylesContent = (String) values.get("skinStylesContent");
        Boolean asBaseSkin = (Boolean) values.get("asBaseSkin");
        Boolean userStylesAdded = false;

        Map baseConfig = (Map) values.get("baseConfig");
        Map userConfig = (Map) values.get("userConfig");

        Map userRecord = new DSRequest("isc_userSkin", "fetch")
            .setCriteria(DataTools.buildMap("name",theme))
            .execute()
            .getDataMap();

        Map baseRecord = new DSRequest("isc_baseSkin", "fetch")
            .setCriteria(DataTools.buildMap("name",baseTheme))
            .execute()
            .getDataMap();

        JSTranslater jst = JSTranslater.instance();

        // Defaults to the theme name, in which case renaming the theme leaves the text as it was.
        if (exportName == null) exportName = theme;

        Map baseConfigObj = (Map) jst.fromJS((String) baseRecord.get("skinConfig"));
        Map baseSettingsMap = (Map) baseConfigObj.get("settings");

        // now do user config
        String userSettingsStr = (String) userRecord.get("userSettings");
        // The theme name is replaced in the raw JSON before parsing, so the parsed settings
        // already carry the export name.
        userSettingsStr = userSettingsStr.replaceAll("\\b" + theme + "\\b", exportName);
        Map userConfigObj = (Map) jst.fromJS(userSettingsStr);
        Map userSettingsMap = (Map) userConfigObj.get("settings");
        userConfigObj.put("name", exportName);

        Map rootProperties = (Map) values.get("rootProperties");

        // base folder is the FlatSeries.
        String fs = File.separator;
        // Support files come from the Flat series template, whatever the base skin is.
        String srcTemplateDir = seriesTemplateDir("Flat") + fs;
        String targetTemplateDir = exportName + "/template/";
        String targetSassDir = exportName + "/template/sass/";
        String targetFontsDir = exportName + "/fonts/";

        rpc.doCustomResponse();
        response.addHeader("content-disposition", "attachment; " + rpc.encodeParameter("fileName", exportName + ".zip"));
        response.setContentType("application/zip");

        ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());

        // the fontCss will contain a full path to the font.
        // for the zip file, we want to assume the fonts dir is parallel
        // to the sass directory.
        // step 1: parse out the full path to get the remainder
        // step 2: use that with the fonts directory to get the real path
        // step 3: add that file to the "fonts" directory of the zip file.

        List<String> fontList = (List) userConfig.get("fontList");
        String fontCss = (String) userConfig.get("fontCss");

        // Define the regular expression pattern to match font paths in url() declarations
        Pattern fontPathPattern = Pattern.compile("\\[FONTS\\][^\"')\\s]+");

        // Use a Matcher to find all matches in the input string
        Matcher matcher = fontPathPattern.matcher(fontCss);

        // Initialize a set to store unique matched paths
        Set<String> fontPaths = new HashSet<>();

        // Loop through the matches and add them to the set
        while (matcher.find()) {
            String matchedPath = matcher.group();
            fontPaths.add(matchedPath); // Add to set (duplicates are automatically removed)
        }

        // only a file inside the fonts folder is exported
        String fontsFolder = new File(fontsDir).getCanonicalPath() + File.separator;
        for (String path : fontPaths) {
            // Strips everything through [FONTS] or helpers/fonts/, plus one optional slash.
            // Example: [FONTS]/Roboto/R.woff2 gives Roboto/R.woff2, stored as
            // <exportName>/fonts/Roboto/R.woff2.
            String remainderPath = path.replaceFirst(".*(?:\\[FONTS\\]|helpers/fonts/)/?", ""); // Extract path after helpers/fonts/
            String realPath = fontsDir + "/" + remainderPath; // Get actual path to the font file
            File fontFile = new File(realPath);
            // The canonical-path test keeps font files that resolve outside the fonts folder, such
            // as through "..", out of the zip. The trailing separator stops a sibling folder like
            // fonts2 from passing the prefix test.
            if (fontFile.exists() && fontFile.isFile() && fontFile.getCanonicalPath().startsWith(fontsFolder)) {
                String zipEntryPath = targetFontsDir + remainderPath;
                // Fonts go in first, so a font file of the same entry name found later in the skin
                // folder is skipped.
                addFileZipEntry(zos, zipEntryPath, fontFile);
            } else {
                log.warn("Font file not found:  {}", fontFile.getAbsolutePath());
            }
        }

        // if this will be a base skin, we don't use custom settings used for building a particular skin
        if (asBaseSkin) {
            // A base-skin export points the config at itself and drops the per-skin sassText and
            // fontCss.
            userConfigObj.put("baseSkin", exportName);
            userConfigObj.remove("sassText");
            userConfigObj.remove("fontCss");

            // settings will have to thrown into the base config file
            for (Iterator<Map.Entry<String, Object>> iterator = userSettingsMap.entrySet().iterator(); iterator.hasNext();) {
                // User settings override base settings with the same key, and the merged base map
                // becomes the exported settings.
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                baseSettingsMap.put(key, value);
            }
            userConfigObj.put("settings", baseSettingsMap);
        }

        // for the "packaged format", we must add in some support files.
        Boolean packageFormat = (Boolean) values.get("packageFormat");
        // Defaults to true outside devenv and false inside it. With the default, the devenv-only
        // support files below are never added.
        if (packageFormat == null) packageFormat = !inDevenv;

        if (packageFormat && inDevenv) {
            addZipEntry(zos, targetTemplateDir + "config.rb", getFileAsText(srcTemplateDir + "config.rb"));
            addZipEntry(zos, targetTemplateDir + "readme.txt", getFileAsText(srcTemplateDir + "readme.txt"));
            addZipEntry(zos, targetTemplateDir + "compile.bat", getFileAsText(srcTemplateDir + "compile.bat"));
            addZipEntry(zos, targetTemplateDir + "compile.sh", getFileAsText(srcTemplateDir + "compile.sh"));
            addZipEntry(zos, targetTemplateDir + "compileSkin.py", getFileAsText(srcTemplateDir + "compileSkin.py"));
            addZipEntry(zos, targetSassDir + "readme.txt", getFileAsText(srcTemplateDir + "sass" + fs + "readme.txt"));
            addZipEntry(zos, targetSassDir + "skin_styles.scss", getFileAsText(srcTemplateDir + "sass" + fs + "skin_styles.scss"));
        }

        String customCSS = (String) userConfigObj.get("customCSS");
        String customSVG = (String) userConfigObj.get("customSVG");

        // Every file under the base skin folder is visited. Directories come back too and are
        // skipped below.
        Iterator<File> i = FileUtils.iterateFilesAndDirs(new File(skinDir(baseTheme)), FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
        while (i.hasNext()) {
            File f = i.next();
            // Skips files with .gz anywhere in the name, .bak files, and CVS and .sass-cache
            // folders with their contents.
            if (f.getName().contains(".gz") || f.getName().equals("CVS")
            || f.getPath().contains("CVS" + fs) || f.getName().equals(".sass-cache")
            || f.getPath().contains(".sass-cache" + fs) || f.getName().endsWith(".bak")
            || f.isDirectory()) {
                // ignore these
                continue;
            } else {

                // Example: skinsDir /s, base skin Tahoe, file /s/Tahoe/images/a.png: substring(2 +
                // 5 + 1) gives /images/a.png, so with export name Ocean the entry is
                // Ocean/images/a.png. This needs the walked paths to start with skinsDir/baseTheme
                // exactly as written.
                String zipFileName = exportName + f.getPath().substring(skinsDir.length() + baseTheme.length() + 1);

                // An entry added earlier, such as a font, wins over the file found here.
                if (processedZipEntries.get().contains(zipFileName)) {
                    log.warn("Exporting " + exportName + ":  ignoring attempt to add a duplicate file to the export zip-file - " + zipFileName + ".");
                    continue ;
                }
                if (f.getName().equals("unsupported_browser.html")) {
                    // copy this one over as is
                    addFileZipEntry(zos, zipFileName, f);
                    continue;
                }
                else if (f.getName().equals("skin_styles.css")) {

                    // The file's own content is never used. The CSS sent in skinStylesContent
                    // replaces it, and without that CSS the file is left out.
                    if (f.getPath().contains("_internalSource") || skinStylesContent == null) {
                        continue;
                    }
                    // For a base-skin export, custom CSS is folded in here; otherwise it goes into
                    // _userStyles.scss.
                    if (asBaseSkin && (customCSS != null && customCSS != "")) {
                        skinStylesContent += "\n\n" + customCSS;
                    }
                    // Rewrites font URLs to the zip's fonts folder, keeping any quote:
                    // url('../../system/helpers/fonts/R.woff') becomes url('fonts/R.woff'). The
                    // lazy match stops at the first /fonts/ on the line.
                    skinStylesContent = skinStylesContent.replaceAll("url\\((['\"]?)(.*?/fonts/)", "url($1fonts/");
                    addZipEntry(zos, zipFileName, skinStylesContent, theme, exportName, asBaseSkin, baseTheme);
                } else if (f.getName().equals("skin_styles_editor.css")) {
                    String edContent = getFileAsText(f.getPath()); // edit this content
                    // Unlike skin_styles.css, the editor CSS always gets the custom CSS.
                    if (customCSS != null && customCSS != "") {
                        edContent += "\n\n" + customCSS;
                    }
                    // if the skin is getting exported as a base skin, the root CSS variable values
                    // are baked into the skin_styles_editor.css file.
                    // Otherwise, for non base skins, leave as is
                    if (asBaseSkin) {
                        // rootProperties must be present for a base-skin export.
                        edContent = replaceCssVariables(edContent, rootProperties);
                    }
                    edContent = edContent.replaceAll("url\\((['\"]?)(.*?(?:\\[FONTS\\]|helpers/fonts)/)", "url($1fonts/");
                    addZipEntry(zos, zipFileName, edContent, theme, exportName, asBaseSkin, baseTheme);
                } else if (f.getName().equals(LOAD_SKIN_JS)) {
                    // this file will be different
                    //load_skin.js, update path reference.  Note references might be different
                    // than file names, so watch out for that
                    if (f.getPath().contains("_internalSource")) continue;
                    ISCFile iscFile = ISCFile.newInstance(f.getPath());
                    String loadSkinContent = iscFile.getAsString();
                    // Unlike addZipEntry, this replaces every occurrence of the base name as a
                    // regex, also inside longer words.
                    loadSkinContent = loadSkinContent.replaceAll(baseTheme, exportName);
                    loadSkinContent = updateSkinFontList(loadSkinContent, fontList);

                    if (asBaseSkin) {
                        // insert the custom JS if the user added any
                        loadSkinContent = injectCustomLoadSkinContent(loadSkinContent, (String) userRecord.get("userSettings"));
                    }
                    if (loadSkinContent != "") {
                        addZipEntry(zos, zipFileName, loadSkinContent, theme, exportName, asBaseSkin, baseTheme);
                    }
                } else if (f.getName().equals("stockIcons.svg")) {
                    // append our custom skin to our stockIcons, or create it new if it does not yet exist
                    String stockIconsContent = null;
                    // content should be the baseSkin or the original skin from which export was derived
                    stockIconsContent = ISCFile.newInstance(f.getPath()).getAsString();
                    // if we have custom Svgs, we must need to add it to the baseStockIcons:
                    if (customSVG != null) {
                        if (stockIconsContent == null) {
                            // A minimal skeleton, so new symbols have a </svg> to go before.
                            stockIconsContent = "<svg xmlns=\"http://www.w3.org/2000/svg\">\n</svg>";
                        }
                        stockIconsContent = updateSvgSymbols(stockIconsContent, customSVG);
                    }

                    addZipEntry(zos, zipFileName, stockIconsContent, theme, exportName, asBaseSkin, baseTheme);
                } else if (f.getPath().contains("fonts/")) {
                    // the fonts will have been added at the top, so we ignore them.  
                    continue;
                } else if (f.getPath().contains("images" + fs)) {
                    // the thumbnail is replaced by the new one if given; other images are copied as is

                    if (f.getName().equals("thumbnail.png") && thumbnail != null && thumbnail.length() > 0) {
                        // thumbnail is a data URL, and the base64 text after the first comma is
                        // decoded. Without a comma, the whole string is decoded.
                        byte[] imagedata = DatatypeConverter.parseBase64Binary(thumbnail.substring(thumbnail.indexOf(",") + 1));
                        // Written directly, bypassing the set of recorded names.
                        zos.putNextEntry(new ZipEntry(zipFileName));
                        IOUtil.copyStreams(new ByteArrayInputStream(imagedata), zos);
                        zos.closeEntry();
                    } else {
                        addFileZipEntry(zos, zipFileName, f);
                    }
                } else { // sass files, etc.

                    // we've got to rename "_Theme{baseName} to _Theme{exportName}

                    if (f.getName().startsWith("_Theme" + baseTheme)) {
                        // Example: base skin Tahoe, export Ocean: _ThemeTahoe_custom.scss is
                        // stored as _ThemeOcean_custom.scss.
                        zipFileName = zipFileName.replace("_Theme" + baseTheme, "_Theme" + exportName);
                    }

                    // these files can be ignored for package format.
                    // Things in _internalSource/template/sass that we don't want
                    if (packageFormat && inDevenv && (f.getPath().contains(fs + "src")
                      || f.getPath().contains(fs + "originalFiles")
                      || f.getName().endsWith("_custom.scss")
                      || f.getName().endsWith("_showcase.scss")
                      || f.getName().equals("skin_styles.scss")
                      || f.getName().equals("skin_styles_editor.scss")
                      || f.getName().equals("showcase_styles.scss")
                      || f.getName().equals("_cssProperties.scss"))) {
                        // Left out of a packaged devenv export. The _custom file's content ends up
                        // inside _base.scss instead.
                        continue;
                    } else if (f.getName().equals("_fonts.scss")) {
                        if (inDevenv && packageFormat) {
                            zipFileName = targetSassDir + f.getName();
                        }
                        // The client's fontCss replaces the file's content, with [FONTS]
                        // placeholders left as they are.
                        addZipEntry(zos, zipFileName, fontCss, theme, exportName, asBaseSkin, baseTheme);
                    } else if (f.getName().equals("config.json")) {
                        if (inDevenv && packageFormat) {
                            zipFileName = targetSassDir + f.getName();
                        }
                        // The renamed, possibly merged, user config replaces config.json.
                        String c = JSTranslater.strict().toJS(userConfigObj);
                        addZipEntry(zos, zipFileName, c, theme, exportName, asBaseSkin, baseTheme);
                    } else if (f.getName().equals("_Theme" + baseTheme + ".scss")) {
                        // Packaged: the Flat series base, with its theme_variables block replaced
                        // by content and the matching _custom.scss appended, becomes
                        // template/sass/_base.scss. Otherwise the file keeps its renamed path and
                        // gets content whole.
                        if (packageFormat) {
                            // the series base file, with the theme variables replaced,
                            // becomes the exported _base.scss

                            String thisContent = getFileAsText(seriesBaseFile("Flat"));
                            thisContent = replaceThemeVariables(thisContent, content);

                            // we add the _Theme_ + theme + _custom.scss as we write
                            // the base file.
                            String customFilePath = f.getPath().replace(baseTheme + ".scss", baseTheme + "_custom.scss");
                            String customFileContent = getFileAsText(customFilePath);
                            thisContent += "\n\n" + customFileContent;
                            String finalFilePath = targetSassDir + "_base.scss";
                            addZipEntry(zos, finalFilePath, thisContent, theme, exportName, asBaseSkin, baseTheme);
                        } else {
                            // !packageFormat
                            addZipEntry(zos, zipFileName, content, theme, exportName, asBaseSkin, baseTheme);
                        }
                    } else if (f.getName().equals("_base.scss") && (!inDevenv || !packageFormat)) {
                        // Skipped for a packaged devenv export, whose _base.scss comes from the
                        // branch above. The entry always lands in template/sass.
                        String thisContent = getFileAsText(f.getPath());
                        if (asBaseSkin) {
                            thisContent = replaceThemeVariables(thisContent, content);
                        }
                        String finalFilePath = targetSassDir + "_base.scss";
                        thisContent = thisContent.replaceAll("url\\((['\"]?)(.*?/fonts/)", "url($1fonts/");
                        addZipEntry(zos, finalFilePath, thisContent, theme, exportName, asBaseSkin, baseTheme);
                    } else if (f.getName().equals("_userSettings.scss")) {
                        if (asBaseSkin) {
                            if (packageFormat) {
                                zipFileName = targetSassDir + f.getName();
                            }
                            // A base skin ships an empty _userSettings.scss, which is what the
                            // BASE check in assertValidTheme expects.
                            addZipEntry(zos, zipFileName, "");
                        } else {
                            if (packageFormat) {
                                zipFileName = targetSassDir + f.getName();
                            }
                            addZipEntry(zos, zipFileName, content, theme, exportName, asBaseSkin, baseTheme);
                        }
                    } else if (f.getName().equals("_userStyles.scss")) {
                        // Recorded so the fallback after the loop does not add a second
                        // _userStyles.scss.
                        userStylesAdded = true;
                        if (asBaseSkin) {
                            if (packageFormat) {
                                zipFileName = targetSassDir + f.getName();
                            }
                            addZipEntry(zos, zipFileName, "");
                        } else {
                            if (packageFormat) {
                                zipFileName = targetSassDir + f.getName();
                            }
                            addZipEntry(zos, zipFileName, customCSS, theme, exportName, asBaseSkin, baseTheme);
                        }
                    } else {
                        // Any other file is left out of a packaged devenv export and otherwise
                        // copied byte for byte, without name substitution.
                        if (inDevenv && packageFormat) {
                            log.warn("skipping file: " + f.getPath());
                            continue;
                        } else {
                            addFileZipEntry(zos, zipFileName, f);
                            continue;
                        }
                    }
                }
            }
        }
        // Ensures a _userStyles.scss in template/sass when the base skin has none.
        if (!userStylesAdded) {
            String zipFileName = targetSassDir + "_userStyles.scss";
            if (asBaseSkin) {
                addZipEntry(zos, zipFileName, "");
            } else {
                addZipEntry(zos, zipFileName, customCSS, theme, exportName, asBaseSkin, baseTheme);
            }
        }
        zos.flush();
        zos.close();
    }

    /**
     * Replaces both markers and everything between them with newVariables. Example:
     * a//>theme_variables X//<theme_variables b with N gives aNb. A block from getSkinSettings
     * includes the markers, so passing it back keeps them. Missing or out-of-order markers leave
     * the content unchanged.
     */
    public static String replaceThemeVariables(String content, String newVariables) {
        String openingToken = "//>theme_variables";
        String closingToken = "//<theme_variables";

        int startIndex = content.indexOf(openingToken);
        int endIndex = content.indexOf(closingToken);

        if (startIndex != -1 && endIndex != -1 && startIndex < endIndex) {
            // Before // variables
            String beforeVariables = content.substring(0, startIndex);

            // After // variables
            String afterVariables = content.substring(endIndex + closingToken.length());

            // Construct the new content
            return beforeVariables + newVariables + afterVariables;
        } else {
            // If tokens not found or in wrong position, return the original content
            return content;
        }
    }

    /**
     * Sets the first declaration of each variable, adding the -- prefix when missing. Example:
     * isc-bg mapped to #fff turns --isc-bg: red; into --isc-bg: #fff;. The colon must follow the
     * name, so --isc-bg-alt is not touched. A variable with no declaration is skipped.
     */
    public static String replaceCssVariables(String cssContent, Map<String, String> variables) {
        String updatedCss = cssContent;

        for (Map.Entry<String, String> entry : variables.entrySet()) {
            String varName = entry.getKey();
            String newValue = entry.getValue();

            if (!varName.startsWith("--")) {
                varName = "--" + varName;
            }

            // Escape the variable name for regex
            String regex = "(" + Pattern.quote(varName) + "\\s*:\\s*)([^;]+)(;)";
            Pattern pattern = Pattern.compile(regex);

            Matcher matcher = pattern.matcher(updatedCss);
            if (matcher.find()) {
                String replacement = matcher.group(1) + newValue + matcher.group(3);
                updatedCss = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
            }
        }

        return updatedCss;
    }

    /**
     * Example: $base_color becomes var(--isc-base_color). The replacement needs no quoting, since
     * the name holds only letters, digits and underscores.
     */
    public static String convertVariableNames(String content) {
        // Pattern to match SCSS variables ($...) that starts with a letter or underscore
        Pattern varPattern = Pattern.compile("\\$[a-zA-Z_][a-zA-Z0-9_]*");
        Matcher matcher = varPattern.matcher(content);

        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // Find each match and replace the "$" symbol with "var(--isc-" and add ")"
            String varName = matcher.group();  // The matched variable name, including the "$" symbol
            String replacement = "var(--isc-" + varName.substring(1) + ")"; // Remove "$" and wrap with var(--isc-)
            matcher.appendReplacement(result, replacement); // Append the replacement in the result
        }
        matcher.appendTail(result); // Append the rest of the content

        return result.toString();
    }

    // convenience method for updating the metadataFile from a remote UI, like SGWT - sending a JSON map of intended properties
    public void updateVariableMetadata(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        // The metadata as sent replaces the whole file.
        String output = JSTranslater.strict().toJS(metadataObj);
        ISCFile.newInstance(variableMetadataFile()).write(output);
    }

    // convenience method for updating the group metadataFile from a remote UI, like SGWT - sending a JSON map of intended properties
    public void updateVariableGroupMetadata(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        String output = JSTranslater.strict().toJS(metadataObj);
        ISCFile.newInstance(variableGroupMetadataFile()).write(output);
    }

    public static List getSeriesList() throws Exception {
        List seriesList = new ArrayList();
        seriesList.add("Flat");
        return seriesList;
    }

    // series files: _base{Series}.scss and _base{Series}_cssProps.scss in the series' sass folder

    protected static String seriesBaseFile(String series) {
        if (series == null) series = "Flat";
        return skinsDir + "/_internalSource/" + series + "Series/sass/_base" + series + ".scss";
    }

    protected static String seriesDynamicBaseFile(String series) {
        return skinsDir + "/_internalSource/" + series + "Series/sass/_base" + series + "_cssProps.scss";
    }

    public static String getSeriesBaseFile(String series) throws Exception {
        ISCFile f = ISCFile.newInstance(seriesBaseFile(series));
        if (f.exists()) return f.getAsString();
        return null;
    }

    public static void saveSeriesBaseFile(String series, String content) throws Exception {
        ISCFile.newInstance(seriesBaseFile(series)).write(content);
    }

    public static String getSeriesDynamicBaseFile(String series) throws Exception {
        ISCFile f = ISCFile.newInstance(seriesDynamicBaseFile(series));
        if (f.exists()) return f.getAsString();
        return null;
    }

    public static void saveSeriesDynamicBaseFile(String series, String content) throws Exception {
        ISCFile.newInstance(seriesDynamicBaseFile(series)).write(content);
    }

    protected static String seriesTemplateDir(String series) {
        if (series == null) series = "Flat";
        return skinsDir + "/_internalSource/" + series + "Series/template";
    }

    protected static String skinDynamicBaseFile(String theme) {
        return skinDynamicBaseFile(theme, "Flat");
    }

    protected static String skinDynamicBaseFile(String theme, String series) {
        if (series == null) series = "Flat";
        // The path always lies in FlatSeries and is named after theme; series does not enter it.
        return skinsDir + "/_internalSource/FlatSeries/sass/_base" + theme + "_cssProps.scss";
    }

    public static String getSkinDynamicBaseFile(String theme, String series) throws Exception {
        ISCFile f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
        if (f.exists()) return f.getAsString();
        return null;
    }

    // beware of overwriting the content with this action, accessible to all users who have access to the IDE
    public static void saveSkinDynamicBaseFile(DSRequest req) throws Exception {
        Map values = req.getValues();
        // theme and series are checked only for allowed characters. A missing file is first
        // created as a copy of the series base file, then overwritten with content.
        String theme = getValidatedTheme(req, "theme");
        String series = (String) values.get("series");
        if (series != null) getValidatedTheme(series, SkinType.ALL);
        String content = (String) values.get("content");

        log.warn(theme + " :: " + series +"\n\n" + content);
        ISCFile f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
        if (!f.exists()) {
            FileUtils.copyFile(new File(seriesBaseFile(series)), new File(skinDynamicBaseFile(theme, series)), false);
            f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
        }
        if (f.exists()) f.write(content);
    }

    // Density
    public static void updateDensity(DSRequest req) throws Exception {
        if (!Boolean.TRUE.equals(ServletTools.hasUserSkinDS)) {
            log.warn("Can't update skin density - the isc_userSkin DataSource is not available");
            return ;
        }
        // Density is stored as a top-level key of the record's userSettings JSON. The record must
        // exist, and only that field is sent in the update.
        Map values = req.getValues();
        String theme = (String) values.get("name");
        String newDensity = (String) values.get("density");

        // Fetch skin record from DS
        Map userRecord = new DSRequest("isc_userSkin", "fetch")
                .setCriteria(DataTools.buildMap("name", theme))
                .execute()
                .getDataMap();

        if (userRecord == null) {
            throw new IllegalStateException("Skin record not found for theme: " + theme);
        }

        // parse userSettings JSON into a Map
        JSTranslater jst = JSTranslater.instance();
        String userSettingsStr = (String) userRecord.get("userSettings");
        Map userSettings = (Map) jst.fromJS(userSettingsStr);

        // update density
        userSettings.put("density", newDensity);

        // serialize back to JSON
        String updatedUserSettings = JSTranslater.strict().toJS(userSettings);
        userRecord.put("userSettings", updatedUserSettings);

        new DSRequest("isc_userSkin", "update")
                .setCriteria(DataTools.buildMap("name", theme))
                .setValues(DataTools.buildMap("userSettings",updatedUserSettings))
                .setOperationId("noScript")
                .execute();
    }

    // skins in the legacy format
    public static ArrayList<String> legacySkins = new ArrayList(Arrays.asList("Enterprise", "EnterpriseBlue", "Graphite", "BlackOps", "Cupertino", "fleet", "Mobile", "SilverWave", "Simplicity", "SmartClient", "standard"));

    public static ArrayList<String> getLegacySkins() {
        // Returns the shared list itself, so a change by one caller is seen by all.
        return legacySkins;
    }

    public static final String LOAD_SKIN_JS = "load_skin.js";

    public void updateRegisteredFonts(DSRequest req) throws Exception {
        Map values = req.getValues();
        Object metadataObj = values.get("metadata");
        String output = JSTranslater.strict().toJS(metadataObj);
        // Overwrites registeredFonts.json in the shared fonts folder with the metadata as sent.
        ISCFile.newInstance(fontsDir + "/registeredFonts.json").write(output);
    }

    public static List getUserSkinFontList(String userSettings) throws Exception {
        JSTranslater jst = JSTranslater.instance();
        Map skinConfigObj = (Map) jst.fromJS(userSettings);
        return (List) skinConfigObj.get("fontList");
    }

    public static String updateSkinFontList(String baseLoadSkin, List fonts) throws Exception {
        String result = "";
        try {
            // most of the contents of load_skin.js will remain the same, just need to replace
            // the array of font objects.  So what we'll do is look for "fonts:" within the content.
            // next, find the next '[' following that, then the next ']' following that, and put
            // new content in between that.  The new content will be the 'name' to each font in the fontList array,
            // so it will match the comma and single-quoted format of the original file.
            // If no fonts are passed, the content is returned unchanged.

            int customFontsOffset = baseLoadSkin.indexOf("fonts:");
            // Example: fonts: ['A', 'B'] with the list [C, D] becomes fonts: ['C', 'D']. Only the
            // first fonts: array is replaced, and a missing fonts: returns the content unchanged.
            if (customFontsOffset < 0) return baseLoadSkin;
            int arrayStart = baseLoadSkin.indexOf("[", customFontsOffset);
            int arrayEnd = baseLoadSkin.indexOf("]", arrayStart);

            result = baseLoadSkin.substring(0, arrayStart + 1);

            // GUARD RAILS
            if (fonts == null || fonts.isEmpty()) {
                log.warn("NO FONTS PASSED");
                return baseLoadSkin;
            }

            // A non-string entry makes join throw, and the catch returns the content unchanged.
            result += "'" + String.join("', '", fonts) + "'";
            result += baseLoadSkin.substring(arrayEnd);

        } catch (Exception e) {
            return baseLoadSkin;
        }

        return result;
    }

    // injectors for file creation (in Skin Editor)
    public static String injectCustomLoadSkinContent(String baseLoadSkin, String userSettings) throws Exception {
        try {

            // this inserts the custom JS before the final block of load_skin.js
            JSTranslater jst = JSTranslater.instance();
            Map skinConfigObj = (Map) jst.fromJS(userSettings);
            String customJS = (String) skinConfigObj.get("customJS");

            int customJSOffset = baseLoadSkin.indexOf("// if CSS is loaded");
            int prevLineStart = baseLoadSkin.lastIndexOf("\n", customJSOffset);
            // Searching back from a newline finds that same newline, so custom JS goes just before
            // the line break that opens the "// if CSS is loaded" line. Without that marker the
            // substring below throws, and the catch returns the content unchanged.
            int finalBlockStart = baseLoadSkin.lastIndexOf("\n", prevLineStart);
            String result = baseLoadSkin.substring(0, finalBlockStart);

            // The text null counts as no custom JS.
            if (customJS != null && !customJS.equals("null") && !customJS.isEmpty()) {
                result += "\n\n    // Custom Skin Editor JS\n\n";
                result += customJS + "\n\n";
            }
            result += baseLoadSkin.substring(finalBlockStart);
            return result;

        } catch (Exception e) {
            log.error("Error injecting JS code into load_skin.js.", e);
            return baseLoadSkin;
        }
    }

    public static String injectCustomCSSContent(String baseContent, String userSettings) throws Exception {
        try {

            // this appends the custom CSS at the end of the given content
            JSTranslater jst = JSTranslater.instance();
            Map skinConfigObj = (Map) jst.fromJS(userSettings);
            String customCSS = (String) skinConfigObj.get("customCSS");
            // The header comment is always appended, even when there is no custom CSS.
            String result = baseContent + "\n\n    /* Custom Skin Editor CSS */ \n\n";

            if (customCSS != null && !customCSS.equals("null")) {
                result += customCSS + "\n\n";
            }
            return result;

        } catch (Exception e) {
            log.error("Error injecting JS code into load_skin.js.", e);
            return baseContent;
        }
    }
}
