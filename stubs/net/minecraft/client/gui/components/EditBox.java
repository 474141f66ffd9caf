// Stand-in for a one-line text field: max length, value, responder on each change, hint, typing, cursor keys, Backspace/Delete, Ctrl+A.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int selection;
    private int displayPos;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length());
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private void insertText(String text) {
        int start = Math.min(cursor, selection);
        int end = Math.max(cursor, selection);
        String insert = filter(text, false);
        int room = maxLength - value.length() + (end - start);
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        value = value.substring(0, start) + insert + value.substring(end);
        moveCursorTo(start + insert.length());
        changed();
    }

    private void delete(int direction) {
        if (cursor != selection) {
            insertText("");
            return;
        }
        int other = Math.max(0, Math.min(value.length(), cursor + direction));
        if (other != cursor) {
            int start = Math.min(cursor, other);
            value = value.substring(0, start) + value.substring(Math.max(cursor, other));
            moveCursorTo(start);
            changed();
        }
    }

    private void moveCursorTo(int position) {
        cursor = selection = Math.max(0, Math.min(value.length(), position));
        displayPos = Math.min(displayPos, Math.min(cursor, value.length()));
        while (font.width(value.substring(displayPos, cursor)) > width - 8) {
            displayPos++;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The game also refuses keys while the box is not editable; this stub has no editable
        // flag.
        if (!visible || !isFocused()) {
            return false;
        }
        // Ctrl+A is the only shortcut here: Ctrl+C, Ctrl+V and Ctrl+X fall through to false, Shift
        // never extends the selection, and Ctrl never moves by word as it does in the game.
        if (keyCode == GLFW.GLFW_KEY_A && modifiers == GLFW.GLFW_MOD_CONTROL) {
            cursor = value.length();
            selection = 0;
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> delete(-1);
            case GLFW.GLFW_KEY_DELETE -> delete(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length());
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

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - (getX() + 4);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), width - 8);
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean showHint = value.isEmpty() && hint != null && !isFocused();
        graphics.recordWidget("editbox", showHint ? hint.getString() : value, getX(), getY(), width, height,
                active, isFocused(), showHint);
    }
}
