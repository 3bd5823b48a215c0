/*
 * Feeds two pushed messages to MyFirebaseMessagingService and follows the resulting notification's
 * tap into MainActivity. A message is notified only when its data carries an id, and the tap's
 * intent must land on the messages page with the body shown there.
 */
package com.ralmelio.pattweatherapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void pushedMessageNotifiesAndItsTapOpensTheMessagesPage() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(new RemoteMessage("/topics/EKTAKTA", Map.of(), "Ανακοίνωση", "Κλειστά σχολεία"));
        // The data has no entries and so no id, and nothing is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        service.onMessageReceived(new RemoteMessage("/topics/EKTAKTA", Map.of("id", "7"), "Ανακοίνωση", "Κλειστά σχολεία"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ανακοίνωση", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved content intent is used as the launch intent, just as tapping the notification
        // would use it.
        MainActivity activity = TestPages.start(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        TestPages.idle();
        // Page 4 is the messages page; the body travels in the intent and appears there.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Κλειστά σχολεία", ((TextView) activity.findViewById(R.id.messageToFragment)).getText().toString());
    }
}
