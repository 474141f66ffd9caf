// Stand-in for the key conflict contexts: IN_GAME keys act only with no screen open.
package net.neoforged.neoforge.client.settings;

/**
 * NeoForge also has UNIVERSAL and GUI.
 */
public enum KeyConflictContext { IN_GAME }
