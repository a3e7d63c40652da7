/*
 * Robolectric tests drive the reminder chain from MainActivity through AlarmReceiver, checking the
 * shadow AlarmManager queue and the shadow NotificationManager after each step. fire() sends the
 * one queued PendingIntent and idles the main looper, so the receiver has run before any
 * assertion. setHour shifts the default time zone rather than the clock, so code that reads the
 * current hour sees the chosen one. Each test sets the hour before the step it affects: before
 * starting the activity or before firing.
 */
package mbit.musicbitvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.TimeZone;

import mbit.musicbitvideomaker.service.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    Context context = RuntimeEnvironment.getApplication();
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Makes Calendar's current hour the given one through the default time zone. */
    void setHour(int hour) {
        // The UTC hour comes straight from epoch millis, which carry no zone offset.
        int utc = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The double modulo keeps the offset in 0..23 even when hour is below utc; for hour 9 and
        // utc 20, (9-20)%24 is -11, then +24 and %24 give 13.
        int offset = ((hour - utc) % 24 + 24) % 24;
        // Offsets above 14 are taken as negative, so the result lies in -9..14; for example, 20
        // becomes -4.
        if (offset > 14) offset -= 24;
        // %+03d writes a sign and two digits, so -4 gives "GMT-04:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Checks that exactly one alarm is queued, a minute on, a broadcast to AlarmReceiver. */
    ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> queued = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, queued.size());
        ScheduledAlarm alarm = queued.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The 5000 ms tolerance allows for time that passes between scheduling and this check.
        assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("second", intent.getStringExtra("first"));
        return alarm;
    }

    void fire() throws Exception {
        onlyAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartQueuesOneAlarm() {
        Robolectric.buildActivity(MainActivity.class).setup();
        onlyAlarm();
    }

    @Test
    public void eachAlarmQueuesTheNextOne() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        fire();
        onlyAlarm();
    }

    @Test
    public void reminderHourPostsOnce() throws Exception {
        setHour(9);
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(context.getString(R.string.notification_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.notification_message),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second alarm in the same hour must not add a second notification.
        fire();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void otherHourClearsDaily() throws Exception {
        setHour(20);
        Robolectric.buildActivity(MainActivity.class).setup();
        setHour(21);
        fire();
        assertFalse(context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("daily", true));

        // Clearing the notifications first means the count below covers only what this fire posts
        // at hour 20, after daily was reset.
        notifications.cancelAll();
        setHour(20);
        fire();
        assertEquals(1, shadowOf(notifications).size());
    }
}
