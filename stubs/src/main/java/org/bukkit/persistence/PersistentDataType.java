// Stand-in for org.bukkit.persistence.PersistentDataType, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.persistence;

import standin.persistence.StandInDataType;

/** How a value of type C is stored as primitive P. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = StandInDataType.plain(Byte.class);
    PersistentDataType<Long, Long> LONG = StandInDataType.plain(Long.class);
    PersistentDataType<String, String> STRING = StandInDataType.plain(String.class);
    PersistentDataType<long[], long[]> LONG_ARRAY =
            new StandInDataType<>(long[].class, long[].class, long[]::clone, long[]::clone);
    PersistentDataType<Byte, Boolean> BOOLEAN =
            new StandInDataType<>(Byte.class, Boolean.class, b -> (byte) (b ? 1 : 0), b -> b != 0);
}
