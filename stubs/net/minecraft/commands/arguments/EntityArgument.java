// Stand-in for EntityArgument.players(): a player name or the selectors @s, @p, @a.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    // Either a player name, or a selector kind ('s', 'p' or 'a').
    public record Selector(String name, char kind) {
        List<ServerPlayer> find(CommandSourceStack source) {
            if (name != null) {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
                return player == null ? List.of() : List.of(player);
            }
            List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
            ServerPlayer self = source.getPlayer();
            return switch (kind) {
                case 'a' -> List.copyOf(all);
                case 's' -> self == null ? List.of() : List.of(self);
                default -> {
                    // console: measured from the world origin (the game uses the world spawn)
                    Vec3 from = self != null ? self.position() : new Vec3(0, 0, 0);
                    yield all.stream().min(Comparator.comparingDouble(p -> p.position().distanceTo(from))).map(List::of).orElse(List.of());
                }
            };
        }
    }

    private EntityArgument() {
    }

    public static EntityArgument players() { return new EntityArgument(); }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw new CommandSyntaxException("Missing selector type", reader);
            char kind = reader.read();
            // Only @s, @p and @a parse, with no bracketed options; the game also accepts @e, @r
            // and options like @a[limit=1], and refuses selectors for sources below permission
            // level 2.
            if ("spa".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader);
            }
            return new Selector(null, kind);
        }
        // A UUID is read as a name, and its 36 characters fail the length check; the game accepts
        // UUIDs.
        String name = reader.readString();
        if (name.isEmpty() || name.length() > 16) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader);
        }
        return new Selector(name, ' ');
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Selectors are offered to every source; the game offers them only with permission level
        // 2.
        List<String> names = new ArrayList<>(List.of("@a", "@p", "@s"));
        if (context.getSource() instanceof CommandSourceStack source) {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) names.add(player.getScoreboardName());
        }
        return SharedSuggestionProvider.suggest(names, builder);
    }
}
