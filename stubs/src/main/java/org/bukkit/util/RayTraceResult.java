// Stand-in for org.bukkit.util.RayTraceResult, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** What a ray trace hit: a block or an entity, at a position. */
public final class RayTraceResult {
    private final Vector hitPosition;
    private final Block hitBlock;
    private final Entity hitEntity;

    public RayTraceResult(final Vector hitPosition, final Block hitBlock, final Entity hitEntity) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitEntity = hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    @Override
    public String toString() {
        return "RayTraceResult{" + hitPosition + "," + (hitEntity != null ? hitEntity : hitBlock) + "}";
    }
}
