package net.peldevo.datafly.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.peldevo.datafly.Datafly;
import net.peldevo.datafly.api.DataWriter;
import net.peldevo.datafly.api.WriterSettings;

/**
 * Plays the host's part on the stand-in Forge in stubs/: loads the mod, posts common setup and makes
 * a server current; then, as a calling mod would, writes a value and reads it back on the server
 * thread. On return the JVM exits and the shutdown hook drains.
 */
public final class DataflyExample {

    public static void main(String[] args) throws Exception {
        // The mod is constructed before common setup is posted, the same order the tests use to
        // reach an initialized lifecycle.
        new Datafly();
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        // With a server current, task continuations run on its thread, so the read-back below
        // prints the server thread's name.
        ServerLifecycleHooks.handleServerAboutToStart(new MinecraftServer());

        DataWriter writer = Datafly.registerWriter(WriterSettings.builder("example").cacheSize(16).build());
        Path file = Files.createTempDirectory("datafly-example").resolve("players/steve.json");
        // await blocks until the drain has written the file, so readString below sees the new
        // contents.
        writer.write(file, Map.of("name", "Steve", "level", 7)).await();
        System.out.println("Written to " + file + ": " + Files.readString(file));

        writer.read(file, Map.class)
                .then(value -> System.out.println("Read back on '" + Thread.currentThread().getName() + "': " + value))
                .await();
    }
}
