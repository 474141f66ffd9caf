/*
 * Keeps a client-side list of quests read from a compound tag, sorted by chapter, order and title,
 * and draws one page of eight rows at a time inside a centred panel. A click on a row selects it,
 * and a second quick click on the same row opens a form screen on a copy of that quest. The New,
 * Edit, Delete, Close and arrow buttons drive the other actions. Delete sends a payload to the
 * server and drops the quest locally at once, while upsert and removeLocal let other code push
 * saved or removed quests back into the list. After each change the selected id and page index are
 * clamped back into range.
 */
package com.elneto.storyquest.client.gui;

import com.elneto.storyquest.client.StoryQuestClientConfig;
import com.elneto.storyquest.network.QuestPayloads;
import com.elneto.storyquest.quest.Quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class QuestEditorScreen extends Screen {
   private static final int PAGE_SIZE = 8;
   private static final int ROW_HEIGHT = 24;
   private final List<Quest> quests = new ArrayList<>();
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   private int page;
   /**
    * Selection is held as a quest id rather than an index, so it survives re-sorting; when it is
    * reset it falls to the first quest, or to null if the list is empty.
    */
   private String selectedId;
   /**
    * lastClickTime and lastClickId remember the previous row click, so mouseClicked can tell a
    * double click from a single one.
    */
   private long lastClickTime;
   private String lastClickId;

   /**
    * The tag is read as a list named "Quests" of compound entries, each turned into a Quest by
    * Quest.load, and the result is sorted once.
    */
   public QuestEditorScreen(CompoundTag quests) {
      super(Component.translatable("storyquest.editor.title"));
      ListTag list = quests.getList("Quests", Tag.TAG_COMPOUND);

      for (int i = 0; i < list.size(); i++) {
         this.quests.add(Quest.load(list.getCompound(i)));
      }

      this.sortQuests();
   }

   /**
    * All three keys compare without regard to case, using Locale.ROOT: chapters "act 1" and "Act
    * 2" sort in that order, then order breaks ties within a chapter, then title.
    */
   private void sortQuests() {
      this.quests
         .sort(
            Comparator.comparing((Quest q) -> q.chapter.toLowerCase(Locale.ROOT))
               .thenComparingInt(q -> q.order)
               .thenComparing(q -> q.title.toLowerCase(Locale.ROOT))
         );
   }

   @Override
   protected void init() {
      // The panel is capped at 430 by 300 but keeps an 8 px margin on small windows; a width of
      // 400 gives panelWidth 384 and panelX 8.
      this.panelWidth = Math.min(430, this.width - 16);
      this.panelHeight = Math.min(300, this.height - 16);
      this.panelX = (this.width - this.panelWidth) / 2;
      this.panelY = (this.height - this.panelHeight) / 2;
      // init runs again on resize and on rebuildWidgets, so the page is clamped against the
      // current count and a stale selection is replaced.
      this.page = Math.max(0, Math.min(this.page, this.pageCount() - 1));
      if (this.selectedId == null || this.find(this.selectedId) == null) {
         this.selectedId = this.quests.isEmpty() ? null : this.quests.get(0).id;
      }

      // Button x offsets 10, 78 and 158 place New (64 wide), Edit (76 wide) and Delete side by
      // side with 4 px gaps, on a row 26 px above the panel's bottom edge.
      int bottomY = this.panelY + this.panelHeight - 26;
      this.addRenderableWidget(
         Button.builder(Component.translatable("storyquest.button.new"), b -> this.newQuest())
            .bounds(this.panelX + 10, bottomY, 64, 18)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.translatable("storyquest.button.edit"), b -> this.editSelected())
            .bounds(this.panelX + 10 + 68, bottomY, 76, 18)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.translatable("storyquest.button.delete"), b -> this.deleteSelected())
            .bounds(this.panelX + 10 + 148, bottomY, 68, 18)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.translatable("storyquest.button.close"), b -> this.onClose())
            .bounds(this.panelX + this.panelWidth - 64 - 10, bottomY, 64, 18)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.literal("◀"), b -> this.changePage(-1))
            .bounds(this.panelX + this.panelWidth - 58, this.panelY + 30, 20, 16)
            .build()
      );
      this.addRenderableWidget(
         Button.builder(Component.literal("▶"), b -> this.changePage(1))
            .bounds(this.panelX + this.panelWidth - 34, this.panelY + 30, 20, 16)
            .build()
      );
   }

   private void changePage(int delta) {
      // Clamps to the range 0 to pageCount minus one, so stepping back from the first page leaves
      // page 0.
      this.page = Math.max(0, Math.min(this.pageCount() - 1, this.page + delta));
   }

   private int pageCount() {
      // Ceiling division: 17 quests give (17 + 7) / 8 = 3 pages, and 0 quests give 0, raised to 1
      // so the header reads "1 / 1".
      return Math.max(1, (this.quests.size() + PAGE_SIZE - 1) / PAGE_SIZE);
   }

   private void newQuest() {
      // Picks the smallest free "quest_N" from 1 up; with quest_1 and quest_2 taken, quest_3 is
      // used. The new quest is only handed to the form and is not added to the list here.
      int idx = 1;

      while (this.find("quest_" + idx) != null) {
         idx++;
      }

      Quest quest = new Quest();
      quest.id = "quest_" + idx;
      quest.title = Component.translatable("storyquest.editor.new_quest").getString();
      quest.order = this.quests.size();
      this.openForm(quest);
   }

   private void editSelected() {
      Quest quest = this.find(this.selectedId);
      if (quest != null) {
         this.openForm(quest);
      }
   }

   private void openForm(Quest quest) {
      if (this.minecraft != null) {
         // The form gets a copy, so edits made there leave the listed quest unchanged.
         this.minecraft.setScreen(new QuestFormScreen(this, quest.copy()));
      }
   }

   private void deleteSelected() {
      Quest quest = this.find(this.selectedId);
      if (quest != null) {
         // The delete payload goes out and the local list drops the quest without waiting for a
         // reply. rebuildWidgets then runs init again for the new state.
         PacketDistributor.sendToServer(new QuestPayloads.DeleteQuest(quest.id));
         this.quests.remove(quest);
         this.selectedId = this.quests.isEmpty() ? null : this.quests.get(0).id;
         this.page = Math.max(0, Math.min(this.page, this.pageCount() - 1));
         this.rebuildWidgets();
      }
   }

   /**
    * Replaces the quest with the same id in place, or appends it. Either way a copy is stored, so
    * later changes to the argument do not reach the list. The list is then re-sorted and the view
    * jumps to the quest's page; sorted index 9 gives page 9 / 8 = 1, the second page.
    */
   public void upsert(Quest quest) {
      Quest existing = this.find(quest.id);
      if (existing == null) {
         this.quests.add(quest.copy());
      } else {
         this.quests.set(this.quests.indexOf(existing), quest.copy());
      }

      this.selectedId = quest.id;
      this.sortQuests();
      int index = this.quests.indexOf(this.find(quest.id));
      if (index >= 0) {
         this.page = index / PAGE_SIZE;
      } else {
         this.page = Math.max(0, Math.min(this.page, this.pageCount() - 1));
      }
   }

   /**
    * Unlike deleteSelected, this sends nothing, keeps the selection unless the removed quest was
    * selected, and does not rebuild widgets.
    */
   public void removeLocal(String questId) {
      Quest quest = this.find(questId);
      if (quest != null) {
         this.quests.remove(quest);
         if (questId.equals(this.selectedId)) {
            this.selectedId = this.quests.isEmpty() ? null : this.quests.get(0).id;
         }

         this.page = Math.max(0, Math.min(this.page, this.pageCount() - 1));
      }
   }

   public boolean contains(String questId) {
      return this.find(questId) != null;
   }

   public List<Quest> allQuests() {
      // Returns a new list, so callers cannot reorder or resize this screen's list, though the
      // Quest objects themselves are shared.
      return new ArrayList<>(this.quests);
   }

   /**
    * A linear scan by id. A null id returns null, so callers can pass selectedId unchecked.
    */
   private Quest find(String questId) {
      if (questId == null) {
         return null;
      } else {
         for (Quest quest : this.quests) {
            if (quest.id.equals(questId)) {
               return quest;
            }
         }

         return null;
      }
   }

   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.renderBackground(graphics, mouseX, mouseY, partialTick);
      int accent = StoryQuestClientConfig.accentColor();
      int textPrimary = 0xFFE8E8EE;
      int textMuted = 0xFF6A6F80;
      int textDimmer = 0xFF8A8FA0;
      graphics.fill(this.panelX - 1, this.panelY - 1, this.panelX + this.panelWidth + 1, this.panelY + this.panelHeight + 1, accent);
      // The accent rectangle drawn just before sits 1 px larger on every side, so it shows as a
      // border. The panel colour keeps its low 24 bits and is forced to alpha 0xF0.
      graphics.fill(
         this.panelX,
         this.panelY,
         this.panelX + this.panelWidth,
         this.panelY + this.panelHeight,
         StoryQuestClientConfig.panelColor() & 0xFFFFFF | 0xF0000000
      );
      graphics.fill(this.panelX, this.panelY, this.panelX + this.panelWidth, this.panelY + 24, 0x30FFFFFF);
      graphics.fill(this.panelX, this.panelY + 24, this.panelX + this.panelWidth, this.panelY + 25, accent);
      graphics.drawString(this.font, this.title, this.panelX + 10, this.panelY + 8, accent, true);
      // With 17 quests on the second page this reads "2 / 3   (17)".
      String pageInfo = (this.page + 1) + " / " + this.pageCount() + "   (" + this.quests.size() + ")";
      graphics.drawString(this.font, pageInfo, this.panelX + this.panelWidth - 70 - this.font.width(pageInfo), this.panelY + 8, textDimmer, false);
      int listX = this.panelX + 10;
      int listY = this.panelY + 50;
      int listW = this.panelWidth - 20;
      int first = this.page * PAGE_SIZE;
      // On page 2 with 17 quests, first is 16 and last is 17, so only one row is drawn.
      int last = Math.min(this.quests.size(), first + PAGE_SIZE);
      if (this.quests.isEmpty()) {
         graphics.drawString(this.font, Component.translatable("storyquest.editor.empty"), listX + 4, listY + 8, textDimmer, false);
         graphics.drawString(this.font, Component.translatable("storyquest.editor.empty_hint"), listX + 4, listY + 22, textMuted, false);
      }

      for (int i = first; i < last; i++) {
         Quest quest = this.quests.get(i);
         int rowY = listY + (i - first) * ROW_HEIGHT;
         boolean selected = quest.id.equals(this.selectedId);
         // Highlight and hover areas are ROW_HEIGHT minus 2 tall, which leaves a 2 px gap between
         // rows.
         boolean hovered = mouseX >= listX && mouseX < listX + listW && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT - 2;
         if (selected) {
            graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 2, 0x40FFFFFF);
            graphics.fill(listX, rowY, listX + 2, rowY + ROW_HEIGHT - 2, accent);
         } else if (hovered) {
            graphics.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 2, 0x20FFFFFF);
         }

         // The id is clipped to 150 px and the title starts at that offset with listW minus 210 px
         // of room. Chapter and objective count go right-aligned on a second line, clipped to 120
         // px.
         graphics.drawString(this.font, this.font.plainSubstrByWidth(quest.id, 150), listX + 8, rowY + 4, textDimmer, false);
         graphics.drawString(this.font, this.font.plainSubstrByWidth(quest.title, listW - 210), listX + 150, rowY + 4, textPrimary, false);
         String meta = quest.chapter.isBlank() ? "" : quest.chapter;
         meta = meta + "  " + Component.translatable("storyquest.editor.objectives_short", quest.objectives.size()).getString();
         graphics.drawString(
            this.font,
            this.font.plainSubstrByWidth(meta, 120),
            listX + listW - 8 - this.font.width(this.font.plainSubstrByWidth(meta, 120)),
            rowY + 13,
            textMuted,
            false
         );
      }

      // Widgets are drawn after the list, so the buttons appear on top of it.
      for (Renderable renderable : this.renderables) {
         renderable.render(graphics, mouseX, mouseY, partialTick);
      }
   }

   @Override
   public boolean mouseClicked(double mouseX, double mouseY, int button) {
      // Buttons get the click first, and only the left button (0) can select rows.
      if (super.mouseClicked(mouseX, mouseY, button)) {
         return true;
      } else if (button != 0) {
         return false;
      } else {
         int listX = this.panelX + 10;
         int listY = this.panelY + 50;
         int listW = this.panelWidth - 20;
         if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY) {
            // mouseY 100 with listY 50 gives row 2. Without the row < PAGE_SIZE check, a click
            // below row 7 on page 0 would reach index 8, a quest on page 1.
            int row = (int)((mouseY - listY) / ROW_HEIGHT);
            int index = this.page * PAGE_SIZE + row;
            if (row < PAGE_SIZE && index >= 0 && index < this.quests.size()) {
               Quest quest = this.quests.get(index);
               long now = Util.getMillis();
               // a second click on the same row within 300 ms opens the form
               if (quest.id.equals(this.lastClickId) && now - this.lastClickTime < 300L) {
                  this.openForm(quest);
               } else {
                  // A first click, or a slow second one, selects the row and restarts the 300 ms
                  // window.
                  this.selectedId = quest.id;
                  this.lastClickId = quest.id;
                  this.lastClickTime = now;
               }

               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
      if (scrollY != 0.0) {
         // Scrolling up (positive scrollY) goes back a page. The event is reported as handled even
         // when scrollY is zero.
         this.changePage(scrollY > 0.0 ? -1 : 1);
      }
      return true;
   }

   @Override
   public boolean isPauseScreen() {
      // Returning false keeps the game running while this screen is open.
      return false;
   }
}
