package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvivel.resources.data.PickerCallback;
import com.lorvivel.sync.PickerRequest;

/**
 * The SDK's picker for a host app (see PickerLauncher): lists the request's choices; a tap applies
 * it. On finishing, it tells the app whether the user completed it, with the broadcast
 * com.lorvivel.android.ACTION_PICKERS and the boolean extra com.lorvivel.android.SDK_PICKER_RESULT.
 */
public class PickerActivity extends Activity {

    private boolean result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PickerRequest request = (PickerRequest) getIntent().getSerializableExtra("com.lorvivel.android.EXTRA_PICKER_REQUEST");
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, request.getChoices(this)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                list.setEnabled(false);
                request.pick(PickerActivity.this, (String) parent.getItemAtPosition(position), new PickerCallback() {
                    @Override
                    public void onResult(boolean success) {
                        result = success;
                        finish();
                    }
                });
            }
        });
        setContentView(list);
    }

    /**
     * Also on Back, with no pick: the result is false.
     */
    @Override
    public void finish() {
        sendBroadcast(new Intent("com.lorvivel.android.ACTION_PICKERS").setPackage(getPackageName())
                .putExtra("com.lorvivel.android.SDK_PICKER_RESULT", result));
        super.finish();
    }
}
