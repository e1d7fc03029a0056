// Stand-in for com.sk89q.worldguard.protection.flags.StateFlag, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.flags;

/** A flag that allows or denies. */
public class StateFlag extends Flag<StateFlag.State> {

    public enum State { ALLOW, DENY }

    private final boolean def;

    /** {@code def} true: ALLOW where no region sets it; false: unset (null). */
    public StateFlag(final String name, final boolean def) {
        super(name);
        this.def = def;
    }

    @Override
    public State getDefault() {
        return def ? State.ALLOW : null;
    }
}
