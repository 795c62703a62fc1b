package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Paper server, not its API: one main thread that runs the synchronous tasks
 * at 20 ticks a second, and other threads for the asynchronous ones.
 */
public class BukkitScheduler {

    private static final long TICK_MILLISECONDS = 50L;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Logger logger;

    /** A task that throws is logged here, and its timer goes on. */
    public BukkitScheduler(Logger logger) {
        this.logger = logger;
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "A task threw " + e, e);
            }
        };
    }

    public void runTask(Plugin plugin, Runnable task) {
        main.execute(guarded(task));
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        main.schedule(guarded(task), delay * TICK_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        main.scheduleAtFixedRate(guarded(task), delay * TICK_MILLISECONDS, period * TICK_MILLISECONDS,
                TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guarded(task));
    }

    /** Runs a task on the main thread and waits for it, as the console does with each line. */
    public void runAndWait(Runnable task) {
        try {
            main.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        }
    }

    /** Stops both threads, dropping what has not run yet. */
    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
