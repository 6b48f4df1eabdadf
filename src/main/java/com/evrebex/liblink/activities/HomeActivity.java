/*
 * Lists the activity names registered with the application, except HomeActivity itself, as
 * readable labels and starts the one tapped. names and labels are built in the same sorted order,
 * so a list position indexes both.
 */
package com.evrebex.liblink.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrebex.liblink.R;
import com.evrebex.liblink.RemoteControlBaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen after connecting: lists the features the app registered and opens the one tapped.
 */
public class HomeActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Sorted registered names; a clicked list position maps straight into this list.
     */
    private final List<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String name : RemoteControlBaseApplication.getApp().getActivityNames()) {
            if (!name.equals("HomeActivity")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        List<String> labels = new ArrayList<>();
        for (String name : names) {
            // Removes "Activity" and puts a space at each lowercase-to-uppercase step, so
            // TouchPadActivity becomes Touch Pad.
            labels.add(name.replace("Activity", "").replaceAll("([a-z])([A-Z])", "$1 $2"));
        }
        ListView list = new ListView(this);
        list.setId(R.id.link_home_feature_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the class up again by the sorted name at the tapped position.
        startActivity(new Intent(this, RemoteControlBaseApplication.getApp().getActivityClass(names.get(position))));
    }
}
