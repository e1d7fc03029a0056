// Stand-in for com.sk89q.worldguard.protection.flags.Flag, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.flags;

/** A named region flag holding values of type T. */
public abstract class Flag<T> {

    private final String name;

    protected Flag(final String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /** The value when no region sets the flag; may be null. */
    public T getDefault() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name='" + name + "'}";
    }
}
