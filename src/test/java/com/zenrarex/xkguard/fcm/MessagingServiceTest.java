/*
 * Feeds push messages straight into MessagingService and checks what the user sees. With the app
 * in front, each action opens Activity_NotiMessage with its own dialog, a link action opens the
 * link, and a data-only message starts nothing. With the app in the background, the same message
 * becomes a notification on an existing channel, and its content intent opens the message screen.
 * Host.next launches each activity the service asks for, so the dialog's views can be read.
 */
package com.zenrarex.xkguard.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrarex.xkguard.Host;
import com.zenrarex.xkguard.R;
import com.zenrarex.xkguard.noti.Activity_NotiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Puts Title, Message and Link in the data; a null action leaves out the notification part,
     * which makes a data-only message.
     */
    private static RemoteMessage push(String action, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("Title", title);
        data.put("Message", message);
        data.put("Link", "https://example.com/notice");
        return new RemoteMessage(data, action == null ? null : new RemoteMessage.Notification(message, action));
    }

    /**
     * Reads a view's text from the dialog shown last, which is the one the newly launched message
     * screen opened.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void pushInFrontOpensEachMessageScreen() throws Exception {
        // Robolectric reports the app's process in front (IMPORTANCE_FOREGROUND), which is what xkMan.isForeground reads.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

        // The Dialog action shows the message's own title and text.
        service.onMessageReceived(push("com.zenrarex.xkguard.Dialog", "점검 안내", "오늘 밤 점검이 있습니다."));
        Activity screen = Host.next();
        assertTrue(screen instanceof Activity_NotiMessage);
        assertEquals("점검 안내", text(R.id.tv_Title));
        assertEquals("오늘 밤 점검이 있습니다.", text(R.id.tv_message));
        // The positive button must close the message screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // The Notice action ignores the pushed title and shows the app's fixed notice title from
        // its resources.
        service.onMessageReceived(push("com.zenrarex.xkguard.Notice", "무시됨", "새 기능이 나왔습니다."));
        Host.next();
        assertEquals(app.getString(R.string.NotiMessage_Notice_Title), text(R.id.tv_Title));
        assertEquals("새 기능이 나왔습니다.", text(R.id.tv_message));

        // For LinkDialog, the positive button must start an ACTION_VIEW on the message's Link.
        service.onMessageReceived(push("com.zenrarex.xkguard.LinkDialog", "이벤트", "이벤트 페이지를 여세요."));
        Host.next();
        assertEquals("이벤트 페이지를 여세요.", text(R.id.tv_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/notice", view.getDataString());

        // A message without a notification part starts no screen, even in front.
        service.onMessageReceived(push(null, "데이터", "데이터만"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensMessage() throws Exception {
        // Reports the process as cached, so the service must post a notification instead of
        // opening a screen.
        Host.background();
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

        service.onMessageReceived(push("com.zenrarex.xkguard.Dialog", "점검 안내", "오늘 밤 점검이 있습니다."));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
        assertEquals("오늘 밤 점검이 있습니다.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent records the start, and Host.next then launches the message
        // screen as Android would.
        notification.contentIntent.send();
        assertTrue(Host.next() instanceof Activity_NotiMessage);
        assertEquals("오늘 밤 점검이 있습니다.", text(R.id.tv_message));
    }
}
