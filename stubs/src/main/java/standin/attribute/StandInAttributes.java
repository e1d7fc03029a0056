// Stand-in server: an entity's attributes; not the real Paper server.
package standin.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

/** One entity's attributes, each created at its default base value when first asked for. */
public final class StandInAttributes {
    private final Map<Attribute, Instance> instances = new ConcurrentHashMap<>();

    public Instance get(Attribute attribute) {
        return instances.computeIfAbsent(attribute, a -> new Instance(((AttributeKind) a).base()));
    }

    /** An attribute's base value and modifiers; the value is never below 0. */
    public static final class Instance implements AttributeInstance {
        private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();
        private double base;

        Instance(double base) {
            this.base = base;
        }

        public synchronized double getBaseValue() {
            return base;
        }

        public synchronized void setBaseValue(double value) {
            base = value;
        }

        @Override
        public synchronized double getValue() {
            double added = base;
            for (AttributeModifier m : modifiers.values()) {
                added += m.getOperation() == AttributeModifier.Operation.ADD_NUMBER ? m.getAmount() : 0;
            }
            double value = added;
            for (AttributeModifier m : modifiers.values()) {
                value += m.getOperation() == AttributeModifier.Operation.ADD_SCALAR ? added * m.getAmount() : 0;
            }
            for (AttributeModifier m : modifiers.values()) {
                value *= m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1 ? 1 + m.getAmount() : 1;
            }
            // Only a floor of 0 is applied; vanilla clamps each attribute to its own minimum and
            // maximum instead.
            return Math.max(0, value);
        }

        @Override
        public synchronized AttributeModifier getModifier(NamespacedKey key) {
            return modifiers.get(key);
        }

        @Override
        public synchronized void removeModifier(NamespacedKey key) {
            modifiers.remove(key);
        }

        /** Refuses a key already in use, as Paper does. */
        @Override
        public synchronized void addTransientModifier(AttributeModifier modifier) {
            if (modifiers.putIfAbsent(modifier.getKey(), modifier) != null) {
                throw new IllegalArgumentException("Modifier is already applied: " + modifier.getKey());
            }
        }
    }
}
