// Stand-in for NeoForge's Dist: the game with a window (CLIENT) or a server alone.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
