package dev.heartbeat.relic;

import dev.heartbeat.config.Messages;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.persistence.PersistentDataContainerView;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Relics are carried as actual named items. The relic type and the issued
 * generation ride in the item's persistent data. Awakening maps carry their
 * own tags pointing at a relic.
 *
 * <p>{@link #containsRelic}/{@link #containsTracked} search shulker boxes
 * and bundles with a recursion cap — see {@link #nestedContents}.
 */
public final class RelicItems {

	/** Nested containers are searched this deep at most. */
	private static final int MAX_NESTING = 4;

	public record Tag(String relicId, long generation) {}

	/** What the map points at. Missing generations read as -1. */
	public record MapTag(String relicId, long relicGeneration, long mapGeneration) {}

	private final NamespacedKey idKey;
	private final NamespacedKey generationKey;
	private final NamespacedKey mapRelicKey;
	private final NamespacedKey mapRelicGenerationKey;
	private final NamespacedKey mapGenerationKey;
	private final Messages messages;

	public RelicItems(final Plugin plugin, final Messages messages) {
		this.idKey = new NamespacedKey(plugin, "relic_id");
		this.generationKey = new NamespacedKey(plugin, "relic_generation");
		this.mapRelicKey = new NamespacedKey(plugin, "map_relic_id");
		this.mapRelicGenerationKey = new NamespacedKey(plugin, "map_relic_generation");
		this.mapGenerationKey = new NamespacedKey(plugin, "map_generation");
		this.messages = messages;
	}

	/** A fresh relic item at the given generation. */
	public ItemStack create(final RelicType type, final long generation) {
		final ItemStack stack = ItemStack.of(type.material());

		stack.editMeta(meta -> {
			meta.itemName(this.messages.render(type.displayName()));
			meta.lore(this.messages.list("relic.item-lore",
				Placeholder.unparsed("role", type.role())));

			// A value of 0 leaves the model component unset.
			if (type.customModelData() != 0) {
				final CustomModelDataComponent model = meta.getCustomModelDataComponent();
				model.setFloats(List.of((float) type.customModelData()));
				meta.setCustomModelDataComponent(model);
			}

			meta.setEnchantmentGlintOverride(true);
			meta.setUnbreakable(true);
			// A stack size of 1 means each relic is its own stack, so slot clearing removes one
			// copy per slot.
			meta.setMaxStackSize(1);
			meta.setRarity(ItemRarity.EPIC);

			meta.getPersistentDataContainer().set(this.idKey, PersistentDataType.STRING, type.id());
			// The generation is stored with the id so that older copies can be told apart from the
			// current one.
			meta.getPersistentDataContainer().set(this.generationKey, PersistentDataType.LONG, generation);
		});

		return stack;
	}

	/** The relic tag on this stack, if any. Safe on empty/null. */
	public Optional<Tag> read(final ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return Optional.empty();
		}

		final PersistentDataContainerView data = stack.getPersistentDataContainer();
		final String id = data.get(this.idKey, PersistentDataType.STRING);
		if (id == null) {
			return Optional.empty();
		}

		final Long generation = data.get(this.generationKey, PersistentDataType.LONG);
		// A missing generation reads as -1, so a relic tag is still found without one.
		return Optional.of(new Tag(id, generation == null ? -1 : generation));
	}

	/** The relic tag on this ground item, if any. */
	public Optional<Tag> read(final Item item) {
		return this.read(item.getItemStack());
	}

	public boolean isRelic(final ItemStack stack) {
		return this.read(stack).isPresent();
	}

	/** True if this stack, or anything shulker-boxed or bundled inside it,
	 *  carries a relic tag. Bounded by {@link #MAX_NESTING}. */
	public boolean containsRelic(final ItemStack stack) {
		return this.contains(stack, 0, false);
	}

	/** True if this stack, or anything nested inside it, is a relic or an
	 *  awakening map. */
	public boolean containsTracked(final ItemStack stack) {
		return this.contains(stack, 0, true);
	}

	private boolean contains(final ItemStack stack, final int depth, final boolean maps) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}

		// Maps are matched only when maps is true. The stack itself is checked before its
		// contents.
		if (this.isRelic(stack) || (maps && this.isMap(stack))) {
			return true;
		}

		// At depth 4 a container's own tag is still checked, but what is inside it is not
		// searched.
		if (depth >= MAX_NESTING) {
			return false;
		}

		for (final ItemStack inner : nestedContents(stack)) {
			if (this.contains(inner, depth + 1, maps)) {
				return true;
			}
		}

		return false;
	}

	// ------------------------------------------------------- awakening map

	/** Tag map meta with what it points at. */
	public void tagMap(final ItemMeta meta, final MapTag tag) {
		final PersistentDataContainer data = meta.getPersistentDataContainer();
		data.set(this.mapRelicKey, PersistentDataType.STRING, tag.relicId());
		data.set(this.mapRelicGenerationKey, PersistentDataType.LONG, tag.relicGeneration());
		data.set(this.mapGenerationKey, PersistentDataType.LONG, tag.mapGeneration());
	}

	/** The awakening-map tag on this stack, if any. Map tags use their own
	 *  keys, separate from relic tags. */
	public Optional<MapTag> readMap(final ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return Optional.empty();
		}

		final PersistentDataContainerView data = stack.getPersistentDataContainer();
		final String id = data.get(this.mapRelicKey, PersistentDataType.STRING);
		if (id == null) {
			return Optional.empty();
		}

		final Long relicGeneration = data.get(this.mapRelicGenerationKey, PersistentDataType.LONG);
		final Long mapGeneration = data.get(this.mapGenerationKey, PersistentDataType.LONG);
		return Optional.of(new MapTag(id, relicGeneration == null ? -1 : relicGeneration,
			mapGeneration == null ? -1 : mapGeneration));
	}

	public boolean isMap(final ItemStack stack) {
		return this.readMap(stack).isPresent();
	}

	/** Relics or awakening maps. */
	public boolean isTracked(final ItemStack stack) {
		return this.isRelic(stack) || this.isMap(stack);
	}

	// --------------------------------------------------------------- nested

	public static boolean isBundle(final ItemStack stack) {
		return stack != null && !stack.isEmpty() && stack.hasData(DataComponentTypes.BUNDLE_CONTENTS);
	}

	/** Stacks directly inside a shulker box or bundle, if that's what this is. */
	public static List<ItemStack> nestedContents(final ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return List.of();
		}

		// CONTAINER is checked first, so a stack with both components returns the container
		// contents.
		final ItemContainerContents container = stack.getData(DataComponentTypes.CONTAINER);
		if (container != null) {
			return container.contents();
		}

		final BundleContents bundle = stack.getData(DataComponentTypes.BUNDLE_CONTENTS);
		if (bundle != null) {
			return bundle.contents();
		}

		return List.of();
	}

	/** Set a shulker box's or bundle's contents. Other item types are untouched. */
	public static void setNestedContents(final ItemStack stack, final List<ItemStack> contents) {
		if (stack.hasData(DataComponentTypes.CONTAINER)) {
			stack.setData(DataComponentTypes.CONTAINER, ItemContainerContents.containerContents(contents));
		} else if (stack.hasData(DataComponentTypes.BUNDLE_CONTENTS)) {
			// Empty and null stacks are dropped before a bundle is built. Shulker contents keep
			// their slot positions.
			final List<ItemStack> kept = contents.stream()
				.filter(s -> s != null && !s.isEmpty())
				.toList();
			stack.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(kept));
		}
	}
}
