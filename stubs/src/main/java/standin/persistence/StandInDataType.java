// Stand-in server: persistent data types; not the real Paper server.
package standin.persistence;

import java.util.function.Function;
import org.bukkit.persistence.PersistentDataType;

/** A data type: the stored primitive class and the conversions both ways (arrays are copied). */
public record StandInDataType<P, C>(Class<P> primitive, Class<C> complex, Function<C, P> toPrimitive,
                                    Function<P, C> fromPrimitive) implements PersistentDataType<P, C> {

    public static <T> StandInDataType<T, T> plain(Class<T> type) {
        return new StandInDataType<>(type, type, Function.identity(), Function.identity());
    }

    static <P, C> StandInDataType<P, C> of(PersistentDataType<P, C> type) {
        // Any other PersistentDataType fails this cast, unlike Paper, which accepts custom types.
        return (StandInDataType<P, C>) type;
    }
}
