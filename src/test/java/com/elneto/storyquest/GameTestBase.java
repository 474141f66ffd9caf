package com.elneto.storyquest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** Starts a stand-in game in a fresh game folder for each test and stops it afterwards. */
public abstract class GameTestBase {
    /**
     * JUnit gives each test its own empty folder, so config and quest files written by one test
     * never reach the next.
     */
    @TempDir
    protected Path gameDir;
    protected Game game;

    /** Starts a game with the integrated server and lets the local player Dev join as op. */
    protected ServerPlayer startWithDev() {
        game = Game.start(gameDir, Dist.CLIENT);
        return game.join("Dev", true);
    }

    @AfterEach
    void stopGame() {
        // game stays null when a test fails before starting one, and the check keeps teardown from
        // adding a NullPointerException on top of that failure.
        if (game != null) {
            game.stop();
        }
    }

    /** Writes a file under the game folder, e.g. "config/storyquest-common.toml". */
    protected Path write(String relative, String text) throws IOException {
        Path file = gameDir.resolve(relative);
        // Quest files sit two folders deep, so the parents must exist before the write.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    /** Writes config/storyquest/quests/name.json holding these quest objects and imports it as Dev. */
    protected void importQuests(String name, String... questObjects) throws IOException {
        write("config/storyquest/quests/" + name + ".json",
                "{\"formatVersion\": 1, \"quests\": [" + String.join(",", questObjects) + "]}");
        // The import command takes the file name without ".json".
        game.command("Dev", "/storyquest import " + name);
    }
}
