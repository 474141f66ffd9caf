// Stand-in for Brigadier's CommandContext: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Brigadier collects arguments in a CommandContextBuilder and builds an immutable context. This
 * stub context is filled in directly by putArgument and setCommand, and copy gives each branch its
 * own argument map.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;

    public CommandContext(S source) {
        this(source, new LinkedHashMap<>(), null);
    }

    private CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public void putArgument(String name, Object value) { arguments.put(name, value); }
    public CommandContext<S> copy() { return new CommandContext<>(source, new LinkedHashMap<>(arguments), command); }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
