// Stand-in for com.sk89q.worldguard.protection.flags.Flags, written from the plug-in's calls; not the real API (see stubs/README.md).
package com.sk89q.worldguard.protection.flags;

/** WorldGuard's own flags. */
public final class Flags {

    public static final StateFlag PVP = new StateFlag("pvp", false);

    private Flags() {
    }
}
