package top.telrivik.mtrmsm.mixin;

import mtr.data.RailwayData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import top.telrivik.mtrmsm.data.TripScheduleTracker;

@Mixin(value = RailwayData.class, remap = false)
public class RailwayDataSimulateMixin {

	/**
	 * Frames one tick's train simulation of a level, so the tracker can tell which train added
	 * each schedule entry.
	 */
	@Inject(method = "simulateTrains", at = @At("HEAD"))
	private void mtrmsm$beginTick(CallbackInfo callbackInfo) {
		TripScheduleTracker.beginTick((RailwayData) (Object) this);
	}

	@Inject(method = "simulateTrains", at = @At("RETURN"))
	private void mtrmsm$endTick(CallbackInfo callbackInfo) {
		TripScheduleTracker.endTick();
	}
}
