/*
 * Runs the ShareUtils share and save calls as the game makes them, on a Robolectric activity.
 * setUp installs two packages so that lookups find them, while "com.missing" is never installed.
 * Each share is checked by taking the next intent the activity started, so the checks follow the
 * order of the calls. saveImage is checked through a gallery provider set up under the MediaStore
 * authority, and through waitFor, which runs the main looper until the answer arrives.
 */
package com.pridatra.unity.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.facebook.FacebookSdk;
import com.pridatra.unity.tools.share.ShareCallback;
import com.pridatra.unity.tools.share.ShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The share and save jobs as the game calls them; the device's apps and gallery are set up here.
 * Facebook's SDK keeps static state, so every test that touches it stays in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {
    /** The device's gallery: takes the insert and keeps the image in a file. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a row URI that is never null for any insert, so the saver gets a target it can
         * open.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI maps to the same cache file, so each save overwrites the last one.
            File file = new File(getContext().getCacheDir(), "gallery.jpg");
            // parseMode turns the caller's mode string, such as "w", into flags, so a write
            // request opens the file for writing.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Reports one changed row for any update.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        /**
         * Reports one deleted row for any delete.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 1; }
        /**
         * Returns no cursor for any query.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String app : new String[]{"com.whatsapp", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            // Registers the package with the shadow package manager, so the share code's
            // installed-package lookup finds it.
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
    }

    private Intent started() {
        // Removes and returns the oldest intent not yet read, or null when there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Writes a 4x4 PNG to shot.png in the files dir. Each call overwrites the file, and the path
     * always ends files/shot.png, which the FileProvider URI below relies on.
     */
    private String image() throws Exception {
        File file = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void shareTextToAppChooserEmailAndSms() {
        assertTrue(ShareUtils.shareToApp(activity, "com.whatsapp", "hi"));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(ShareUtils.shareToApp(activity, "com.missing", "hi"));

        // An empty package name falls back to the system chooser and does not count as a missing
        // app.
        assertTrue(ShareUtils.shareToApp(activity, "", "hi"));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        ShareUtils.shareToEmail(activity, "mail");
        intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("mail", intent.getStringExtra(Intent.EXTRA_TEXT));
        ShareUtils.shareToSMS(activity, "sms");
        intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The SMS intent carries no number, only the scheme.
        assertEquals("smsto:", intent.getDataString());
        assertEquals("sms", intent.getStringExtra("sms_body"));
    }

    /** FileProvider keeps the folders of the first call, so every image share stays in this test. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareImageToAppGrantsAContentUriAndToFacebookReachesItsDialog() throws Exception {
        assertTrue(ShareUtils.shareImageToApp(activity, "com.whatsapp", "look", image()));
        Intent intent = started();
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority and the "files" path segment show the image is shared through a
        // FileProvider rooted at the files dir, not as a file URI.
        assertEquals("content://com.pridatra.unity.notification.fileprovider/files/shot.png", uri.toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The read grant covers the URI in both the flags and the clip data.
        assertEquals(uri, intent.getClipData().getItemAt(0).getUri());
        assertFalse(ShareUtils.shareImageToApp(activity, "com.missing", "look", image()));
        assertTrue(ShareUtils.shareImageToApp(activity, "", "look", image()));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        // Runnables given to the SDK's executor are dropped, so its background tasks never run
        // during the test.
        FacebookSdk.setExecutor(runnable -> { });
        FacebookSdk.setApplicationId("1234567890");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.setAutoInitEnabled(false);
        // sdkInitialize reads the application ID and client token set above, so those calls must
        // come first.
        FacebookSdk.sdkInitialize(activity.getApplication());
        assertTrue(ShareUtils.shareImageToApp(activity, "com.facebook.katana", "look", image()));
        intent = started();
        // Once the SDK is set up, sharing to the katana package goes through the SDK's share
        // dialog activity, not a plain send intent.
        assertEquals("com.facebook.FacebookActivity", intent.getComponent().getClassName());
        // No genuine Facebook app or signed-in user here: the dialog answers with its own error.
        Bundle args = intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        assertTrue(args.getString("error_description").startsWith("Unable to show the provided content"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void saveImageTellsSucceedOrFailed() throws Exception {
        // Registering Gallery under the MediaStore authority sends the saver's insert and file
        // open to it.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        List<String> results = new ArrayList<>();
        ShareCallback callback = new ShareCallback() {
            @Override public void succeed() { results.add("succeed"); }
            @Override public void failed() { results.add("failed"); }
        };
        ShareUtils.saveImage(activity, image(), callback);
        // Waiting for each result before the next call keeps the recorded order fixed: the real
        // image succeeds first, then the missing path fails.
        waitFor(() -> results.size() == 1);
        ShareUtils.saveImage(activity, "/no/such.png", callback);
        waitFor(() -> results.size() == 2);
        assertEquals("[succeed, failed]", results.toString());

        // This overload takes no callback and answers with a toast, so the toast count is checked
        // instead.
        ShareUtils.saveImage(activity, image());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Succeed", ShadowToast.getTextOfLatestToast());
        ShareUtils.saveImage(activity, "/no/such.png");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
    }

    /** saveImage works on a thread of its own and answers on the UI thread. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Tries up to 250 times, 20 ms apart, for about 5 seconds. Each try idles the main looper
        // so answers posted to the UI thread can run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold when the tries run out.
        assertTrue(done.getAsBoolean());
    }
}
