// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: posted once the client is set up.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
