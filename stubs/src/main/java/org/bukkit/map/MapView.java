// Stand-in for org.bukkit.map.MapView, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.map;

/** A map's state: id, centre, scale, tracking. */
public interface MapView {
    int getId();

    void setCenterX(int x);

    void setCenterZ(int z);

    void setScale(Scale scale);

    /** Whether holders' positions show on the map. */
    void setTrackingPosition(boolean tracking);

    /** Whether holders show even far outside the mapped area. */
    void setUnlimitedTracking(boolean unlimited);

    enum Scale {
        CLOSEST, CLOSE, NORMAL, FAR, FARTHEST
    }
}
