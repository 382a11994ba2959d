// Stand-in for Minecraft's net.minecraft.locale.Language: en_us translations read from the loaded mods' lang files.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private Language() {
    }

    /** Host: reads assets/NAMESPACE/lang/en_us.json from the class path, if present. */
    public static void loadNamespace(String namespace) {
        try (InputStream input = ClassLoader.getSystemResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (input == null) {
                return;
            }
            Matcher matcher = ENTRY.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) {
                TRANSLATIONS.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read the " + namespace + " lang file", exception);
        }
    }

    public static String getOrDefault(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }

    /**
     * Only drops the backslash, so \n gives n, unlike Minecraft's JSON reader, which decodes
     * escapes.
     */
    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }
}
