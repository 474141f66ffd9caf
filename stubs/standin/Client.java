// Stand-in host API: the game client of a CLIENT game; keys, typing, clicks, scrolling and frames, as a player drives them.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

public final class Client {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static final String UNSHIFTED = "`1234567890-=[]\\;',./";
    private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("HOME", GLFW.GLFW_KEY_HOME),
            Map.entry("END", GLFW.GLFW_KEY_END), Map.entry("F1", GLFW.GLFW_KEY_F1));

    private final Minecraft minecraft = new Minecraft();
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
    private double mouseX;
    private double mouseY;

    public Client(Game game) {
        layers.add(Map.entry(VanillaGuiLayers.HOTBAR, (graphics, delta) -> { }));
    }

    /** Loader: the client's mod-bus registrations (key mappings, then HUD layers). */
    public void registerModEvents(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        modBus.post(new RegisterGuiLayersEvent(layers));
    }

    public void localPlayerJoined(ServerPlayer player) {
        ClientLevel level = new ClientLevel(player);
        minecraft.level = level;
        minecraft.player = new LocalPlayer(player, level);
    }

    public void localPlayerLeft() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    /** A key press: to the open screen (keyPressed, then charTyped for a printable key); with none, F1 toggles the HUD and bound key mappings count a click. */
    public void pressKey(int key) {
        pressKey(key, 0);
    }

    /** A key by name: "J", "7", "ESCAPE", "ENTER", "SPACE", "BACKSPACE", "F1", ..., with modifiers as "CTRL+A" or "SHIFT+TAB". */
    public void pressKey(String name) {
        int modifiers = 0;
        String key = name.toUpperCase(Locale.ROOT);
        for (int plus; (plus = key.indexOf('+', 1)) > 0; key = key.substring(plus + 1)) {
            modifiers |= switch (key.substring(0, plus)) {
                case "CTRL", "CONTROL" -> GLFW.GLFW_MOD_CONTROL;
                case "SHIFT" -> GLFW.GLFW_MOD_SHIFT;
                case "ALT" -> GLFW.GLFW_MOD_ALT;
                default -> throw new IllegalArgumentException("Unknown modifier in " + name);
            };
        }
        Integer code = NAMED_KEYS.get(key);
        if (code == null && key.length() == 1 && (Character.isLetterOrDigit(key.charAt(0)) || UNSHIFTED.indexOf(key.charAt(0)) >= 0)) {
            code = (int) key.charAt(0);
        }
        if (code == null) {
            throw new IllegalArgumentException("Unknown key " + name);
        }
        pressKey(code, modifiers);
    }

    public void pressKey(int key, int modifiers) {
        keyDown(key, modifiers);
        char c = charOf(key, modifiers);
        if (c != 0 && (modifiers & GLFW.GLFW_MOD_CONTROL) == 0 && minecraft.screen != null) {
            minecraft.screen.charTyped(c, modifiers);
        }
    }

    /** Types text as key presses with their characters; '\n' presses Enter; other characters arrive as characters only. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                keyDown(GLFW.GLFW_KEY_ENTER, 0);
                continue;
            }
            int shifted = SHIFTED.indexOf(c);
            if (c == ' ') {
                keyDown(GLFW.GLFW_KEY_SPACE, 0);
            } else if (c < 128 && Character.isLetter(c)) {
                keyDown(Character.toUpperCase(c), Character.isUpperCase(c) ? GLFW.GLFW_MOD_SHIFT : 0);
            } else if (c < 128 && Character.isDigit(c) || UNSHIFTED.indexOf(c) >= 0) {
                keyDown(c, 0);
            } else if (shifted >= 0) {
                keyDown(UNSHIFTED.charAt(shifted), GLFW.GLFW_MOD_SHIFT);
            }
            if (minecraft.screen != null) {
                minecraft.screen.charTyped(c, 0);
            }
        }
    }

    private void keyDown(int key, int modifiers) {
        Screen screen = drawn();
        if (screen != null) {
            screen.keyPressed(key, 0, modifiers);
            return;
        }
        if (key == GLFW.GLFW_KEY_F1) {
            minecraft.options.hideGui = !minecraft.options.hideGui;
        }
        for (KeyMapping mapping : minecraft.options.keyMappings) {
            if (mapping.keyCode() == key) {
                mapping.click();
            }
        }
    }

    private static char charOf(int key, int modifiers) {
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z) {
            return (char) (shift ? key : Character.toLowerCase(key));
        }
        if (key == GLFW.GLFW_KEY_SPACE) {
            return ' ';
        }
        int i = key < 128 ? UNSHIFTED.indexOf(key) : -1;
        return i < 0 ? 0 : (shift ? SHIFTED : UNSHIFTED).charAt(i);
    }

    /** A left click at GUI coordinates (480x270). */
    public void click(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (drawn() != null) {
            minecraft.screen.mouseClicked(x, y, 0);
        }
    }

    /** Two clicks in a row at the same place. */
    public void doubleClick(double x, double y) {
        click(x, y);
        click(x, y);
    }

    /** Clicks the middle of the open screen's visible widget with this label (exact, else containing it). */
    public void click(String label) {
        Screen screen = drawn();
        AbstractWidget found = null;
        for (AbstractWidget w : screen == null ? List.<AbstractWidget>of() : screen.children()) {
            String text = w.getMessage().getString();
            if (w.visible && (text.equals(label) || found == null && text.contains(label))) {
                found = w;
                if (text.equals(label)) {
                    break;
                }
            }
        }
        if (found == null) {
            throw new IllegalStateException("No widget \"" + label + "\" on " + (screen == null ? "no screen" : screen.getClass().getSimpleName()));
        }
        click(found.getX() + found.getWidth() / 2.0, found.getY() + found.getHeight() / 2.0);
    }

    /** The mouse wheel at GUI coordinates: positive amount scrolls up. */
    public void scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        if (drawn() != null) {
            minecraft.screen.mouseScrolled(x, y, 0, amount);
        }
    }

    /** The game draws the open screen every frame, so between any two inputs: renders it once, unprinted, and returns it. */
    private Screen drawn() {
        if (minecraft.screen != null) {
            minecraft.screen.render(new GuiGraphics(new Frame(), GUI_WIDTH, GUI_HEIGHT), (int) mouseX, (int) mouseY, 0.0F);
        }
        return minecraft.screen;
    }

    /** The Config button of the game's Mods list: opens the screen made by the mod's registered factory, over the open screen. */
    public void openSettings(String modId) {
        ModContainer container = ModList.get().getModContainerById(modId).orElseThrow();
        minecraft.setScreen(container.getCustomExtension(IConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException(modId + " registers no settings screen")).createScreen(container, minecraft.screen));
    }

    /** Renders one frame: the world stages, the HUD layers in order, then the open screen. */
    public Frame frame() {
        Frame frame = new Frame();
        GuiGraphics graphics = new GuiGraphics(frame, GUI_WIDTH, GUI_HEIGHT);
        if (minecraft.player != null && minecraft.level != null) {
            frame.add(new Frame.Section("world"));
            MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
            buffers.recordInto(frame);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(),
                        minecraft.gameRenderer.getMainCamera(), DeltaTracker.ZERO));
            }
            buffers.endBatch();
            buffers.recordInto(null);
            for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : layers) {
                frame.add(new Frame.Section(layer.getKey().toString()));
                layer.getValue().render(graphics, DeltaTracker.ZERO);
            }
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            frame.add(new Frame.Section("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\""));
            screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        return frame;
    }
}
