/*
 * Runs one set of scheduling checks on both Paper and Folia. Each task adds a marker to a shared
 * list, and the server is ticked so the order of the markers shows which tasks ran inline, which
 * were deferred, and which never ran. Covered are deferred and immediate player tasks, a timer
 * that cancels itself, futures for players who left or whose task threw, and cancelled delayed
 * tasks.
 */
package com.cyrito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** ServerPlatform's threading rules, on the running plug-in's own instance (its classes live in the server's loader). */
class PlatformTest {
    /**
     * Looks for a public method by name and argument count, trying each overload until invoke
     * accepts the arguments. A failure inside the target is rethrown as its cause, and
     * NoSuchMethodException is thrown when no overload fits.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            // getMethods lists public methods, but their class may not be public, and invoke would
            // then refuse access without this call.
            m.setAccessible(true);
            try {
                return m.invoke(target, args);
            } catch (IllegalArgumentException otherOverload) {
                // try the next method of that name
            } catch (InvocationTargetException ex) {
                throw (Exception) ex.getCause();
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void threadingRulesOnPaper() throws Exception {
        rules(StandInServer.Mode.PAPER);
    }

    @Test
    void threadingRulesOnFolia() throws Exception {
        rules(StandInServer.Mode.FOLIA);
    }

    private static void rules(StandInServer.Mode mode) throws Exception {
        try (Play play = new Play(mode)) {
            play.run("join Alice", "join Bob");
            Object platform = call(play.server.plugin(), "platform");
            Player alice = play.player("Alice"), bob = play.player("Bob");
            List<String> ran = new ArrayList<>();
            // player always defers its task, while playerNow runs at once here because the test
            // thread counts as the owning thread.
            call(platform, "player", alice, (Runnable) () -> ran.add("player"));
            call(platform, "playerNow", alice, (Runnable) () -> ran.add("now"));
            assertEquals(List.of("now"), ran, "player is deferred, playerNow inline on the owning thread");
            // The same playerNow call from a new thread is deferred instead of run.
            Thread other = new Thread(() -> {
                try { call(platform, "playerNow", alice, (Runnable) () -> ran.add("other")); } catch (Exception ex) { throw new IllegalStateException(ex); }
            });
            other.start();
            other.join();
            assertEquals(List.of("now"), ran, "playerNow defers off the owning thread");
            play.run("tick 1");
            // One tick runs the deferred tasks in the order they were submitted.
            assertEquals(List.of("now", "player", "other"), ran);

            int[] runs = {0};
            // The timer starts after 1 tick and repeats every tick. On its third run it cancels
            // itself through its handle, so 10 ticks still leave the count at 3.
            call(platform, "playerTimer", alice, (Consumer<Object>) handle -> {
                try { if (++runs[0] == 3) call(handle, "cancel"); } catch (Exception ex) { throw new IllegalStateException(ex); }
            }, 1L, 1L);
            // Bob quits before the next tick, so his task never runs and the future completes with
            // false.
            CompletableFuture<?> leaving = (CompletableFuture<?>) call(platform, "onPlayer", bob, (Runnable) () -> ran.add("bob"));
            CompletableFuture<?> throwing = (CompletableFuture<?>) call(platform, "onPlayer", alice, (Runnable) () -> { throw new IllegalStateException("boom"); });
            play.run("quit Bob", "tick 10");
            assertEquals(3, runs[0], "a timer cancels itself through the handle it receives");
            assertEquals(false, leaving.getNow(null), "onPlayer completes false for a player who left");
            assertTrue(throwing.isCompletedExceptionally());
            // A task submitted for Bob after he has left also completes false, as checked at 596.
            leaving = (CompletableFuture<?>) call(platform, "onPlayer", bob, (Runnable) () -> ran.add("bob"));

            // Both tasks are due after 5 ticks, but they are cancelled before the 10 ticks pass,
            // so neither marker appears.
            Object later = call(platform, "playerLater", bob, (Runnable) () -> ran.add("later"), 5L);
            Object global = call(platform, "globalLater", (Runnable) () -> ran.add("global"), 5L);
            assertNotNull(later);
            assertNotNull(global);
            call(later, "cancel");
            call(global, "cancel");
            play.run("tick 10");
            assertEquals(false, leaving.getNow(null));
            assertEquals(List.of("now", "player", "other"), ran, "cancelled handles stop their tasks; nothing ran for Bob");
        }
    }
}
