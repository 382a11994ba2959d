// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment: the stand-in host always runs as the client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
