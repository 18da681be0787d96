/*
 * Checks the routing the launcher activity does at start-up. A fresh install must open
 * Activity_Regist with the carrier list fetched from the server. A registered user is routed, in
 * this order, to the PIN screen, the runtime permission screen and the system permission screen.
 * Once setup is done, the user's server config is stored, ServiceClass is started and
 * Activity_Main opens. A server error shows its message as a toast, closes the intro and sends a
 * "License" intent to the service.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.service.ServiceClass;
import com.zenrarex.xkguard.struct.TelecomInfo;
import com.zenrarex.xkguard.xkInfo;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Activity_IntroTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.server();
        app = RuntimeEnvironment.getApplication();
    }

    private Activity start() throws Exception {
        // Uses the launcher intent so the run starts where a user's tap would.
        return Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Stores a registered user; setupDone is kept as the admin flag, which routing treats as setup
     * being finished.
     */
    private static void registered(String phone, String product, String pin, boolean setupDone) {
        xkInfo.SetCTelNum(phone);
        xkInfo.SetProduct(product);
        xkInfo.SetUserInfoRegist(true);
        xkInfo.SetPassword(pin);
        xkInfo.SetAdmin(setupDone);
    }

    @Test
    public void freshInstallOpensRegistWithServerCarriers() throws Exception {
        Activity intro = start();
        // Gives the carrier request 2 s to return before the started activity is read.
        Host.run(2000);

        Intent regist = shadowOf(app).getNextStartedActivity();
        ArrayList<TelecomInfo> carriers = regist.getParcelableArrayListExtra("Data");
        // Four carriers arrive in server order, the last with index 4.
        assertEquals(4, carriers.size());
        assertEquals("SKT", carriers.get(0).GetTelecom());
        assertEquals(4, carriers.get(3).GetIndex());
        assertTrue(intro.isFinishing());
        assertTrue(Host.launch(regist) instanceof Activity_Regist);
    }

    @Test
    public void routesByPinAndSetupState() throws Exception {
        // An empty PIN sends the user to set one first.
        registered("01011112222", "1", "", false);
        assertTrue(Host.follow(start(), 2000) instanceof Activity_Password);

        xkInfo.SetPassword("1234");
        // With a PIN but without the two runtime permissions, the permission screen comes next.
        assertTrue(Host.follow(start(), 2000) instanceof RequestPermissionActivity);

        // Both permissions granted, so only the system permission step is left.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Host.follow(start(), 2000) instanceof RequestSystemPermissionActivity);
    }

    @Test
    public void setupDoneStoresConfigStartsServiceAndOpensMain() throws Exception {
        CheckoutRequest server = CheckoutMan.getRetrofit().create(CheckoutRequest.class);
        // Registration returns the product number that keys the config set below and the local
        // state.
        String product = String.valueOf(server.requestRegister(json("{\"Carrier\":2,\"PhoneNumber\":\"01033334444\","
                + "\"Manager\":{\"PhoneNumber\":\"01055556666\",\"Email\":\"mom@example.com\",\"Optin\":\"N\"}}")).execute().body().getProduct());
        server.requestConfigSet(json("{\"Product\":\"" + product + "\",\"PhoneNumber\":\"01033334444\",\"BlockVideo\":\"OFF\"}")).execute();
        registered("01033334444", product, "1234", true);

        Activity top = Host.follow(start(), 3000);

        assertTrue(top instanceof Activity_Main);
        // BlockVideo OFF came from the server; app blocking keeps its default of on, which the
        // config didn't touch.
        assertFalse(xkInfo.IsBlockXMovie());
        assertTrue(xkInfo.IsBlockXApp());
        assertEquals("mom@example.com", xkInfo.GetEmail());
        assertEquals("01055556666", xkInfo.GetPTelNum());
        assertTrue(xkInfo.IsAdmin());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServiceClass.class.getName(), service.getComponent().getClassName());
        assertTrue(xkInfo.IsStartService());
    }

    @Test
    public void serverErrorShowsItsToast() throws Exception {
        // A product the server has no record of, which makes its answer an error.
        registered("01077778888", "999", "1234", true);

        Activity intro = start();
        Host.run(2000);

        // The toast carries the server's own message; no activity follows, and the service
        // receives a "License" action.
        assertEquals("등록되지 않은 사용자입니다.", Host.toast());
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("License", shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Bodies go out as text/plain holding the JSON text.
     */
    private static RequestBody json(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }
}
