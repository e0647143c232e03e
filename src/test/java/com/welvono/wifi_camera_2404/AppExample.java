package com.welvono.wifi_camera_2404;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The app's start for a user: launches MainActivity and, doing the Dart side's part, sends each call
 * of the JSON file -Dcalls=FILE, [{"channel": ..., "method": ..., "args": {...}}], and prints its
 * reply. A string "@path" in args stands for that file's bytes. Run it with
 * mvn -q test -Dtest=AppExample -Dcalls=FILE
 */
public class AppExample extends AppCase {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        JSONArray calls = new JSONArray(Files.readString(Path.of(System.getProperty("calls"))));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String channel = call.getString("channel"), method = call.getString("method");
            CompletableFuture<List<Object>> reply = send(channel, method, (Map<String, Object>) value(call.optJSONObject("args")));
            if (!reply.isDone()) {
                // Robolectric's connectivity never answers a network request: answer it as an access point in range would.
                ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (ConnectivityManager.NetworkCallback request : shadowOf(connectivity).getNetworkCallbacks()) {
                    request.onAvailable(ShadowNetwork.newInstance(1));
                }
            }
            List<Object> answer = await(reply);
            System.out.println(channel + " " + method + " -> " + String.join(" ", answer.stream().map(String::valueOf).toList()));
        }
    }

    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (String key : (Iterable<String>) object::keys) map.put(key, value(object.get(key)));
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.get(i)));
            return list;
        }
        if (json instanceof String text && text.startsWith("@")) return Files.readAllBytes(Path.of(text.substring(1)));
        return json == JSONObject.NULL ? null : json;
    }
}
