// The README's start: plays the host's part for one short run of Frames Map 3D in the stand-in host (stubs/),
// and prints what each step produced.
import com.mivolia.framesmap3d.network.Map3DPayloads;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModLoader;

public final class FramesMap3DExample {
    private FramesMap3DExample() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft client = Minecraft.start();
        System.out.println("Loaded mods: " + ModLoader.modIds());
        System.out.println("Channel " + Map3DPayloads.CHANNEL.getName() + ": to server " + paths(true) + ", to client " + paths(false));
        System.out.println("Key mappings: " + client.options.keyMappings.stream().map(KeyMapping::getName).toList());
    }

    private static List<String> paths(boolean serverbound) {
        return Map3DPayloads.CHANNEL.payloadTypes(serverbound).stream().map(type -> type.id().path()).toList();
    }
}
