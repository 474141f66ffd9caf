// Stand-in for net.minecraft.core.HolderLookup: registry access handed to saved data (empty here).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {
        };
    }
}
