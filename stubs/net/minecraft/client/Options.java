// Stand-in for the client options: the F1 hide-GUI flag and the registered key mappings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
