/*
 * Keeps one shared map from raw resource id to font entry, filled at construction with five font
 * file names. A background task then copies each raw resource into the app's files directory if it
 * is not already there, and loads a Typeface from that file into the entry. The getters read the
 * entry's typeface field directly, so they return null until the task has set it, and keep
 * returning null if copying or loading failed. The single instance is built on the first
 * getInstance call, whose context every entry keeps.
 */
package com.lorvivel.sync;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.lorvivel.standalonesdk.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FontLoader {

    /**
     * Per-font entry holding the context used for copying, the target file name and the loaded
     * typeface; equality compares file names only, and two null names count as equal.
     */
    private class FontFile {
        public Context context;
        public String fileName;
        public Typeface typeface;

        public FontFile(Context context, String fileName, Typeface typeface) {
            this.context = context;
            this.fileName = fileName;
            this.typeface = typeface;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FontFile)) {
                return false;
            } else {
                FontFile fontFile = (FontFile) o;
                return fileName == null ? fontFile.fileName == null : fileName.equals(fontFile.fileName);
            }
        }
    }

    private class FontLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Names the worker thread after this task class so it can be told apart in thread
            // listings.
            Thread.currentThread().setName(getClass().getSimpleName());
            for (Map.Entry<Integer, FontFile> entry : fontsByResId.entrySet()) {
                Integer resId = entry.getKey();
                FontFile fontFile = entry.getValue();
                // Null means the copy failed; the entry then keeps its null typeface and the loop
                // moves to the next font.
                File file = getFontFile(fontFile.context, fontFile.fileName, resId);

                if (file != null) {
                    try {
                        fontFile.typeface = Typeface.createFromFile(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    private static FontLoader instance;

    private final String aileronLightFileName = "lorvivel_sdk_aileron_light.otf";
    private final String aileronThinFileName = "lorvivel_sdk_aileron_thin.otf";
    private final String robotoLightFileName = "lorvivel_sdk_roboto_light.ttf";
    private final String robotoMediumFileName = "lorvivel_sdk_roboto_medium.ttf";
    private final String robotoRegularFileName = "lorvivel_sdk_roboto_regular.ttf";

    private HashMap<Integer,FontFile> fontsByResId;

    /**
     * Only the first call's context is used, because later calls return the existing instance
     * unchanged.
     */
    public static FontLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FontLoader(context);
        }

        return instance;
    }

    private FontLoader(Context context) {
        fontsByResId = new HashMap<>();
        fontsByResId.put(R.raw.lorvivel_sdk_aileron_light, new FontFile(context, aileronLightFileName, null));
        fontsByResId.put(R.raw.lorvivel_sdk_aileron_thin, new FontFile(context, aileronThinFileName, null));
        fontsByResId.put(R.raw.lorvivel_sdk_roboto_light, new FontFile(context, robotoLightFileName, null));
        fontsByResId.put(R.raw.lorvivel_sdk_roboto_medium, new FontFile(context, robotoMediumFileName, null));
        fontsByResId.put(R.raw.lorvivel_sdk_roboto_regular, new FontFile(context, robotoRegularFileName, null));

        // Loading starts at once and runs off the caller's thread, so a getter called right after
        // construction can still see null.
        new FontLoadTask().execute();
    }

    public Typeface getAileronThin() {
        return fontsByResId.get(R.raw.lorvivel_sdk_aileron_thin).typeface;
    }

    public Typeface getRobotoLight() {
        return fontsByResId.get(R.raw.lorvivel_sdk_roboto_light).typeface;
    }

    public Typeface getRobotoMedium() {
        return fontsByResId.get(R.raw.lorvivel_sdk_roboto_medium).typeface;
    }


    public Typeface getRobotoRegular() {
        return fontsByResId.get(R.raw.lorvivel_sdk_roboto_regular).typeface;
    }

    private File getFontFile(Context context, String fontFileName, int resId) {
        // The path is the files directory, a slash and the name, for example
        // <filesDir>/lorvivel_sdk_roboto_light.ttf.
        File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fontFileName);

        // An existing file is reused without checking its contents, so after one successful copy
        // later loads read straight from disk.
        if (!file.exists()) {       // if font file does not exist, write it to file
            if (!FileUtils.copyRawResourceToFile(context, file, resId, fontFileName)) {
                return null;
            }
        }
        return file;
    }
}
