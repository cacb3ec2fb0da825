/*
 * Drives MainActivity under Robolectric through its buttons, its resize dialog and its activity
 * results, then checks which views are visible, which files are written and which intents are
 * started. The helpers work as a small sequence. picture() writes a seeded noisy JPEG into the
 * temporary folder, and start() or open() builds the activity with or without that path. resize()
 * then fills in and presses the dialog, and shownSize() reads back the bitmap on screen. The
 * activity field is shared state: stopPolling() interrupts its showThread after every test and
 * before every new start. MediaProvider.picture must be set before a content Uri is resolved.
 */
package com.ralbera.imagetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards. Because picture() always names
     * its file "photo.jpg", newFile would throw if a test called it twice, so each test calls it
     * at most once.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @After
    public void stopPolling() {
        // Interrupts the background thread of the current activity so it does not keep running
        // into the next test or beside a newly built activity.
        if (activity != null && activity.showThread != null) {
            activity.showThread.interrupt();
        }
    }

    /** Writes a noisy JPEG of the given size, as a camera would leave it. */
    private File picture(int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // The fixed seed gives identical pixels on every run, so encoded sizes are repeatable.
        // Noise keeps the JPEG large enough that size tracks dimensions and quality.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // Forces the alpha to opaque and takes a random 24-bit colour.
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Interrupts the previous activity's thread first. setup() then carries the new activity
     * through create, start and resume, so its views are ready on return.
     */
    private MainActivity start(Intent intent) {
        stopPolling();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private void open(File picture) {
        // The "LOADED" extra carries a file path, which MainActivity opens during startup.
        start(new Intent().putExtra("LOADED", picture.getPath()));
    }

    private void assertShown(boolean shown, int... ids) {
        for (int id : ids) {
            // Uses the resource entry name as the message, so a failure names the view that had
            // the wrong visibility.
            assertEquals(activity.getResources().getResourceEntryName(id), shown,
                    activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private static int[] size(Bitmap bitmap) {
        return new int[] {bitmap.getWidth(), bitmap.getHeight()};
    }

    private int[] shownSize() {
        // The cast holds only once a picture is shown; before that the view holds the placeholder
        // drawable.
        return size(((BitmapDrawable) activity.imageView.getDrawable()).getBitmap());
    }

    /** Opens the resize dialog, types the size and presses its button; returns the dialog. */
    private Dialog resize(String width, String height, int quality) {
        // The quality is set before the sizes are typed, and pressing makeImage starts the resize.
        // The dialog is returned so callers can check whether it is still showing, or read its
        // label.
        activity.scaleImageButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(quality);
        ((EditText) dialog.findViewById(R.id.editWidth)).setText(width);
        ((EditText) dialog.findViewById(R.id.editHeight)).setText(height);
        dialog.findViewById(R.id.makeImage).performClick();
        return dialog;
    }

    @Test
    public void startsWithPlaceholderLoadButtonAndAdAndAsksForStorage() {
        start(new Intent());
        // Proves the placeholder came from the broken-image resource rather than from a loaded
        // bitmap.
        assertEquals(R.drawable.ic_baseline_broken_image_24,
                shadowOf(activity.imageView.getDrawable()).getCreatedFromResId());
        assertShown(true, R.id.imageView, R.id.loadImageButton, R.id.adView);
        assertShown(false, R.id.scaleImageButton, R.id.newProjectButton, R.id.saveButton,
                R.id.reset, R.id.sizeTextView, R.id.resultLinearLayout);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
    }

    @Test
    public void opensThePictureGivenAtStart() throws Exception {
        open(picture(40, 30));
        assertArrayEquals(new int[] {40, 30}, shownSize());
        assertShown(false, R.id.loadImageButton);
        assertShown(true, R.id.scaleImageButton, R.id.newProjectButton);
        activity.scaleImageButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("40", ((EditText) dialog.findViewById(R.id.editWidth)).getText().toString());
        assertEquals("30", ((EditText) dialog.findViewById(R.id.editHeight)).getText().toString());
        // The dialog is prefilled with the loaded picture's own size, and quality starts at 100.
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
    }

    /** The device's media store in the tests: it answers the DATA column and opens the file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. Every test that registers it
         * must set this field before a query or openFile reaches the provider.
         */
        static File picture;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Ignores the Uri and the selection: every query answers one row, with the picture's
            // path in the first requested column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {picture.getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores the Uri and the mode, and always opens the same file read-only. This is the
            // stream that ShadowMediaStoreImages decodes.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void loadsThePicturePickedFromTheGallery() throws Exception {
        MediaProvider.picture = picture(40, 30);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        start(new Intent());
        activity.loadImageButton.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, chooser.requestCode);
        // The started intent is a chooser that wraps the actual pick intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertShown(true, R.id.loadImageButton);
        assertShown(false, R.id.scaleImageButton, R.id.newProjectButton);

        // A pick that no provider gives a path for, or that is no picture, is not taken.
        File photo = MediaProvider.picture;
        MediaProvider.picture = folder.newFile("notes.jpg");
        for (String uri : new String[] {"content://photos/7", "content://media/external/images/media/8"}) {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
            assertShown(true, R.id.loadImageButton);
            assertShown(false, R.id.scaleImageButton, R.id.newProjectButton);
        }
        MediaProvider.picture = photo;

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The stored path comes from the provider's query answer, not from the Uri itself.
        assertEquals(MediaProvider.picture.getPath(), activity.image_path);
        assertArrayEquals(new int[] {40, 30}, shownSize());
        assertEquals(40, activity.loadedImageWidth);
        assertEquals(30, activity.loadedImageHeight);
        assertShown(false, R.id.loadImageButton);
        assertShown(true, R.id.scaleImageButton, R.id.newProjectButton);
    }

    @Test
    public void resizesToTheTypedSizeAndQuality() throws Exception {
        File original = picture(40, 30);
        open(original);
        Dialog dialog = resize("20", "10", 50);
        TextView label = dialog.findViewById(R.id.qualityPercentageTextView);
        // The resize finishes on a background thread and posts the label update to the main
        // looper. The loop sleeps 100 ms and then runs the queued tasks, up to 30 times (about 3
        // s), until the label reads the chosen quality.
        for (int i = 0; i < 30 && !label.getText().toString().equals("Quality : 50 %"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Quality : 50 %", label.getText().toString());
        assertFalse(dialog.isShowing());
        // Waits up to one second for the thread to end before asserting that it has.
        activity.showThread.join(1000);
        assertFalse(activity.showThread.isAlive());

        File preview = new File(activity.tempPath);
        assertEquals(original.getParent(), preview.getParent());
        assertArrayEquals(new int[] {20, 10}, size(BitmapFactory.decodeFile(preview.getPath())));
        assertArrayEquals(new int[] {20, 10}, shownSize());
        ByteArrayOutputStream atFifty = new ByteArrayOutputStream();
        // Re-encodes the original the same way (filtered scale to 20x10, JPEG at 50). Equal byte
        // counts show that the preview used both the typed size and the typed quality; this relies
        // on the seeded pixels.
        Bitmap.createScaledBitmap(BitmapFactory.decodeFile(original.getPath()), 20, 10, true)
                .compress(Bitmap.CompressFormat.JPEG, 50, atFifty);
        assertEquals(atFifty.size(), preview.length());
        // The prefix begins with two spaces.
        assertTrue(activity.sizeTextView.getText().toString().startsWith("  Processed Image Size: "));
        assertShown(true, R.id.sizeTextView, R.id.saveButton, R.id.reset);
    }

    @Test
    public void savesTheResizedPictureBesideTheOriginal() throws Exception {
        File original = picture(40, 30);
        open(original);
        resize("20", "10", 50);
        String preview = activity.tempPath;
        long previewBytes = new File(preview).length();
        // Where the file can't be written nothing is reported saved, and the preview stays.
        String target = activity.newPath;
        // A path inside the original file, which treats a file as a folder, so the write cannot
        // succeed. The latest toast then stays the "Image Resized" one from the resize.
        activity.newPath = new File(original, "saved.jpg").getPath();
        activity.saveButton.performClick();
        assertTrue(new File(preview).exists());
        assertShown(true, R.id.saveButton);
        assertShown(false, R.id.resultLinearLayout);
        assertEquals("Image Resized", ShadowToast.getTextOfLatestToast());
        activity.newPath = target;
        activity.saveButton.performClick();

        File saved = new File(activity.newPath);
        assertEquals(original.getParent(), saved.getParent());
        assertArrayEquals(new int[] {20, 10}, size(BitmapFactory.decodeFile(saved.getPath())));
        // The saved file has the preview's exact byte count, and the preview itself is then gone.
        assertEquals(previewBytes, saved.length());
        assertFalse(new File(preview).exists());
        // Takes the first broadcast, which assumes nothing was broadcast before the save.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertShown(true, R.id.resultLinearLayout, R.id.openFileButton);
        assertEquals(saved.getPath(), activity.pathTextView.getText().toString());
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());

        // This button shares the saved file through ACTION_SEND with its file Uri; it does not
        // open a viewer.
        activity.openProcessedImageButton.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void resizeOffersNoSaveForSizesOrPicturesItCannotUse() throws Exception {
        File original = picture(40, 30);
        open(original);
        Dialog dialog = resize("", "10", 100);
        // An empty width keeps the dialog open. It is dismissed by hand so it does not linger
        // behind the next one.
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        resize("0", "10", 100);
        assertShown(false, R.id.saveButton, R.id.reset);
        // With the original deleted the resize cannot read it. No save is offered, and no preview
        // file is left behind.
        original.delete();
        resize("20", "10", 100);
        assertShown(false, R.id.saveButton, R.id.reset);
        assertFalse(new File(activity.tempPath).exists());
    }

    @Test
    public void cancelShowsTheOriginalAgainAndDropsThePreview() throws Exception {
        open(picture(40, 30));
        resize("20", "10", 100);
        // Cancel deletes the preview and puts the 40x30 original back.
        activity.cancelButton.performClick();
        assertFalse(new File(activity.tempPath).exists());
        assertArrayEquals(new int[] {40, 30}, shownSize());
        assertShown(false, R.id.saveButton, R.id.reset, R.id.sizeTextView);
    }

    @Test
    public void newStartsAFreshScreenAndDropsAnyPreview() throws Exception {
        open(picture(40, 30));
        activity.newProjectButton.performClick();
        Intent fresh = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fresh.getComponent().getClassName());

        // A preview present when New is pressed is deleted, and the fresh intent carries no
        // "LOADED" path. Restarting with it therefore gives the empty start screen.
        resize("20", "10", 100);
        activity.newProjectButton.performClick();
        assertFalse(new File(activity.tempPath).exists());
        fresh = shadowOf(activity).getNextStartedActivity();
        assertFalse(fresh.hasExtra("LOADED"));
        start(fresh);
        assertShown(true, R.id.loadImageButton);
        assertShown(false, R.id.scaleImageButton);
    }

    @Test
    public void backGoesToTheHomeScreen() {
        // Back starts the home screen instead of simply finishing.
        start(new Intent()).onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sizeIsShownInKbUpTo100000BytesAndInMbAbove() throws Exception {
        open(picture(400, 400));
        for (String unit : new String[] {"kb", "mb"}) {
            // At 400x400, quality 10 is expected to land in kb and quality 100 in mb.
            resize("400", "400", unit.equals("kb") ? 10 : 100);
            float bytes = new File(activity.tempPath).length();
            String[] size = activity.sizeTextView.getText().toString()
                    .replace("  Processed Image Size: ", "").split(" ");
            assertEquals(unit, size[1]);
            // Units are decimal, and the 0.005 tolerance allows the value to be rounded to two
            // places. For example, 1234567 bytes reads about "1.23 mb". The split also requires a
            // "<number> <unit>" form with a dot as the decimal mark.
            assertEquals(bytes / (unit.equals("kb") ? 1000 : 1000000), Float.parseFloat(size[0]), 0.005f);
        }
    }
}
