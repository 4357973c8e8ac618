/*
 * Robolectric tests of My Selection: adding a shop's product by scanning its QR code and
 * photographing it, picking a photo from the gallery, the list's expiry and size limit, the
 * product screen's share, dial, map, diamond and delete actions, and the expiry reminder services.
 * frameOf and jpeg make the camera input, and Gallery stands in for the media provider a picker
 * answers from. select adds a product through ProductService directly, skipping the scan screens,
 * so later tests can start from a stocked selection. Stored selections live in the member's
 * document and in one document per product, whose ids memberDoc and selectionDoc build.
 */
package com.cyreren.tmark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.cyreren.tmark.service.NotificationLoopService;
import com.cyreren.tmark.service.NotificationOnBootListener;
import com.cyreren.tmark.service.NotificationSendService;
import com.cyreren.tmark.service.ProductService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import devices.CameraWithPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera shadow lets a test feed preview frames and set the picture a capture returns.
 */
@Config(shadows = CameraWithPicture.class)
public class MySelectionJobsTest extends AppTest {

    /** What a shop's QR code for the seeded earrings holds. */
    static final String EARRINGS_QR = "{\"uhf_uid\":\"E2000017221101441890ABCD\",\"store_id\":12,\"product_client_code\":34502,"
            + "\"p_type_id\":2,\"product_desc\":[{\"lang\":\"en\",\"name\":\"Drop earrings\"},{\"lang\":\"zh-tw\",\"name\":\"耳環\"}],"
            + "\"diamonds\":[{\"serial_no\":\"TM0000002\",\"cert_type\":\"GIA\",\"color\":\"E\",\"clarity\":\"VVS2\",\"carat\":0.3,"
            + "\"cut_desc\":[{\"lang\":\"en\",\"cut\":\"Excellent\"}]}]}";

    /** The camera's preview frame (NV21) of a QR code holding the text. */
    static byte[] frameOf(String text, Camera camera) throws Exception {
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of the
        // pixels each, so the frame is width × height × 3 / 2 bytes: 640×480 gives 460800.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height);
        // The code is drawn as a square whose side is the shorter dimension, so it always fits; at
        // 640×480 it fills the left 480×480.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma bytes neutral so the frame is grey-scale; the luminance bytes are
        // all rewritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luminance 0, everything else 255, including the strip beside
                // the square.
                frame[y * size.width + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A solid-colour JPEG of the requested size at quality 90, used as a camera capture or a
        // gallery picture.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Document memberDoc() {
        return TMarkApplication.getDatabaseInstance().getDocument(memberId());
    }

    private Document selectionDoc(String productId) {
        // A product's selection document id is the prefix, the product id, a dash and the member
        // id.
        return TMarkApplication.getDatabaseInstance().getDocument(
                app().getString(R.string.id_my_selection_product_prefix) + productId + "-" + memberId());
    }

    /** Adds the product the QR code names to My Selection, as a scan does. */
    private void select(String qr) throws Exception {
        // A one-element array lets the anonymous observer set a flag the waiting code can read.
        final boolean[] done = {false};
        ProductService service = new ProductService(app());
        service.addAddProductObserver(new com.cyreren.tmark.service.HttpObservable.HttpObserver() {
            @Override
            public void success(Object data) {
                done[0] = true;
            }

            @Override
            public void fail(Object data) {
            }
        });
        // Gson parses the JSON into a Map, turning its numbers into Doubles as a parsed QR code
        // would be.
        service.addMySelectionProduct(new com.google.gson.Gson().fromJson(qr, Map.class));
        // Only success sets the flag; a failure leaves it false and the wait never ends early.
        waitFor(() -> done[0]);
    }

    @Test
    public void scanningAShopQrCodeAddsTheProductWithItsPhoto() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        MySelectionActivity selection = open(MySelectionActivity.class);
        selection.findViewById(R.id.add_product_btn).performClick();
        Intent scanIntent = started(selection);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = open(ScanQRCodeActivity.class, scanIntent);

        Camera camera = CameraWithPicture.previewing();
        // A code that is not a product's JSON is passed over, and the scanner waits for the next
        // frame.
        shadowOf(camera).invokePreviewCallback(frameOf("https://shop.example/not-a-product", camera));
        shadowOf(camera).invokePreviewCallback(frameOf(EARRINGS_QR, camera));
        Intent photoIntent = started(scan);
        assertEquals(ProductPhotoActivity.class.getName(), photoIntent.getComponent().getClassName());

        // The picture is set before the photo screen opens so the capture returns it.
        CameraWithPicture.setPicture(jpeg(1280, 960, Color.rgb(200, 30, 30)));
        ProductPhotoActivity photo = open(ProductPhotoActivity.class, photoIntent);
        photo.findViewById(R.id.take_button).performClick();
        // Taking the picture reveals the confirm button; confirm then finishes the screen with the
        // photo.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.confirm_button).getVisibility());
        photo.confirm(null);
        waitFor(photo::isFinishing);
        shadowOf(scan).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        waitFor(scan::isFinishing);
        // The scanner finishes with the product's id once the photo is back.
        assertEquals("L362-1707300002", shadowOf(scan).getResultIntent().getStringExtra("product_id"));

        shadowOf(selection).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // Back in My Selection, a reminder service is started with Command 0 and the product id
        // before the product screen opens.
        Intent reminder = shadowOf((Application) app()).getNextStartedService();
        assertEquals(0, reminder.getIntExtra("Command", -1));
        assertEquals("L362-1707300002", reminder.getStringExtra("ProductID"));
        Intent info = started(selection);
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());

        // the photo is kept cropped square and scaled down to 800
        byte[] stored = Base64.decode((String) selectionDoc("L362-1707300002").getProperty("PhotoImage"), Base64.DEFAULT);
        Bitmap kept = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // A 1280×960 capture is cropped to 960×960 and scaled to 800×800.
        assertEquals(800, kept.getWidth());
        assertEquals(800, kept.getHeight());
    }

    /** The phone's gallery: one picture, stored at the path it answers. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets the path before
         * a pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri and selection and always answers one row with the file path in
            // "_data"; a null path gives a row whose "_data" is null.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    /** Picks the gallery's picture for a photo screen that opened the library. */
    static void pickFromGallery(AppTest test, ProductPhotoActivity photo, byte[] picture) throws Exception {
        File file = new File(test.app().getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        Gallery.path = file.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf((Application) test.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.openLibrary(null);
        Intent chooser = test.started(photo);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The media id in the uri is not used, since the provider answers the same row for any
        // query.
        shadowOf(photo).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void aPhotoCanComeFromTheLibrary() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        // The "library" extra makes the photo screen offer its library button.
        Intent intent = new Intent(app(), ProductPhotoActivity.class).putExtra("library", true);
        ProductPhotoActivity photo = open(ProductPhotoActivity.class, intent);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.library_button).getVisibility());
        // a picture the gallery keeps no file for is not taken
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // A null path gives a row with no file, so the pick must be ignored and the screen stay
        // open.
        Gallery.path = null;
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photo.openLibrary(null);
        shadowOf(photo).receiveResult(started(photo), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertFalse(photo.isFinishing());

        pickFromGallery(this, photo, jpeg(400, 300, Color.BLUE));
        assertTrue(photo.isFinishing());
        // A gallery pick comes back under "sys_image" as the picked file itself.
        File picked = (File) shadowOf(photo).getResultIntent().getSerializableExtra("sys_image");
        assertEquals(new File(app().getCacheDir(), "gallery.jpg"), picked);
    }

    @Test
    public void aCameraWithOnlySmallSizesStillTakesThePhoto() throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow's sizes are static, so finally puts them back for the other tests.
        CameraWithPicture.setSizes("640x480,320x240");
        try {
            CameraWithPicture.setPicture(jpeg(640, 480, Color.RED));
            ProductPhotoActivity photo = open(ProductPhotoActivity.class);
            photo.findViewById(R.id.take_button).performClick();
            photo.confirm(null);
            waitFor(photo::isFinishing);
            // Even with only 640×480 and 320×240 offered, the result file under "image" is not
            // empty.
            assertTrue(((File) shadowOf(photo).getResultIntent().getSerializableExtra("image")).length() > 0);
        } finally {
            CameraWithPicture.setSizes(null);
        }
    }

    @Test
    public void theListShowsTheNewestFirstDropsExpiredOnesAndStopsAtTwenty() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        select(EARRINGS_QR);
        // A second product from the same code with a different uhf uid and client code.
        select(EARRINGS_QR.replace("ABCD", "ABCE").replace("34502", "34503"));
        Map<String, Object> member = memberDoc().getProperties();
        List<Map<String, Object>> list = (List<Map<String, Object>>) member.get(app().getString(R.string.id_my_selection));
        // the pendant expired yesterday
        list.get(1).put("expire_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        memberDoc().putProperties(member);

        MySelectionActivity selection = open(MySelectionActivity.class);
        ListView rows = (ListView) selection.findViewById(R.id.my_selection_list);
        assertEquals(1, rows.getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("DROP EARRINGS", ((TextView) row.findViewById(R.id.txt_product_description)).getText().toString().toUpperCase());
        assertEquals("29 days", ((TextView) row.findViewById(R.id.txt_day_expire)).getText().toString());
        // Dropping an expired entry also deletes its selection document.
        assertNull(TMarkApplication.getDatabaseInstance().getExistingDocument(
                app().getString(R.string.id_my_selection_product_prefix) + "L374-1707300003-" + memberId()));

        // twenty products: the list is full
        member = memberDoc().getProperties();
        list = (List<Map<String, Object>>) member.get(app().getString(R.string.id_my_selection));
        // Nineteen copies of the earrings row bring the list to twenty. Ids run from "…10" to
        // "…28" and add_dt grows with i, so "L362-1707300028" is the newest and must head the
        // list.
        for (int i = 0; i < 19; i++) {
            Map<String, Object> copy = new HashMap<>(list.get(0));
            copy.put("product_id", "L362-17073000" + (10 + i));
            copy.put("add_dt", System.currentTimeMillis() + i);
            list.add(copy);
        }
        memberDoc().putProperties(member);
        MySelectionActivity full = open(MySelectionActivity.class);
        ListView fullRows = (ListView) full.findViewById(R.id.my_selection_list);
        assertEquals(20, fullRows.getCount());
        assertEquals("L362-1707300028", ((Map<?, ?>) fullRows.getItemAtPosition(0)).get("product_id"));
        // At twenty entries addProduct shows the max_limit alert instead of opening the scanner.
        full.addProduct(null);
        assertEquals(full.getString(R.string.max_limit), alert(full));
    }

    private ProductInfoActivity openSelected() {
        Map<String, Object> product = new HashMap<>();
        product.put("product_id", "L362-1707300002");
        // The product map holds only its id; the "type" extra puts the product screen in My
        // Selection mode.
        Intent intent = new Intent(app(), ProductInfoActivity.class)
                .putExtra("product", (java.io.Serializable) product)
                .putExtra("type", app().getString(R.string.id_my_selection));
        return open(ProductInfoActivity.class, intent);
    }

    @Test
    public void aNewPhotoOnTheProductScreenIsTheOneShared() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        select(EARRINGS_QR);
        ProductInfoActivity info = openSelected();
        View share = info.findViewById(R.id.fControl_share);
        // With no photo there is nothing to share, so the share control starts disabled.
        assertFalse(share.isEnabled());

        info.camera(null);
        Intent take = started(info);
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(200, 100, Color.BLUE));
        }
        // The result hands back the 200×100 JPEG under "image", as the photo screen does.
        shadowOf(info).receiveResult(take, Activity.RESULT_OK, new Intent().putExtra("image", photo));
        // Share is enabled once the new photo has been processed in the background.
        waitFor(share::isEnabled);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        share.performClick();
        Intent send = started(info).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared picture keeps the 200-pixel width of the new photo.
        assertEquals(200, BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth());
    }

    @Test
    public void productScreenShowsTheShopAndLeadsToDialMapAndDiamonds() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        select(EARRINGS_QR);
        ProductInfoActivity info = openSelected();
        assertEquals("DROP EARRINGS", ((TextView) info.findViewById(R.id.product_name)).getText().toString());
        // The code drops the first two characters of the product id.
        assertEquals("62-1707300002", ((TextView) info.findViewById(R.id.product_code)).getText().toString());
        assertEquals("Shop 12, 18 Queen's Road Central, Hong Kong", ((TextView) info.findViewById(R.id.shop_loc)).getText().toString());
        // no photo yet: the earring placeholder, and nothing to share
        assertEquals(R.drawable.myselection_earring, shadowOf(((android.widget.ImageView) info.findViewById(R.id.img_product)).getDrawable()).getCreatedFromResId());
        assertFalse(info.findViewById(R.id.fControl_share).isEnabled());

        info.findViewById(R.id.shop_phone_num).performClick();
        Intent dial = started(info);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Clicking the phone number starts a dial intent with a tel: uri, not a call.
        assertEquals("tel:+852 2345 6789", dial.getDataString());

        info.findViewById(R.id.shop_loc).performClick();
        MapActivity map = follow(info, MapActivity.class);
        WebView page = (WebView) map.findViewById(R.id.map);
        // The map screen loads a page from the app's assets in its WebView.
        waitFor(() -> "file:///android_asset/baidu_map.html".equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("Shop 12, 18 Queen's Road Central, Hong Kong", ((TextView) map.findViewById(R.id.shop_loca)).getText().toString());

        LinearLayout buttons = (LinearLayout) info.findViewById(R.id.btn_layout);
        assertEquals("TM0000002", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        OtherDiamondsActivity diamonds = follow(info, OtherDiamondsActivity.class);
        assertEquals("TM0000002", ((TextView) diamonds.findViewById(R.id.serial_no)).getText().toString());
    }

    @Test
    public void productScreenSharesTheWatermarkedPhotoAndDeletes() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        select(EARRINGS_QR);
        // Saves a 300×300 photo as the product's stored image, written asynchronously.
        new ProductService(app()).saveMySelectionProductImage("L362-1707300002", jpeg(300, 300, Color.GREEN));
        waitFor(() -> selectionDoc("L362-1707300002").getProperty("PhotoImage") != null);
        ProductInfoActivity info = openSelected();
        // the watermarked copy is written in the background
        waitFor(() -> {
            File file = ReflectionHelpers.getField(info, "productImgTemp");
            try {
                return file != null && BitmapFactory.decodeFile(file.getPath()) != null;
            } catch (RuntimeException stillWriting) {
                return false;
            }
        });
        info.findViewById(R.id.fControl_share).performClick();
        Intent chooser = started(info);
        // Share opens a chooser whose EXTRA_INTENT is an ACTION_SEND with the file as
        // EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bitmap image = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Watermarking keeps the photo's 300-pixel width.
        assertEquals(300, image.getWidth());

        info.deleteProduct(null);
        Intent ask = started(info);
        shadowOf(info).receiveResult(ask, Activity.RESULT_OK, null);
        // Confirming the delete starts the reminder service with Command 1 and finishes the
        // screen; the selection document is removed in the background.
        Intent forget = shadowOf((Application) app()).getNextStartedService();
        assertEquals(1, forget.getIntExtra("Command", -1));
        assertTrue(info.isFinishing());
        waitFor(() -> TMarkApplication.getDatabaseInstance().getExistingDocument(
                app().getString(R.string.id_my_selection_product_prefix) + "L362-1707300002-" + memberId()) == null);
    }

    private static Intent command(int command) {
        // The service reads its action from the "Command" extra.
        return new Intent().putExtra("Command", command);
    }

    @Test
    public void theExpiryReminderIsPostedFourDaysAheadAndSurvivesARestart() throws Exception {
        ServiceController<NotificationSendService> first = Robolectric.buildService(NotificationSendService.class).create();
        // The Command 3 intent passes the app name and expiry message; each later startCommand
        // uses a new start id.
        first.withIntent(command(3).putExtra("appname", "T Mark").putExtra("expiremessage", "Expires soon")).startCommand(0, 1);
        long now = System.currentTimeMillis();
        // Reminders fall four days before expiry: expiry in 10 days is due in 6 days, expiry in 4
        // days less one second was due a second ago, and expiry in 2 days was due 2 days ago.
        first.withIntent(command(0).putExtra("ProductID", "L362-1707300002")
                .putExtra("AddTime", new Date(now)).putExtra("ExpireTime", new Date(now + TimeUnit.DAYS.toMillis(10)))).startCommand(0, 2);
        // due a second ago: four days before its expiry
        first.withIntent(command(0).putExtra("ProductID", "L374-1707300003")
                .putExtra("AddTime", new Date(now)).putExtra("ExpireTime", new Date(now + TimeUnit.DAYS.toMillis(4) - 1000))).startCommand(0, 3);
        // due two days ago, while the phone was off
        first.withIntent(command(0).putExtra("ProductID", "L361-1707300001")
                .putExtra("AddTime", new Date(now)).putExtra("ExpireTime", new Date(now + TimeUnit.DAYS.toMillis(2)))).startCommand(0, 4);

        // after a reboot a new instance hears only the boot listener's refresh
        new NotificationOnBootListener().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent refresh = shadowOf((Application) app()).getNextStartedService();
        while (refresh.getIntExtra("Command", -1) != 5) {
            refresh = shadowOf((Application) app()).getNextStartedService();
        }
        // A fresh service instance receives only that refresh and has to work from what the first
        // instance stored.
        Robolectric.buildService(NotificationSendService.class).create().withIntent(refresh).startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The two overdue reminders leave one notification in the manager.
        assertEquals(1, shadowOf(notifications).size());
        android.app.Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals("T Mark", shadowOf(posted).getContentTitle().toString());
        assertEquals(app().getString(R.string.expire_message), shadowOf(posted).getContentText().toString());
        // the ten-day product is not due yet and stays listed
        assertEquals(1, app().getSharedPreferences("com.cyreren.tmark.service.NotificationSendService.NotificationStorage", 0)
                .getInt("NUMBER_OF_ELEMENTS", -1));

        // the loop service hands the next check on three seconds later, leaving the main thread free
        shadowOf((Application) app()).clearStartedServices();
        long start = System.nanoTime();
        Robolectric.buildService(NotificationLoopService.class).create().startCommand(0, 1);
        // startCommand must return within two real seconds, showing the loop service does not wait
        // on the main thread.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three simulated seconds the loop service has started the send service again with
        // Command 5.
        assertEquals(5, shadowOf((Application) app()).getNextStartedService().getIntExtra("Command", -1));
    }
}
