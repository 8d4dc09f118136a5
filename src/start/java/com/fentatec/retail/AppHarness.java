/*
 * Each call is a JSON message that gets a fresh callback id and is pushed into the bridge's
 * JavaScript interface. The reply is found by running the main looper in 50 ms steps and scanning
 * the last JavaScript the WebView evaluated for that id. Permission prompts raised while waiting
 * are answered in the same loop, so plugin calls that ask for permissions finish without any UI.
 */
package com.fentatec.retail;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

/**
 * The app's host here: starts MainActivity under Robolectric and calls its plugins the way the web
 * page does, through Capacitor's androidBridge. A permission request is answered with Allow,
 * or with Deny when a test sets allowPermissions to false.
 */
public final class AppHarness {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ShadowWebView webView;
    /**
     * Read when a request is answered, so it must be set before the call that triggers the prompt.
     */
    public boolean allowPermissions = true;
    /**
     * The request already answered; the shadow keeps returning the last one, so this field stops
     * it from being answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private int nextId;

    public AppHarness() {
        // Capacitor reads the WebView package's version; Robolectric has no WebView provider.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives create, start and resume, so the bridge and its WebView exist when the
        // constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts one call, {"pluginId":..,"methodName":..,"options":{..}}, and returns Capacitor's reply. */
    public String call(String json) throws JSONException, InterruptedException {
        return reply(post(json));
    }

    /** Posts one call without waiting; returns its callback id for reply(). */
    public String post(String json) throws JSONException {
        // Ids run c1, c2 and so on for this harness and are never reused.
        String callbackId = "c" + (++nextId);
        JSObject message = new JSObject(json);
        message.put("callbackId", callbackId);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    public String reply(String callbackId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // The main looper's clock runs ten times faster than the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            answerPermissions();
            String js = webView.getLastEvaluatedJavascript();
            // Only the latest evaluated script is checked, so with two calls in flight a later
            // reply can hide an earlier one.
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) return js;
            Thread.sleep(5);
        }
        // Times out after 30 s of wall time with a marker string rather than an exception, so
        // tests must check the result.
        return "no reply to call " + callbackId;
    }

    private void answerPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return;
        answered = request;
        // Granting on the application makes later permission checks pass, matching the results
        // sent to the activity.
        if (allowPermissions) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    public void stop() {
        controller.pause().stop().destroy();
    }
}
