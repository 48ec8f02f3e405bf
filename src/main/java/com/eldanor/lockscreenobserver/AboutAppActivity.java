/*
 * Shows the about screen and fills its credits list, a RecyclerView whose rows come from
 * CreditsAdapter.
 */
package com.eldanor.lockscreenobserver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.eldanor.lockscreenobserver.credits.CreditsAdapter;

/**
 * The app's name, its contact address and the credits.
 */
public class AboutAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        RecyclerView credits = (RecyclerView) findViewById(R.id.credits_list);
        // A RecyclerView lays out nothing without a layout manager, so it is set before the
        // adapter; LinearLayoutManager stacks the credits vertically.
        credits.setLayoutManager(new LinearLayoutManager(this));
        credits.setAdapter(new CreditsAdapter(this));
    }
}
