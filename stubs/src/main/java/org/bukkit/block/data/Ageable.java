// Stand-in for org.bukkit.block.data.Ageable, written from the plug-in's calls; not the real API (see stubs/README.md).
package org.bukkit.block.data;

/** Block data with a growth stage from 0 to a maximum. */
public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
