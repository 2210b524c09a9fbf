package com.seldanex.provider;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.base.ActivityHost;

/**
 * The main screen: the share button, the status line, the pairing PIN, the location card and the
 * event log.
 */
public final class MainActivity extends ActivityHost {
    public static boolean locationActive;

    public View pinLabel;
    public View pinText;
    public View locationCard;
    public View eventLogScroll;
    public TextView logChevron;
    public TextView statusText;
    public TextView logText;
    public SpeedGaugeView speedGauge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.statusText);
        pinLabel = findViewById(R.id.pinLabel);
        pinText = findViewById(R.id.pinText);
        locationCard = findViewById(R.id.locationCard);
        speedGauge = findViewById(R.id.speedGauge);
        logChevron = findViewById(R.id.logChevron);
        eventLogScroll = findViewById(R.id.eventLogScroll);
        logText = findViewById(R.id.logText);
    }

    /** Appends a time-stamped line to the event log; safe from any thread. */
    public void appendLog(String line) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> appendLog(line));
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logText.append(time + "  " + line + "\n");
        ((ScrollView) eventLogScroll).post(() -> ((ScrollView) eventLogScroll).fullScroll(View.FOCUS_DOWN));
    }

    /** Sets the one-line status; safe from any thread. */
    public void setStatus(String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> setStatus(text));
            return;
        }
        statusText.setText(text);
    }
}
