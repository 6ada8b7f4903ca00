// Stand-in for Forge, not Forge itself: the event the host posts on the mod event bus for common setup.
package net.minecraftforge.fml.event.lifecycle;

/**
 * Empty here; the game's event also offers enqueueWork.
 */
public class FMLCommonSetupEvent {
}
