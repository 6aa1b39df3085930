package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvivel.android.database.EventDefinitionTable;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sync.PostEventCommand;

import java.util.ArrayList;

/**
 * Lets a host app's developer simulate an event: lists the event definitions the SDK knows; a tap
 * posts that event now, marked as a simulation, the way the SDK posts the events it detects.
 */
public class EventSimulationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        for (EventDefinition definition : EventDefinitionTable.getInstance().getAll(this)) {
            names.add(definition.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                long now = System.currentTimeMillis() / 1000;
                PostEventCommand.startEventPost(EventSimulationActivity.this, now, now, (String) parent.getItemAtPosition(position),
                        null, true, null, null);
                finish();
            }
        });
        setContentView(list);
    }
}
