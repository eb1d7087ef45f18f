/*
 * Runs client initialization on client setup; the annotation registers this class on the mod bus
 * only on the physical client.
 */
package top.telrivik.mtrmsm.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import top.telrivik.mtrmsm.client.MTRModernSystemMapClient;

@Mod.EventBusSubscriber(modid= "mtrmsm", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MTRModernSystemMapForgeClient {
    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        MTRModernSystemMapClient.init();
    }
}
