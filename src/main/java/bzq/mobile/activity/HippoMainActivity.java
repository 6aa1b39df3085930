package bzq.mobile.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * TEMPORARY placeholder for the main screen (issue 3, branch app-start), only so that this branch
 * compiles alone: DownloadMapsActivity returns to it. Revert this commit before merging.
 */
public class HippoMainActivity extends AppCompatActivity {
}
