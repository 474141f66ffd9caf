// Stand-in for FML's ModContainer: a loaded mod's info, its mod bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final ModInfo info;
    private final IEventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, String version, String displayName) {
        this.info = new ModInfo(modId, version, displayName);
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Only records the config. Unlike FML, nothing in this class tracks the config or loads its
     * file.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, getModId()));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    /** What neoforge.mods.toml says of the mod. */
    public static final class ModInfo {
        private final String modId, version, displayName;

        ModInfo(String modId, String version, String displayName) {
            this.modId = modId;
            this.version = version;
            this.displayName = displayName;
        }

        public String getModId() { return modId; }

        public String getVersion() { return version; }

        public String getDisplayName() { return displayName; }
    }
}
