package com.mellero.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the callbacks that reach a client, and lets the main thread run until they come. */
public class Calls implements InvocationHandler {
    public final List<String> names = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();

    public <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) {
        if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("equals") ? proxy == arguments[0]
                    : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "client";
        }
        names.add(method.getName());
        args.add(arguments);
        return null;
    }

    /** The calls in order, each with its arguments where it has any: OnAdLoaded[Interstitial]. */
    public List<String> withArgs() {
        List<String> described = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            described.add(names.get(i) + (args.get(i) == null ? "" : java.util.Arrays.toString(args.get(i))));
        }
        return described;
    }

    /** The arguments of the last call of that name. */
    public Object[] args(String name) {
        return args.get(names.lastIndexOf(name));
    }

    public void waitFor(String name) {
        waitUntil(() -> names.contains(name));
    }

    /** Lets the main thread run, and its clock pass, until the condition holds (100 s of it, 10 s of real time at most). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            pass(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A new process: the named singleton is made again on its next use. */
    public static void resetInstance(Class<?> type) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
