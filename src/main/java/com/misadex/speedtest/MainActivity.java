/*
 * Builds the main screen with two fragments stacked in one container, the speed test visible and
 * the history hidden, and wires two buttons that swap which one is shown. Both fragments stay
 * added and only their visibility changes, so a test under way keeps running while the history is
 * open.
 */
package com.misadex.speedtest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.misadex.speedtest.fragment.HistoryFragment;
import com.misadex.speedtest.fragment.SpeedTestFragment;

/**
 * Holds the speed-test and history screens and shows one at a time, so that a running test keeps
 * its fragment while the history is open.
 */
public class MainActivity extends FragmentActivity {

    private static final String SPEED_TEST = "speed_test", HISTORY = "history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after a restore, the fragment manager brings both tagged
        // fragments back with their hidden state, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            Fragment history = new HistoryFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SpeedTestFragment(), SPEED_TEST)
                    .add(R.id.container, history, HISTORY)
                    .hide(history)
                    .commit();
        }
        findViewById(R.id.btn_speed_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(SPEED_TEST, HISTORY);
            }
        });
        findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(HISTORY, SPEED_TEST);
            }
        });
    }

    /**
     * Shows one tagged fragment and hides the other in a single transaction. Both tags must name
     * fragments added in onCreate.
     */
    private void show(String shown, String hidden) {
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .show(manager.findFragmentByTag(shown))
                .hide(manager.findFragmentByTag(hidden))
                .commit();
    }
}
