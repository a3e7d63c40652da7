/*
 * Runs as a self-rescheduling broadcast receiver that wakes about once a minute and posts at most
 * one notification per run of configured alarm hours. Each onReceive first arms the next alarm,
 * then checks the hour of day against the comma-separated notification_time resource via
 * isAlarmHour. A "daily" boolean in the "MyPrefs" preferences records that the notification was
 * shown and is cleared on any tick outside an alarm hour.
 */
package mbit.musicbitvideomaker.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import mbit.musicbitvideomaker.MainActivity;
import mbit.musicbitvideomaker.R;

public class AlarmReceiver extends BroadcastReceiver {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Stays null until onReceive fills it, so isAlarmHour must not run before onReceive.
     */
    String[] hours;

    /**
     * Tapping the notification opens MainActivity, and auto-cancel removes it afterwards.
     */
    public void showNotification(Context context, String title, String message) {
      PendingIntent notifyPIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
      NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification.Builder mBuilder = null;
        // From Android O a notification must belong to a channel, so the channel is created here;
        // older versions use a priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel("notification_id","notification", NotificationManager.IMPORTANCE_HIGH);
            mBuilder = new Notification.Builder(context, "notification_id")
            .setSmallIcon(R.mipmap.ic_launcher)
                    .setChannelId("notification_id")
                    .setContentIntent(notifyPIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
            Notification showNotification = mBuilder.build();
            showNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
            if (mNotifyMgr != null) {
                mNotifyMgr.createNotificationChannel(mChannel);
            }
        } else {
            mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(notifyPIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
            Notification showNotification = mBuilder.build();
            showNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        }
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        mBuilder.setColor(context.getResources().getColor(R.color.black));
        Notification showNotification = mBuilder.build();
        showNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        if (mNotifyMgr != null) {
            // The truncated clock value is the id, so separate calls usually get different ids and
            // do not replace one another.
            mNotifyMgr.notify((int) System.currentTimeMillis(), mBuilder.build());
        }
    }

    /**
     * Each entry must be a plain integer with no spaces, or parseInt throws NumberFormatException;
     * it is compared with HOUR_OF_DAY, 0 to 23.
     */
    public boolean isAlarmHour(int hour){
        for(String alarmHour : hours){
            if(Integer.parseInt(alarmHour) == hour){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        hours = context.getString(R.string.notification_time).split(",");
        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        String reason = intent.getStringExtra("first");
        // Request code 0 with FLAG_UPDATE_CURRENT matches the previous PendingIntent, so the new
        // alarm replaces any pending one and the chain goes on only while each tick runs.
        Intent newintent = new Intent(context,AlarmReceiver.class);
        newintent.putExtra("first", "second");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                newintent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60000,            //one min
                sender);

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        boolean currentStatus = prefs.getBoolean("daily", false);

        // Example: with 9 and 21 listed, 9:00 notifies and sets the flag, 9:01 to 9:59 return
        // early, 10:00 clears it, and 21:00 notifies again; adjacent hours 9 and 10 give one
        // notification.
        if(isAlarmHour(hour)){
            editor = prefs.edit();
            if(currentStatus){
                // Returning here skips commit, but the editor holds no changes yet.
                return;
            }
            this.showNotification(context, context.getString(R.string.notification_title), context.getString(R.string.notification_message));
            editor = prefs.edit();
            editor.putBoolean("daily", true);
        }else{
            editor = prefs.edit();
            editor.putBoolean("daily", false);
        }
        // commit writes synchronously, so the flag is stored before the receiver returns.
        editor.commit();
    }
}
