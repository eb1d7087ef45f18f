// Stand-in for Forge's FMLDedicatedServerSetupEvent lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLDedicatedServerSetupEvent extends Event {
}
