/*
 * Quest holds one quest definition as mutable public fields and converts it to and from Minecraft
 * NBT compound tags. load reads each key, puts defaults in place of missing booleans and an
 * unknown scope, then calls sanitize, so every quest it returns is already normalized. copy is a
 * round trip through save and load, so the copy is sanitized too. sanitize trims text fields,
 * lowercases and deduplicates required quest ids, and clamps objective values. sanitizeId and
 * isValidId share one rule: at most 64 characters, each a lowercase letter, digit or underscore.
 */
package com.elneto.storyquest.quest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class Quest {
	/**
	 * save writes the scope as its lowercase name. load uppercases that name and falls back to
	 * SOLO when the name does not match a constant.
	 */
	public enum Scope {
		SOLO,
		SHARED;
	}

	public String id = "";
	public String title = "";
	public String chapter = "";
	public String description = "";
	public String narrator = "";
	public String intro = "";
	public String outro = "";
	public String startCommands = "";
	public String completeCommands = "";
	public int order;
	public boolean visible = true;
	public boolean manualStart;
	public boolean autoStart;
	/**
	 * visible, autoComplete and requireAll default to true, and load keeps them true when the tag
	 * has no such key.
	 */
	public boolean autoComplete = true;

	/**
	 * The list is final. sanitize and copyConditionsFrom replace its contents in place rather than
	 * the list itself.
	 */
	public final List<String> requiredQuests = new ArrayList<>();
	public boolean requireAll = true;
	public boolean hideUntilAvailable;
	public String branch = "";
	public Scope scope = Scope.SOLO;
	public final List<Objective> objectives = new ArrayList<>();

	/**
	 * The copy has passed through sanitize, so it can differ from this instance when this instance
	 * was never sanitized.
	 */
	public Quest copy() {
		return load(save());
	}

	public void sanitize() {
		id = sanitizeId(id);
		title = title == null ? "" : title.trim();
		if (title.isEmpty()) {
			// id is sanitized first, so a blank title falls back to the cleaned id.
			title = id;
		}

		chapter = chapter == null ? "" : chapter.trim();
		description = description == null ? "" : description.trim();
		narrator = narrator == null ? "" : narrator.trim();
		intro = intro == null ? "" : intro.trim();
		outro = outro == null ? "" : outro.trim();
		startCommands = startCommands == null ? "" : startCommands.trim();
		completeCommands = completeCommands == null ? "" : completeCommands.trim();

		// The LinkedHashSet drops duplicates and keeps first-seen order; for example [" A", "a",
		// "b"] becomes ["a", "b"]. An entry equal to this quest's own id is skipped, so a quest
		// never requires itself.
		LinkedHashSet<String> normalizedRequired = new LinkedHashSet<>();
		for (String requiredId : this.requiredQuests) {
			if (requiredId == null) {
				continue;
			}
			String normalized = requiredId.trim().toLowerCase(Locale.ROOT);
			if (normalized.isEmpty() || normalized.equals(this.id)) {
				continue;
			}
			normalizedRequired.add(normalized);
		}
		this.requiredQuests.clear();
		this.requiredQuests.addAll(normalizedRequired);

		this.branch = this.branch == null ? "" : this.branch.trim().toLowerCase(Locale.ROOT);
		if (this.branch.length() > 64) {
			this.branch = this.branch.substring(0, 64);
		}
		if (this.scope == null) {
			this.scope = Quest.Scope.SOLO;
		}

		// Nulls are removed before numbering, so a default label such as "Objective 2" matches the
		// objective's position in the cleaned list.
		this.objectives.removeIf(Objects::isNull);
		for (int index = 0; index < this.objectives.size(); index++) {
			Objective objective = this.objectives.get(index);
			if (objective.text == null || objective.text.isBlank()) {
				objective.text = "Objective " + (index + 1);
			}
			// The radius is clamped to the range 0.5 to 512. For example, 1000 becomes 512 and 0
			// becomes 0.5.
			objective.radius = Math.max(0.5D, Math.min(512.0D, objective.radius));
			// Only the low 24 bits are kept, so 0xFF336699 becomes 0x336699.
			objective.markerColor &= 0xFFFFFF;
			objective.markerText = objective.markerText == null ? "" : objective.markerText.trim();
			if (objective.markerText.length() > 64) {
				objective.markerText = objective.markerText.substring(0, 64);
			}
			if (objective.markerIcon == null) {
				objective.markerIcon = MarkerIcon.CHECK;
			}
		}
	}

	public String chapterDisplay() {
		// The caller gets either the chapter text or this fixed key string. chapter must be
		// non-null here, which sanitize guarantees.
		return this.chapter.isBlank() ? "storyquest.journal.no_chapter" : this.chapter;
	}

	/**
	 * Only availability conditions are copied, and the copied values are not sanitized.
	 */
	public void copyConditionsFrom(Quest other) {
		this.requiredQuests.clear();
		this.requiredQuests.addAll(other.requiredQuests);
		this.requireAll = other.requireAll;
		this.hideUntilAvailable = other.hideUntilAvailable;
		this.branch = other.branch;
		this.scope = other.scope;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		// The null guards let save run on a quest that was never sanitized.
		tag.putString("id", this.id == null ? "" : this.id);
		tag.putString("title", this.title == null ? "" : this.title);
		tag.putString("chapter", this.chapter == null ? "" : this.chapter);
		tag.putString("description", this.description == null ? "" : this.description);
		tag.putString("narrator", this.narrator == null ? "" : this.narrator);
		tag.putString("intro", this.intro == null ? "" : this.intro);
		tag.putString("outro", this.outro == null ? "" : this.outro);
		tag.putString("startCommands", this.startCommands == null ? "" : this.startCommands);
		tag.putString("completeCommands", this.completeCommands == null ? "" : this.completeCommands);
		tag.putInt("order", this.order);
		tag.putBoolean("visible", this.visible);
		tag.putBoolean("manualStart", this.manualStart);
		tag.putBoolean("autoStart", this.autoStart);
		tag.putBoolean("autoComplete", this.autoComplete);
		tag.putBoolean("requireAll", this.requireAll);
		tag.putBoolean("hideUntilAvailable", this.hideUntilAvailable);
		tag.putString("branch", this.branch == null ? "" : this.branch);
		tag.putString("scope", this.scope == null ? Scope.SOLO.name().toLowerCase(Locale.ROOT) : this.scope.name().toLowerCase(Locale.ROOT));

		ListTag requiredTag = new ListTag();
		for (String requiredId : this.requiredQuests) {
			requiredTag.add(StringTag.valueOf(requiredId));
		}
		tag.put("requiredQuests", requiredTag);

		ListTag objectivesTag = new ListTag();
		for (Objective objective : this.objectives) {
			objectivesTag.add(objective.save());
		}
		tag.put("objectives", objectivesTag);
		return tag;
	}

	public static Quest load(CompoundTag tag) {
		Quest quest = new Quest();
		quest.id = tag.getString("id");
		quest.title = tag.getString("title");
		quest.chapter = tag.getString("chapter");
		quest.description = tag.getString("description");
		quest.narrator = tag.getString("narrator");
		quest.intro = tag.getString("intro");
		quest.outro = tag.getString("outro");
		quest.startCommands = tag.getString("startCommands");
		quest.completeCommands = tag.getString("completeCommands");
		quest.order = tag.getInt("order");
		// A plain getBoolean would return false for a missing key. The contains check keeps the
		// default of true instead.
		quest.visible = !tag.contains("visible", Tag.TAG_BYTE) || tag.getBoolean("visible");
		quest.manualStart = tag.getBoolean("manualStart");
		quest.autoStart = tag.getBoolean("autoStart");
		quest.autoComplete = !tag.contains("autoComplete", Tag.TAG_BYTE) || tag.getBoolean("autoComplete");
		quest.requireAll = !tag.contains("requireAll", Tag.TAG_BYTE) || tag.getBoolean("requireAll");
		quest.hideUntilAvailable = tag.getBoolean("hideUntilAvailable");
		quest.branch = tag.getString("branch");
		try {
			// A missing scope reads as an empty string, which makes valueOf throw, so SOLO is
			// used.
			quest.scope = Scope.valueOf(tag.getString("scope").toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			quest.scope = Scope.SOLO;
		}

		ListTag requiredTag = tag.getList("requiredQuests", Tag.TAG_STRING);
		for (int index = 0; index < requiredTag.size(); index++) {
			quest.requiredQuests.add(requiredTag.getString(index));
		}

		ListTag objectivesTag = tag.getList("objectives", Tag.TAG_COMPOUND);
		for (int index = 0; index < objectivesTag.size(); index++) {
			quest.objectives.add(Objective.load(objectivesTag.getCompound(index)));
		}

		// sanitize runs last so that it normalizes every field and objective read above.
		quest.sanitize();
		return quest;
	}

	public static String sanitizeId(String raw) {
		if (raw == null) {
			return "";
		}
		// For example, "My Quest!!" becomes "my_quest__" and then "my_quest_". Truncation happens
		// after collapsing, and an all-whitespace input yields an empty string.
		String cleaned = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_").replaceAll("_+", "_");
		if (cleaned.length() > 64) {
			cleaned = cleaned.substring(0, 64);
		}
		return cleaned;
	}

	public static boolean isValidId(String id) {
		// Every non-empty result of sanitizeId passes this check. Empty or blank ids and ids
		// longer than 64 characters are rejected.
		if (id == null || id.isBlank() || id.length() > 64) {
			return false;
		}
		for (int index = 0; index < id.length(); index++) {
			char c = id.charAt(index);
			boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_';
			if (!allowed) {
				return false;
			}
		}
		return true;
	}
}
