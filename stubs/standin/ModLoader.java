// Stand-in host API: loads the mods as FML does (neoforge.mods.toml, @Mod and @EventBusSubscriber classes, mod bus events, configs).
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final byte[] MOD = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    private ModLoader() {
    }

    /** Loads every mod found on the classpath for that dist; client is null on a dedicated server. */
    public static List<ModContainer> load(Dist dist, Client client) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<ModContainer> containers = new ArrayList<>();
        Map<String, byte[]> classes = new TreeMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mods = new TomlParser().parse(reader).getOrElse("mods", List.of());
                    for (Config mod : mods) {
                        String id = mod.get("modId");
                        ModContainer container = new ModContainer(id, mod.getOrElse("version", "1"), mod.getOrElse("displayName", id));
                        ModList.get().add(container);
                        containers.add(container);
                    }
                }
                scan(url, classes);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the mods on the classpath", e);
        }
        if (containers.isEmpty()) {
            throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
        }
        // Annotations are read from copies in a throwaway loader, so that classes of the other dist are never loaded.
        var peek = new ClassLoader(loader) {
            Class<?> define(String name, byte[] bytes) {
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        List<Class<?>> candidates = new ArrayList<>();
        classes.forEach((name, bytes) -> {
            try {
                candidates.add(peek.define(name, bytes));
            } catch (LinkageError e) {
                LOGGER.debug("Skipping {}: {}", name, e.toString());
            }
        });
        for (ModContainer container : containers) {
            for (Class<?> type : candidates) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId()) && Arrays.asList(mod.dist()).contains(dist)) {
                    construct(real(type, loader), container, dist);
                }
            }
            for (Class<?> type : candidates) {
                EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(container.getModId()))
                        && Arrays.asList(sub.value()).contains(dist)) {
                    // Each matching subscriber is registered on the game bus alone, unlike FML,
                    // which sends mod bus listeners to the mod's own bus.
                    NeoForge.EVENT_BUS.register(real(type, loader));
                }
            }
            LOGGER.info("Loaded mod {} {}", container.getModId(), container.getModInfo().getVersion());
        }
        for (ModContainer container : containers) {
            // Payload registration is the only mod bus event fired here, whereas FML also fires
            // registry and setup events on that bus.
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
            if (client != null) {
                client.registerModEvents(container.getEventBus());
            }
        }
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
            }
        }
        return containers;
    }

    private static Class<?> real(Class<?> peeked, ClassLoader loader) {
        try {
            return Class.forName(peeked.getName(), false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(param -> {
            if (param == IEventBus.class) return container.getEventBus();
            if (param == ModContainer.class) return container;
            if (param == Dist.class) return dist;
            throw new IllegalStateException("Unsupported @Mod constructor argument " + param + " in " + type);
        }).toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct mod class " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod class " + type.getName(), e);
        }
    }

    /** Adds the classes under the mod's root (the classes folder holding the mods.toml) that carry @Mod or @EventBusSubscriber. */
    private static void scan(URL modsToml, Map<String, byte[]> classes) throws IOException, URISyntaxException {
        // Only mods in a classes folder are scanned, so a mods.toml inside a jar adds its
        // container but no classes, unlike FML, which scans jars too.
        if ("file".equals(modsToml.getProtocol())) {
            Path root = Path.of(modsToml.toURI()).getParent().getParent();
            List<Path> files;
            try (Stream<Path> walk = Files.walk(root)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : files) {
                byte[] bytes = Files.readAllBytes(file);
                if (annotated(bytes)) {
                    classes.put(className(root.relativize(file).toString().replace(java.io.File.separatorChar, '/')), bytes);
                }
            }
        }
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean annotated(byte[] bytes) {
        return indexOf(bytes, MOD) >= 0 || indexOf(bytes, SUBSCRIBER) >= 0;
    }

    private static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
