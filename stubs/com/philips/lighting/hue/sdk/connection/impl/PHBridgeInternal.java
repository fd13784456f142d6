/*
 * Part of the stand-in for the Philips Hue SDK (not served here), written from this app's callers:
 * how the replacement talks to a bridge. JSON requests to the bridge's REST API run on a worker
 * thread, answers go back to the app's main thread, and new usernames are made here.
 */
package com.philips.lighting.hue.sdk.connection.impl;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.philips.lighting.model.PHHueError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PHBridgeInternal {

    private static final int TIMEOUT_MS = 3000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ExecutorService WORKER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "hue-sdk");
        thread.setDaemon(true);
        return thread;
    });

    private PHBridgeInternal() {
    }

    /** A fresh random username of 32 hex digits; bridges take 10 to 40 characters. */
    public static String generateUniqueKey() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    public static void inBackground(Runnable work) {
        WORKER.execute(work);
    }

    public static void onMainThread(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** Sends one request and returns the bridge's JSON answer, whatever it holds. */
    public static JsonElement request(String method, String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in);
            } catch (RuntimeException e) {
                throw new IOException("No JSON from " + url, e);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** As request, but an error that the bridge answers is thrown as its PHHueError. */
    public static JsonElement answer(String method, String url, JsonObject body)
            throws IOException, PHHueError {
        JsonElement answer = request(method, url, body);
        if (answer.isJsonArray() && answer.getAsJsonArray().size() > 0) {
            PHHueError error = errorOf(answer.getAsJsonArray().get(0));
            if (error != null) {
                throw error;
            }
        }
        return answer;
    }

    /** The error held by one entry of a bridge's answer, or null for a success entry. */
    public static PHHueError errorOf(JsonElement entry) {
        if (!entry.isJsonObject() || !entry.getAsJsonObject().has("error")) {
            return null;
        }
        JsonObject error = entry.getAsJsonObject().getAsJsonObject("error");
        return new PHHueError(error.get("type").getAsInt(), error.get("description").getAsString());
    }
}
