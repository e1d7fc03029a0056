// Stand-in server: the map registry; not the real Paper server.
package standin.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.World;
import org.bukkit.map.MapView;

/** The server's maps, numbered from 0. */
public final class StandInMaps {
    /**
     * Maps live only in memory here; Paper saves them with the world.
     */
    private final Map<Integer, StandInMapView> maps = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();

    public MapView create(World world) {
        StandInMapView view = new StandInMapView(next.getAndIncrement(), world);
        maps.put(view.getId(), view);
        return view;
    }

    /** The map with this id, or null. */
    public MapView get(int id) {
        return maps.get(id);
    }
}
