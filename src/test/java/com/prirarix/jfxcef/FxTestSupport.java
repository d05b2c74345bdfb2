/*
 * Test threads run code on the JavaFX thread and block until it finishes. onFx posts a callable
 * with Platform.runLater and waits on a CompletableFuture. runFx and waitFor are built on onFx.
 * startToolkit must have run first.
 */
package com.prirarix.jfxcef;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per JVM and runs test code on its thread.
 */
public final class FxTestSupport {

    /**
     * Read and written only inside the synchronized startToolkit, because Platform.startup throws
     * if it is called a second time.
     */
    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void startToolkit() {
        if (!started) {
            // Without this, closing the last test window would shut the JavaFX runtime down, and
            // later tests could not use it.
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
            started = true;
        }
    }

    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable exp) {
                future.completeExceptionally(exp);
            }
        });
        // Throws TimeoutException after 20 seconds. An exception from the callable arrives wrapped
        // in ExecutionException.
        return future.get(20, TimeUnit.SECONDS);
    }

    public static void runFx(ThrowingRunnable runnable) throws Exception {
        onFx(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Polls the condition on the JavaFX thread until it holds; fails after 10 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The condition runs on the JavaFX thread so that it reads state that thread changes, and
        // each check may block for up to 20 seconds.
        while (!onFx(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
