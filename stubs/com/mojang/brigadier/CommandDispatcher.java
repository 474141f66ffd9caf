// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs lines, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    private record Parse<S>(CommandContext<S> context, StringReader reader, List<CommandSyntaxException> errors) { }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs only the single command the parse reached; Brigadier's redirects, forks and result
     * consumers have no counterpart in this stub.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new CommandContext<>(source));
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.errors().size() == 1) throw parse.errors().get(0);
            throw new CommandSyntaxException(reader.getCursor() == 0
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", reader);
        }
        Command<S> command = parse.context().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader);
        return command.run(parse.context());
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        List<CommandSyntaxException> errors = new ArrayList<>();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> branch = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, branch);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            Parse<S> parse;
            if (reader.canRead(2)) {
                reader.skip();
                parse = parseNodes(child, reader, branch);
            } else {
                parse = new Parse<>(branch, reader, List.of());
            }
            if (best == null || better(parse, best)) best = parse;
        }
        return best != null ? best : new Parse<>(context, original, errors);
    }

    private static boolean better(Parse<?> a, Parse<?> b) {
        if (a.reader().canRead() != b.reader().canRead()) return !a.reader().canRead();
        return a.errors().isEmpty() && !b.errors().isEmpty();
    }

    // The tab completions of a partial line: what the last token could become, sorted.
    public List<String> getCompletions(String input, S source) {
        // Brigadier's dispatcher has no call that takes a raw line and returns plain texts: it
        // completes a parse result into a future of Suggestions with ranges. Here the texts are
        // merged, sorted case-insensitively and deduplicated.
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        complete(root, new StringReader(input), new CommandContext<>(source), out);
        return new ArrayList<>(out);
    }

    private void complete(CommandNode<S> node, StringReader reader, CommandContext<S> context, Set<String> out) {
        List<CommandNode<S>> relevant = node.getRelevantNodes(reader);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            StringReader after = new StringReader(reader);
            CommandContext<S> branch = context.copy();
            boolean parsed;
            try {
                child.parse(after, branch);
                parsed = after.canRead() && after.peek() == ' ';
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            try {
                if (!parsed) {
                    out.addAll(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), reader.getCursor())).join().getList());
                } else if (relevant.contains(child)) {
                    after.skip();
                    complete(child, after, branch, out);
                }
            } catch (CommandSyntaxException ignored) {
                // a provider that cannot suggest here suggests nothing
            }
        }
    }
}
