package dev.heartbeat.display;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Material;

/**
 * Builds the plugin's resource pack as zip bytes. Nothing is read from or written to disk here:
 * vanilla item definitions and textures come from the supplied functions, and the zip is handed
 * back.
 *
 * <p>The pack contains:
 * <ul>
 *   <li>{@code assets/minecraft/items/*.json} — item definitions with a range dispatch on the
 *       custom model data, over the vanilla definition as the fallback;</li>
 *   <li>the textures and item models of the managed items;</li>
 *   <li>{@code pack.mcmeta} with {@code min_format} and {@code max_format} set to the pack
 *       format.</li>
 * </ul>
 */
public final class ResourcePackBuilder {

    /** Fixed namespace for every asset the plugin ships. */
    public static final String NAMESPACE = "heartbeat";

    /**
     * Name prefix of the compass frames: {@code hunters_compass_00} to {@code hunters_compass_31},
     * each with a texture in {@code textures/item/} and a matching item model.
     */
    public static final String COMPASS_FRAMES = "hunters_compass_";

    /** How many frames a complete {@code hunters_compass} set has. */
    public static final int COMPASS_FRAME_COUNT = 32;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * One plugin-managed item. Static items use {@code textures/item/<name>.png}; animated items
     * use the {@link #COMPASS_FRAMES} frame set instead.
     *
     * @param name            the texture name
     * @param material        the vanilla material whose {@code items/} definition is overridden
     * @param customModelData the model number; {@code 0} is not managed and yields no entry
     * @param animated        shaped as the {@link #COMPASS_FRAMES} frame set
     */
    public record Item(String name, Material material, int customModelData, boolean animated) {}

    /**
     * One built pack: the zip bytes plus what the operator should hear about.
     *
     * @param zip      the pack, ready to host
     * @param warnings human-readable findings
     */
    public record Result(byte[] zip, List<String> warnings) {}

    private final int packFormat;
    private final String description;
    /** A bundled vanilla definition by material, or empty when none is bundled. */
    private final Function<Material, Optional<String>> vanillaDefinitions;
    /** A texture by name, or empty when it is not present. */
    private final Function<String, Optional<byte[]>> textures;

    public ResourcePackBuilder(int packFormat, String description,
                               Function<Material, Optional<String>> vanillaDefinitions,
                               Function<String, Optional<byte[]>> textures) {
        this.packFormat = packFormat;
        this.description = description;
        this.vanillaDefinitions = vanillaDefinitions;
        this.textures = textures;
    }

    public Result build(List<Item> items) {
        List<String> warnings = new ArrayList<>();
        // Sorted by path, so together with the fixed entry time the zip's entry order and bytes
        // are identical for the same input.
        Map<String, byte[]> files = new TreeMap<>();

        // material → (custom model data → rendered model). A rendered model exists only where
        // the pack can honour it; missing artwork means the item keeps its vanilla look.
        Map<Material, Map<Integer, JsonObject>> byMaterial = new TreeMap<>();
        for (Item item : items) {
            if (item.customModelData() == 0) {
                continue;
            }
            JsonObject model = item.animated()
                    ? compassModel(item, files, warnings) : staticModel(item, files, warnings);
            if (model == null) {
                continue;
            }
            // A later item with the same material and number replaces the earlier model; the
            // warning below reports it.
            JsonObject previous = byMaterial
                    .computeIfAbsent(item.material(), m -> new TreeMap<>())
                    .put(item.customModelData(), model);
            if (previous != null) {
                // one data slot, two items: only the later one keeps its model.
                warnings.add(item.name() + " uses the same item and model number as another item ("
                        + item.material() + " " + item.customModelData()
                        + "); only one of them gets its model.");
            }
        }

        byMaterial.forEach((material, models) -> {
            String id = material.getKey().getKey();
            // the covered material's definition file is replaced as a whole.
            JsonObject vanilla = vanillaDefinition(material, warnings);
            // Only materials with at least one usable model get a definition file; all others keep
            // their vanilla definition.
            files.put("assets/minecraft/items/" + id + ".json", json(itemDefinition(vanilla, models)));
        });

        // min_format and max_format both pin the configured pack format.
        JsonObject pack = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("description", description);
        meta.addProperty("min_format", packFormat);
        meta.addProperty("max_format", packFormat);
        pack.add("pack", meta);
        files.put("pack.mcmeta", json(pack));

        return new Result(zip(files), List.copyOf(warnings));
    }

    /**
     * The item-definition file for one material: the bundled vanilla definition with its model
     * replaced by a range dispatch on the first custom model data float. Each managed number gets
     * its model, and the number just above it falls back to the vanilla model again, so higher
     * numbers without their own entry keep the vanilla look.
     */
    static JsonObject itemDefinition(JsonObject vanilla, Map<Integer, JsonObject> models) {
        // the vanilla model is the fallback and what unmanaged numbers render; it is kept
        // verbatim, so everything it references stays intact.
        JsonElement vanillaModel = vanilla.get("model");
        JsonArray entries = new JsonArray();
        // Sorted ascending, as the range dispatch picks the entry with the highest threshold not
        // above the value.
        TreeSet<Integer> numbers = new TreeSet<>(models.keySet());
        for (int number : numbers) {
            entries.add(entry(number, models.get(number)));
            // the next number up returns to the vanilla model unless it has its own entry.
            if (!numbers.contains(number + 1)) {
                // With models at 5 and 6, entries are 5, 6 and a vanilla entry at 7; numbers 7 and
                // up render vanilla again, and below 5 the fallback does.
                entries.add(entry(number + 1, vanillaModel.deepCopy()));
            }
        }
        JsonObject dispatch = new JsonObject();
        dispatch.addProperty("type", "minecraft:range_dispatch");
        dispatch.addProperty("property", "minecraft:custom_model_data");
        dispatch.addProperty("index", 0);
        dispatch.add("entries", entries);
        dispatch.add("fallback", vanillaModel.deepCopy());

        JsonObject definition = vanilla.deepCopy();
        definition.add("model", dispatch);
        return definition;
    }

    private static JsonObject entry(int threshold, JsonElement model) {
        JsonObject entry = new JsonObject();
        // Thresholds are written as floats, matching the float custom model data set on the items.
        entry.addProperty("threshold", (float) threshold);
        entry.add("model", model);
        return entry;
    }

    /** One static item's single-frame item model, or {@code null} when its artwork is absent. */
    private JsonObject staticModel(Item item, Map<String, byte[]> files, List<String> warnings) {
        Optional<byte[]> texture = textures.apply(item.name());
        if (texture.isEmpty()) {
            warnings.add("No texture " + item.name()
                    + ".png; " + item.name() + " keeps its vanilla look.");
            return null;
        }
        files.put("assets/" + NAMESPACE + "/textures/item/" + item.name() + ".png", texture.get());
        files.put("assets/" + NAMESPACE + "/models/item/" + item.name() + ".json",
                json(generatedModel(item.name())));
        return plainModel(NAMESPACE + ":item/" + item.name());
    }

    /**
     * The compass model: vanilla's own compass definition with every frame reference pointed at
     * the plugin's frame models, so the vanilla pointing behaviour is kept. {@code null} when the
     * vanilla definition or any frame texture is missing.
     */
    private JsonObject compassModel(Item item, Map<String, byte[]> files, List<String> warnings) {
        // the frame references are rewritten inside vanilla's compass definition, so without it
        // there is nothing to build on.
        Optional<String> vanilla = vanillaDefinitions.apply(Material.COMPASS);
        if (vanilla.isEmpty()) {
            warnings.add("The vanilla compass definition is missing; "
                    + item.name() + " keeps its vanilla look.");
            return null;
        }
        // frames are all or nothing: one missing frame leaves the compass on its vanilla look.
        Map<String, byte[]> frames = new TreeMap<>();
        for (int frame = 0; frame < COMPASS_FRAME_COUNT; frame++) {
            String name = COMPASS_FRAMES + String.format(Locale.ROOT, "%02d", frame);
            Optional<byte[]> texture = textures.apply(name);
            if (texture.isEmpty()) {
                warnings.add("No texture " + name + ".png (the compass needs all "
                        + COMPASS_FRAME_COUNT + " frames); " + item.name()
                        + " keeps its vanilla look.");
                return null;
            }
            frames.put("assets/" + NAMESPACE + "/textures/item/" + name + ".png", texture.get());
            frames.put("assets/" + NAMESPACE + "/models/item/" + name + ".json",
                    json(generatedModel(name)));
        }
        files.putAll(frames);

        // Every compass_NN reference becomes heartbeat:item/hunters_compass_NN, keeping the frame
        // number and the vanilla dispatch around it.
        String swapped = VANILLA_COMPASS_FRAME.matcher(vanilla.get())
                .replaceAll(NAMESPACE + ":item/" + COMPASS_FRAMES + "$1");
        // Only the model part is returned; it becomes one entry inside the material's own range
        // dispatch.
        return JsonParser.parseString(swapped).getAsJsonObject().getAsJsonObject("model");
    }

    /**
     * The vanilla definition for a covered material, from the bundle. Without one, a definition
     * using the simple {@code minecraft:item/<id>} model is made up and the operator is warned.
     */
    private JsonObject vanillaDefinition(Material material, List<String> warnings) {
        Optional<String> bundled = vanillaDefinitions.apply(material);
        if (bundled.isPresent()) {
            return JsonParser.parseString(bundled.get()).getAsJsonObject();
        }
        String id = material.getKey().getKey();
        warnings.add("No vanilla item definition bundled for " + material + "; with the pack, plain "
                + id + " items use the simple minecraft:item/" + id
                + " model. Pick another material if they look wrong.");
        JsonObject definition = new JsonObject();
        definition.add("model", plainModel("minecraft:item/" + id));
        return definition;
    }

    private static JsonObject plainModel(String model) {
        JsonObject object = new JsonObject();
        object.addProperty("type", "minecraft:model");
        object.addProperty("model", model);
        return object;
    }

    private static JsonObject generatedModel(String texture) {
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");
        JsonObject layers = new JsonObject();
        layers.addProperty("layer0", NAMESPACE + ":item/" + texture);
        model.add("textures", layers);
        return model;
    }

    /**
     * The {@code compass_XX} model references inside vanilla's compass definition; the two digits
     * are carried over into the replacement.
     */
    private static final Pattern VANILLA_COMPASS_FRAME =
            Pattern.compile("minecraft:item/compass_(\\d\\d)");

    private static byte[] json(JsonElement element) {
        return GSON.toJson(element).getBytes(StandardCharsets.UTF_8);
    }

    /** Fixed entry time: the same input always yields byte-identical packs. */
    private static final long ENTRY_TIME = 315532800000L; // 1980-01-01, the zip epoch

    private static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                // Without a fixed time each build would stamp the current time and the bytes would
                // differ between runs.
                entry.setTime(ENTRY_TIME);
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
