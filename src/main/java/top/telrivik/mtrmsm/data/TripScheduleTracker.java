/*
 * Assigns each schedule entry that appears while a train is being simulated to that train, keeps a
 * per-train trip snapshot, and reports how far the live arrival is from a planned arrival. For
 * each dimension, the order of calls is: beginTick, then one onSimulateHead/onSimulateReturn pair
 * per train, then endTick. The head call stores the length of each platform's list. The return
 * call assigns the newly appended tail of each list to the train and creates, refreshes or drops
 * its Trip. describe reads the owners and trips maps later. All of this is gated by the demand
 * window that touchDemand opens.
 */
package top.telrivik.mtrmsm.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import mtr.data.Depot;
import mtr.data.RailwayData;
import mtr.data.ScheduleEntry;
import mtr.data.Siding;
import mtr.data.TrainServer;

import top.telrivik.mtrmsm.mixin.TrainAccessor;
import top.telrivik.mtrmsm.mixin.TrainServerAccessor;

/**
 * 把实时停靠记录逐条归属到所属车辆, 并算出该车到达比静态计划偏了多少.
 *
 * 静态到达时刻 = 趟次计划发车时刻 + 该车到达该站分段的行驶时间, 按车厂的发车时刻
 * (Depot.tempDepartures) 与重复运行周期对齐到最近的一趟.
 *
 * 跟踪状态按 RailwayData (每维度一份) 隔离.
 *
 * <p>归属识别用线路与站 ({@code routeId}+{@code currentStationIndex}) 为主、平台 id
 * 仅作兜底.</p>
 */
public final class TripScheduleTracker {

    /** 一刻的时长 (毫秒). */
    private static final long MILLIS_PER_TICK = 50L;
    /** 一天的毫秒数. */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
    /** 一趟车连续这么多刻没被仿真碰到, 就认为已消失, 收割其跟踪记录. */
    private static final int STALE_TICKS = 20 * 60;
    /** 收到一次需求后, 接下来多久内保持逐刻跟踪, 单位毫秒 (15 秒). */
    private static final long DEMAND_MILLIS = 15000L;

    /** 每个 RailwayData(即每个维度)的跟踪状态. 弱引用, 维度卸载时自动回收. */
    private static final Map<RailwayData, State> STATES = new WeakHashMap<>();
    /** 当前正在处理的 RailwayData. */
    private static RailwayData currentRailwayData;
    /** 跟踪需求截止时刻 (毫秒). */
    private static volatile long demandUntilMillis;

    private TripScheduleTracker() {
    }

    /**
     * 登记一次跟踪需求: 从此刻起 {@link #DEMAND_MILLIS} 内保持逐刻跟踪.
     */
    public static void touchDemand() {
        // Each call resets the deadline to 15 s from now rather than adding to it, e.g. a touch at
        // 1,000 ms sets the deadline to 16,000 ms.
        demandUntilMillis = System.currentTimeMillis() + DEMAND_MILLIS;
    }

    /** 当前是否处于跟踪需求的有效期内. */
    public static boolean hasDemand() {
        // The comparison is strict, so demand has already ended at the exact deadline millisecond.
        return System.currentTimeMillis() < demandUntilMillis;
    }

    /**
     * 每刻开始时调用. 从无需求转为有需求时清空旧跟踪数据; 有需求时收割过期的行程.
     *
     * @param railwayData 本维度的行车数据
     */
    public static void beginTick(RailwayData railwayData) {
        // onSimulateHead and onSimulateReturn read this field and do nothing while it is null, so
        // it must be set before any train is simulated.
        currentRailwayData = railwayData;
        final State state = getState(railwayData);
        // The counter advances on every tick, with or without demand, and Trip.lastSeenTick is
        // compared against it.
        state.tick++;
        // Ownership is rebuilt each tick, so describe can only resolve entries appended since the
        // most recent beginTick.
        state.owners.clear();
        // Drops a head snapshot whose return never arrived, so it cannot be matched to a train in
        // this tick.
        state.pendingTrain = null;

        final boolean demand = hasDemand();
        // Trips recorded before a gap in demand are stale once demand resumes, because no
        // lastSeenTick was refreshed during the gap.
        if (demand && !state.tracking) {
            // 期间未被跟踪, 旧记录已过期, 清空保证不混入陈旧车次
            state.trips.clear();
        }
        state.tracking = demand;

        if (demand && !state.trips.isEmpty()) {
            // A trip is reaped once more than 1200 ticks have passed since it was last seen, e.g.
            // lastSeenTick 100 is removed at tick 1301.
            state.trips.values().removeIf(trip -> state.tick - trip.lastSeenTick > STALE_TICKS);
        }
    }

    /** 每刻末尾调用, 解除 RailwayData 与本类的绑定. */
    public static void endTick() {
        currentRailwayData = null;
    }

    /**
     * 仿真前记录本车途经各平台停靠表的长度, 供 {@link #onSimulateReturn} 事后比对.
     *
     * @param train 即将仿真的车辆; 仅在跟踪需求活跃时记录
     * @param schedulesForPlatform 平台 id -> 有序停靠表
     */
    public static void onSimulateHead(TrainServer train, Map<Long, List<ScheduleEntry>> schedulesForPlatform) {
        final RailwayData railwayData = currentRailwayData;
        if (railwayData == null || !hasDemand()) {
            return;
        }
        final State state = getState(railwayData);
        // The size map is reused for every train, so the previous train's platforms are cleared
        // first.
        state.timeSegSizes.clear();
        for (final Siding.TimeSegment timeSegment : ((TrainServerAccessor) train).mtrmsm$getTimeSegments()) {
            final long platformId = timeSegment.savedRailBaseId;
            // Only the first segment for a platform records a size, and segments whose platform id
            // is 0 are skipped.
            if (platformId == 0L || state.timeSegSizes.containsKey(platformId)) {
                continue;
            }
            final List<ScheduleEntry> schedules = schedulesForPlatform.get(platformId);
            // A platform with no list is recorded as 0, so every entry in a list created during
            // simulation counts as new.
            state.timeSegSizes.put(platformId, schedules == null ? 0 : schedules.size());
        }
        // Marks which train the recorded sizes belong to; the return call checks this by identity.
        state.pendingTrain = train;
    }

    /**
     * {@code train.simulateTrain} 返回后调用: 取仿真前后各平台停靠表的新增尾段, 归属给本车,
     * 并登记/维护该车的行程快照.
     *
     * @param train 同 {@link #onSimulateHead(TrainServer, Map)} 入参
     * @param depot 该车所属 Depot (可为 {@code null})
     * @param wasOnRoute 仿真前该车是否在运行
     * @param schedulesForPlatform 平台 id -> 有序停靠表
     */
    public static void onSimulateReturn(TrainServer train, Depot depot, boolean wasOnRoute,
            Map<Long, List<ScheduleEntry>> schedulesForPlatform) {
        final RailwayData railwayData = currentRailwayData;
        if (railwayData == null || !hasDemand()) {
            return;
        }
        final State state = getState(railwayData);

        // 仿真期间新增到各平台停靠表尾部的记录归属给本车
        if (state.pendingTrain == train) {
            for (final Map.Entry<Long, Integer> entry : state.timeSegSizes.entrySet()) {
                final List<ScheduleEntry> schedules = schedulesForPlatform.get(entry.getKey());
                if (schedules == null || schedules.isEmpty()) {
                    continue;
                }
                // If a list shrank during simulation, clamping to its current size makes the loop
                // do nothing. Otherwise, a size of 3 before and 5 after assigns indices 3 and 4.
                final int oldSize = Math.min(entry.getValue(), schedules.size());
                for (int i = oldSize; i < schedules.size(); i++) {
                    // IdentityHashMap keys on the entry object itself, so separate entries that
                    // compare equal still keep their own owner.
                    state.owners.put(schedules.get(i), train);
                }
            }
            state.pendingTrain = null;
        }

        final boolean onRoute = train.isOnRoute();
        // Starting a run anchors the snapshot to the depot's deploy time, and ending a run removes
        // it. A train already running without a snapshot gets one rebuilt from its current
        // progress.
        if (!wasOnRoute && onRoute) {
            state.trips.put(train, createTrip(train, depot, false));
        } else if (wasOnRoute && !onRoute) {
            state.trips.remove(train);
        } else if (onRoute && !state.trips.containsKey(train)) {
            // 已在途运行的车首次进入跟踪: 重建其行程快照
            state.trips.put(train, createTrip(train, depot, true));
        }

        final Trip trip = state.trips.get(train);
        if (trip != null) {
            // Every return call while a snapshot exists refreshes it, which keeps it safe from the
            // staleness check in beginTick.
            trip.lastSeenTick = state.tick;
        }
    }

    /**
     * 描述一条停靠记录的实时归属与到达偏差.
     *
     * @param railwayData 维度的行车数据
     * @param scheduleEntry 待描述的停靠记录
     * @param platformId 停靠记录所在平台 id
     */
    public static EntryInfo describe(RailwayData railwayData, ScheduleEntry scheduleEntry, long platformId) {
        final State state = railwayData == null ? null : STATES.get(railwayData);
        final TrainServer train = state == null ? null : state.owners.get(scheduleEntry);
        if (train == null) {
            return EntryInfo.NOT_REALTIME;
        }
        final Trip trip = state.trips.get(train);
        if (trip == null) {
            // The owner is known but there is no usable snapshot, so the entry is live with zero
            // deviation and no planned time.
            return new EntryInfo(true, 0L, train, null);
        }
        final Siding.TimeSegment timeSegment = findTimeSegment(trip.segments, platformId, scheduleEntry);
        if (timeSegment == null) {
            return new EntryInfo(true, 0L, train, null);
        }

        // Example: with a start of 1,000,000 ms, a segment endTime of 400 ticks and a nominal
        // start of 100 ticks, the planned arrival is 1,000,000 + 300 × 50 = 1,015,000 ms.
        final long staticArrival = trip.scheduledStartMillis
                + Math.round((timeSegment.endTime - trip.nominalStartTicks) * MILLIS_PER_TICK);
        // 按最近的一圈对齐静态到达时刻; 没有固定重复周期时按一天取整
        final long cycle = trip.repeatIntervalMillis > 0L ? trip.repeatIntervalMillis : MILLIS_PER_DAY;
        final long realtimeArrival = scheduleEntry.arrivalMillis;
        final long snappedStatic = snapToLap(staticArrival, realtimeArrival, cycle);
        // The snapshot's manual flag and the current manual state are both checked, so a train
        // that was switched to manual at either point reports zero deviation but still gets its
        // planned time.
        if (trip.manual || train.isCurrentlyManual() || train.transportMode.continuousMovement) {
            // 手动驾驶或连续运行的车辆不计偏差
            return new EntryInfo(true, 0L, train, snappedStatic);
        }
        // The result is positive when the live arrival is later than the planned one, folded to
        // within half a cycle.
        return new EntryInfo(true, circularDifference(realtimeArrival, snappedStatic, cycle), train, snappedStatic);
    }

    /**
     * The state is created lazily on first use for a dimension.
     */
    private static State getState(RailwayData railwayData) {
        State state = STATES.get(railwayData);
        if (state == null) {
            state = new State();
            STATES.put(railwayData, state);
        }
        return state;
    }

    /**
     * 为车辆建立行程快照.
     *
     * @param train 被追踪的车辆
     * @param depot 车辆所属车厂 (可为 {@code null})
     * @param resynced 是否为已在途车辆按当前时刻反推重建的快照
     */
    private static Trip createTrip(TrainServer train, Depot depot, boolean resynced) {
        final TrainAccessor trainAccessor = (TrainAccessor) train;
        final TrainServerAccessor trainServerAccessor = (TrainServerAccessor) train;

        // A copy is taken so that later changes to the train's segment list do not shift this
        // snapshot.
        final List<Siding.TimeSegment> segments = new ArrayList<>(trainServerAccessor.mtrmsm$getTimeSegments());
        final double currentProgress = trainAccessor.mtrmsm$getRailProgress();
        final double startTicks = getTimeAtProgress(segments, currentProgress);

        final long startMillis;
        final double nominalStartTicks;
        if (resynced || depot == null) {
            // Without a fresh deploy time, the start is estimated as now minus the elapsed travel
            // time, e.g. 600 ticks gives 30,000 ms ago. The segment clock is then taken from time
            // 0.
            final long estimatedStartMillis = System.currentTimeMillis() - Math.round(startTicks * MILLIS_PER_TICK);
            startMillis = nearestDeparture(depot, estimatedStartMillis);
            nominalStartTicks = 0D;
        } else {
            // For a train that has just left the depot, the anchor is the deploy time, and the
            // segment time at the current position becomes the nominal start.
            startMillis = nearestDeparture(depot, depot.lastDeployedMillis);
            nominalStartTicks = startTicks;
        }

        long repeatInterval = 0L;
        final List<Double> distances = trainAccessor.mtrmsm$getDistances();
        final int index1 = trainAccessor.mtrmsm$getRepeatIndex1();
        final int index2 = trainAccessor.mtrmsm$getRepeatIndex2();
        // The repeat cycle is the travel time between the two repeat distances. It needs both
        // indices above 0 and index2 inside the distances list.
        if (index1 > 0 && index2 > 0 && distances.size() > index2) {
            final double progress1 = distances.get(index1);
            final double progress2 = distances.get(index2);
            final long cycleDuration = Math.round((getTimeAtProgress(segments, progress2) - getTimeAtProgress(segments, progress1)) * MILLIS_PER_TICK);
            // A non-positive duration leaves the interval at 0, and describe then falls back to a
            // one-day cycle.
            if (cycleDuration > 0L) {
                repeatInterval = cycleDuration;
            }
        }

        return new Trip(segments, startMillis, nominalStartTicks, repeatInterval, train.isCurrentlyManual());
    }

    /**
     * 求离 {@code reference} 最近的计划发车时刻 (按一天周期比较).
     *
     * @param depot 车辆所属车厂
     * @param reference 参考时刻, 毫秒
     */
    static long nearestDeparture(Depot depot, long reference) {
        // With no depot or no departures, the reference is returned unchanged.
        if (depot == null || depot.tempDepartures.isEmpty()) {
            return reference;
        }
        // The double modulo keeps the time of day non-negative, e.g. a reference of -1,000 gives
        // 86,399,000.
        final long ofDay = ((reference % MILLIS_PER_DAY) + MILLIS_PER_DAY) % MILLIS_PER_DAY;
        long best = reference;
        long bestGap = Long.MAX_VALUE;
        for (final int departure : depot.tempDepartures) {
            long delta = departure - ofDay;
            // Each offset is wrapped into ±12 h. For a departure at 86,340,000 ms and a time of
            // day of 60,000 ms, the offset 86,280,000 becomes -120,000, i.e. two minutes earlier.
            // On ties, the strict comparison keeps the earlier-listed departure.
            if (delta > MILLIS_PER_DAY / 2L) {
                delta -= MILLIS_PER_DAY;
            } else if (delta < -MILLIS_PER_DAY / 2L) {
                delta += MILLIS_PER_DAY;
            }
            final long gap = Math.abs(delta);
            if (gap < bestGap) {
                bestGap = gap;
                best = reference + delta;
            }
        }
        return best;
    }

    /** 在行车分段中优先按 (平台+线路+站索引) 识别, 再按平台兜底. */
    private static Siding.TimeSegment findTimeSegment(List<Siding.TimeSegment> segments, long platformId, ScheduleEntry scheduleEntry) {
        Siding.TimeSegment platformOnly = null;
        for (final Siding.TimeSegment timeSegment : segments) {
            if (timeSegment.savedRailBaseId != platformId) {
                continue;
            }
            // A segment matching the route and station index returns immediately. Otherwise the
            // first segment on the platform is kept as a fallback, and null means the platform is
            // not on this trip.
            if (timeSegment.routeId == scheduleEntry.routeId
                    && timeSegment.currentStationIndex == scheduleEntry.currentStationIndex) {
                return timeSegment;
            }
            if (platformOnly == null) {
                platformOnly = timeSegment;
            }
        }
        return platformOnly;
    }

    private static double getTimeAtProgress(List<Siding.TimeSegment> segments, double progress) {
        if (segments.isEmpty()) {
            return 0D;
        }
        for (final Siding.TimeSegment timeSegment : segments) {
            // The ranges are inclusive, so a progress value on a shared boundary uses the earlier
            // segment. Progress past every segment yields the last segment's endTime.
            if (progress >= timeSegment.startRailProgress && progress <= timeSegment.endRailProgress) {
                return timeSegment.getTime(progress);
            }
        }
        return segments.get(segments.size() - 1).endTime;
    }

    /** 把静态到达时刻按整数个周期平移到离实时到达时刻最近的一圈. */
    static long snapToLap(long staticArrival, long realtimeArrival, long cycle) {
        // Example: with static 1,000, live 3,700,000 and cycle 3,600,000, the ratio is about 1.03,
        // which rounds to 1 lap, giving 3,601,000. The cycle must be nonzero.
        final long laps = Math.round((double) (realtimeArrival - staticArrival) / cycle);
        return staticArrival + laps * cycle;
    }

    /** 圆周差: 把两个时刻之差折合到 {@code (-cycle/2, cycle/2]} 区间, 去掉跨圈的整数倍. */
    static long circularDifference(long a, long b, long cycle) {
        // Example: with a = 100, b = 3,599,900 and cycle 3,600,000, the result is 200. A
        // difference of exactly half a cycle stays positive.
        long diff = ((a - b) % cycle + cycle) % cycle;
        if (diff > cycle / 2L) {
            diff -= cycle;
        }
        return diff;
    }

    /** 单条停靠记录的实时描述. */
    public static final class EntryInfo {
        /**
         * One shared instance is returned for every entry with no owner in the latest tick.
         */
        public static final EntryInfo NOT_REALTIME = new EntryInfo(false, 0L, null, null);

        /**
         * True whenever an owner was found, even if no deviation could be computed.
         */
        public final boolean realtime;
        /** 实时到达 - 静态到达 (毫秒); 正值为晚点. */
        public final long deviation;
        /** 该停靠记录所属的车辆; {@link #NOT_REALTIME} 时为 {@code null}. */
        public final TrainServer train;
        /** 对齐到最近整数圈的静态到达时刻 (毫秒). */
        public final Long staticArrivalMillis;

        private EntryInfo(boolean realtime, long deviation, TrainServer train, Long staticArrivalMillis) {
            this.realtime = realtime;
            this.deviation = deviation;
            this.train = train;
            this.staticArrivalMillis = staticArrivalMillis;
        }
    }

    private static final class State {
        /**
         * Maps each schedule entry appended in the current tick to the train whose simulation
         * added it.
         */
        private final Map<ScheduleEntry, TrainServer> owners = new IdentityHashMap<>();
        private final Map<TrainServer, Trip> trips = new IdentityHashMap<>();
        /**
         * Holds each platform's list length taken before the pending train's simulation.
         */
        private final Map<Long, Integer> timeSegSizes = new HashMap<>();
        private TrainServer pendingTrain;
        /**
         * Records whether the previous tick had demand, so that beginTick can detect demand
         * resuming.
         */
        private boolean tracking;
        private int tick;
    }

    /** 单趟车运行过程中的快照. */
    private static final class Trip {
        /** 快照建立时该车的行驶时间分段. */
        private final List<Siding.TimeSegment> segments;
        /** 对齐后的计划发车时刻. */
        private final long scheduledStartMillis;
        /** {@code segments} 中与计划发车时刻对应的时间 (刻). */
        private final double nominalStartTicks;
        /** 重复运行周期, 毫秒; 无重复时为 0. */
        private final long repeatIntervalMillis;
        /** 快照建立时该车是否处于手动驾驶. */
        private final boolean manual;
        /** 车辆最后一次出现时对应的跟踪刻. 超过阈值未出现的快照将被收回. */
        private int lastSeenTick;

        /**
         * 依据车辆行驶分段、计划发车时刻和车辆状态建立快照.
         *
         * @param segments 车辆的行驶时间分段
         * @param scheduledStartMillis 对齐后的计划发车时刻
         * @param nominalStartTicks 与计划发车时刻对应的分段时间 (刻)
         * @param repeatIntervalMillis 重复运行周期, 毫秒; 无重复时为 0
         * @param manual 创建快照时是否为手动驾驶
         */
        private Trip(List<Siding.TimeSegment> segments, long scheduledStartMillis, double nominalStartTicks, long repeatIntervalMillis, boolean manual) {
            this.segments = segments;
            this.scheduledStartMillis = scheduledStartMillis;
            this.nominalStartTicks = nominalStartTicks;
            this.repeatIntervalMillis = repeatIntervalMillis;
            this.manual = manual;
        }
    }
}
