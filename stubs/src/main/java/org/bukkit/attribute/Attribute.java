// Stand-in for org.bukkit.attribute.Attribute, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.attribute;

import standin.attribute.AttributeKind;

/** An entity attribute; the stand-in's constants carry a player's default base value. */
public interface Attribute {
    Attribute MAX_HEALTH = new AttributeKind("max_health", 20);
    Attribute MOVEMENT_SPEED = new AttributeKind("movement_speed", 0.1);
    Attribute SAFE_FALL_DISTANCE = new AttributeKind("safe_fall_distance", 3);
    Attribute WAYPOINT_TRANSMIT_RANGE = new AttributeKind("waypoint_transmit_range", 60);
}
