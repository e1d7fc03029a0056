// Stand-in for org.bukkit.Location, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/** A mutable position in a world with a facing; the arithmetic methods change this location and return it. */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(final World world, final double x, final double y, final double z, final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(final double y) {
        this.y = y;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setYaw(final float yaw) {
        this.yaw = yaw;
    }

    public void setPitch(final float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public boolean isChunkLoaded() {
        return world.isChunkLoaded(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public Location add(final double x, final double y, final double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location add(final Vector v) {
        return add(v.getX(), v.getY(), v.getZ());
    }

    public Location subtract(final double x, final double y, final double z) {
        return add(-x, -y, -z);
    }

    public double distanceSquared(final Location o) {
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        final double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(final Location o) {
        return Math.sqrt(distanceSquared(o));
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    /** A unit vector pointing where yaw and pitch face. */
    public Vector getDirection() {
        final double yawRad = Math.toRadians(yaw), pitchRad = Math.toRadians(pitch);
        final double xz = Math.cos(pitchRad);
        return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
    }

    /** A copy at the block's corner (whole coordinates). */
    public Location toBlockLocation() {
        final Location l = clone();
        l.x = getBlockX();
        l.y = getBlockY();
        l.z = getBlockZ();
        return l;
    }

    /** A copy at the block's centre. */
    public Location toCenterLocation() {
        return toBlockLocation().add(0.5, 0.5, 0.5);
    }

    /** Entities of the type within a box of {@code radius} in each direction. */
    public <T extends Entity> Collection<T> getNearbyEntitiesByType(final Class<? extends T> clazz, final double radius) {
        final Collection<T> found = new ArrayList<>();
        for (final Entity entity : world.getNearbyEntities(this, radius, radius, radius)) {
            if (clazz.isInstance(entity)) found.add(clazz.cast(entity));
        }
        return found;
    }

    public Collection<Player> getNearbyPlayers(final double radius) {
        return getNearbyEntitiesByType(Player.class, radius);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(final Object o) {
        // Fields are compared with ==, so 0.0 equals -0.0 and a NaN coordinate never matches.
        // Bukkit compares bit patterns (doubleToLongBits, floatToIntBits), where the reverse
        // holds.
        return o instanceof Location l && Objects.equals(l.world, world) && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
