package com.valtalio.goalist;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.shadows.ShadowLooper;

/** The host's part in the tests: runs the main looper while the app's own threads work. */
public final class AppHost {

    /** The app's static fields as their classes first set them, taken once per class loader. */
    private static Map<Field, Object> firstValues;

    private AppHost() {
    }

    /** Puts every static field of the app's classes (and the billing stand-in's) back to the value its class first gave it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void restoreStatics() throws Exception {
        if (firstValues == null) {
            firstValues = new HashMap<>();
            File main = new File(AppHost.class.getClassLoader().getResource("com/valtalio/goalist/Main.class").toURI());
            File classes = main.getParentFile().getParentFile().getParentFile().getParentFile();
            List<String> names = classNames(classes, new File(classes, "com/valtalio/goalist"));
            // and the billing stand-in's, which holds the purchases that a test put in
            names.addAll(classNames(classes, new File(classes, "billing")));
            for (String name : names) {
                Class<?> type;
                try {
                    type = Class.forName(name, true, AppHost.class.getClassLoader());
                } catch (Throwable e) {
                    continue;
                }
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        firstValues.put(field, copy(field.get(null)));
                    }
                }
            }
            return;
        }
        for (Map.Entry<Field, Object> entry : firstValues.entrySet()) {
            Field field = entry.getKey();
            Object first = entry.getValue();
            if (!Modifier.isFinal(field.getModifiers())) {
                field.set(null, copy(first));
            } else if (first instanceof Collection) {
                ((Collection) field.get(null)).clear();
                ((Collection) field.get(null)).addAll((Collection) first);
            } else if (first instanceof Map) {
                ((Map) field.get(null)).clear();
                ((Map) field.get(null)).putAll((Map) first);
            }
        }
    }

    /**
     * A value equal to the first one: a new collection or map with its entries, a new array, a
     * clone of an android.util sparse array, a new instance of an app class that has a no-argument
     * constructor (its fields start as they first did); other values as they are.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) throws Exception {
        if (value instanceof Collection || value instanceof Map) {
            try {
                Object fresh = value.getClass().getDeclaredConstructor().newInstance();
                if (fresh instanceof Collection) ((Collection) fresh).addAll((Collection) value);
                else ((Map) fresh).putAll((Map) value);
                return fresh;
            } catch (ReflectiveOperationException e) {
                return value;
            }
        }
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object fresh = Array.newInstance(value.getClass().getComponentType(), length);
            System.arraycopy(value, 0, fresh, 0, length);
            return fresh;
        }
        if (value != null && value.getClass().getName().startsWith("android.util.Sparse")) {
            return value.getClass().getMethod("clone").invoke(value);
        }
        if (value != null && value.getClass().getName().startsWith("com.valtalio.goalist.") && !value.getClass().isEnum()) {
            try {
                java.lang.reflect.Constructor<?> constructor = value.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                return value;
            }
        }
        return value;
    }

    private static List<String> classNames(File root, File dir) {
        List<String> names = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return names;
        for (File file : files) {
            if (file.isDirectory()) {
                names.addAll(classNames(root, file));
            } else if (file.getName().endsWith(".class")) {
                String path = root.toURI().relativize(file.toURI()).getPath();
                names.add(path.substring(0, path.length() - 6).replace('/', '.'));
            }
        }
        return names;
    }

    /** Runs the main looper, with the app's background threads, until both are quiet. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // On a loaded machine the app's threads may still be at work: wait for them (at most 5 s).
        for (int i = 0; i < 250 && appThreadBusy(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // What they posted to the main thread as they finished runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the threads that the app's code started (its looper threads and loops), as the end of
     * the app's process would, so that none of them works on in the next test.
     */
    @SuppressWarnings("removal")
    public static void stopAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread != Thread.currentThread() && thread != Looper.getMainLooper().getThread() && runsAppCode(entry.getValue())) {
                thread.stop();
            }
        }
    }

    private static boolean runsAppCode(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            if (frame.getClassName().startsWith("com.valtalio.goalist.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether another thread runs or waits for a lock in the app's code, or a looper other than
     * the main one has messages due.
     */
    private static boolean appThreadBusy() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            Thread.State state = thread.getState();
            if (thread != Thread.currentThread() && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) && runsAppCode(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the activity that the given one started last (Robolectric records the intent and
     * starts nothing itself), as the system would, and lets it settle.
     */
    public static <T extends Activity> T openStarted(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T opened = (T) org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return opened;
    }

    /** The texts of the shown TextViews below root, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
