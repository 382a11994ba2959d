// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: saved data of a level, kept in files under the save's data folder.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) this.cache.computeIfAbsent(type, ignored -> {
            Path file = fileOf(type);
            if (!Files.isRegularFile(file)) {
                return type.constructor().get();
            }
            // The file is read as plain uncompressed NBT with no data fixing; Minecraft stores it
            // gzip-compressed with a data version and upgrades it through the type's DataFixTypes.
            try (DataInputStream input = new DataInputStream(Files.newInputStream(file))) {
                return type.codec().parse(CompoundTag.read(input)).getOrThrow();
            } catch (IOException exception) {
                throw new IllegalStateException("Could not read " + file, exception);
            }
        });
    }

    /** Host: writes every dirty saved data through its type's codec. */
    @SuppressWarnings("unchecked")
    public void save() {
        this.cache.forEach((type, data) -> {
            if (!data.isDirty()) {
                return;
            }
            // Written straight away, uncompressed and without the data version that Minecraft
            // adds.
            CompoundTag tag = (CompoundTag) ((SavedDataType<SavedData>) type).codec().encodeStart(data).getOrThrow();
            Path file = fileOf(type);
            try {
                Files.createDirectories(file.getParent());
                try (DataOutputStream output = new DataOutputStream(Files.newOutputStream(file))) {
                    tag.write(output);
                }
            } catch (IOException exception) {
                throw new IllegalStateException("Could not write " + file, exception);
            }
            data.setDirty(false);
        });
    }

    /** Host: the file that holds one kind of saved data. */
    public Path fileOf(SavedDataType<?> type) {
        return this.folder.resolve(type.id().namespace()).resolve(type.id().path() + ".dat");
    }
}
