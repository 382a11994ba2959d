// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player connected to the server.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.ModLoader;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, Vec3 position, Connection connection) {
        super(level, position);
        this.connection = new ServerGamePacketListenerImpl(connection);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Host: the player right-clicks an entity; mods may cancel the vanilla action. */
    public InteractionResult interactOn(Entity target) {
        // Minecraft returns PASS at once for a spectator and passes the hand used; this stub fires
        // the event and the entity's action for any player, with no hand.
        PlayerInteractEvent.EntityInteractSpecific event = new PlayerInteractEvent.EntityInteractSpecific(this, target);
        if (ModLoader.post(event)) {
            return event.getCancellationResult();
        }
        return target.interact(this);
    }
}
