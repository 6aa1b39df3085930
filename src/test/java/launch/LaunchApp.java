/*
 * Launches the app's launcher activity under Robolectric, then replays scripted user and system
 * actions from the launch.do property against whichever activity is current. After the launch and
 * after every step, the main looper is idled and show() prints the visible view tree and saves a
 * PNG. The next step replaces current with the activity the app asked to start. The other steps
 * find views on current by resource id and either act on them directly or feed the system services
 * those views listen to. Steps run strictly in the given order.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import standin.StandInServer;

/**
 * Starts the app as the home screen does (the manifest's MAIN/LAUNCHER intent), against the stand-in
 * server, prints the visible view tree and writes a PNG of each screen. Steps, comma-separated in
 * -Dlaunch.do: tap:ID (tap the view with that id), type:ID=TEXT (type into it), next (go on to the
 * activity the app started last, waiting up to 10 s for it), end:ID (the video in that VideoView plays to
 * its end, as the media player would report), url:ID=URL (the page in that WebView goes to URL, as the
 * browser would hand it to the screen's WebViewClient), scan:SSID/DBM/CAPS+... (the device's Wi-Fi scan finds
 * these networks: signal in dBm, default -60, capabilities e.g. WPA2-PSK, default open), item:ID=N (tap row N
 * of the list with that id).
 *   mvn -q test -Dtest=LaunchApp [-Dlaunch.do=tap:go,next] [-Dlaunch.out=target/screenshots]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    /**
     * The activity that every step, view lookup and screenshot works on; only the next step
     * replaces it.
     */
    private Activity current;
    /**
     * Numbers the screenshots step1, step2 and so on; the first one, taken at launch, is called
     * start.
     */
    private int shots;

    @Test
    public void launch() throws Exception {
        StandInServer.start();
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest; null means the package declares no
        // MAIN/LAUNCHER activity.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (intent == null) throw new AssertionError("no MAIN/LAUNCHER activity in " + ctx.getPackageName());
        String name = intent.getComponent().getClassName();
        System.out.println("launching " + intent.getComponent().flattenToShortString());
        current = start(name, intent);
        show("start");
        // With no property the default "" splits into a single empty string, which the isEmpty
        // check skips. Trimming allows "tap:go, next".
        for (String step : System.getProperty("launch.do", "").split(",")) {
            step = step.trim();
            if (!step.isEmpty()) run(step);
        }
    }

    private void run(String step) throws Exception {
        System.out.println("> " + step);
        if (step.equals("next")) {
            // Polls up to 1000 times with a 10 ms pause, about 10 s, idling the main looper each
            // time so posted work can start the activity. peek does not consume the intent;
            // getNextStartedActivity below does.
            for (int i = 0; i < 1000 && shadowOf(current).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent next = shadowOf(current).getNextStartedActivity();
            // requests to the system or other apps (a permission dialog, a browser, a chooser) are shown and passed over
            boolean asked = false;
            // Intents with no component are implicit requests. They are printed and dropped. If
            // only such intents came, the step ends with no new activity; if nothing came at all,
            // it fails.
            while (next != null && next.getComponent() == null) {
                System.out.println("asks the system: " + next.getAction() + " " + next.getExtras());
                asked = true;
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null) current = start(next.getComponent().getClassName(), next);
            else if (!asked) throw new AssertionError("the app started no activity");
        } else if (step.startsWith("tap:")) {
            view(step.substring(4)).performClick();
        } else if (step.startsWith("type:")) {
            // The limit of 2 keeps any later '=' in the text: "type:q=a=b" types "a=b" into q, and
            // "type:q" clears it.
            String[] idText = step.substring(5).split("=", 2);
            ((TextView) view(idText[0])).setText(idText.length > 1 ? idText[1] : "");
        } else if (step.startsWith("end:")) {
            shadowOf((VideoView) view(step.substring(4))).getOnCompletionListener().onCompletion(null);
        } else if (step.startsWith("url:")) {
            String[] idUrl = step.substring(4).split("=", 2);
            WebView web = (WebView) view(idUrl[0]);
            // Calls the screen's WebViewClient directly with the String overload and ignores its
            // return value, so no page is actually loaded.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, idUrl[1]);
        } else if (step.startsWith("pick:")) {
            // pick:ID=TEXT sets the text, then fires the item-click listener as if row 0 was
            // chosen, with null parent and view.
            String[] idText = step.substring(5).split("=", 2);
            AutoCompleteTextView field = (AutoCompleteTextView) view(idText[0]);
            field.setText(idText[1]);
            field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        } else if (step.startsWith("at:")) {
            // at:LAT/LNG, for example at:48.1/11.5, builds a GPS fix at latitude 48.1, longitude
            // 11.5 stamped with the current time, and delivers it through the shadow
            // LocationManager.
            String[] latLng = step.substring(3).split("/");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLng[0]));
            fix.setLongitude(Double.parseDouble(latLng[1]));
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        } else if (step.startsWith("touch:")) {
            // touch:ID=X/Y taps, and touch:ID=X/Y/X2/Y2 drags. The events are dispatched straight
            // to the view, not through the window.
            String[] idPoints = step.substring(6).split("=", 2);
            View v = view(idPoints[0]);
            String[] p = idPoints[1].split("/");
            float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Only four or more values make a drag; with three, the third is ignored. For
            // 0/0/100/50, ten MOVE events at 10 ms steps go to (10,5), (20,10) … (100,50).
            if (p.length > 3) {
                for (int i = 1; i <= 10; i++) {
                    v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                            x + (Float.parseFloat(p[2]) - x) * i / 10, y + (Float.parseFloat(p[3]) - y) * i / 10, 0));
                }
                x = Float.parseFloat(p[2]);
                y = Float.parseFloat(p[3]);
            }
            // UP comes 120 ms after DOWN, at the end point of the drag or at the tap point.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        } else if (step.startsWith("wait:")) {
            // Waits the given milliseconds of wall-clock time, idling the main looper every 20 ms
            // so timers and posted work keep running.
            for (long end = System.currentTimeMillis() + Long.parseLong(step.substring(5)); System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } else if (step.startsWith("scan:")) {
            // The '+' is escaped because split takes a regex. "scan:Home/-45/WPA2-PSK+Cafe" gives
            // Home at -45 dBm with "[WPA2-PSK][ESS]" and Cafe at -60 with "[ESS]".
            List<ScanResult> results = new ArrayList<>();
            for (String net : step.substring(5).split("\\+")) {
                String[] f = net.split("/");
                ScanResult r = new ScanResult();
                r.SSID = f[0];
                r.level = f.length > 1 ? Integer.parseInt(f[1]) : -60;
                r.capabilities = f.length > 2 ? "[" + f[2] + "][ESS]" : "[ESS]";
                results.add(r);
            }
            // The results are set before startScan, so they are in place when the app asks for a
            // scan.
            WifiManager wifi = (WifiManager) current.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(results);
            wifi.startScan();
        } else if (step.startsWith("item:")) {
            String[] idRow = step.substring(5).split("=", 2);
            AdapterView<?> list = (AdapterView<?>) view(idRow[0]);
            int row = Integer.parseInt(idRow[1]);
            // The row view is built by the adapter's own getView, then the click goes through with
            // that row's position and item id. N must be a valid adapter row.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        } else {
            throw new AssertionError("unknown step " + step + " (tap:ID, type:ID=TEXT, next, end:ID, url:ID=URL, pick:ID=TEXT, at:LAT/LNG, touch:ID=X/Y[/X2/Y2], wait:MS, scan:SSID/DBM/CAPS+..., item:ID=N)");
        }
        // Runs whatever the step posted to the main thread, so the screenshot shows the result of
        // the step.
        shadowOf(Looper.getMainLooper()).idle();
        show("step" + (++shots));
    }

    /**
     * Does not set current; each caller assigns the returned activity. An activity class that
     * can't be found becomes an assertion error that names it.
     */
    private static Activity start(String className, Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the activity " + className + " is not in the build yet");
        }
        // setup() creates, starts and resumes the activity, and visible() attaches its window so
        // the views get laid out and can be drawn.
        Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private View view(String id) {
        // getIdentifier returns 0 for an unknown name, and then the lookup is skipped. Only
        // current's own views are searched.
        int resId = current.getResources().getIdentifier(id, "id", current.getPackageName());
        View v = resId == 0 ? null : current.findViewById(resId);
        if (v == null) throw new AssertionError("no view with id " + id + " on " + current.getClass().getSimpleName());
        return v;
    }

    private void show(String name) throws Exception {
        View root = current.getWindow().getDecorView();
        System.out.println("---- " + name + ": " + current.getClass().getName() + " title=" + current.getTitle()
                + (current.isFinishing() ? " (finishing)" : ""));
        dump(root, "", current.getResources());
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // yields a 1×1 image.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The file name is the shot name, so a rerun overwrites the earlier PNGs in the same
        // directory.
        File out = new File(System.getProperty("launch.out", "target/screenshots"), name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent, Resources res) {
        // A view that is INVISIBLE or GONE is left out together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made in code have no entry name, so getResourceEntryName throws; that line
                // is then printed without an @id.
                sb.append(" @id/").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                // an id made in code
            }
        }
        // Covers TextView subclasses too, such as Button and EditText, so their current text is
        // printed.
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of depth adds two spaces of indent, in child order.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", res);
        }
    }
}
