// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.listener.SubscribeEvent: marks an event listener;
// a listener of a cancellable event that returns true cancels it.
package net.minecraftforge.eventbus.api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
}
