/*
 * Base for Robolectric tests that stand in for the Dart side of the app. Before each test,
 * startApp builds MainActivity and sets it up. send then passes a MethodCall through that activity
 * engine's Dart executor and turns whichever Result callback the handler fires into a list. await
 * pumps the main looper until that list is ready. call chains args, send and await, so a test can
 * write a whole round trip in one line.
 */
package com.welvono.wifi_camera_2404;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, and does the Dart side's part: sends calls through the engine's
 * messenger and takes the replies, as ["success", value], ["error", code, message] or
 * ["notImplemented"].
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Kept as the controller rather than just the activity, so tests can drive later lifecycle
     * steps such as pause, stop and destroy on this same instance.
     */
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so its engine exists before
        // any call is sent.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
    }

    protected CompletableFuture<List<Object>> send(String channel, String method, Map<String, Object> args) {
        CompletableFuture<List<Object>> reply = new CompletableFuture<>();
        // If the handler never calls any Result method, the future stays open and await returns
        // ["no reply"].
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // Arrays.asList rather than List.of, because a success value may be null and
                // List.of rejects nulls.
                reply.complete(Arrays.asList("success", result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // String.valueOf turns a null message into the text "null", which List.of accepts;
                // errorDetails is dropped.
                reply.complete(List.of("error", errorCode, String.valueOf(errorMessage)));
            }

            @Override
            public void notImplemented() {
                reply.complete(List.of("notImplemented"));
            }
        });
        return reply;
    }

    /** Runs the main looper until the reply comes, for ten seconds at the most. */
    protected List<Object> await(CompletableFuture<List<Object>> reply) throws InterruptedException {
        for (int i = 0; i < 1000 && !reply.isDone(); i++) {
            // Runs what has been posted to the main looper, then sleeps so work on other threads
            // can post more; a reply that completed inside send ends the loop before the first
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A missing reply is returned as a value rather than thrown, so the test's assertEquals
        // shows it.
        return reply.getNow(List.of("no reply"));
    }

    protected List<Object> call(String channel, String method, Object... keysAndValues) throws InterruptedException {
        return await(send(channel, method, args(keysAndValues)));
    }

    /**
     * Even positions must be Strings, or the cast throws ClassCastException; an odd count throws
     * on its last key; a repeated key keeps its last value; no pairs gives an empty map, never
     * null.
     */
    protected static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }
}
