package dev.heartbeat.awakening;

import dev.heartbeat.HeartbeatPlugin;
import dev.heartbeat.relic.RelicItems;
import dev.heartbeat.relic.RelicType;
import dev.heartbeat.relic.StoredLocation;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.MapDecorations;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapView;

/**
 * Creates the Awakening Map - a filled map item whose name counts down to the awakening and which
 * marks the emergence spot once it has been drawn.
 */
public final class AwakeningMapItems {

  /** The key of the spot marker among the map's decorations. */
  private static final String SPOT_DECORATION = "heartbeat_spot";

  private final HeartbeatPlugin plugin;

  public AwakeningMapItems(HeartbeatPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * The map at this state, built from scratch. It is tagged with the relic id, the relic's
   * generation and the record's {@code mapGeneration}.
   */
  public ItemStack create(RelicType type, Awakening awakening, long relicGeneration, long now) {
    ItemStack stack = ItemStack.of(Material.FILLED_MAP);
    // A negative mapId means no view has been created yet. The item is then built without a view.
    MapView view = awakening.mapId() >= 0 ? plugin.getServer().getMap(awakening.mapId()) : null;
    Component name = name(type, awakening.millisLeft(now));
    List<Component> lore = lore(type, awakening);
    int model = plugin.settings().transfer().mapCustomModelData();
    stack.editMeta(MapMeta.class, meta -> {
      if (view != null) {
        meta.setMapView(view);
      }
      meta.itemName(name);
      meta.lore(lore);
      // A value of 0 leaves custom model data unset.
      if (model != 0) {
        CustomModelDataComponent component = meta.getCustomModelDataComponent();
        component.setFloats(List.of((float) model));
        meta.setCustomModelDataComponent(component);
      }
      meta.setMaxStackSize(1);
      meta.setRarity(ItemRarity.EPIC);
      // The tag records the relic's generation and the map's generation. A stale item can be told
      // apart from the current map instance.
      plugin.relicItems().tagMap(meta,
          new RelicItems.MapTag(type.id(), relicGeneration, awakening.mapGeneration()));
    });
    StoredLocation spot = awakening.spot();
    if (spot != null) {
      // Marks the emergence spot with a red cross.
      stack.setData(DataComponentTypes.MAP_DECORATIONS, MapDecorations.mapDecorations(Map.of(
          SPOT_DECORATION, MapDecorations.decorationEntry(MapCursor.Type.RED_X, spot.x(), spot.z(), 180))));
    }
    return stack;
  }

  /** The display name for the given countdown, from the messages config. */
  public Component name(RelicType type, long millisLeft) {
    return plugin.messages().get("map.item-name", plugin.texts().relic(type),
        Placeholder.component("time", plugin.texts().countdown(roundedLeft(millisLeft))));
  }

  /**
   * The countdown as a number of configured name steps until the awakening. Partial steps round
   * up; zero means it is due.
   */
  public long nameStep(long millisLeft) {
    long step = plugin.settings().transfer().mapNameStepSeconds() * 1000L;
    // Example: with a 60 s step (60_000 ms), 61_000 ms left gives 2 steps, and 0 or negative time
    // gives 0.
    return Math.max(0, (millisLeft + step - 1) / step);
  }

  /**
   * The remaining time rounded up to a whole step, so every moment within the same step shows
   * exactly the same name.
   */
  private long roundedLeft(long millisLeft) {
    // Example: with a 60 s step, 61_000 ms left is shown as 120_000 ms.
    return nameStep(millisLeft) * plugin.settings().transfer().mapNameStepSeconds() * 1000L;
  }

  /** Replaces the display name without touching anything else. */
  public void rename(ItemStack stack, Component name) {
    // itemName only replaces the name. Tags, lore and the view are kept.
    stack.editMeta(meta -> meta.itemName(name));
  }

  /** The display name counts down, the lore only describes the map. */
  private List<Component> lore(RelicType type, Awakening awakening) {
    // Before a spot is drawn, the lore has no coordinates to show.
    if (awakening.spot() == null) {
      return plugin.messages().list("map.item-lore-pending", plugin.texts().relic(type));
    }
    return plugin.messages().list("map.item-lore", plugin.texts().relic(type),
        plugin.texts().coordinates(awakening.spot()));
  }

  /** A new map view centred on the emergence spot; {@code -1} if its world isn't loaded. */
  public int createView(StoredLocation spot) {
    World world = plugin.getServer().getWorld(spot.world());
    if (world == null) {
      return -1;
    }
    MapView view = plugin.getServer().createMap(world);
    view.setCenterX(spot.blockX());
    view.setCenterZ(spot.blockZ());
    // An invalid scale value in config falls back to FAR instead of failing.
    view.setScale(scale());
    // Shows the holder's position, even far outside the mapped area.
    view.setTrackingPosition(true);
    view.setUnlimitedTracking(true);
    return view.getId();
  }

  private MapView.Scale scale() {
    try {
      return MapView.Scale.valueOf(plugin.settings().transfer().mapScale().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // An invalid config value falls back to far instead of failing.
      plugin.getLogger().warning(
          "config.yml transfer.map.scale must be closest, close, normal, far or farthest; using far.");
      return MapView.Scale.FAR;
    }
  }
}
