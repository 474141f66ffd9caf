/*
 * Converts quests to and from a versioned JSON document and checks an imported set against the
 * quests already on the server. toJson writes a root holding formatVersion, the mod version and a
 * quests array built by writeQuest and writeObjective. parse goes the other way: it checks the
 * root and the version, then reads each quest through readQuest, readObjective, readColor and the
 * typed field readers. Problems are collected as messages in a Result rather than thrown, and a
 * quest can still be returned even when errors were found in its fields. validateAgainst is a
 * separate pass over quests that parse has already produced.
 */
package com.elneto.storyquest.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Chapter JSON import/export. Works on plain {@link Quest} objects; malformed
 * documents yield a {@code Result} full of errors. Unknown fields are ignored.
 */
public final class QuestJson {
    /**
     * The only formatVersion that parse accepts; a document that leaves the field out is read as
     * this version.
     */
    public static final int FORMAT_VERSION = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private QuestJson() { }

    /**
     * Outcome of parse: the accepted quests plus error and warning messages. A quest with bad
     * individual fields stays in quests while its errors are listed, so only ok() shows that the
     * whole document was accepted.
     */
    public static final class Result {
        public final List<Quest> quests = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();

        public boolean ok() {
            return this.errors.isEmpty();
        }
    }

    /** Export payload. */
    public static String toJson(Collection<Quest> quests) {
        // Quests are written in the iteration order of the given collection; parse never reads
        // modVersion back.
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", FORMAT_VERSION);
        root.addProperty("modVersion", modVersion());
        JsonArray array = new JsonArray();
        for (Quest quest : quests) {
            array.add(writeQuest(quest));
        }
        root.add("quests", array);
        return GSON.toJson(root);
    }

    /**
     * Any problem with the document as a whole (unparseable text, a root that is not an object, a
     * wrong version or no quests array) stops parsing with one error. After that each array entry
     * is read on its own, so one bad quest adds errors but the others still load.
     */
    public static Result parse(String json) {
        Result result = new Result();
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                result.errors.add("Root must be a JSON object.");
                return result;
            }
            root = parsed.getAsJsonObject();
        } catch (JsonSyntaxException exception) {
            result.errors.add("Invalid JSON: " + exception.getMessage());
            return result;
        }

        // A missing formatVersion counts as the current one. A non-integer value makes intValue
        // record an error and also fall back to the current version, so parsing continues but ok()
        // will be false.
        int formatVersion = intValue(root, "formatVersion", FORMAT_VERSION, result.errors);
        if (formatVersion != FORMAT_VERSION) {
            result.errors.add("Unsupported formatVersion: " + formatVersion + " (expected " + FORMAT_VERSION + ").");
            return result;
        }
        if (!root.has("quests") || !root.get("quests").isJsonArray()) {
            result.errors.add("Missing quests array.");
            return result;
        }

        // Ids accepted so far: the first quest with a given id wins, and each later quest with
        // that id is reported and dropped.
        Map<String, Quest> seen = new LinkedHashMap<>();
        JsonArray array = root.getAsJsonArray("quests");
        // Messages number quests from 1, matching their position in the array.
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (!element.isJsonObject()) {
                result.errors.add("Quest #" + (i + 1) + " is not an object.");
                continue;
            }
            Quest quest = readQuest(element.getAsJsonObject(), i + 1, result.errors, result.warnings);
            // A null here means readQuest has already recorded why it rejected the quest.
            if (quest == null) {
                continue;
            }
            if (seen.containsKey(quest.id)) {
                result.errors.add("Duplicate quest id: " + quest.id);
                continue;
            }
            seen.put(quest.id, quest);
            result.quests.add(quest);
        }
        return result;
    }

    /**
     * Cross-validates an imported set against the quests already on the server.
     * Condition cycles are reported as errors; missing requirements, mixed
     * chains and several autoStart quests in one branch as warnings.
     */
    public static void validateAgainst(List<Quest> imported, Collection<Quest> existing, List<String> errors, List<String> warnings) {
        // Existing quests go in first and imported ones second, so an imported quest replaces the
        // stored quest with the same id and the checks see the set as it would look after the
        // import. A null existing collection counts as empty.
        Map<String, Quest> combined = new LinkedHashMap<>();
        if (existing != null) {
            for (Quest quest : existing) {
                combined.put(quest.id, quest);
            }
        }
        for (Quest quest : imported) {
            combined.put(quest.id, quest);
        }
        // Cycles and requirements are checked only for imported quests; stored quests serve as
        // lookup targets but are not validated themselves.
        for (Quest quest : imported) {
            List<String> cycle = QuestConditions.findCycle(quest, combined.values());
            if (!cycle.isEmpty()) {
                errors.add("Condition cycle: " + String.join(" -> ", cycle));
            }
            for (String requiredId : quest.requiredQuests) {
                Quest required = combined.get(requiredId);
                if (required == null) {
                    warnings.add("Missing quest requirement: " + requiredId + " (in " + quest.id + ").");
                } else if (required.scope != quest.scope) {
                    warnings.add("Mixed personal/shared chain: " + quest.id + " requires " + requiredId + ".");
                }
            }
        }
        // Counts autoStart quests per scope and branch.
        Map<String, Integer> autoStartsByChain = new LinkedHashMap<>();
        // Unlike the loop above, this counts over the combined set, so an imported autoStart quest
        // can clash with a stored one; quests with a blank branch are never counted. Example: two
        // SHARED autoStart quests in branch main give the key SHARED:main a count of 2 and one
        // warning, while SOLO:main is a separate key.
        for (Quest quest : combined.values()) {
            if (quest.autoStart && !quest.branch.isBlank()) {
                String chain = quest.scope.name() + ":" + quest.branch;
                autoStartsByChain.merge(chain, 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> entry : autoStartsByChain.entrySet()) {
            if (entry.getValue() > 1) {
                warnings.add("More than one autoStart quest in branch " + entry.getKey() + ".");
            }
        }
    }

    /**
     * Every field is written, including those still at their defaults. Scope is stored as the
     * lowercase enum name, which is the form readQuest matches.
     */
    private static JsonObject writeQuest(Quest quest) {
        JsonObject object = new JsonObject();
        object.addProperty("id", quest.id);
        object.addProperty("title", quest.title);
        object.addProperty("chapter", quest.chapter);
        object.addProperty("order", quest.order);
        object.addProperty("description", quest.description);
        object.addProperty("narrator", quest.narrator);
        object.addProperty("intro", quest.intro);
        object.addProperty("outro", quest.outro);
        object.addProperty("startCommands", quest.startCommands);
        object.addProperty("completeCommands", quest.completeCommands);
        object.addProperty("visible", quest.visible);
        object.addProperty("manualStart", quest.manualStart);
        object.addProperty("autoStart", quest.autoStart);
        object.addProperty("autoComplete", quest.autoComplete);
        object.addProperty("requireAll", quest.requireAll);
        object.addProperty("hideUntilAvailable", quest.hideUntilAvailable);
        object.addProperty("branch", quest.branch);
        object.addProperty("scope", quest.scope.name().toLowerCase(Locale.ROOT));

        JsonArray required = new JsonArray();
        for (String id : quest.requiredQuests) {
            required.add(id);
        }
        object.add("requiredQuests", required);

        JsonArray objectives = new JsonArray();
        for (Objective objective : quest.objectives) {
            objectives.add(writeObjective(objective));
        }
        object.add("objectives", objectives);
        return object;
    }

    private static JsonObject writeObjective(Objective objective) {
        JsonObject object = new JsonObject();
        object.addProperty("type", objective.type.name().toLowerCase(Locale.ROOT));
        object.addProperty("text", objective.text);
        // The normalized dimension is exported, not the raw field.
        object.addProperty("dimension", objective.normalizeDimension());
        object.addProperty("x", objective.x);
        object.addProperty("y", objective.y);
        object.addProperty("z", objective.z);
        object.addProperty("radius", objective.radius);
        object.addProperty("markerVisible", objective.markerVisible);
        object.addProperty("markerBeam", objective.markerBeam);
        // Only the low 24 bits are kept and printed as six uppercase hex digits, e.g. 0xFFC94A
        // becomes #FFC94A.
        object.addProperty("markerColor", String.format(Locale.ROOT, "#%06X", objective.markerColor & 0xFFFFFF));
        // A null icon is exported as CHECK, the same fallback that readObjective uses.
        object.addProperty("markerIcon", (objective.markerIcon == null ? MarkerIcon.CHECK : objective.markerIcon).id());
        object.addProperty("markerText", objective.markerText);
        return object;
    }

    /**
     * Returns null only for an invalid id or when a Gson getter throws, for example on a field
     * given as an object where a string is expected. That catch also covers readObjective, so such
     * a failure in any objective drops the whole quest; all other problems add an error and the
     * quest is still returned.
     */
    private static Quest readQuest(JsonObject object, int index, List<String> errors, List<String> warnings) {
        Quest quest = new Quest();
        try {
            String id = Quest.sanitizeId(stringValue(object, "id", ""));
            // The id must already be in sanitized form: a value that sanitizeId would change is
            // rejected rather than silently rewritten.
            if (id.isBlank() || !id.equals(stringValue(object, "id", ""))) {
                errors.add("Quest #" + index + ": invalid id '" + stringValue(object, "id", "") + "'.");
                return null;
            }
            quest.id = id;
            // A missing title falls back to the id.
            quest.title = stringValue(object, "title", id);
            quest.chapter = stringValue(object, "chapter", "");
            quest.order = intValue(object, "order", 0, errors);
            quest.description = stringValue(object, "description", "");
            quest.narrator = stringValue(object, "narrator", "");
            quest.intro = stringValue(object, "intro", "");
            quest.outro = stringValue(object, "outro", "");
            quest.startCommands = stringValue(object, "startCommands", "");
            quest.completeCommands = stringValue(object, "completeCommands", "");
            // visible, autoComplete and requireAll default to true; manualStart, autoStart and
            // hideUntilAvailable default to false.
            quest.visible = boolValue(object, "visible", true);
            quest.manualStart = boolValue(object, "manualStart", false);
            quest.autoStart = boolValue(object, "autoStart", false);
            quest.autoComplete = boolValue(object, "autoComplete", true);
            quest.requireAll = boolValue(object, "requireAll", true);
            quest.hideUntilAvailable = boolValue(object, "hideUntilAvailable", false);
            quest.branch = stringValue(object, "branch", "");

            // Scope is matched ignoring case; an unknown value records an error and leaves scope
            // as the Quest constructor set it.
            String scope = stringValue(object, "scope", "solo").toLowerCase(Locale.ROOT);
            if (scope.equals("solo")) {
                quest.scope = Quest.Scope.SOLO;
            } else if (scope.equals("shared")) {
                quest.scope = Quest.Scope.SHARED;
            } else {
                errors.add("Quest " + id + ": invalid scope '" + scope + "'.");
            }

            if (object.has("requiredQuests")) {
                if (!object.get("requiredQuests").isJsonArray()) {
                    errors.add("Quest " + id + ": requiredQuests must be an array.");
                } else {
                    JsonArray required = object.getAsJsonArray("requiredQuests");
                    for (JsonElement element : required) {
                        if (!element.isJsonPrimitive()) {
                            errors.add("Quest " + id + ": requiredQuests must contain strings.");
                            continue;
                        }
                        // Numbers and booleans are primitives too, so 5 is accepted as the id "5".
                        // Each id is trimmed and lowercased before the pattern check, so " Intro_1
                        // " becomes intro_1.
                        String requiredId = element.getAsString().trim().toLowerCase(Locale.ROOT);
                        if (!requiredId.matches("[a-z0-9_]{1,64}")) {
                            errors.add("Quest " + id + ": invalid required quest id '" + requiredId + "'.");
                            continue;
                        }
                        quest.requiredQuests.add(requiredId);
                    }
                }
            }
            // A self-requirement is reported, but the id stays in the list.
            if (quest.requiredQuests.contains(quest.id)) {
                errors.add("Quest " + id + ": cannot require itself.");
            }

            if (object.has("objectives")) {
                if (!object.get("objectives").isJsonArray()) {
                    errors.add("Quest " + id + ": objectives must be an array.");
                } else {
                    JsonArray objectives = object.getAsJsonArray("objectives");
                    for (int i = 0; i < objectives.size(); i++) {
                        JsonElement element = objectives.get(i);
                        if (!element.isJsonObject()) {
                            errors.add("Quest " + id + ": objective #" + (i + 1) + " is not an object.");
                            continue;
                        }
                        Objective objective = readObjective(element.getAsJsonObject(), id, i + 1, errors);
                        if (objective != null) {
                            quest.objectives.add(objective);
                        }
                    }
                }
            }
            quest.sanitize();
            return quest;
        } catch (RuntimeException exception) {
            errors.add("Quest #" + index + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Never returns null: each bad field adds an error prefixed with the quest id and the 1-based
     * objective number, and the objective keeps either a default or the offending value.
     */
    private static Objective readObjective(JsonObject object, String questId, int index, List<String> errors) {
        Objective objective = new Objective();
        String prefix = "Quest " + questId + " objective #" + index + ": ";
        String type = stringValue(object, "type", "manual").toLowerCase(Locale.ROOT);
        if (type.equals("manual")) {
            objective.type = Objective.Type.MANUAL;
        } else if (type.equals("visit")) {
            objective.type = Objective.Type.VISIT;
        } else {
            errors.add(prefix + "invalid type '" + type + "'.");
        }
        objective.text = stringValue(object, "text", "");
        objective.dimension = stringValue(object, "dimension", "minecraft:overworld");
        // The check runs on the normalized form, but the message quotes the raw field so the user
        // sees what they wrote.
        if (ResourceLocation.tryParse(objective.normalizeDimension()) == null) {
            errors.add(prefix + "invalid dimension '" + objective.dimension + "'.");
        }
        objective.x = doubleValue(object, "x", 0.0D, prefix, errors);
        objective.y = doubleValue(object, "y", 0.0D, prefix, errors);
        objective.z = doubleValue(object, "z", 0.0D, prefix, errors);
        objective.radius = doubleValue(object, "radius", 5.0D, prefix, errors);
        // An out-of-range radius is reported but still stored: 0.2 or 600 gives an error, while
        // 0.5 and 512 are accepted.
        if (!Double.isFinite(objective.radius) || objective.radius < 0.5D || objective.radius > 512.0D) {
            errors.add(prefix + "radius must be between 0.5 and 512.");
        }
        objective.markerVisible = boolValue(object, "markerVisible", true);
        objective.markerBeam = boolValue(object, "markerBeam", true);
        objective.markerColor = readColor(object, prefix, errors);
        objective.markerText = stringValue(object, "markerText", "");
        String icon = stringValue(object, "markerIcon", "check");
        MarkerIcon resolved = null;
        // Icons are matched by enum constant name, ignoring case; an unknown name is an error and
        // falls back to CHECK.
        for (MarkerIcon candidate : MarkerIcon.values()) {
            if (candidate.name().equalsIgnoreCase(icon)) {
                resolved = candidate;
                break;
            }
        }
        if (resolved == null) {
            errors.add(prefix + "invalid markerIcon '" + icon + "'.");
            resolved = MarkerIcon.CHECK;
        }
        objective.markerIcon = resolved;
        return objective;
    }

    /**
     * Accepts a number or a string. A missing value gives 0xFFC94A, and an invalid one gives the
     * same color plus an error.
     */
    private static int readColor(JsonObject object, String prefix, List<String> errors) {
        if (!object.has("markerColor")) {
            return 0xFFC94A;
        }
        JsonElement element = object.get("markerColor");
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                // Numbers keep only the low 24 bits, so 16777216 (0x1000000) reads as 0.
                return element.getAsInt() & 0xFFFFFF;
            }
            String raw = element.getAsString().trim();
            if (raw.startsWith("#")) {
                raw = raw.substring(1);
            }
            // An eight-digit value is taken as alpha followed by RGB, and the first two digits are
            // dropped: #80FF8800 becomes FF8800.
            if (raw.length() == 8) {
                raw = raw.substring(2);
            }
            // Upper- and lowercase hex both pass, so #ffc94a gives 0xFFC94A; a boolean reads as
            // the text true and fails here.
            if (!raw.matches("[0-9a-fA-F]{6}")) {
                errors.add(prefix + "markerColor must be #RRGGBB.");
                return 0xFFC94A;
            }
            return Integer.parseInt(raw, 16) & 0xFFFFFF;
        } catch (RuntimeException exception) {
            errors.add(prefix + "invalid markerColor.");
            return 0xFFC94A;
        }
    }

    /**
     * A missing key or a JSON null yields the fallback, and numbers and booleans come back as
     * text. Other types make getAsString throw, and this method does not catch that.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        return object.get(key).getAsString();
    }

    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        // Gson parses a string value here, so true in any letter case gives true and any other
        // text, such as yes, gives false.
        return object.get(key).getAsBoolean();
    }

    /**
     * A value that cannot be read as an integer adds an error without a quest prefix and returns
     * the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback, List<String> errors) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException exception) {
            errors.add("Field '" + key + "' must be an integer.");
            return fallback;
        }
    }

    private static double doubleValue(JsonObject object, String key, double fallback, String prefix, List<String> errors) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            double value = object.get(key).getAsDouble();
            // A non-finite value is rejected and the fallback is returned, so callers only ever
            // see finite numbers.
            if (!Double.isFinite(value)) {
                errors.add(prefix + key + " must be finite.");
                return fallback;
            }
            return value;
        } catch (RuntimeException exception) {
            errors.add(prefix + key + " must be a number.");
            return fallback;
        }
    }

    private static String modVersion() {
        // Looks up the storyquest mod container; if it is not present, the export says unknown.
        return ModList.get().getModContainerById("storyquest")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
