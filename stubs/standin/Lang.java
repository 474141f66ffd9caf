// Stand-in for the game's language manager: en_us.json from every assets/<ns>/lang on the classpath.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public final class Lang {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static Map<String, String> table;

    private Lang() {
    }

    public static String translate(String key, Object... args) {
        String pattern = table().get(key);
        if (pattern == null) return key;
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int next = 0, end = 0;
        while (m.find()) {
            out.append(pattern, end, m.start());
            end = m.end();
            if (m.group().equals("%%")) {
                out.append('%');
                continue;
            }
            if (!m.group(2).equals("s")) return pattern;
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (args == null || index < 0 || index >= args.length) return pattern;
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(end)).toString();
    }

    /**
     * Unlike the game's language manager, which puts the chosen language on top of en_us, this
     * table only ever holds en_us.json. The files are read once from the classpath, not from
     * resource packs, so changing the language or packs has no effect here.
     */
    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> loaded = new HashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Lang.class.getClassLoader();
            for (Enumeration<URL> roots = loader.getResources("assets"); roots.hasMoreElements(); ) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("file")) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                        for (Path ns : namespaces) {
                            Path file = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file)) try (InputStream in = Files.newInputStream(file)) { read(in, loaded); }
                        }
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    JarFile jarFile = jar.getJarFile();
                    for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) try (InputStream in = jarFile.getInputStream(entry)) { read(in, loaded); }
                    }
                }
            }
        } catch (Exception e) {
            com.mojang.logging.LogUtils.getLogger().error("Could not load language files", e);
        }
        return table = loaded;
    }

    private static void read(InputStream in, Map<String, String> into) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) into.put(e.getKey(), e.getValue().getAsString());
        }
    }
}
