package com.personal.chattranslator;

import com.personal.chattranslator.manager.LicenseManager;
import com.personal.chattranslator.manager.TranslationManager;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Helpers the tests share. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a call and awaits the arguments its callback stores. */
    public static Object[] call(Consumer<AtomicReference<Object[]>> start) {
        AtomicReference<Object[]> out = new AtomicReference<>();
        start.accept(out);
        await(() -> out.get() != null);
        return out.get();
    }

    /** Drops the app's singletons, which would otherwise keep an earlier test's application. */
    public static void resetSingletons() {
        ReflectionHelpers.setStaticField(TranslationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
    }
}
