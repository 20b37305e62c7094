/*
 * Hosts the Cordova web app and exposes this activity to page scripts as the JavaScript object
 * locaterMain, through which they read the app version, the installer package, a pod data object
 * handed over once, and two named documents kept in the app's external files directory. Documents
 * are stored as Base64 text and on read are decoded and checked to parse as a JSON object, so a
 * missing or malformed file yields null. Storage permissions are requested at startup, and a
 * refusal closes the activity.
 */
package com.valrero.logiscope;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Capture state passed between activity executions
        Bundle bundleExtras = getIntent().getExtras();
        if (bundleExtras != null) {
            // When the launching intent sets this flag, the task is sent behind other apps, but
            // the web view below is still initialised and loaded.
            boolean shouldMoveToBackground = bundleExtras.getBoolean(
                    "cdvStartInBackground", false);
            if (shouldMoveToBackground) {
                moveTaskToBack(true);
            }
        }

        super.init();
        
        // appView exists only after super.init(), so the bridge must be attached here; each
        // @JavascriptInterface method becomes callable as locaterMain.<name>.
        WebView webView = (WebView) appView.getEngine().getView();
        webView.addJavascriptInterface(this, "locaterMain");

        // After all init jobs are complete, start to load url
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request is asynchronous: the URL starts loading before the user answers, and code
        // 100 routes the answer to onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 100);
        loadUrl(launchUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 100) {

            // An empty result array or either storage permission refused shows a message and
            // closes the activity.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED
                    || grantResults[1] != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Error: Package manager permission is denied.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @JavascriptInterface
    public String getAppVersion() {

        try {
            // Any failure while reading package info is caught below and yields an empty string
            // instead of JSON such as {"versionCode":3,"versionName":"1.2"}.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            JSONObject versionInfo = new JSONObject();
            versionInfo.put("versionCode", versionCode);
            versionInfo.put("versionName", versionName);

            return versionInfo.toString();

        } catch (Exception e) {

            System.out.println("Getting app version failed.. " + e.getMessage());
            return "";
        }
    }

    @JavascriptInterface
    public String getPodData() {

        // Read-once: the object is cleared after it is returned, so later calls give null until it
        // is set again; holding the holder's lock keeps a value stored in between from being cleared.
        synchronized (DataHolder.getInstance()) {
            JSONObject object = DataHolder.getInstance().getPodData();

            if (object != null) {

                DataHolder.getInstance().setPodData(null);
                return object.toString();
            }
        }

        // Reached when nothing is stored, so the script receives null.
        return null;
    }

    @JavascriptInterface
    public String getPassbook() {

        // Returns the decoded JSON text, or null if the file is absent, unreadable or not a JSON
        // object.
        return getJsonFileContent("LogiscopePassbook");
    }

    @JavascriptInterface
    public boolean savePassbook(String content) {

        // Replaces the stored file and returns false when storage is unavailable or writing fails.
        return saveJsonFileContent("LogiscopePassbook", content);
    }

    @JavascriptInterface
    public String getConfiguration() {

        return getJsonFileContent("LogiscopeConfig");
    }

    @JavascriptInterface
    public boolean saveConfiguration(String content) {

        return saveJsonFileContent("LogiscopeConfig", content);
    }

    @JavascriptInterface
    public String getInstallerPackageName() {

        // Can be null when the installing source is not recorded.
        return getPackageManager().getInstallerPackageName(getPackageName());
    }

    private String getJsonFileContent(String fileName) {

        try {
            // If getExternalFilesDir returns null, the resulting exception is caught below and
            // null is returned, as for a missing file.
            String path = getExternalFilesDir(null).getAbsolutePath() + "/" + fileName;
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            // The buffer is sized to the whole file, which holds the Base64 text written by
            // saveJsonFileContent.
            byte[] buffer = new byte[(int) file.length()];
            inputStream.read(buffer);
            inputStream.close();
            buffer = Base64.decode(buffer, Base64.DEFAULT);

            // Bytes become text with the platform default charset, the same one used by
            // content.getBytes() when saving.
            String jsonString = new String(buffer);
            // Validate that the decoded content is JSON
            new JSONObject(jsonString);

            return jsonString;

        } catch (Exception e) {

            System.out.println("Getting file content failed.. " + e.getMessage());
            return null;
        }
    }

    private boolean saveJsonFileContent(String fileName, String content) {

        // Example: content {} becomes the bytes of "e30=" followed by the newline Base64.DEFAULT
        // appends.
        byte[] buffer = Base64.encodeToString(content.getBytes(), Base64.DEFAULT).getBytes();
        File externalFilePath = getExternalFilesDir(null);
        // With no external storage available, nothing is written and the caller gets false.
        if (externalFilePath == null) {
            return false;
        }
        
        String path = externalFilePath.getAbsolutePath();
        // If the directory still cannot be created, opening the stream below throws and false is
        // returned.
        new File(path).mkdirs();

        path += "/" + fileName;

        File file = new File(path);
        OutputStream outputStream = null;

        try {
            // Opening the stream truncates any existing file, so each save fully replaces the
            // earlier content.
            outputStream = new FileOutputStream(file);

            outputStream.write(buffer);
            outputStream.flush();
            outputStream.close();

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                file.createNewFile();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // This close matters when write or flush throws before the close in the try block is
            // reached.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
