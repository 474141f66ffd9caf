/*
 * Builds compass waypoints for the tracked quest only, one for each VISIT objective whose marker
 * is visible and that is not yet done. The Waypoint record pairs the quest, the objective's index
 * and the objective, and takes its label, colour and dimension from the objective. With no active
 * tracked quest the list is empty.
 */
package com.elneto.storyquest.client;

import com.elneto.storyquest.quest.Objective;
import com.elneto.storyquest.quest.Quest;

import java.util.ArrayList;
import java.util.List;

public final class QuestWaypoints {
    public record Waypoint(Quest quest, int objectiveIndex, Objective objective) {
        public String label() {
            return objective.markerLabel();
        }

        public int color() {
            return objective.markerRgb();
        }

        public String dimension() {
            return objective.normalizeDimension();
        }
    }

    private QuestWaypoints() {
    }

    public static List<Waypoint> active() {
        Quest quest = ClientQuestCache.trackedQuest();
        if (quest == null) {
            return List.of();
        }
        List<Waypoint> result = new ArrayList<>();
        // The index is kept as the objective's position in the quest's list, because
        // isObjectiveDone tracks completion by that position.
        for (int i = 0; i < quest.objectives.size(); i++) {
            Objective objective = quest.objectives.get(i);
            if (objective.type != Objective.Type.VISIT
                    || !objective.markerVisible
                    || ClientQuestCache.isObjectiveDone(quest.id, i)) {
                continue;
            }
            result.add(new Waypoint(quest, i, objective));
        }
        return result;
    }
}
