// Stand-in for Minecraft's server, not the game: one main thread that runs the tasks handed to it.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MinecraftServer {

    private volatile Thread mainThread;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        mainThread = t;
        return t;
    });

    /** Runs the task on the server's main thread. */
    public void execute(Runnable task) { executor.execute(task); }

    /** Whether the caller is the server's main thread. */
    public boolean m_18695_() { return Thread.currentThread() == mainThread; }
}
