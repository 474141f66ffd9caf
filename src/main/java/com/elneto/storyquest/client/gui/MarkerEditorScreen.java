/*
 * Edits the marker fields of an objective through a working objective, draft, and writes them into
 * target only when OK succeeds. The visibility and beam toggles and the icon cycler change draft
 * immediately. The text and hex colour live in edit boxes that confirm reads, validates and stores
 * into draft before calling target.copyMarkerFrom(draft). Layout positions, label entries and
 * colour swatches are computed in init and kept in fields that render and mouseClicked read back.
 * OK, Cancel and Escape all return to the parent screen, but only OK touches target; an invalid
 * colour keeps the editor open and shows an error in the title row.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.quest.Objective;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-game editor for the marker attached to an objective: which icon to draw, its text, its
 * colour (hex field plus a few presets) and whether it is visible / has a beam. Pressing OK
 * writes the copy back into the live objective.
 */
public class MarkerEditorScreen extends Screen
{
    /** Preset marker colours offered as clickable swatches. */
    private static final int[] PRESETS = {0xFFC94A, 0x7CD992, 0x6FA8FF, 0xFF6B6B, 0xC08CFF, 0xFFFFFF};

    /**
     * Static text that render draws at a position fixed in init; the list is rebuilt on each init.
     */
    private record Label(int x, int y, Component text)
    {
    }

    private final Screen parent;
    private final Objective target;
    /**
     * Working objective edited by the controls; its marker values seed the widgets and are copied
     * into target on OK.
     */
    private final Objective draft;
    private final List<Label> labels = new ArrayList<>();
    /**
     * Each entry is {x, y, rgb} for one 14x14 swatch; render draws these squares and mouseClicked
     * hit-tests the same ones.
     */
    private final List<int[]> swatches = new ArrayList<>();

    /**
     * Set when OK is pressed with an unparsable colour, and drawn right-aligned in the title bar.
     */
    private Component error;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentBottom;
    private int previewX;
    private int previewY;

    private EditBox textBox;
    private EditBox colorBox;

    public MarkerEditorScreen(Screen parent, Objective target, Objective draft)
    {
        super(Component.translatable("storyquest.marker.title"));
        this.parent = parent;
        this.target = target;
        this.draft = draft;
    }

    @Override
    protected void init()
    {
        // The panel is at most 420x214, with an 8 px margin on each side of the window.
        this.panelWidth = Math.min(420, this.width - 16);
        this.panelHeight = Math.min(214, this.height - 16);
        this.panelX = (this.width - this.panelWidth) / 2;
        this.panelY = (this.height - this.panelHeight) / 2;
        this.contentX = this.panelX + 16;
        this.contentY = this.panelY + 38;
        this.contentWidth = this.panelWidth - 32;
        // Lower edge of the content area, above the OK / Cancel row.
        this.contentBottom = this.panelY + this.panelHeight - 26;

        // init runs again after a window resize, so the derived lists and box references are reset
        // before the widgets are created again.
        this.labels.clear();
        this.swatches.clear();
        this.textBox = null;
        this.colorBox = null;
        int y = this.contentY;

        // Visibility toggles share one row of two half-width buttons.
        int flagWidth = (this.contentWidth - 6) / 2;
        // Each toggle flips the draft field at once; only OK carries the change over to target.
        this.addFlagButton(this.contentX, y, flagWidth, "storyquest.marker.show", () -> this.draft.markerVisible, () -> this.draft.markerVisible = !this.draft.markerVisible);
        this.addFlagButton(this.contentX + flagWidth + 6, y, flagWidth, "storyquest.marker.beam", () -> this.draft.markerBeam, () -> this.draft.markerBeam = !this.draft.markerBeam);
        y += 24;

        this.labels.add(new Label(this.contentX, y + 5, Component.translatable("storyquest.marker.text")));
        // The boxes start 96 px right of the row label; 64 matches the cap that confirm applies to
        // markerText.
        this.textBox = this.addEditBox(this.contentX + 96, y, this.contentWidth - 96, this.draft.markerText, 64);
        this.textBox.setHint(Component.translatable("storyquest.marker.text_hint"));
        y += 24;

        this.labels.add(new Label(this.contentX, y + 5, Component.translatable("storyquest.marker.color")));
        // Seven characters fit '#' plus six hex digits, the form that formatColor writes.
        this.colorBox = this.addEditBox(this.contentX + 96, y, 70, formatColor(this.draft.markerColor), 7);
        int swatchX = this.contentX + 96 + 70 + 8;
        // Fit as many preset swatches as the row actually has room for, so the last one can never
        // run off the right edge of a narrow panel.
        int available = this.contentX + this.contentWidth - swatchX;
        // Swatches step 18 px (a 14 px square plus a 4 px gap) and the last one needs no gap,
        // hence the +4. With contentWidth 388 the row has 388 - 174 = 214 px, giving 218/18 = 12,
        // capped to 6 presets; a 78 px row gives 82/18 = 4.
        int swatchCount = Math.max(0, Math.min(PRESETS.length, (available + 4) / 18));
        for (int i = 0; i < swatchCount; i++)
        {
            this.swatches.add(new int[]{swatchX, y + 2, PRESETS[i]});
            swatchX += 18;
        }
        y += 24;

        this.labels.add(new Label(this.contentX, y + 5, Component.translatable("storyquest.marker.icon")));
        // Each click replaces the icon with the value from next() and relabels the button; the
        // preview beside it is drawn from draft at previewX/previewY.
        this.addRenderableWidget(Button.builder(Component.translatable(this.draft.markerIcon.translationKey()), button ->
        {
            this.draft.markerIcon = this.draft.markerIcon.next();
            button.setMessage(Component.translatable(this.draft.markerIcon.translationKey()));
        }).bounds(this.contentX + 96, y, 120, 18).build());
        this.previewX = this.contentX + 96 + 126;
        this.previewY = y + 1;
        y += 24;

        // The hint only fits when the panel is tall enough; otherwise it would sit on the buttons.
        if (y + 10 < this.contentBottom)
        {
            // After four 24 px rows, y is contentY + 96 = panelY + 134, so the hint appears only
            // when panelHeight exceeds 170 px.
            this.labels.add(new Label(this.contentX, y, Component.translatable("storyquest.marker.hint")));
        }

        // Same y as contentBottom, so the OK and Cancel row lies just below the content area.
        int bottom = this.panelY + this.panelHeight - 26;
        this.addRenderableWidget(Button.builder(Component.translatable("storyquest.button.ok"), button -> this.confirm())
                .bounds(this.panelX + this.panelWidth - 16 - 70, bottom, 70, 18).build());
        // Cancel sits 80 px left of OK but is 76 px wide, leaving a 4 px gap between them.
        this.addRenderableWidget(Button.builder(Component.translatable("storyquest.button.cancel"), button -> this.cancel())
                .bounds(this.panelX + this.panelWidth - 16 - 70 - 80, bottom, 76, 18).build());
    }

    private void addFlagButton(int x, int y, int width, String key, BooleanSupplier getter, Runnable toggler)
    {
        Button button = Button.builder(flagLabel(key, getter.getAsBoolean()), btn ->
        {
            toggler.run();
            btn.setMessage(flagLabel(key, getter.getAsBoolean()));
        }).bounds(x, y, width, 18).build();
        this.addRenderableWidget(button);
    }

    private static Component flagLabel(String key, boolean value)
    {
        return Component.literal(value ? "[✔] " : "[  ] ").append(Component.translatable(key));
    }

    private EditBox addEditBox(int x, int y, int width, String value, int maxLength)
    {
        EditBox box = new EditBox(this.font, x, y, width, 18, Component.empty());
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        this.addRenderableWidget(box);
        return box;
    }

    private void confirm()
    {
        // A missing box counts as invalid; on failure nothing in draft or target changes and the
        // screen stays open.
        Integer color = parseColor(this.colorBox == null ? null : this.colorBox.getValue());
        if (color == null)
        {
            this.error = Component.translatable("storyquest.marker.invalid_color");
            return;
        }
        this.draft.markerColor = color;
        // The text is trimmed before the 64-character cap, so surrounding spaces do not use up the
        // limit.
        this.draft.markerText = this.textBox == null ? "" : this.textBox.getValue().trim();
        if (this.draft.markerText.length() > 64)
        {
            this.draft.markerText = this.draft.markerText.substring(0, 64);
        }
        // Only here do the edits reach the live objective; cancel and onClose skip this step.
        this.target.copyMarkerFrom(this.draft);
        if (this.minecraft != null)
        {
            this.minecraft.setScreen(this.parent);
        }
    }

    private void cancel()
    {
        if (this.minecraft != null)
        {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void onClose()
    {
        // Escape and other close requests act like Cancel and leave target unchanged.
        this.cancel();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // Swatches are checked before the widgets. A hit only fills the colour box with the
        // preset, which takes effect when OK is pressed.
        for (int[] swatch : this.swatches)
        {
            if (mouseX >= swatch[0] && mouseX < swatch[0] + 14 && mouseY >= swatch[1] && mouseY < swatch[1] + 14)
            {
                if (this.colorBox != null)
                {
                    this.colorBox.setValue(formatColor(swatch[2]));
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int accent = StoryQuestClientConfig.accentColor();
        graphics.fill(this.panelX - 1, this.panelY - 1, this.panelX + this.panelWidth + 1, this.panelY + this.panelHeight + 1, accent);
        // The configured panel colour is drawn with its alpha replaced by 0xF0, so the panel stays
        // nearly opaque whatever the config holds.
        graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + this.panelHeight, (StoryQuestClientConfig.panelColor() & 0x00FFFFFF) | 0xF0000000);
        graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + 30, 0x30FFFFFF);
        graphics.fill(this.panelX, this.panelY + 30, this.panelX + this.panelWidth, this.panelY + 31, accent);

        graphics.drawString(this.font, Component.translatable("storyquest.marker.title"), this.contentX, this.panelY + 9, accent, true);
        if (this.error != null)
        {
            graphics.drawString(this.font, this.error, this.contentX + this.contentWidth - this.font.width(this.error), this.panelY + 9, 0xFFFF6B6B, false);
        }

        for (Label label : this.labels)
        {
            graphics.drawString(this.font, label.text(), label.x(), label.y(), 0xFFA8ADBC, false);
        }

        // Framed colour swatches plus a live preview of the icon in the entered colour.
        int preview = previewColor();
        for (int[] swatch : this.swatches)
        {
            graphics.fill(swatch[0] - 1, swatch[1] - 1, swatch[0] + 15, swatch[1] + 15, 0xFF3A3D48);
            // Presets carry no alpha, so 0xFF000000 is OR-ed in to draw them opaque.
            graphics.fill(swatch[0], swatch[1], swatch[0] + 14, swatch[1] + 14, 0xFF000000 | swatch[2]);
        }
        // The preview uses previewColor, so it follows the hex box as soon as its text parses.
        MarkerIcons.draw(graphics, this.draft.markerIcon, this.previewX, this.previewY, 16, preview, 1.0F);

        for (Renderable renderable : this.renderables)
        {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Returns the colour typed in the box when it parses, e.g. '#6FA8FF' gives 0x6FA8FF. While the
     * box holds partial input such as '#6FA', it falls back to draft.markerColor with its alpha
     * byte removed.
     */
    private int previewColor()
    {
        if (this.colorBox != null)
        {
            Integer parsed = parseColor(this.colorBox.getValue());
            if (parsed != null)
            {
                return parsed;
            }
        }
        return this.draft.markerColor & 0x00FFFFFF;
    }

    /** Parses {@code #RRGGBB} / {@code RRGGBB} into an RGB int, or {@code null} when invalid. */
    static Integer parseColor(String raw)
    {
        if (raw == null)
        {
            return null;
        }
        String hex = raw.trim();
        if (hex.startsWith("#"))
        {
            hex = hex.substring(1);
        }
        // The regex accepts exactly six hex digits after an optional '#', so 'ff8000' and '
        // #FF8000 ' both give 0xFF8000, while 'fff' and '#GG0000' give null. Six digits always fit
        // in 24 bits.
        if (!hex.matches("[0-9a-fA-F]{6}"))
        {
            return null;
        }
        try
        {
            return Integer.parseInt(hex, 16) & 0x00FFFFFF;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    static String formatColor(int rgb)
    {
        // Drops any alpha byte and zero-pads to six upper-case digits, so 0xFF7CD992 gives
        // '#7CD992' and 0x00FF gives '#0000FF'. Locale.ROOT keeps the output independent of the
        // default locale.
        return String.format(Locale.ROOT, "#%06X", rgb & 0x00FFFFFF);
    }

    @Override
    public boolean isPauseScreen()
    {
        return false;
    }
}
