// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the item data kinds the mod uses.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");

    private DataComponents() {
    }
}
