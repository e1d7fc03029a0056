// Stand-in server: attribute kinds; not the real Paper server.
package standin.attribute;

import org.bukkit.attribute.Attribute;

/** An attribute by its vanilla name, with a player's default base value. */
public record AttributeKind(String key, double base) implements Attribute {
    @Override
    public String toString() {
        return "minecraft:" + key;
    }
}
