/*
 * Shows every registered relic as one icon per slot in a chest inventory, in registry order
 * starting at slot 0. Each icon carries the relic's state, holder and held time. The menu is its
 * own `InventoryHolder`. Its inventory is recorded in a weak, synchronized set, which `Clicks`
 * checks to cancel clicks and drags at the lowest priority. Icons are a snapshot taken when the
 * menu opens and are not refreshed while it is shown.
 */
package dev.heartbeat.display;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.relic.RelicRecord;
import dev.heartbeat.relic.RelicState;
import dev.heartbeat.relic.RelicType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * A read-only chest view of every relic: its item, name, state, holder and how long it has been
 * held. Clicks and drags into the view are cancelled by {@link Clicks}, so nothing here can be
 * taken or placed.
 */
public final class RelicsMenu implements InventoryHolder {

    /** Slots per inventory row. */
    private static final int ROW = 9;

    /**
     * Open menus, weakly: a closed menu's inventory must be collectable, not pinned forever by
     * the listener's bookkeeping.
     */
    private static final Set<Inventory> OPEN = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<>()));

    private final Inventory inventory;

    private RelicsMenu(HeartbeatPlugin plugin) {
        Collection<RelicType> relics = plugin.registry().all();
        // The relic count is rounded up to whole rows of 9, with at least one row. For example, 10
        // relics give (10 + 8) / 9 * 9 = 18 slots, and 0 relics give 9.
        int size = Math.max(ROW, (relics.size() + ROW - 1) / ROW * ROW);
        inventory = plugin.getServer().createInventory(this, size,
                plugin.messages().get("gui.relics.title"));
        // The inventory is registered before it is filled or shown, so the listener already
        // recognizes it when the player first sees it.
        OPEN.add(inventory);
        int slot = 0;
        for (RelicType type : relics) {
            // `record` may be null for a relic without one; `icon` treats that as dormant.
            inventory.setItem(slot++, icon(plugin, type, plugin.relics().record(type.id())));
        }
    }

    public static void open(HeartbeatPlugin plugin, Player player) {
        // Every call builds a fresh menu, so reopening shows current states.
        player.openInventory(new RelicsMenu(plugin).inventory);
    }

    /** True for a menu this plugin opened — and only then. */
    public static boolean isMenu(Inventory inventory) {
        return OPEN.contains(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    private static ItemStack icon(HeartbeatPlugin plugin, RelicType type, RelicRecord record) {
        // A missing record renders as dormant with holder "?" and an empty held time.
        RelicState state = record == null ? RelicState.DORMANT : record.state();
        String holder = record == null || record.holderName() == null ? "?" : record.holderName();
        Component heldFor = record == null || record.holdStart() == null
                ? Component.empty()
                : plugin.texts().duration(System.currentTimeMillis() - record.holdStart());
        // The lore key follows the state, so BORNE reads `gui.relics.lore.borne`.
        List<Component> lore = plugin.messages().list(
                "gui.relics.lore." + state.name().toLowerCase(Locale.ROOT),
                Placeholder.unparsed("role", type.role()),
                Placeholder.component("state", plugin.texts().state(state)),
                Placeholder.unparsed("holder", holder),
                Placeholder.component("held-for", heldFor));
        ItemStack icon = ItemStack.of(type.material());
        icon.editMeta(meta -> {
            meta.itemName(plugin.texts().relicName(type));
            meta.lore(lore);
            // A value of 0 means no custom model data. Otherwise the number becomes the first
            // float, which is the index the resource pack's range dispatch reads.
            if (type.customModelData() != 0) {
                CustomModelDataComponent data = meta.getCustomModelDataComponent();
                data.setFloats(List.of((float) type.customModelData()));
                meta.setCustomModelDataComponent(data);
            }
            // The glint marks borne relics only.
            meta.setEnchantmentGlintOverride(state == RelicState.BORNE);
            meta.setMaxStackSize(1);
        });
        return icon;
    }

    /** The menu never yields an item: clicks and drags into it are cancelled whole. */
    public static final class Clicks implements Listener {

        /**
         * At LOWEST priority the cancellation is set before handlers at higher priorities run.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onClick(InventoryClickEvent event) {
            // The check uses the view's top inventory, so clicks in the player's own inventory
            // while the menu is open are cancelled too, including shift-clicks that would move
            // items into it.
            if (RelicsMenu.isMenu(event.getView().getTopInventory())) {
                event.setCancelled(true);
            }
        }

        @EventHandler(priority = EventPriority.LOWEST)
        public void onDrag(InventoryDragEvent event) {
            if (RelicsMenu.isMenu(event.getView().getTopInventory())) {
                event.setCancelled(true);
            }
        }
    }
}
