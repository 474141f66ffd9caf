/*
 * Shows a dialogue panel that does not pause the game, breaks its text into pages once per layout,
 * and lets the player step through them. init sizes the panel to the window, splits the raw text
 * at each '|', word-wraps each piece to the text width and cuts the wrapped lines into pages of a
 * fixed line count. render then draws only the page at the current index. Clicks outside the
 * widgets, Space, Enter and the Next button all go through advance, which moves one page forward
 * or closes the screen from the last page.
 */
package com.elneto.storyquest.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.elneto.storyquest.client.StoryQuestClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Non-pausing dialogue panel. The {@code |} character in the text splits it into pages; the player
 * advances with Space / Enter or by clicking.
 */
public class DialogueScreen extends Screen
{
    private final String title;
    private final String speaker;
    private final String rawText;
    private final List<List<FormattedCharSequence>> pages = new ArrayList<>();
    /**
     * Index into pages. It stays within 0..pages.size()-1 because init always leaves at least one
     * page and clamps the index, and advance only increments it below the last index.
     */
    private int page;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private Button nextButton;

    public DialogueScreen(String title, String speaker, String text)
    {
        // Null title and speaker become empty strings, so render's isBlank checks skip them
        // instead of failing.
        super(Component.literal(title == null ? "" : title));
        this.title = title == null ? "" : title;
        this.speaker = speaker == null ? "" : speaker;
        this.rawText = text == null ? "" : text;
    }

    @Override
    protected void init()
    {
        // The panel is capped at 400x240 but keeps a 15 px margin on each side; on a 320x200
        // window it becomes 290x170, placed at (15,15).
        this.panelWidth = Math.min(400, this.width - 30);
        this.panelHeight = Math.min(240, this.height - 30);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;

        // init can run again when the window is resized, so pages are rebuilt from rawText instead
        // of being appended.
        this.pages.clear();
        int textWidth = this.panelWidth - 32;
        // Text starts 52 px below the panel top and the button row takes the bottom, leaving
        // panelHeight - 92 px at 11 px per line. A height of 240 gives 148/11 = 13 lines, while a
        // short panel still gets at least 4.
        int linesPerPage = Math.max(4, (this.panelHeight - 92) / 11);
        for (String pageText : this.rawText.split("\\|"))
        {
            String trimmed = pageText.trim();
            // Blank segments, such as those from '||' or a trailing '|', produce no page.
            if (trimmed.isEmpty())
            {
                continue;
            }
            List<FormattedCharSequence> lines = this.font.split(Component.literal(trimmed), textWidth);
            // A piece longer than one page spills into several pages; with 13 lines per page, 30
            // wrapped lines become pages of 13, 13 and 4 lines.
            for (int start = 0; start < lines.size(); start += linesPerPage)
            {
                this.pages.add(new ArrayList<>(lines.subList(start, Math.min(lines.size(), start + linesPerPage))));
            }
        }
        // Empty or all-separator text still yields one placeholder page, so pages.get(page) in
        // render always finds an entry.
        if (this.pages.isEmpty())
        {
            this.pages.add(new ArrayList<>(this.font.split(Component.literal("..."), textWidth)));
        }
        // A resize can reduce the page count; this keeps the reader on the same page if it still
        // exists, otherwise on the last one.
        this.page = Math.min(this.page, this.pages.size() - 1);

        int buttonY = this.panelY + this.panelHeight - 26;
        this.nextButton = this.addRenderableWidget(Button.builder(Component.translatable("storyquest.button.next"), button -> this.advance())
                .bounds(this.panelX + 14, buttonY, 80, 18).build());
        this.addRenderableWidget(Button.builder(Component.translatable("storyquest.button.close"), button -> this.onClose())
                .bounds(this.panelX + this.panelWidth - 94, buttonY, 80, 18).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int accent = StoryQuestClientConfig.accentColor();
        int fill = 0xE8101218;

        graphics.fill(this.panelX - 1, this.panelY - 1, this.panelX + this.panelWidth + 1, this.panelY + this.panelHeight + 1, accent);
        graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, fill);

        int inner = this.panelX + 16;
        if (!this.title.isBlank())
        {
            graphics.drawString(this.font, Component.literal(this.title), inner, this.panelY + 10, 0xFF9AA0B4, false);
        }
        if (!this.speaker.isBlank())
        {
            graphics.drawString(this.font, Component.literal(this.speaker).withStyle(ChatFormatting.BOLD), inner, this.panelY + 26, accent, false);
        }
        graphics.fill(this.panelX + 14, this.panelY + 41, this.panelX + this.panelWidth - 14, this.panelY + 42, accent & 0x00FFFFFF | 0x60000000);
        int cursorY = this.panelY + 52;

        for (FormattedCharSequence line : this.pages.get(this.page))
        {
            graphics.drawString(this.font, line, inner, cursorY, 0xFFE8E8EE, false);
            cursorY += 11;
        }

        if (this.pages.size() > 1)
        {
            String indicator = (this.page + 1) + " / " + this.pages.size();
            int width = this.font.width(indicator);
            graphics.drawString(this.font, indicator, this.panelX + this.panelWidth - 16 - width, this.panelY + this.panelHeight - 36, 0xFF7C8090, false);
        }

        // On the last page the Next button is hidden and only Close remains; a click or key there
        // still reaches advance, which closes the screen.
        this.nextButton.visible = this.page < this.pages.size() - 1;
        for (Renderable renderable : this.renderables)
        {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // Widgets get the click first, so pressing Next or Close does not also trigger a second
        // advance.
        if (super.mouseClicked(mouseX, mouseY, button))
        {
            return true;
        }
        if (button == 0)
        {
            this.advance();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers)
    {
        if (keyCode == InputConstants.KEY_SPACE || keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER)
        {
            this.advance();
            return true;
        }
        // Other keys, including Escape, keep the default Screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void advance()
    {
        if (this.page < this.pages.size() - 1)
        {
            this.page++;
        }
        else
        {
            this.onClose();
        }
    }

    @Override
    public boolean isPauseScreen()
    {
        return false;
    }
}
