/*
 * Redirects MTR's Webserver start and stop to this mod's MSMWebServer singleton by injecting at
 * the head of each and cancelling, so MTR's own method bodies never run.
 */
package top.telrivik.mtrmsm.mixin;

import java.nio.file.Path;

import mtr.servlet.Webserver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.telrivik.mtrmsm.http.MSMWebServer;

@Mixin(value = Webserver.class, remap = false)
public class WebserverMixin {

	/**
	 * MTR's own web server never starts; this mod's server takes MTR's port file instead.
	 */
	@Inject(method = "start", at = @At("HEAD"), cancellable = true)
	private static void mtrmsm$start(Path portFilePath, CallbackInfo callbackInfo) {
		MSMWebServer.instance().start(portFilePath);
		// Cancelled only after the mod's server has been handed the same port file path MTR's
		// start received.
		callbackInfo.cancel();
	}

	@Inject(method = "stop", at = @At("HEAD"), cancellable = true)
	private static void mtrmsm$stop(CallbackInfo callbackInfo) {
		MSMWebServer.instance().stop();
		callbackInfo.cancel();
	}
}
