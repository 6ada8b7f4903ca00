package net.peldevo.datafly.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Wraps a CompletableFuture. Continuations hop to the server main thread when a server is running,
 * and each continuation returns a new task rather than mutating this one.
 */
public final class DataTask<T> {

    private final CompletableFuture<T> future;

    public DataTask(CompletableFuture<T> future) {
        this.future = future;
    }

    // ── Continuation — callbacks run on main thread ───────────────────────────

    /**
     * Schedules {@code action} to run on the Minecraft main thread
     * after this task completes successfully.
     * If the task fails, the failure is forwarded to any {@link #onError} handler.
     */
    public DataTask<Void> then(Runnable action) {
        CompletableFuture<Void> next = new CompletableFuture<>();
        // A failure skips the action and propagates unchanged, so one onError at the end of a
        // chain sees errors from any earlier step.
        future.whenComplete((result, ex) -> {
            if (ex != null) {
                next.completeExceptionally(ex);
                return;
            }
            Runnable dispatch = () -> {
                try {
                    action.run();
                    next.complete(null);
                } catch (Exception e) {
                    next.completeExceptionally(e);
                }
            };
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // With no server running, such as before startup or after shutdown, the action runs on
            // whichever thread completed the future, which may be an I/O worker.
            if (server != null) server.execute(dispatch);
            else dispatch.run(); // no server running: run on the completing thread
        });
        return new DataTask<>(next);
    }

    /**
     * Schedules {@code action} to run on the Minecraft main thread,
     * receiving the result of this task after it completes successfully.
     * If the task fails, the failure is forwarded to any {@link #onError} handler.
     */
    public DataTask<Void> then(Consumer<T> action) {
        CompletableFuture<Void> next = new CompletableFuture<>();
        // Same forwarding and dispatch rules as the Runnable variant, but passes the result on.
        // The result is null for write and delete tasks.
        future.whenComplete((result, ex) -> {
            if (ex != null) {
                next.completeExceptionally(ex);
                return;
            }
            Runnable dispatch = () -> {
                try {
                    action.accept(result);
                    next.complete(null);
                } catch (Exception e) {
                    next.completeExceptionally(e);
                }
            };
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) server.execute(dispatch);
            else dispatch.run();
        });
        return new DataTask<>(next);
    }

    /**
     * Registers a handler that is called if this task fails (disk I/O error,
     * codec error, etc.).  Returns a new {@code DataTask} for the same result —
     * the handler is a pass-through: errors are re-thrown after the handler runs.
     */
    public DataTask<T> onError(Consumer<Throwable> handler) {
        CompletableFuture<T> next = new CompletableFuture<>();
        future.whenComplete((result, ex) -> {
            if (ex != null) {
                // Exceptions thrown by the handler are swallowed, so a faulty handler cannot
                // replace the original failure.
                try { handler.accept(ex); } catch (Exception ignored) {}
                next.completeExceptionally(ex);
            } else {
                next.complete(result);
            }
        });
        return new DataTask<>(next);
    }

    // ── Blocking ──────────────────────────────────────────────────────────────

    /**
     * Blocks the calling thread until the task completes and returns the result.
     * Only use where the result is needed immediately.
     *
     * @return the result, or null for write/delete tasks
     */
    public T await() {
        try {
            // Calling this on the main thread blocks it. If a pending then() continuation is
            // queued to that same thread, the two wait on each other.
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Unwraps ExecutionException so callers see the underlying cause wrapped only once, in
            // a RuntimeException.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Blocks the calling thread for at most {@code ms} milliseconds.
     *
     * @throws RuntimeException if the timeout expires
     */
    public T await(long ms) {
        try {
            return future.get(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (TimeoutException e) {
            // A timeout does not cancel the underlying work. The write or read may still complete
            // later.
            throw new RuntimeException(e);
        }
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    /**
     * Returns the underlying {@link CompletableFuture} for advanced composition.
     */
    public CompletableFuture<T> toFuture() { return future; }

    /**
     * Returns {@code true} if the task has already completed (success or failure).
     */
    public boolean isDone() { return future.isDone(); }

    /**
     * Returns {@code true} if the current thread is the Minecraft main thread.
     * Use before calling {@link #await()} if you need a defensive check.
     */
    public boolean isMainThread() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server running, this always reports false.
        if (server == null) return false;
        return server.m_18695_();
    }
}
