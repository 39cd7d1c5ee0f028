// Stand-in for the Bukkit API, not the real server: only the members that OpProtect and the stand-in server call.
package org.bukkit.scheduler;

/** A scheduled task: due at a tick, then again every period ticks when the period is above zero. */
public final class BukkitTask {

    final Runnable runnable;
    final long period;
    long dueTick;
    boolean cancelled;

    BukkitTask(Runnable runnable, long dueTick, long period) {
        this.runnable = runnable;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
