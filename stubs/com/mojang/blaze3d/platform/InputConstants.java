// Stand-in for the input constants: GLFW key codes by the game's names.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;

    public enum Type { KEYSYM }
}
