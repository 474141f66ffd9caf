// Stand-in host API: a console that starts a CLIENT game in a game folder (run/ by default), lets Dev join as op and plays it from lines on standard input.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

public final class Console {
    private static final String VERBS = "/<command> | as <player> /<command> | tab /<partial> | join <player> [op] | leave <player> | op <player>"
            + " | deop <player> | tp <player> <x> <y> <z> [dimension] [yaw] | respawn <player> | tick [n] | key <name> | type <text>"
            + " | click <x> <y> | doubleclick <x> <y> | scroll <x> <y> <amount> | frame | settings | save | restart | quit";
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static Game game;
    private static Screen shown;

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info"); // mvn -q sets "error" for its whole JVM
        String folder = args.length > 0 ? args[0] : "run";
        boolean echo = !terminal();
        OUT.println("StoryQuest stand-in game in " + folder + "/, Dev joins as op. One verb a line (help lists them); quit ends.");
        Game.printer = line -> OUT.println(line.length() > 160 ? line.substring(0, 150) + "... (" + line.length() + " chars)" : line);
        game = Game.start(Path.of(folder).toAbsolutePath(), Dist.CLIENT);
        game.join("Dev", true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                OUT.println("> " + line);
            }
            if (line.strip().equals("quit")) {
                break;
            }
            try {
                run(line);
            } catch (IndexOutOfBoundsException e) {
                OUT.println("error: missing argument. Verbs: " + VERBS);
            } catch (RuntimeException e) {
                OUT.println("error: " + e.getMessage());
            }
            Screen screen = game.client().screen();
            if (screen != shown) {
                OUT.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
                shown = screen;
            }
        }
        game.stop();
    }

    private static void run(String line) {
        if (line.startsWith("/")) {
            game.command("Dev", line.strip());
            return;
        }
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).stripLeading();
        switch (w[0]) {
            case "as" -> game.command(w[1], rest.substring(w[1].length()).strip());
            case "tab" -> OUT.println("tab: " + String.join(" ", game.completions("Dev", rest)));
            case "join" -> game.join(w[1], w.length > 2 && w[2].equals("op"));
            case "leave" -> game.leave(w[1]);
            case "op", "deop" -> game.setOp(w[1], w[0].equals("op"));
            case "tp" -> {
                ServerPlayer p = game.player(w[1]);
                String dimension = w.length > 5 ? w[5] : p == null ? "overworld" : p.level().dimension().location().toString();
                float yaw = w.length > 6 ? Float.parseFloat(w[6]) : p == null ? 0 : p.getYRot();
                game.teleport(w[1], num(w[2]), num(w[3]), num(w[4]), dimension, yaw);
            }
            case "respawn" -> game.respawn(w[1]);
            case "tick" -> game.tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "key" -> game.client().pressKey(w[1]);
            case "type" -> game.client().type(rest);
            case "click" -> game.client().click(num(w[1]), num(w[2]));
            case "doubleclick" -> game.client().doubleClick(num(w[1]), num(w[2]));
            case "scroll" -> game.client().scroll(num(w[1]), num(w[2]), num(w[3]));
            case "frame" -> OUT.println(game.client().frame());
            case "settings" -> game.client().openSettings("storyquest");
            case "save" -> game.save();
            case "restart" -> {
                game.restart();
                game.join("Dev", true);
            }
            default -> OUT.println((w[0].equals("help") ? "" : "Unknown verb: " + w[0] + ". ") + "Verbs: " + VERBS);
        }
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** Whether standard input is a terminal (then typed lines are not echoed); isTerminal() exists from Java 22. */
    private static boolean terminal() {
        java.io.Console c = System.console();
        try {
            return c != null && (boolean) java.io.Console.class.getMethod("isTerminal").invoke(c);
        } catch (ReflectiveOperationException e) {
            return c != null;
        }
    }
}
