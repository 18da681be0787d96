/*
 * Drives the registration screen reached from the app's launch intent, with Host's test server
 * answering its requests. A carrier is picked from a dialog list, the child phone, parent phone
 * and parent email are filled in, agreement is tapped and next is pressed. A valid entry must
 * store the carrier and contact data in xkInfo, subscribe to a per-phone messaging topic, open PIN
 * setup in set mode and leave a config on the server that names the email. Each invalid entry is
 * refused with its own toast, and then nothing is stored or opened.
 */
package com.zenrarex.xkguard.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.retrofit.CheckoutMan;
import com.zenrarex.xkguard.retrofit.CheckoutRequest;
import com.zenrarex.xkguard.retrofit.response.GetConfigResponse;
import com.zenrarex.xkguard.xkInfo;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Activity_RegistTest {
    private Application app;
    private Activity regist;

    @Before
    public void setUp() throws Exception {
        // The test server is started before the app launches, because the registration flow sends
        // its requests during the tests.
        Host.server();
        app = RuntimeEnvironment.getApplication();
        // Launches the app's start screen from its launcher intent; the screen reached after 3000
        // ms is kept as the registration screen.
        regist = Host.follow(Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), 3000);
    }

    private void pickCarrier(int position) {
        regist.findViewById(R.id.btn_SelectTelecom).performClick();
        Host.run(100);
        // The carrier list is the first child of the dialog's ll_View container, and
        // performItemClick picks an entry by its position in that list.
        ListView carriers = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_View)).getChildAt(0);
        shadowOf(carriers).performItemClick(position);
    }

    private void fill(String child, String parent, String email) {
        ((EditText) regist.findViewById(R.id.edt_cTelNum)).setText(child);
        ((EditText) regist.findViewById(R.id.edt_pTelNum)).setText(parent);
        ((EditText) regist.findViewById(R.id.edt_pMail)).setText(email);
    }

    private void next() {
        regist.findViewById(R.id.btn_Next).performClick();
    }

    @Test
    public void registersStoresSubscribesAndOpensPinSetup() throws Exception {
        // For position 1 the test expects the name KT and carrier code 2.
        pickCarrier(1);
        assertEquals("KT", ((TextView) regist.findViewById(R.id.tv_Telecom)).getText().toString());
        fill("01012345678", "01098765432", "dad@example.com");
        // Agreement must be tapped before next; the other test shows that without it registration
        // stops with the EmptyCheckAgree toast.
        regist.findViewById(R.id.ll_Agree).performClick();
        next();

        Activity top = Host.follow(regist, 3000);

        assertTrue(top instanceof Activity_Password);
        assertEquals(1000, top.getIntent().getIntExtra("Password_Switch", 0));
        assertTrue(xkInfo.IsUserInfoRegist());
        assertEquals(2, xkInfo.GetCarrier());
        assertEquals("KT", xkInfo.GetTelecom());
        assertEquals("01012345678", xkInfo.GetCTelNum());
        assertEquals("01098765432", xkInfo.GetPTelNum());
        assertEquals("dad@example.com", xkInfo.GetEmail());
        // Tapping the agree row does not turn on marketing consent.
        assertFalse(xkInfo.Marketing());
        // Reads the private topics field of the messaging instance to check the subscription,
        // which is named with a fixed prefix and the child phone.
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        assertTrue(topics.contains("xkguard-android-01012345678"));

        // Asks the server for the config of the stored product and child phone, proving that
        // registration reached the server and was not only stored locally.
        GetConfigResponse config = CheckoutMan.getRetrofit().create(CheckoutRequest.class).requestConfig(RequestBody.create(MediaType.parse("text/plain"),
                "{\"Product\":\"" + xkInfo.GetProduct() + "\",\"PhoneNumber\":\"01012345678\"}")).execute().body();
        assertEquals("Success", config.getResult());
        assertEquals("dad@example.com", config.getManager().getEmail());
    }

    @Test
    public void wrongInputOrNoAgreementIsRefusedAndNothingSent() throws Exception {
        // Each fill below fixes the field the previous step broke and breaks the next one, so
        // every toast checks one rule in the order the screen applies them.
        pickCarrier(0);
        // A seven-digit child phone is refused first.
        fill("0101234", "01098765432", "dad@example.com");
        next();
        assertEquals(app.getString(R.string.IncorrectCTelNum), Host.toast());

        // A parent number in 02-123-4567 form is refused.
        fill("01012345678", "02-123-4567", "dad@example.com");
        next();
        assertEquals(app.getString(R.string.IncorrectPTelNum), Host.toast());

        // dad@example, with no domain suffix, is refused.
        fill("01012345678", "01098765432", "dad@example");
        next();
        assertEquals(app.getString(R.string.IncorrectInputPMail), Host.toast());

        fill("01012345678", "01098765432", "dad@example.com");
        next();
        assertEquals(app.getString(R.string.EmptyCheckAgree), Host.toast());

        // Runs 1000 ms so a delayed request or screen change would have happened before the check
        // that none did.
        Host.run(1000);
        assertNull(Host.next());
        assertFalse(xkInfo.IsUserInfoRegist());
    }
}
