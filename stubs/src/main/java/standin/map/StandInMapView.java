// Stand-in server: a map view; not the real Paper server.
package standin.map;

import org.bukkit.World;
import org.bukkit.map.MapView;

/** A map's settings; nothing is rendered. Getters (not Paper API) are for tests. */
public final class StandInMapView implements MapView {
    /**
     * Settings are only stored; unlike Paper, changing them never redraws the map.
     */
    private final int id;
    private final World world;
    private int centerX;
    private int centerZ;
    private Scale scale = Scale.FAR;
    private boolean tracking = true;
    private boolean unlimited;

    StandInMapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setCenterX(int x) {
        centerX = x;
    }

    @Override
    public void setCenterZ(int z) {
        centerZ = z;
    }

    @Override
    public void setScale(Scale value) {
        scale = value;
    }

    @Override
    public void setTrackingPosition(boolean value) {
        tracking = value;
    }

    @Override
    public void setUnlimitedTracking(boolean value) {
        unlimited = value;
    }

    public World world() {
        return world;
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public Scale scale() {
        return scale;
    }

    public boolean trackingPosition() {
        return tracking;
    }

    public boolean unlimitedTracking() {
        return unlimited;
    }
}
