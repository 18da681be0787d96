/*
 * Drives xkAccessibilityService as the system would: it creates and binds the service, passes a
 * connection through the client's init, then unbinds and destroys it. The static
 * IsAccessibilityEnabled flag must follow that connection.
 */
package com.zenrarex.xk.commonlib.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class xkAccessibilityServiceTest {
    /** On while the system has the service bound and connected; off once it lets go. */
    @Test
    public void enabledWhileBound() throws Exception {
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE);
        ServiceController<xkAccessibilityService> service = Robolectric.buildService(xkAccessibilityService.class, bind).create();
        assertFalse(xkAccessibilityService.IsAccessibilityEnabled());

        // onBind returns the binder that the platform client stub wraps; init takes the fake
        // connection, connection id 1 and a window token.
        IAccessibilityServiceClient client = IAccessibilityServiceClient.Stub.asInterface(service.get().onBind(bind));
        client.init(connection(), 1, new Binder());
        // The client hands init on to the main looper, so queued work is run before the flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(xkAccessibilityService.IsAccessibilityEnabled());

        // Unbinding and destroying turns the flag off again.
        service.unbind().destroy();
        assertFalse(xkAccessibilityService.IsAccessibilityEnabled());
    }

    /** The system's side of the binding; it answers every call with nothing. */
    private static IAccessibilityServiceConnection connection() {
        // Returned for every asBinder call, so callers get one stable binder for the connection.
        final Binder binder = new Binder();
        return (IAccessibilityServiceConnection) Proxy.newProxyInstance(IAccessibilityServiceConnection.class.getClassLoader(),
                new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    // Any primitive non-void return gets its default from a fresh one-element
                    // array, e.g. false for boolean and 0 for int; object returns and void get
                    // null.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
    }
}
