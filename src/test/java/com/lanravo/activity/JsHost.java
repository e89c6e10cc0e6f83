package com.lanravo.activity;

import android.util.Pair;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the JS host of the home screen's React root in tests: its bundle "loads" (the home
 * screen's instance manager builds the native modules of the packages HomeActivity registered and
 * makes the context current), then a test calls module methods as JS would, and reads the events
 * emitted to JS.
 */
public class JsHost {

    public final ReactApplicationContext context;

    private JsHost(ReactApplicationContext context) {
        this.context = context;
    }

    public static JsHost start(HomeActivity home) {
        // Each call makes a new context, so a second JsHost on the same screen starts with no
        // events.
        ReactApplicationContext context = new ReactApplicationContext(home.getApplication());
        context.onHostResume(home);
        home.getReactInstanceManager().setupReactContext(context);
        return new JsHost(context);
    }

    public <T extends NativeModule> T module(Class<T> type) {
        return context.getNativeModule(type);
    }

    /** The data of each event of that name emitted to JS so far, oldest first. */
    public List<Object> events(String name) {
        List<Object> data = new ArrayList<>();
        // The list is read under its own lock and returned as a copy. Later events never change a
        // list already returned.
        synchronized (context.getEmittedEvents()) {
            for (Pair<String, Object> event : context.getEmittedEvents()) {
                if (event.first.equals(name)) {
                    data.add(event.second);
                }
            }
        }
        return data;
    }

    /** A JS callback that keeps the arguments of each call. */
    public static class Answer implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            calls.add(args);
        }

        /** The arguments of the only call so far. */
        public Object[] args() {
            // Zero calls, or more than one, fail the test, so a callback that is answered twice
            // gets caught.
            if (calls.size() != 1) {
                throw new AssertionError("called " + calls.size() + " times");
            }
            return calls.get(0);
        }
    }
}
