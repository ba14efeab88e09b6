/*
 * Robolectric tests of the face recognition screens, reached from the face recognition
 * quick-settings row under the main video. The `@Before` hook sets up the phone for each test. It
 * grants storage permission and makes `ACTION_IMAGE_CAPTURE` resolve to a camera activity. It
 * registers the `Gallery` provider for documents and media and marks the premium tip as seen.
 * Helpers seed an owner whose camera has the faces service through `Cloud`, log in, and feed
 * picked photos back as activity results. Gallery picks are backed by temp files, and camera
 * captures are written through the FileProvider's own path mapping. Assertions check both the
 * screens (fragments, rows, dialogs, the progress overlay) and the identities and images `Cloud`
 * holds, with `until` polling while requests finish.
 */
package com.elmevel.tendsecure.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.AddNewProfileNameFragment;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.LibraryFragment;
import com.elmevel.tendsecure.fragment.FaceRecognitionUI.ManagePhotosFragment;
import com.elmevel.tendsecure.fragment.Tutorials.TutorialFragment;
import com.elmevel.tendsecure.host.PhoneHost;
import com.elmevel.tendsecure.model.CameraSettingsModel;
import com.elmevel.tendsecure.util.SharedPrefsHelper;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.Cloud;
import standin.StandIns;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The face library, adding a person and managing a person's photos, from the quick settings under the video. */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognitionTest {

    private final Store store = StandIns.start().store;
    private final Cloud cloud = Cloud.running();

    /**
     * The phone's photo library: picked documents (ids "image:N") and the media store rows that
     * give each picture's file path.
     */
    public static class Gallery extends ContentProvider {
        static final String DOCUMENTS = "com.android.providers.media.documents";
        /**
         * Static because the provider is registered twice, under two authorities, and both
         * instances must see the same pictures. Keys are the numeric part of a document id.
         */
        static final Map<String, File> pictures = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Returns a one-column cursor holding the file path for the id in `args[0]`. If there
            // are no args or the id is unknown, the cursor is empty.
            if (args != null && pictures.containsKey(args[0])) {
                cursor.addRow(new Object[]{pictures.get(args[0]).getAbsolutePath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // For example, the document id "image:42" is split at ":" to the key "42". An unknown
            // key throws `FileNotFoundException`, and an id without ":" throws
            // `ArrayIndexOutOfBoundsException`.
            File f = pictures.get(DocumentsContract.getDocumentId(uri).split(":")[1]);
            if (f == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A phone with a camera app and photo access; no tip left over from an earlier test. */
    @Before
    public void phone() throws Exception {
        // `TutorialFragment` keeps a static "being shown" flag, which setting it with a null
        // instance confirms. Static state survives between tests in one JVM, so it is cleared
        // before each test.
        Field shown = TutorialFragment.class.getDeclaredField("fragmentBeingShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        // The provider's roots are cached per JVM, but each test has its own files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A camera feature plus a resolvable capture activity lets the app offer taking a photo.
        // The last test turns the feature off to leave the gallery as the only source.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // The same provider class serves both the documents authority and "media", so document
        // opens and media-store queries read one shared map.
        Robolectric.setupContentProvider(Gallery.class, Gallery.DOCUMENTS);
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Marks the premium-service tip as seen, so the tests never see it.
        SharedPrefsHelper.setTutorialPageShown(app, TutorialFragment.TUTORIAL_PREMIUM_SERVICE);
    }

    @After
    public void logOut() {
        PhoneHost.endSession();
    }

    /**
     * Encodes a solid w×h image as JPEG. Tests check only decodability and sizes; for example, the
     * 80-pixel-wide blue picture must give an 80-pixel-wide library thumbnail.
     */
    static byte[] jpeg(int w, int h, Color color) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static BufferedImage image(byte[] data) throws IOException {
        // `ImageIO.read` returns null for data it cannot decode, which is what the "a JPEG"
        // assertion detects.
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /**
     * Polls the condition between 100 ms runs of the app until a real-time deadline, then
     * evaluates it once more so a late success still counts.
     */
    static boolean until(PhoneHost phone, BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            phone.runFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** A new owner of a camera with the face recognition service, placed in a BIPA state or not. */
    private Store.Account owner(boolean bipa) {
        String name = "faces" + Store.nextId();
        Store.Account me = store.createAccount(name, "secret-pw", name + "@example.com");
        // The camera runs `Cloud.LATEST_FIRMWARE` and gets the "faces" service until 2099. The geo
        // record, keyed by the device id, is never EU. Only its BIPA flag and region code ("IL" or
        // "CA") follow the argument.
        Store.Device cam = store.addDevice(me.id, me.alias + ":cam1", "Hallway", "Tend Cam");
        cam.firmwareVer = Cloud.LATEST_FIRMWARE;
        cloud.grantService(cam, "faces", "2099-01-01T00:00:00Z");
        JsonObject geo = new JsonObject();
        geo.addProperty("isEu", false);
        geo.addProperty("isBipaRestricted", bipa);
        geo.addProperty("countryCode", "US");
        geo.addProperty("regionCode", bipa ? "IL" : "CA");
        store.geoLocations.put(cam.id, geo);
        return me;
    }

    /** Logs in from the app's start and taps the face recognition row under the video. */
    private static PhoneHost openFaces(Store.Account me) {
        PhoneHost phone = PhoneHost.logIn(me.username, "secret-pw");
        // Waits up to 30 s for the main page, because the face row appears only after settings
        // load. The extra second lets the list settle before it is clicked.
        MainActivity main = phone.runUntil(MainActivity.class, Duration.ofSeconds(30));
        assertNotNull(main);
        String title = main.getString(R.string.quick_settings_title_face_recognition);
        ListView rows = main.findViewById(R.id.common_settings_list_view);
        assertTrue(until(phone, () -> row(rows, title) >= 0, 15));
        phone.runFor(Duration.ofSeconds(1));
        int i = row(rows, title);
        // Converts the adapter position to a child index by subtracting the first visible
        // position, so the row must be laid out on screen at this point.
        rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, rows.getItemIdAtPosition(i));
        phone.runFor(Duration.ofSeconds(1));
        return phone;
    }

    private static int row(ListView rows, String headline) {
        // Returns -1 when no `CameraSettingsModel` carries the headline; `openFaces` polls on this
        // until the row exists.
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof CameraSettingsModel && headline.equals(((CameraSettingsModel) item).getHeadLine())) {
                return i;
            }
        }
        return -1;
    }

    private static Fragment shown(FaceRecognitionActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View libraryRow(Activity activity, String label) {
        // Searches only laid-out children of the recycler. It returns null when the list is
        // missing or no bound row has the label, and tests use null to mean the person is gone.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.labelTextView)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a source in the add-photo list and takes the intent the app started for its result. */
    private static ShadowActivity.IntentForResult pickSource(Activity activity, int item) {
        // Taps the item at that index in the latest dialog and takes the start made for a result.
        // It also drains one entry from the plain started-activity queue.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        shadowOf(activity).getNextStartedActivity();
        return started;
    }

    /** The gallery hands back the picked picture as a media document Uri backed by a real file. */
    private static void pickFromGallery(Activity activity, int item, byte[] picture) throws IOException {
        // The caller passes the list index of the gallery entry: 1 when the camera is also
        // offered, 0 when the gallery is the only source.
        ShadowActivity.IntentForResult open = pickSource(activity, item);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        String id = Store.nextId();
        // Saves the picture to a temp file, files it under a fresh id and answers with a document
        // Uri "image:<id>" on the documents authority. The app's reads then land in
        // `Gallery.openFile` and `query`.
        File f = File.createTempFile("IMG_" + id, ".jpg");
        Files.write(f.toPath(), picture);
        Gallery.pictures.put(id, f);
        Intent result = new Intent().setData(DocumentsContract.buildDocumentUri(Gallery.DOCUMENTS, "image:" + id));
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, result);
    }

    /** The camera app writes its picture to the file behind the app's FileProvider Uri and returns. */
    private static void takeWithCamera(Activity activity, byte[] picture) throws Exception {
        // Index 0 is the camera entry when the camera is offered. The app must pass an output Uri
        // on its own FileProvider authority.
        ShadowActivity.IntentForResult capture = pickSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.elmevel.tend.fileprovider", out.getAuthority());
        // Through the provider's own mapping: a file descriptor can't cross into this JVM.
        Method strategyOf = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategyOf.setAccessible(true);
        Object strategy = strategyOf.invoke(null, activity, out.getAuthority());
        Method file = strategy.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        file.setAccessible(true);
        Files.write(((File) file.invoke(strategy, out)).toPath(), picture);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    private static JsonObject only(List<JsonObject> list) {
        // Fails with the whole list in the message unless the list holds exactly one identity.
        assertEquals(String.valueOf(list), 1, list.size());
        return list.get(0);
    }

    private static int images(JsonObject identity) {
        return identity.getAsJsonArray("imageIds").size();
    }

    /** The photos screen shows its progress overlay while a request runs. */
    private static boolean busy(Activity activity) {
        // Returns false when the overlay view does not exist, so tests can wait on `!busy`
        // whichever screen is shown.
        View progress = activity.findViewById(R.id.progress_layout_find_a_face);
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    private static void tapAddPhoto(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.photoRecyclerView);
        // The last cell of the photo grid holds the add-photo control, so the grid must already be
        // laid out.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.tendTextView).performClick();
    }

    /** From the empty library: Create, then the tips page's create-profile button. */
    private static void startNewProfile(PhoneHost phone, FaceRecognitionActivity faces) {
        // The Create button is available only from the empty library, so the test waits for that
        // layout before tapping through the tips page.
        assertTrue(until(phone, () -> faces.findViewById(R.id.empty_libray_layout).getVisibility() == View.VISIBLE, 10));
        phone.tap(R.id.create_button).runFor(Duration.ofMillis(500));
        phone.tap(R.id.create_profile_button).runFor(Duration.ofMillis(500));
        assertTrue(shown(faces) instanceof AddNewProfileNameFragment);
    }

    private static Switch switchOf(View view, String headline) {
        // Searches depth-first. At each group it takes the first headline text and first switch
        // below it, and accepts them only when the headline matches and both share one parent,
        // meaning one row. Otherwise it searches each child in turn and returns null if no row
        // matches.
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            TextView h = g.findViewById(R.id.headline_text);
            Switch s = g.findViewById(R.id.toggle_switch);
            if (h != null && s != null && headline.equals(h.getText().toString()) && h.getParent() == s.getParent()) {
                return s;
            }
            for (int i = 0; i < g.getChildCount(); i++) {
                Switch found = switchOf(g.getChildAt(i), headline);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ job 55

    @Test
    public void libraryShowsThePeopleWithTheirPhotosAndDeletesOne() throws IOException {
        Store.Account me = owner(false);
        cloud.addFaceIdentity(me, "Anna", jpeg(64, 48, Color.RED));
        cloud.addFaceIdentity(me, "Ben", jpeg(80, 60, Color.BLUE));
        PhoneHost phone = openFaces(me);
        FaceRecognitionActivity faces = (FaceRecognitionActivity) phone.current();
        assertTrue(shown(faces) instanceof LibraryFragment);
        // Thumbnails load asynchronously, so the test waits for Ben's image to become a
        // `BitmapDrawable`. Its width of 80 equals the uploaded picture's width.
        assertTrue(until(phone, () -> libraryRow(faces, "Ben") != null
                && ((ImageView) libraryRow(faces, "Ben").findViewById(R.id.thnImageView)).getDrawable() instanceof BitmapDrawable, 10));
        assertNotNull(libraryRow(faces, "Anna"));
        assertFalse(PhoneHost.texts(faces).contains("Unknown"));
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) libraryRow(faces, "Ben").findViewById(R.id.thnImageView)).getDrawable();
        assertEquals(80, thumb.getBitmap().getWidth());

        libraryRow(faces, "Anna").findViewById(R.id.deletTextView).performClick();
        // The delete confirmation must name the person. After OK, the row goes and the cloud keeps
        // only Ben.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Anna"));
        ok();
        assertTrue(until(phone, () -> libraryRow(faces, "Anna") == null, 10));
        assertEquals("Ben", only(cloud.faceIdentities(me)).get("label").getAsString());
        assertNotNull(libraryRow(faces, "Ben"));
    }

    // ------------------------------------------------------------------ job 56, with tip 4

    @Test
    public void addAPersonWithAPhotoFromTheGallery() throws IOException {
        Store.Account me = owner(false);
        PhoneHost phone = openFaces(me);
        FaceRecognitionActivity faces = (FaceRecognitionActivity) phone.current();
        startNewProfile(phone, faces);

        phone.tap(R.id.take_picture_btn);
        // With an empty name, the app shows the validation text and stays on the name page.
        assertEquals(faces.getString(R.string.error_photo_name_cannot_be_empty), text(faces, R.id.validation_txt));
        assertTrue(shown(faces) instanceof AddNewProfileNameFragment);

        phone.type(R.id.profile_name_edit_txt, "Carla").tap(R.id.take_picture_btn).runFor(Duration.ofMillis(500));
        assertTrue(shown(faces) instanceof ManagePhotosFragment);
        // The camera source is offered, so the gallery is item 1. The new identity needs one
        // image, push notifications on, and a primary image that decodes as JPEG.
        pickFromGallery(faces, 1, jpeg(200, 100, Color.ORANGE));
        assertTrue(until(phone, () -> cloud.faceIdentities(me).size() == 1 && images(cloud.faceIdentities(me).get(0)) == 1, 10));
        JsonObject carla = only(cloud.faceIdentities(me));
        assertEquals("Carla", carla.get("label").getAsString());
        assertTrue(carla.getAsJsonObject("notification").get("push").getAsBoolean());
        assertNotNull("a JPEG", image(cloud.faceImage(carla.get("primaryImageId").getAsString())));

        // Tip 4 appears after the first profile is created. Its text names the person, and one
        // touch dismisses it and records it as seen.
        assertTrue(until(phone, () -> faces.getSupportFragmentManager().findFragmentByTag("TutorialFragment") != null, 5));
        TutorialFragment tip = (TutorialFragment) faces.getSupportFragmentManager().findFragmentByTag("TutorialFragment");
        assertEquals(TutorialFragment.TUTORIAL_FACE_IDENTITY, tip.getTutorialMode());
        assertTrue(((TextView) tip.getView().findViewById(R.id.description_text_view)).getText().toString().contains("Carla"));
        tip.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        phone.runFor(Duration.ofMillis(300));
        assertTrue(SharedPrefsHelper.isTutorialPageShown(faces, TutorialFragment.TUTORIAL_FACE_IDENTITY));
        assertNull(faces.getSupportFragmentManager().findFragmentByTag("TutorialFragment"));
    }

    // ------------------------------------------------------------------ job 57

    @Test
    public void managePhotosOfAPerson() throws Exception {
        Store.Account me = owner(false);
        // Keeps the first photo's id to check later that deleting it removes the stored image.
        String first = cloud.addFaceIdentity(me, "Dora", jpeg(64, 48, Color.GREEN)).get("primaryImageId").getAsString();
        PhoneHost phone = openFaces(me);
        FaceRecognitionActivity faces = (FaceRecognitionActivity) phone.current();
        assertTrue(until(phone, () -> libraryRow(faces, "Dora") != null, 10));
        libraryRow(faces, "Dora").findViewById(R.id.profile_row_layout).performClick();
        phone.runFor(Duration.ofMillis(500));
        assertTrue(shown(faces) instanceof ManagePhotosFragment);
        assertEquals("Dora", text(faces, R.id.profile_name_edit_txt));

        tapAddPhoto(faces);
        pickFromGallery(faces, 1, jpeg(100, 100, Color.CYAN));
        assertTrue(until(phone, () -> images(only(cloud.faceIdentities(me))) == 2 && !busy(faces), 10));
        tapAddPhoto(faces);
        takeWithCamera(faces, jpeg(300, 200, Color.MAGENTA));
        assertTrue(until(phone, () -> images(only(cloud.faceIdentities(me))) == 3 && !busy(faces), 10));
        JsonObject person = only(cloud.faceIdentities(me));
        // The third image comes from the 300×200 camera capture and is stored 180 pixels wide, so
        // the upload is resized.
        assertEquals(180, image(cloud.faceImage(person.getAsJsonArray("imageIds").get(2).getAsString())).getWidth());

        RecyclerView grid = faces.findViewById(R.id.photoRecyclerView);
        assertTrue(until(phone, () -> grid.getChildCount() == 3, 5));
        String second = person.getAsJsonArray("imageIds").get(1).getAsString();
        // Item 0 of a thumbnail's menu makes another photo primary, and the test expects the
        // second image. Item 1 on the first cell then deletes a photo, which must be the original
        // first one.
        grid.getChildAt(0).findViewById(R.id.thnImageView).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
        // `person` is the object `Cloud` holds, so polling it sees the primary image change the
        // app requested.
        assertTrue(until(phone, () -> second.equals(person.get("primaryImageId").getAsString()) && !busy(faces), 10));
        grid.getChildAt(0).findViewById(R.id.thnImageView).performClick();
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        assertTrue(until(phone, () -> images(person) == 2 && cloud.faceImage(first) == null && !busy(faces), 10));

        // A new name is saved when leaving with the back arrow, and the library row then shows it.
        phone.type(R.id.profile_name_edit_txt, "Dora M.").tap(R.id.actionbar_back_arrow);
        assertTrue(until(phone, () -> "Dora M.".equals(only(cloud.faceIdentities(me)).get("label").getAsString()), 10));
        assertTrue(until(phone, () -> libraryRow(faces, "Dora M.") != null, 10));

        libraryRow(faces, "Dora M.").findViewById(R.id.profile_row_layout).performClick();
        phone.runFor(Duration.ofMillis(500));
        phone.tap(R.id.setup_notifications_button);
        Activity settings = phone.runUntil(CameraSettingsOptionActivity.class, Duration.ofSeconds(5));
        assertNotNull(settings);
        // The notification settings screen lists one switch row per person. Turning Dora M.'s
        // switch off must clear push in the cloud.
        assertTrue(until(phone, () -> switchOf(settings.getWindow().getDecorView(), "Dora M.") != null, 10));
        Switch push = switchOf(settings.getWindow().getDecorView(), "Dora M.");
        assertTrue(push.isChecked());
        push.performClick();
        assertTrue(until(phone, () -> !only(cloud.faceIdentities(me)).getAsJsonObject("notification").get("push").getAsBoolean(), 10));
        settings.finish();
        assertNotNull(phone.runUntil(FaceRecognitionActivity.class, Duration.ofSeconds(5)));

        // The right action bar text deletes the person after confirmation. The cloud must then
        // have no identities and no longer hold the images.
        phone.tap(R.id.actionbar_right_text);
        ok();
        assertTrue(until(phone, () -> cloud.faceIdentities(me).isEmpty(), 10));
        assertTrue(until(phone, () -> shown(faces) instanceof LibraryFragment, 5));
        assertNull(cloud.faceImage(second));
    }

    // ------------------------------------------------------------------ branches

    /** BIPA: an empty library gives way to the learn-more page; a kept one is shown read-only. */
    @Test
    public void bipaRestrictedCameraWithAnEmptyLibraryOpensTheLearnMorePage() {
        PhoneHost empty = openFaces(owner(true));
        assertTrue(empty.current() instanceof WebViewActivity);
        // With BIPA restriction and no identities, the app goes straight to the learn-more web
        // page.
        assertEquals(WebViewActivity.BIPA_LEARN_MORE, empty.current().getIntent().getIntExtra("bundleKey", 0));
    }

    @Test
    public void bipaRestrictedLibraryIsReadOnlyAndLinksTheLearnMorePage() throws IOException {
        Store.Account me = owner(true);
        cloud.addFaceIdentity(me, "Gus", jpeg(64, 48, Color.GRAY));
        PhoneHost phone = openFaces(me);
        FaceRecognitionActivity faces = (FaceRecognitionActivity) phone.current();
        assertTrue(until(phone, () -> libraryRow(faces, "Gus") != null, 10));
        // A restricted library with people shows the notice, hides the add button, and ignores row
        // taps. Tapping the notice opens the learn-more page.
        assertEquals(View.VISIBLE, faces.findViewById(R.id.mFace_available).getVisibility());
        assertEquals(View.GONE, faces.findViewById(R.id.add_new_profile_button).getVisibility());
        libraryRow(faces, "Gus").findViewById(R.id.profile_row_layout).performClick();
        phone.runFor(Duration.ofMillis(500));
        assertTrue(shown(faces) instanceof LibraryFragment);
        phone.tap(R.id.mFace_available);
        assertNotNull(phone.runUntil(WebViewActivity.class, Duration.ofSeconds(3)));
        assertEquals(WebViewActivity.BIPA_LEARN_MORE, phone.current().getIntent().getIntExtra("bundleKey", 0));
    }

    /**
     * New profiles: with the gallery as the only source its single entry opens the gallery; once
     * tip 4 was seen a toast confirms instead; an empty name is refused on the photos screen too;
     * without any photo source the app says so.
     */
    @Test
    public void newProfileSourcesTipAndNameRules() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Tip 4 is already seen and the camera feature is off. The add-photo dialog then offers
        // only the gallery, and a toast naming the person replaces the tip.
        SharedPrefsHelper.setTutorialPageShown(app, TutorialFragment.TUTORIAL_FACE_IDENTITY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        Store.Account me = owner(false);
        PhoneHost phone = openFaces(me);
        FaceRecognitionActivity faces = (FaceRecognitionActivity) phone.current();
        startNewProfile(phone, faces);
        phone.type(R.id.profile_name_edit_txt, "Finn").tap(R.id.take_picture_btn).runFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pickFromGallery(faces, 0, jpeg(120, 90, Color.PINK));
        assertTrue(until(phone, () -> cloud.faceIdentities(me).size() == 1 && !busy(faces), 10));
        assertEquals(faces.getString(R.string.new_profile_toast_msg, "Finn"), ShadowToast.getTextOfLatestToast());
        assertNull(faces.getSupportFragmentManager().findFragmentByTag("TutorialFragment"));

        // Clearing the name and going back is refused on the photos screen too, and the stored
        // label stays "Finn".
        phone.type(R.id.profile_name_edit_txt, "").tap(R.id.actionbar_back_arrow).runFor(Duration.ofSeconds(1));
        assertEquals(faces.getString(R.string.error_photo_name_cannot_be_empty), text(faces, R.id.validation_txt));
        assertTrue(shown(faces) instanceof ManagePhotosFragment);
        assertEquals("Finn", only(cloud.faceIdentities(me)).get("label").getAsString());

        // Back from the photos screen passes the skipped name page and lands on the tips page.
        phone.type(R.id.profile_name_edit_txt, "Finn").tap(R.id.actionbar_back_arrow).runFor(Duration.ofSeconds(1));
        phone.tap(R.id.actionbar_back_arrow).runFor(Duration.ofSeconds(1));
        assertTrue(until(phone, () -> libraryRow(faces, "Finn") != null, 10));
        // With storage permission denied, choosing a photo asks for `READ_EXTERNAL_STORAGE` alone.
        // Refusing it makes the app say there is no photo source.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        phone.tap(R.id.add_new_profile_button).runFor(Duration.ofMillis(500));
        phone.type(R.id.profile_name_edit_txt, "Gia");
        faces.findViewById(R.id.take_picture_btn).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(faces).getNextStartedActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(faces).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        // Hands the app the denial directly, as if the user had answered the permission prompt.
        faces.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        phone.runFor(Duration.ofMillis(300));
        assertEquals(faces.getString(R.string.face_add_profile_photo_dialog_no_source),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
