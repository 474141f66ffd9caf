// Stand-in for a multi-line text area: character limit, value, value listener, typing, Enter for a new line, Backspace/Delete, Ctrl+A.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private int selection;
    private Consumer<String> valueListener = value -> { };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int characterLimit) {
        if (characterLimit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.characterLimit = characterLimit;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = selection = value.length();
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    private void insertText(String text) {
        int start = Math.min(cursor, selection);
        int end = Math.max(cursor, selection);
        String insert = filter(text, true);
        int room = characterLimit - value.length() + (end - start);
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        value = value.substring(0, start) + insert + value.substring(end);
        cursor = selection = start + insert.length();
        valueListener.accept(value);
    }

    private void delete(int direction) {
        if (cursor == selection) {
            selection = Math.max(0, Math.min(value.length(), cursor + direction));
        }
        if (cursor != selection) {
            insertText("");
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_A && modifiers == GLFW.GLFW_MOD_CONTROL) {
            cursor = value.length();
            selection = 0;
            return true;
        }
        // Only these keys act here; the game's text area also handles Up, Down, Home, End and page
        // keys, extends the selection with Shift, and supports copy, cut and paste.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insertText("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> cursor = selection = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = selection = Math.min(value.length(), cursor + 1);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !allowedChar(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    /** A click puts the cursor at the end of the text (the game places it at the clicked character). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        cursor = selection = value.length();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean showHint = value.isEmpty() && !isFocused();
        graphics.recordWidget("multiline", showHint ? placeholder.getString() : value, getX(), getY(), width, height,
                active, isFocused(), showHint);
    }
}
