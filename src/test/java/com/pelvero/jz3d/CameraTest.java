/*
 * Tests the shell's photo flows. Each test calls openCamera or openAlbum on sdk and answers by
 * hand the activities started for result. It runs the crop screen on the intent it is given, then
 * checks the messages the game received and the file written. Pictures are real JPEGs, red on top
 * and blue below, so size, crop and rotation can be checked by pixel colour.
 */
package com.pelvero.jz3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Native graphics give real pixels for Bitmap, Canvas and JPEG coding, and MediaBitmaps is active
 * as a shadow for every test here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.MediaBitmaps.class)
public class CameraTest extends ShellTestBase {
    /** Robolectric answers a blank picture here; a phone decodes the file, as this does. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaBitmaps {
        /**
         * Robolectric calls this in place of the framework method. decodeStream yields null for
         * data it cannot decode.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
            try (InputStream in = cr.openInputStream(url)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A JPEG of w x h, red above and blue below, with the given EXIF orientation. */
    private static void writePicture(File file, int w, int h, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        // Blue fills everything, then the clip limits red to the top half. For 400x200, rows 0 to
        // 99 are red and rows 100 to 199 blue.
        canvas.clipRect(0, 0, w, h / 2);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The orientation tag is added after the JPEG is written; saveAttributes rewrites the file
        // in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static Bitmap readPicture(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void installCameraApp(PackageManager pm) {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        // Registers a resolvable activity for ACTION_IMAGE_CAPTURE so a lookup for a camera app
        // finds one; nothing of that app ever runs.
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    private ShadowActivity.IntentForResult nextStarted(String action) {
        // Takes the next activity started for result and fails unless its action is the expected
        // one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        return started;
    }

    /** The crop screen runs on what the game shell started and answers it. */
    private void runCrop() {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Sets up the crop activity on the started intent, then feeds its result code and data
        // back to the shell as the answer to that start.
        Activity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static boolean reddish(int color) {
        // The thresholds leave room for JPEG colour drift around pure red (255 red, 0 blue).
        return Color.red(color) > 200 && Color.blue(color) < 60;
    }

    @Test
    public void cameraAsksPermissionThenCropsScalesAndRotates() throws Exception {
        installCameraApp(activity.getPackageManager());
        // Camera permission starts denied, so openCamera has to ask first.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        File photo = new File(activity.getExternalFilesDir(null), "photo/head.jpg");

        sdk.openCamera(photo.getPath(), 100, 100);
        idle();
        // The request shows up as a started activity with the permission-request action. Granting
        // and answering it lets the shell go on to the camera.
        ShadowActivity.IntentForResult ask = nextStarted(PackageManager.ACTION_REQUEST_PERMISSIONS);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();
        ShadowActivity.IntentForResult shot = nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri has to carry the app's FileProvider authority.
        assertEquals("com.pelvero.jz3d.fileprovider", output.getAuthority());

        // The camera app writes a 400x200 shot taken with the phone turned a quarter.
        writePicture(photo, 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        // No data comes back; the shot exists only as the file at the photo path.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        runCrop();

        // Exactly one message, naming the target path, reaches the game, and the file there now
        // holds the requested 100x100.
        assertEquals(List.of("OnOpenCameraResult(" + photo.getPath() + ")"), received());
        Bitmap result = readPicture(photo);
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        // Upright: the red top of the square is turned to the right side.
        assertTrue(reddish(result.getPixel(90, 50)));
        // x=10 lies in the left half and must not be red. An unrotated or wrongly turned picture
        // fails one of these two checks.
        assertFalse(reddish(result.getPixel(10, 50)));
    }

    @Test
    public void albumPictureIsCopiedCroppedOrKeptAndCancelIsSilent() throws Exception {
        File picked = new File(activity.getFilesDir(), "gallery/pick.jpg");
        // The picked picture lies in internal files, away from the target folder.
        writePicture(picked, 300, 200, ExifInterface.ORIENTATION_NORMAL);
        Intent pick = new Intent().setData(Uri.fromFile(picked));
        File head = new File(activity.getExternalFilesDir(null), "photo/head.jpg");

        sdk.openAlbum(head.getPath(), 200, 200);
        shadowOf(activity).receiveResult(nextStarted(Intent.ACTION_PICK).intent, Activity.RESULT_OK, pick);
        idle();
        runCrop();
        assertEquals(List.of("OnOpenAlbumResult(" + head.getPath() + ")"), received());
        Bitmap square = readPicture(head);
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());

        File full = new File(activity.getExternalFilesDir(null), "photo/full.jpg");
        // Sizes 0, 0 skip the crop: no crop screen runs, and the target must equal the picked file
        // byte for byte.
        sdk.openAlbum(full.getPath(), 0, 0);
        shadowOf(activity).receiveResult(nextStarted(Intent.ACTION_PICK).intent, Activity.RESULT_OK, pick);
        idle();
        // Index 1 is the second message, after the one from the cropped pick.
        assertEquals("OnOpenAlbumResult(" + full.getPath() + ")", received().get(1));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(full.toPath()));

        sdk.openAlbum(head.getPath(), 200, 200);
        // A cancelled pick leaves the count at 2 and starts no crop screen.
        shadowOf(activity).receiveResult(nextStarted(Intent.ACTION_PICK).intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(2, received().size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pictureThatCannotBeReadGivesNoResult() {
        // This file is never written, so each read of it fails.
        Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "gallery/gone.jpg"));
        sdk.openAlbum(new File(activity.getExternalFilesDir(null), "photo/full.jpg").getPath(), 0, 0);
        shadowOf(activity).receiveResult(nextStarted(Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(missing));
        // Calls onActivityResult directly with the crop request code and the missing file as
        // output, reaching the crop-result handling without a crop screen.
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, missing));
        idle();
        // Neither the failed pick nor the failed crop sends anything to the game.
        assertEquals(List.of(), received());
    }

    /** A phone with no external storage mounted. */
    public static class NoExternalStorageActivity extends GYMainActivity {
        /**
         * Null for every type, so any path the shell builds from this folder is unavailable.
         */
        @Override
        public File getExternalFilesDir(String type) {
            return null;
        }
    }

    @Test
    public void cameraWithNoPathTellsGame() {
        GYMainActivity game = Robolectric.buildActivity(NoExternalStorageActivity.class).setup().get();
        idle();
        // Drops the messages sent while building the activity, so only the camera call's are
        // counted.
        UnityPlayer.clearMessages();
        installCameraApp(game.getPackageManager());
        GYBaseActivity.sdkApi.openCamera("", 100, 100);
        game.onActivityResult(101, Activity.RESULT_OK, null);
        // Exactly one message reaches the game, an OnExtraAPI report, and no OnOpenCameraResult.
        assertEquals(List.of("OnExtraAPI({\"flag\":1009,\"str\":1500})"), received());
    }
}
