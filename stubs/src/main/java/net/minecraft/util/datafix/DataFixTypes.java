// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: the data-fixer type a saved file belongs to (no fixing here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_MAP_DATA
}
