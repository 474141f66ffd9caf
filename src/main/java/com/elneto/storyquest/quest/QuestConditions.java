package com.elneto.storyquest.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Pure helpers that decide whether a quest is available and whether its
 * requirements are consistent.
 */
public final class QuestConditions {
	private QuestConditions() {
	}

	/**
	 * A null quest or one with no requirements counts as met. With requireAll false, one completed
	 * entry is enough.
	 */
	public static boolean requirementsMet(Quest quest, Predicate<String> completed) {
		if (quest == null || quest.requiredQuests.isEmpty()) {
			return true;
		}
		if (quest.requireAll) {
			for (String requiredId : quest.requiredQuests) {
				if (!completed.test(requiredId)) {
					return false;
				}
			}
			return true;
		}
		for (String requiredId : quest.requiredQuests) {
			if (completed.test(requiredId)) {
				return true;
			}
		}
		return false;
	}

	/** Required quests that have not been completed yet (empty when all satisfied). */
	public static List<String> missingRequirements(Quest quest, Predicate<String> completed) {
		List<String> missing = new ArrayList<>();
		if (quest == null) {
			return missing;
		}
		for (String requiredId : quest.requiredQuests) {
			if (!completed.test(requiredId)) {
				missing.add(requiredId);
			}
		}
		return missing;
	}

	/**
	 * Returns another quest of the same branch that is active or completed, or
	 * {@code null} when this quest is not blocked by a mutually exclusive branch.
	 */
	public static Quest branchWinner(Quest quest, Predicate<String> activeOrCompleted, Collection<Quest> all) {
		if (quest == null || quest.branch == null || quest.branch.isBlank()) {
			return null;
		}
		for (Quest other : all) {
			if (other == null || other.id.equals(quest.id)) {
				continue;
			}
			if (quest.branch.equals(other.branch) && activeOrCompleted.test(other.id)) {
				return other;
			}
		}
		return null;
	}

	/** True when another quest in the same branch is active or completed. */
	public static boolean branchLocked(Quest quest, Predicate<String> activeOrCompleted, Collection<Quest> all) {
		return branchWinner(quest, activeOrCompleted, all) != null;
	}

	/**
	 * True when a player may currently start this quest: not already in progress or
	 * done, its other quest prerequisites are met, and no sibling branch quest was
	 * already chosen.
	 */
	public static boolean canStart(Quest quest, Predicate<String> completed, Predicate<String> activeOrCompleted, Collection<Quest> all) {
		// A quest that is already active or done is rejected before its requirements are checked.
		if (quest == null || activeOrCompleted.test(quest.id)) {
			return false;
		}
		return requirementsMet(quest, completed) && !branchLocked(quest, activeOrCompleted, all);
	}

	/**
	 * Detects dependency cycles reachable from {@code quest}. {@code quest} itself is
	 * always included by id, replacing any entry of {@code all} with the same id.
	 * Returns the cycle path as a list of ids, or an empty list when there is no
	 * cycle.
	 */
	public static List<String> findCycle(Quest quest, Collection<Quest> all) {
		if (quest == null || quest.id == null || quest.id.isBlank()) {
			return List.of();
		}
		Map<String, Quest> byId = new HashMap<>();
		for (Quest candidate : all) {
			if (candidate != null && candidate.id != null && !candidate.id.isBlank()) {
				byId.put(candidate.id, candidate);
			}
		}
		// Checks the given quest's requirements even when all holds an older version with the same
		// id.
		byId.put(quest.id, quest);

		Map<String, Integer> state = new HashMap<>();
		List<String> stack = new ArrayList<>();
		List<String> cycle = visit(quest.id, byId, state, stack);
		return cycle == null ? List.of() : cycle;
	}

	/** 0 = white (unvisited), 1 = gray (in stack), 2 = black (finished). */
	private static List<String> visit(String id, Map<String, Quest> byId, Map<String, Integer> state, List<String> stack) {
		int current = state.getOrDefault(id, 0);
		if (current == 1) {
			int start = stack.indexOf(id);
			List<String> cycle = new ArrayList<>(stack.subList(Math.max(0, start), stack.size()));
			cycle.add(id);
			return cycle;
		}
		if (current == 2) {
			return null;
		}
		Quest quest = byId.get(id);
		if (quest == null) {
			return null;
		}
		state.put(id, 1);
		stack.add(id);
		for (String requiredId : quest.requiredQuests) {
			// Requirements that match no known quest are skipped rather than treated as a cycle.
			if (requiredId == null || requiredId.isBlank() || !byId.containsKey(requiredId)) {
				continue;
			}
			List<String> cycle = visit(requiredId, byId, state, stack);
			if (cycle != null) {
				return cycle;
			}
		}
		stack.remove(stack.size() - 1);
		state.put(id, 2);
		return null;
	}

	/** Required quest ids that do not match any existing quest. */
	public static List<String> missingQuestIds(Quest quest, Collection<Quest> all) {
		List<String> missing = new ArrayList<>();
		if (quest == null) {
			return missing;
		}
		for (String requiredId : quest.requiredQuests) {
			boolean found = false;
			for (Quest candidate : all) {
				if (candidate != null && requiredId.equals(candidate.id)) {
					found = true;
					break;
				}
			}
			if (!found) {
				missing.add(requiredId);
			}
		}
		return missing;
	}
}
