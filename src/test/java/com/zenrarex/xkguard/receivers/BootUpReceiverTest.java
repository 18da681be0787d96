/*
 * Checks that BOOT_COMPLETED restarts protection only when the stored service status is on, and
 * that a restart pulls the parent's config from the server. The test registers a phone and its
 * manager through the Retrofit CheckoutRequest and sets BlockApp OFF on the server while the local
 * flag is on. The first broadcast, with the status off, must start nothing and leave the flag
 * alone. The second, with it on, must start ServiceClass and bring the local flags in line with
 * the server.
 */
package com.zenrarex.xkguard.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.xkInfo;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {
    /** After boot the service starts again, with the config the parent set on the server, only if it was on. */
    @Test
    public void bootStartsServiceAndSyncsConfig() throws Exception {
        Host.server();
        Application app = RuntimeEnvironment.getApplication();
        CheckoutRequest server = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
        // The product number returned by registration keys the config update and is stored
        // locally, so the service's sync finds the same record.
        int product = server.requestRegister(json("{\"Carrier\":1,\"PhoneNumber\":\"01055550013\",\"Manager\":"
                + "{\"PhoneNumber\":\"01066660013\",\"Email\":\"parent13@mail.example\",\"Optin\":\"N\"}}")).execute().body().getProduct();
        server.requestConfigSet(json("{\"Product\":\"" + product + "\",\"PhoneNumber\":\"01055550013\",\"BlockApp\":\"OFF\"}")).execute();
        xkInfo.SetProduct(String.valueOf(product));
        xkInfo.SetCTelNum("01055550013");
        xkInfo.SetBlockXApp(true);

        xkInfo.SetServiceStatus(false);
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits 1 s so that a late start or sync would still be caught by the checks below.
        Host.run(1000);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(xkInfo.IsBlockXApp());

        xkInfo.SetServiceStatus(true);
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ServiceClass.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Polls up to 30 × 100 ms, 3 s in all, for the background sync to clear the flag.
        for (int i = 0; i < 30 && xkInfo.IsBlockXApp(); i++) {
            Host.run(100);
        }
        assertFalse(xkInfo.IsBlockXApp());
        // The manager email from the registration reaches local storage only through the same
        // sync.
        assertEquals("parent13@mail.example", xkInfo.GetEmail());
    }

    /**
     * Bodies go out as text/plain holding the JSON text.
     */
    private static RequestBody json(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }
}
