// Stand-in for Minecraft's BlockableEventLoop, shared by the server and the client: tasks queued with execute run on
// the loop's own thread at the start of each 50 ms tick.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BlockableEventLoop {
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Runs the queued tasks, then the tick, then sleeps out the rest of the 50 ms; false once interrupted. */
	protected boolean runTick(Runnable tick) {
		final long start = System.currentTimeMillis();
		Runnable task;
		while ((task = tasks.poll()) != null) {
			runSafely(task);
		}
		tick.run();
		final long sleep = 50 - (System.currentTimeMillis() - start);
		if (sleep > 0) {
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	protected static void runSafely(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
