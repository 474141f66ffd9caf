package com.elneto.storyquest.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;

/**
 * File helpers for the quest-authoring GUI.
 *
 * <p>Paths:
 * <ul>
 *   <li>Config  : {@code <game>/config/storyquest/quests/} — where the GUI saves/loads quest {@code .json} files.</li>
 *   <li>Backups : {@code <game>/config/storyquest/backups/} — copies of the world quest save, auto-pruned to {@link #MAX_BACKUPS}.</li>
 * </ul>
 */
public final class QuestStorage {

    /** Newest backups kept; anything older is deleted after each backup. */
    public static final int MAX_BACKUPS = 20;

    /**
     * Milliseconds make two backups taken in the same second get different names. The stamp is 19
     * characters, so a default export name is 26 characters and passes resolveJson.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private QuestStorage() {}

    // --- Paths --------------------------------------------------------------------------------

    /** {@code <game>/config/storyquest/quests/} — where quest {@code .json} files are saved/loaded. */
    public static Path questsDir() {
        return FMLPaths.CONFIGDIR.get().resolve("storyquest").resolve("quests");
    }

    /** {@code <game>/config/storyquest/backups/} — world quest-save backups. */
    public static Path backupsDir() {
        return FMLPaths.CONFIGDIR.get().resolve("storyquest").resolve("backups");
    }

    /** A default export name: {@code quests-} followed by the current timestamp. */
    public static String defaultExportName() {
        return "quests-" + LocalDateTime.now().format(STAMP);
    }

    /** Resolves a user-typed name to a {@code .json} path inside {@link #questsDir()}. */
    public static Path resolveJson(String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) throw new IllegalArgumentException("File name is empty.");
        // Letters, digits, '_' and '-' only, from 1 to 64 characters, with an optional ".json" in
        // any case. Separators and dots are rejected, so the path cannot leave questsDir; "My
        // Quest" fails.
        if (!n.matches("[A-Za-z0-9_-]{1,64}(?i:\\.json)?")) {
            throw new IllegalArgumentException("Use only letters, digits, '_' and '-' in the file name.");
        }
        // The case-insensitive check keeps "a.JSON" as it is instead of turning it into
        // "a.JSON.json".
        if (!n.toLowerCase(Locale.ROOT).endsWith(".json")) n = n + ".json";
        return questsDir().resolve(n);
    }

    // --- Read / write -------------------------------------------------------------------------

    public static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    public static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        // Overwrites an existing file of the same name.
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }

    // --- Backups ------------------------------------------------------------------------------

    /**
     * Copies the world quest save into {@link #backupsDir()} as a timestamped copy, then prunes
     * the folder to {@link #MAX_BACKUPS}.
     *
     * @return the written backup file, or {@code null} if there is no quest save yet.
     */
    public static Path backup(MinecraftServer server) throws IOException {
        Path source = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("storyquest_quests.dat");
        // Returns null without creating the backups folder.
        if (!Files.exists(source)) return null;

        Path dir = backupsDir();
        Files.createDirectories(dir);
        // Names that already exist get a numeric suffix.
        String base = "storyquest_quests-" + LocalDateTime.now().format(STAMP);
        Path target = dir.resolve(base + ".dat");
        int n = 1;
        while (Files.exists(target)) target = dir.resolve(base + "-" + (n++) + ".dat");

        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        prune();
        return target;
    }

    private static void prune() throws IOException {
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(backupsDir())) {
            s.filter(p -> p.getFileName().toString().endsWith(".dat")).forEach(files::add);
        }
        // Order is by modification time, not by name. Every ".dat" file in the folder counts
        // toward the limit and may be deleted. lastModified returns 0 on error, so such files sort
        // first.
        files.sort(Comparator.comparingLong(p -> p.toFile().lastModified())); // oldest first
        while (files.size() > MAX_BACKUPS) {
            Files.deleteIfExists(files.remove(0));
        }
    }
}
