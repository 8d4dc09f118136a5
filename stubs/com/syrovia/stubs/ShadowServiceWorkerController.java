// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks.
package com.syrovia.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider: the real ServiceWorkerController.getInstance() calls
 * WebViewFactory.getProvider(), which throws UnsupportedOperationException under Robolectric.
 * Capacitor's Bridge.loadWebView() calls it when android.resolveServiceWorkerRequests is true (default).
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
