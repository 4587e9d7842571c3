/*
 * Provides two shared thread pools, one sized from the CPU count for computation and one of 64
 * threads for I/O, plus a main-thread Handler for UI work and delayed posts. init must run first;
 * until then, and after shutdown, pool submissions and handler posts are silently dropped because
 * initialized is false. Pool tasks are wrapped so a thrown error is logged on the worker thread
 * instead of escaping it.
 */
package app.broadcast;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import app.log.DsLogger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil {
    public static ThreadPoolExecutor computationExecutor;
    public static ThreadPoolExecutor ioExecutor;
    public static Handler mainHandler;
    /**
     * Checked before every submit and post. init sets it last, so the pools and handler already
     * exist whenever it reads true.
     */
    public static boolean initialized;

    public static void executeOnComputation(Runnable runnable) {
        if (initialized) {
            try {
                computationExecutor.execute(wrapTask(runnable));
            } catch (RejectedExecutionException e) {
                DsLogger.error("ExecutorUtil", "executeOnComputation", e.getMessage());
            }
        }
    }

    public static void executeOnIO(Runnable runnable) {
        if (initialized) {
            try {
                ioExecutor.execute(wrapTask(runnable));
            } catch (RejectedExecutionException e) {
                DsLogger.error("ExecutorUtil", "executeOnIO", e.getMessage());
            }
        }
    }

    /**
     * On the main thread the action runs at once, even before init; from other threads it is
     * posted, and dropped if not initialized.
     */
    public static void runOnUiThread(Runnable action) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            action.run();
        } else if (initialized) {
            mainHandler.post(action);
        }
    }

    /**
     * Runs the runnable on the main thread after delay milliseconds; unlike pool tasks it is not
     * wrapped in SafeRunnable.
     */
    public static void postDelayed(Runnable runnable, long delay) {
        if (initialized) {
            mainHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Clears the flag first so no new work is accepted, removes every pending main-thread message,
     * then interrupts both pools and logs the tasks that never started. Calling it before init
     * throws NullPointerException, since the handler and pools are still null.
     */
    public static void shutdown() {
        initialized = false;
        mainHandler.removeCallbacksAndMessages(null);
        List<Runnable> list = computationExecutor.shutdownNow();
        if (list != null) {
            for (Runnable runnable : list) {
                DsLogger.debug("ExecutorUtil", "shutdown", "shutdown, but not executed" + runnable);
            }
        }
        List<Runnable> slowList = ioExecutor.shutdownNow();
        if (slowList != null) {
            for (Runnable runnable : slowList) {
                DsLogger.debug("ExecutorUtil", "shutdown", "shutdown, but not executed" + runnable);
            }
        }
    }

    public static void init() {
        // computation executor
        int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
        int maxNumPool = corePoolSize;
        computationExecutor = new ThreadPoolExecutor(corePoolSize, maxNumPool, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable);
            // Priority 4 is just below Thread.NORM_PRIORITY; daemon threads do not keep the
            // process's JVM alive.
            thread.setPriority(4);
            thread.setDaemon(true);
            thread.setName("Executor Comp:" + thread.getId());
            return thread;
        });
        // Lets even core threads exit after 60 idle seconds, so an idle pool holds no threads.
        computationExecutor.allowCoreThreadTimeOut(true);

        // IO executor
        ioExecutor = new ThreadPoolExecutor(64, 64, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable);
            thread.setPriority(4);
            thread.setDaemon(true);
            thread.setName("Executor IO:" + thread.getId());
            return thread;
        });
        ioExecutor.allowCoreThreadTimeOut(true);

        mainHandler = new Handler(Looper.getMainLooper());
        initialized = true;
    }

    public static SafeRunnable wrapTask(Runnable runnable) {
        return new SafeRunnable(runnable);
    }

    /**
     * Catches every Throwable, Errors included, so a failing task is logged with its thread name
     * and stack trace and the pool thread keeps running.
     */
    public static class SafeRunnable implements Runnable {
        public Runnable task;

        public SafeRunnable(Runnable runnable) {
            this.task = runnable;
        }

        @Override
        @SuppressLint("GenericThrowableCatch")
        public void run() {
            try {
                task.run();
            } catch (Throwable e) {
                String threadName = Thread.currentThread().getName();
                DsLogger.error("ExecutorUtil", "ExecutorUtil", "Error in running " + task.toString() + " on " + threadName + ", " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
