/*
 * Robolectric tests that launch MainActivity and then call the same object that its WebView
 * exposes to the page as a JavaScript interface. They check what launch does, how permission
 * results are handled, and how the bridge methods behave. JUnit makes a new test instance for each
 * test method, so the field initializer gives every test its own activity that has already been
 * set up. The two helpers find the WebView as the first child of the content root and read the
 * registered interface from the WebView's shadow. Pod data lives in the DataHolder singleton, and
 * the passbook and configuration are plain files in the app's external files directory.
 */
package com.valrero.logiscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters, because assertArrayEquals compares element by element against the launch
     * request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already built
     * the WebView and asked for storage permission.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static WebView webView(MainActivity activity) {
        // This assumes the WebView is the first child of the content root; any other view there
        // makes the cast throw.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The object that the page reaches as locaterMain.
    private static MainActivity bridge(MainActivity activity) {
        // The cast makes a test fail if anything other than a MainActivity is registered under
        // that name.
        return (MainActivity) shadowOf(webView(activity)).getJavascriptInterface("locaterMain");
    }

    @Test
    public void launchAddsBridgeLoadsPageAndRequestsStorage() {
        assertSame(activity, bridge(activity));
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The later permission tests pass this same code 100 back to onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        MainActivity background = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
        assertSame(background, bridge(background));
    }

    @Test
    public void grantedOrOtherRequestKeepsActivity() {
        // Full grants under code 100 keep the activity running, and so do denials that arrive
        // under another code such as 7.
        activity.onRequestPermissionsResult(100, STORAGE, new int[] {GRANTED, GRANTED});
        activity.onRequestPermissionsResult(7, STORAGE, new int[] {DENIED, DENIED});
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refusedOrEmptyAnswerFinishesWithToast() {
        // One denial among the results is enough to finish the activity and show the error toast.
        activity.onRequestPermissionsResult(100, STORAGE, new int[] {GRANTED, DENIED});
        assertTrue(activity.isFinishing());
        assertEquals("Error: Package manager permission is denied.", ShadowToast.getTextOfLatestToast());

        // A second activity is used because the first one is already finishing.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty permission and result arrays count as a refusal.
        empty.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertTrue(empty.isFinishing());
    }

    @Test
    public void getAppVersionGivesManifestValues() throws Exception {
        JSONObject version = new JSONObject(bridge(activity).getAppVersion());
        // These expected values are the version code and name that Robolectric reads from the test
        // manifest.
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
    }

    @Test
    public void getPodDataIsReadOnce() throws Exception {
        // The value lives in a process-wide singleton, so the null on the second read shows that
        // the first read consumed it.
        DataHolder.getInstance().setPodData(new JSONObject("{\"pod\":\"A1\"}"));
        assertEquals("{\"pod\":\"A1\"}", bridge(activity).getPodData());
        assertNull(bridge(activity).getPodData());
    }

    @Test
    public void passbookIsStoredBase64AndReadBack() throws Exception {
        MainActivity bridge = bridge(activity);
        assertNull(bridge.getPassbook());
        bridge.savePassbook("{\"ticket\":42}");
        File file = new File(activity.getExternalFilesDir(null), "LogiscopePassbook");
        // The file holds the JSON as Base64 text, which decodes with DEFAULT flags back to the
        // saved string.
        assertEquals("{\"ticket\":42}", new String(Base64.decode(Files.readAllBytes(file.toPath()), Base64.DEFAULT)));
        assertEquals("{\"ticket\":42}", bridge.getPassbook());
        // Saving an empty string makes the next read return null.
        bridge.savePassbook("");
        assertNull(bridge.getPassbook());
    }

    @Test
    public void configurationIsKeptApartFromPassbook() {
        MainActivity bridge = bridge(activity);
        bridge.saveConfiguration("{\"units\":\"km\"}");
        assertTrue(new File(activity.getExternalFilesDir(null), "LogiscopeConfig").exists());
        assertEquals("{\"units\":\"km\"}", bridge.getConfiguration());
        // The configuration goes to its own file, so writing it leaves the passbook read at null.
        assertNull(bridge.getPassbook());
    }

    @Test
    public void getInstallerPackageNameNamesTheStore() {
        // With no installer recorded, the bridge returns null; it returns the store name once the
        // package manager records one for this package.
        assertNull(bridge(activity).getInstallerPackageName());
        activity.getPackageManager().setInstallerPackageName("com.valrero.logiscope", "com.android.vending");
        assertEquals("com.android.vending", bridge(activity).getInstallerPackageName());
    }
}
