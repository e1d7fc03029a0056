// Stand-in server: data component kinds; not the real Paper server.
package standin.item;

import io.papermc.paper.datacomponent.DataComponentType;

/** A data component kind, named as in vanilla. */
public record ComponentType<T>(String key) implements DataComponentType.Valued<T> {
    @Override
    public String toString() {
        return "minecraft:" + key;
    }
}
