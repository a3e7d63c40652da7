package mbit.musicbitvideomaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mbit.musicbitvideomaker.service.AlarmReceiver;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first broadcast starts the reminder chain; from then on AlarmReceiver reschedules itself.
        sendBroadcast(new Intent(this, AlarmReceiver.class));
    }
}
