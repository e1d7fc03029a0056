// Stand-in for io.papermc.paper.datacomponent.DataComponentType, written from the plug-in's calls; not the real API (see stubs/README.md).
package io.papermc.paper.datacomponent;

/** A kind of item data; {@link Valued} ones carry a value of type T. */
public interface DataComponentType {
    interface Valued<T> extends DataComponentType {
    }
}
