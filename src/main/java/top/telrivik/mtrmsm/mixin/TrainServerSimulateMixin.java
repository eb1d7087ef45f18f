/*
 * Wraps each TrainServer.simulateTrain call so that TripScheduleTracker sees the train both before
 * and after a simulation step. The head hook saves whether the train was on a route into a
 * per-instance field. The return hook passes that saved value, along with the depot and platform
 * schedules, so the tracker can compare route state across the step.
 */
package top.telrivik.mtrmsm.mixin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.ScheduleEntry;
import mtr.data.TrainDelay;
import mtr.data.TrainServer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import top.telrivik.mtrmsm.data.TripScheduleTracker;

@Mixin(value = TrainServer.class, remap = false)
public class TrainServerSimulateMixin {

	/**
	 * This is written at the head of every simulateTrain call and read at its return, so it only
	 * holds meaning between those two hooks of the same call.
	 */
	@Unique
	private boolean mtrmsm$wasOnRoute;

	@Inject(method = "simulateTrain", at = @At("HEAD"))
	private void mtrmsm$simulateHead(Level world, float ticksElapsed, Depot depot, DataCache dataCache, List<Map<UUID, Long>> trainPositions, Map<Player, Set<TrainServer>> trainsInPlayerRange, Map<Long, List<ScheduleEntry>> schedulesForPlatform, Map<Long, Map<BlockPos, TrainDelay>> trainDelays, CallbackInfoReturnable<Boolean> callbackInfo) {
		// The cast through Object lets the mixin class refer to the target TrainServer instance.
		TrainServer train = (TrainServer) (Object) this;
		mtrmsm$wasOnRoute = train.isOnRoute();
		TripScheduleTracker.onSimulateHead(train, schedulesForPlatform);
	}

	@Inject(method = "simulateTrain", at = @At("RETURN"))
	private void mtrmsm$simulateReturn(Level world, float ticksElapsed, Depot depot, DataCache dataCache, List<Map<UUID, Long>> trainPositions, Map<Player, Set<TrainServer>> trainsInPlayerRange, Map<Long, List<ScheduleEntry>> schedulesForPlatform, Map<Long, Map<BlockPos, TrainDelay>> trainDelays, CallbackInfoReturnable<Boolean> callbackInfo) {
		TripScheduleTracker.onSimulateReturn((TrainServer) (Object) this, depot, mtrmsm$wasOnRoute, schedulesForPlatform);
	}
}
