/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on the thread that calls tick, at their tick; tasks may be handed in from any thread. */
public final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Output output;
    private volatile long currentTick;

    public Scheduler(Output output) { this.output = output; }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner; final Runnable body; final long period; long due; volatile boolean cancelled;
        Task(Plugin owner, Runnable body, long delay, long period) { this.owner = owner; this.body = body; this.period = period; this.due = currentTick + Math.max(1L, delay); }
        public void cancel() { cancelled = true; }
    }

    private Task add(Plugin plugin, Runnable task, long delay, long period) { Task created = new Task(plugin, task, delay, period); incoming.add(created); return created; }
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0L, -1L); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1L); }
    /**
     * Any period below 1, -1 included, becomes 1 here, so the task repeats, whereas in Bukkit a
     * period of -1 or below runs the task once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1L, period)); }

    /** One server tick: every task due now runs once, in the order it was scheduled. */
    public void tick() {
        currentTick++;
        for (Task task; (task = incoming.poll()) != null; ) tasks.add(task);
        List<Task> due = tasks.stream().filter(task -> !task.cancelled && task.due <= currentTick).sorted(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id)).toList();
        // Tasks of a plug-in that has been disabled still run here, while Bukkit cancels them on
        // disable.
        for (Task task : due) {
            if (task.cancelled) continue;
            try { task.body.run(); }
            catch (Throwable failure) { output.line("server", "WARNING task " + task.id + " of " + task.owner.getName() + " failed: " + failure); }
            if (task.period > 0) task.due = currentTick + task.period; else task.cancelled = true;
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
