/*
 * Posts an address as JSON to a map endpoint over HTTPS. On a 200 reply it saves the body as a zip
 * file in external storage, extracts it there and parses each extracted entry as a JSON object.
 * Each parsed object goes to the DownloadMapsActivity.Callback passed to POST, together with a
 * countdown of the remaining entries. The callback is kept in a field that POST sets before any
 * request, and the extraction code reads it. All network and file work is blocking and runs on the
 * thread that calls POST.
 */
package bzq.mobile.api;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import bzq.mobile.activity.DownloadMapsActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OfflineMapDownload {


    /**
     * Resolved once at class load: the server.url system property when set, otherwise a fixed
     * default, with the zip path appended.
     */
    public static String BASE_URL = System.getProperty("server.url", "https://maps.example") + "/api/geo/zip";
    public static String TAG = OfflineMapDownload.class.getCanonicalName();
    public DownloadMapsActivity.Callback callback;

    /**
     * Null or empty input is replaced by a fixed placeholder, so the body always has an address
     * field. A 200 reply goes to the zip handling and yields null. Any other status that does not
     * throw returns the body as text, with each line followed by a carriage return.
     */
    public String POST(final String parameters, DownloadMapsActivity.Callback callback) {
        this.callback = callback;
        String result = null;

        String request = parameters;
        if (request == null || request.isEmpty() || request == "") {
            request = "Error in name";
        }

        HttpsURLConnection connection = null;
        try {
            JSONObject postData = new JSONObject();
            postData.put("address", request);
            String path = BASE_URL;
            Log.d(TAG, "POST: url = " + path);

            Log.d(TAG, "POST: parameters = " + request);
            URL url = new URL(path);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the JSON is sent as single-byte
            // text.
            wr.writeBytes(postData.toString());
            wr.flush();
            wr.close();
            //Get Response
            int status = connection.getResponseCode();
            Log.d(TAG, "POST: status = " + status);

            result = null;
            if (status == 200) {
                result = downloadAndHandleFile(connection);
            } else {
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                Log.d(TAG, "POST: response = " + response.toString());
                result = response.toString();
            }

        } catch (Exception e) {
            // On failure, the server's error body is returned if the connection has one; otherwise
            // only the message is logged and null is returned.
            if (connection != null) {
                try {
                    InputStream is = connection.getErrorStream();
                    if (is != null) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        Log.e(TAG, "POST: Error from Server: " + response.toString());
                        result = response.toString();
                    } else {
                        Log.e(TAG, "POST: " + e.getMessage());
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "POST: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "POST: " + e.getMessage());
            }
        } finally {
            // Runs after all reading is done, which on a 200 reply includes the extraction and
            // every callback.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;

    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }

    };


    /**
     * Copies the response in 1 KB chunks into a fixed ipass.zip in the external storage root,
     * overwriting any earlier download, then extracts and parses it. Always returns null, so a
     * successful download only reaches callers through the callback.
     */
    private String downloadAndHandleFile(HttpURLConnection connection) {
        InputStream in = null;
        OutputStream output = null;
        try {
            String root = Environment.getExternalStorageDirectory().toString();

            // download the file
            in = connection.getInputStream();

            byte[] buff = new byte[1024];
            long downloaded = 0;

            File newFile = new File(root, "ipass.zip");
            output = new FileOutputStream(newFile.getAbsolutePath());

            while (true) {

                int length = in.read(buff);
                if (length == -1) {
                    break;
                }

                output.write(buff, 0, length);
                downloaded += length;
            }

            output.flush();

            // The bytes were flushed above, so extraction reads a complete file even though the
            // output stream is closed only afterwards.
            try {
                File zipFile = new File(root, "ipass.zip");
                Log.i(this.getClass().getSimpleName(), "HERE " + zipFile.getAbsolutePath() + ", " + root);
                unzipAndReadJson(zipFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.toString());
                e.printStackTrace();
            } finally {
                output.close();
            }

        } catch (IOException ignore) {
            Log.e(this.getClass().getSimpleName(), ignore.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), e.toString());
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getSimpleName(), e.toString());
                }
            }
        }
        return null;
    }


    /**
     * Canonical paths resolve .. segments and symbolic links before the prefix test. The added
     * separator keeps a sibling such as /data/mapsX from passing as inside /data/maps.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return target.getCanonicalPath().startsWith(basePath);
    }

    private void unzipAndReadJson(String Path) {
        InputStream is;
        ZipInputStream zis;
        //the names of files
        ArrayList<String> filenamesList = new ArrayList<String>();
        String filename;
        try {
            File baseDir = new File(Path).getAbsoluteFile().getParentFile();
            is = new FileInputStream(Path);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            //extracting the files
            try {
                // Entries that fail the folder check are not added to filenamesList, so they are
                // neither written nor parsed later.
                while ((ze = zis.getNextEntry()) != null) {
                    filename = ze.getName();
                    if (baseDir == null || !isInsideFolder(baseDir, new File(Path + filename))) {
                        Log.e(TAG, "unzip: skipping entry " + filename);
                        continue;
                    }
                    // Directory entries are recorded too; when the reading loop later tries to
                    // open one, the exception is printed and the loop continues.
                    filenamesList.add(filename);
                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) {
                        File fmd = new File(Path + filename);
                        fmd.mkdirs();
                        continue;
                    }

                    FileOutputStream fout = new FileOutputStream(Path + filename);

                    // zis.read returns -1 at the end of the current entry, not the whole archive,
                    // so this copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                    zis.closeEntry();
                }
                zis.close();

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // reading json files in the zip file
        int loopLimit = filenamesList.size();
        for (int i = 0; i < loopLimit; i++) {
            filename = filenamesList.get(i).toString();

            if (filename == "" || filename.isEmpty()) {
                continue;
            }
            try {
                File f = new File(Path + filename);
                try {

                    FileInputStream stream = new FileInputStream(f);
                    try {
                        FileChannel fc = stream.getChannel();
                        // The file is memory-mapped read-only and decoded with the default
                        // charset. Content that is not one JSON object throws, is printed, and the
                        // loop moves on.
                        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                        // String file content to json object
                        String jString = Charset.defaultCharset().decode(bb).toString();
                        JSONObject jsonTosend = new JSONObject(jString);

                        callback.onResultReceived(jsonTosend, loopLimit - i);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
