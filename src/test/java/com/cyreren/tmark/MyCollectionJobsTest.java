/*
 * Robolectric tests of the collection flow: the member's list of pieces, adding a piece by tapping
 * its NFC tag, handing a piece to another member, and the product and history screens it opens.
 * Tags are built by tap(), which packs a uid and a message into simulated tag memory and wraps
 * them in the intent an NFC screen receives. OtherPhone calls act as a second device that changes
 * server state before or during a test, and server.refuse makes a given path fail a set number of
 * times. The tests assume one member starts owning the ring and the other starts with an empty
 * collection.
 */
package com.cyreren.tmark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devices.CameraWithPicture;
import devices.MifareUltralightTag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera and tag shadows let the tests supply camera frames and tag memory themselves.
 */
@Config(shadows = {CameraWithPicture.class, MifareUltralightTag.class})
public class MyCollectionJobsTest extends AppTest {

    // Product ids the tests compare against the "product_id" a screen or row carries.
    static final String RING = "L361-1707300001";
    static final String EARRINGS = "L362-1707300002";
    // Tag data of the ring, reused by ringTag, handOver and the authorization test so the server
    // sees the same piece each time.
    static final String RING_UID = "04A1B2C3D4E5F6";
    static final String RING_MESSAGE = "Q2t3bF9yaW5nXzAwMDFfc2lnbmVkX2J5X3RtYXJrAA==";

    // Runs before every test so the simulated phone reports NFC hardware.
    @Before
    public void phoneHasNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    /** A T Mark tag: its uid, and the message in pages 5 to 15. */
    static Intent tap(String uid, String message) {
        // Sixty-four bytes are sixteen four-byte pages; writing from byte 16 puts the "TMK1"
        // prefix in page 4 and the message from byte 20 onward. A 44-character message fills bytes
        // 20 to 63 exactly, and a longer one makes arraycopy throw.
        byte[] memory = new byte[64];
        byte[] text = ("TMK1" + message).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, memory, 16, text.length);
        // The uid is hex, two characters per byte: "04A1B2C3D4E5F6" has 14 characters and gives 7
        // bytes; an odd last character is dropped.
        byte[] id = new byte[uid.length() / 2];
        for (int i = 0; i < id.length; i++) {
            // parseInt reads each pair as base 16 and the cast keeps the low eight bits, so "F6"
            // gives 246 and is stored as -10.
            id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        Tag tag = MifareUltralightTag.tag(id, memory);
        // The tag rides in EXTRA_TAG of an NDEF-discovered intent, the form deliver() passes to
        // the NFC screens.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    static Intent ringTag() {
        return tap(RING_UID, RING_MESSAGE);
    }

    static Intent earringsTag() {
        return tap("04B1B2C3D4E5F7", "RWDfzjnsJ05qVISoK7SyX81jZG9epN16uASbg76OBf==");
    }

    // Same uid and message as the first test registers directly, so the tag and that server entry
    // are the same pendant.
    static Intent pendantTag() {
        return tap("04C1B2C3D4E5F8", "UGTbXZXmaQ6cXOYfT4PxG39oRA4pnL02lOZke28NUx==");
    }

    // Reads the arguments as key, value pairs: body("a", "1", "b", "2") gives {a=1, b=2}. A
    // repeated key keeps its last value, and an odd count throws on the missing value.
    static Map<String, Object> body(String... keyValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put(keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    /** Hands a piece over from one member to another, as their phones do. */
    static void handOver(OtherPhone from, OtherPhone to, String uid, String message) throws Exception {
        // The giver posts the piece's tag data together with the receiver's auth token; the
        // authorization QR code carries such a token.
        from.member("POST", "collection/auth_reg", body("nfc_uid", uid, "nfc_enc_msg", message, "auth_token", to.authToken()));
    }

    @Test
    public void loadingListsOwnedPiecesFirstAndARowOpensTheProduct() throws Exception {
        OtherPhone bob = new OtherPhone("bob@example.com", "bob-pass");
        // The first member registers the pendant, then hands it over, so the list should hold the
        // seeded ring as owned and the pendant as transferred.
        bob.member("POST", "collection/nfc", body("nfc_uid", "04C1B2C3D4E5F8", "nfc_enc_msg", "UGTbXZXmaQ6cXOYfT4PxG39oRA4pnL02lOZke28NUx=="));
        handOver(bob, new OtherPhone("alice@example.com", "alice-pass"), "04C1B2C3D4E5F8", "UGTbXZXmaQ6cXOYfT4PxG39oRA4pnL02lOZke28NUx==");

        MyCollectionActivity collection = openCollection(loginAs("bob@example.com", "bob-pass"));
        ListView list = (ListView) collection.findViewById(R.id.list);
        // Owned pieces come before transferred ones, so row 0 is the ring and row 1 the pendant.
        assertEquals(2, list.getCount());
        View owned = list.getAdapter().getView(0, null, list);
        assertEquals("SOLITAIRE RING", ((TextView) owned.findViewById(R.id.txt_product_description)).getText().toString());
        assertTrue(((TextView) owned.findViewById(R.id.txt_year_reg)).getText().toString().matches("\\d{4}"));
        View transferred = list.getAdapter().getView(1, null, list);
        assertEquals("HALO PENDANT", ((TextView) transferred.findViewById(R.id.txt_product_description)).getText().toString());
        // On a transferred row the "transferred" text is split across the year and day fields, so
        // the test joins the two before comparing.
        assertEquals(collection.getString(R.string.transferred), ((TextView) transferred.findViewById(R.id.txt_year_reg)).getText().toString()
                + ((TextView) transferred.findViewById(R.id.txt_day_reg)).getText().toString());

        // Clicking an owned row opens the product screen with the row's map as a serializable
        // extra.
        list.performItemClick(owned, 0, 0);
        Intent info = started(collection);
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(RING, ((Map<?, ?>) info.getSerializableExtra("product")).get("product_id"));
    }

    @Test
    public void theListComesUpWhenItsRequestsFail() throws Exception {
        // One failing diamonds request must not keep the list from loading.
        server.refuse("products/" + RING + "/diamonds", 1);
        MyCollectionActivity collection = openCollection(loginAs("bob@example.com", "bob-pass"));
        // Once loading is over the keep-screen-on flag has been cleared from the window.
        assertEquals(0, collection.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // a first load whose collection request fails lists the stored ring, fetching its image
        Document ring = TMarkApplication.getDatabaseInstance().getDocument(RING);
        // Works on a copy of the stored properties and saves it without "product_images", so the
        // next load has to fetch the image again.
        Map<String, Object> withoutImage = new HashMap<>(ring.getProperties());
        withoutImage.remove("product_images");
        ring.putProperties(withoutImage);
        // Removing the loaded flag makes the next opening count as a first load.
        app().getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad", 0).edit().remove("mycollection-loaded").commit();
        // The collection request fails once, so the list must come from what is stored locally.
        server.refuse("members/" + memberId() + "/collection", 1);
        ListView list = (ListView) openCollection(open(MenuActivity.class)).findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // The image is fetched in the background after the list appears, hence the wait.
        waitFor(() -> ring.getProperty("product_images") != null);

        // a screen recreated without the load flag lists the stored collection
        assertEquals(1, ((ListView) open(MyCollectionActivity.class).findViewById(R.id.list)).getCount());
    }

    @Test
    public void anEmptyCollectionOpensTheNfcScreen() throws Exception {
        // The second member owns nothing, so opening the collection goes straight to the NFC
        // screen with a "status" extra of 1.
        MyCollectionActivity collection = openCollection(loginAs("alice@example.com", "alice-pass"));
        Intent nfc = started(collection);
        assertEquals(AddProductNFCActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals(1, nfc.getIntExtra("status", -1));
    }

    @Test
    public void tappingATagAddsThePieceAndOpensIt() throws Exception {
        MyCollectionActivity collection = openCollection(loginAs("alice@example.com", "alice-pass"));
        Intent addIntent = started(collection);
        AddProductNFCActivity add = open(AddProductNFCActivity.class, addIntent);
        deliver(add, earringsTag());
        // The add screen finishes by itself once the tag's piece is registered and its details are
        // loaded, and its progress dialog is gone.
        waitFor(add::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Passing the add screen's result back to the collection makes it open the new piece.
        shadowOf(collection).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Intent info = started(collection);
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(EARRINGS, ((Map<?, ?>) info.getSerializableExtra("product")).get("product_id"));
        // The piece's diamonds were saved into the local database as part of adding it.
        assertNotNull(TMarkApplication.getDatabaseInstance().getDocument(EARRINGS).getProperty("product_diamonds"));
    }

    @Test
    public void deletingOneOfTwoNewPiecesReloadsTheList() throws Exception {
        MyCollectionActivity collection = openCollection(loginAs("alice@example.com", "alice-pass"));
        Intent addIntent = started(collection);
        Intent infoIntent = null;
        // infoIntent is null only on the first pass, which uses the NFC screen an empty collection
        // opens by itself; the second pass must ask for it through addProduct.
        for (Intent tag : new Intent[]{earringsTag(), pendantTag()}) {
            if (infoIntent != null) {
                collection.addProduct(null);
                addIntent = started(collection);
            }
            AddProductNFCActivity add = open(AddProductNFCActivity.class, addIntent);
            deliver(add, tag);
            waitFor(add::isFinishing);
            shadowOf(collection).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
            infoIntent = started(collection);
        }
        // infoIntent is from the last pass, so the screen shows the pendant.
        ProductInfoActivity info = open(ProductInfoActivity.class, infoIntent);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // deleteProduct starts a confirmation screen; answering it with RESULT_OK goes ahead with
        // the delete and finishes the product screen.
        info.deleteProduct(null);
        shadowOf(info).receiveResult(started(info), Activity.RESULT_OK, null);
        waitFor(info::isFinishing);
        shadowOf(collection).receiveResult(infoIntent, shadowOf(info).getResultCode(), null);
        ListView list = (ListView) collection.findViewById(R.id.list);
        // The collection reloads in the background after the product screen's result, leaving only
        // the earrings.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(EARRINGS, ((Map<?, ?>) list.getItemAtPosition(0)).get("product_id"));
    }

    @Test
    public void anAddedPieceWhoseDetailsFailToLoadEndsWithAnAlert() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        // The product details request fails once after the tag is read.
        server.refuse("products/" + EARRINGS, 1);
        AddProductNFCActivity add = open(AddProductNFCActivity.class);
        deliver(add, earringsTag());
        assertEquals(add.getString(R.string.error_internet_access), alert(add));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aTagOfAnotherMembersPieceOrWithAWrongMessageIsRefused() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        AddProductNFCActivity add = open(AddProductNFCActivity.class);
        deliver(add, ringTag());
        // The ring belongs to the other member; the alert appends a code in parentheses to the
        // message.
        assertEquals(add.getString(R.string.err_txt_registered_product) + " (3)", alert(add));

        // Same uid as the earrings tag but a different message, which the server refuses.
        deliver(add, tap("04B1B2C3D4E5F7", "RWFfgruqO86sWVHlV5YzH52dKU6kiS62sDLdr61KQb=="));
        assertEquals(add.getString(R.string.err_txt_nfc_enc_msg) + " (6)", alert(add));
    }

    /** The text of the QR code a screen shows. */
    static String qrText(ImageView view) throws Exception {
        // Throws ClassCastException if the view does not hold a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing turns the pixels into luminance, binarizes them and decodes; a picture with no
        // readable code makes decode throw.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void theAuthorizationQrCodeBringsTheHandedOverPiece() throws Exception {
        loginAs("alice@example.com", "alice-pass");
        // the first poll fails; the next ones go on
        server.refuse("members/" + memberId() + "/collection", 1);
        AuthorizationActivity authorization = open(AuthorizationActivity.class);
        ImageView qr = (ImageView) authorization.findViewById(R.id.qr_code);
        waitFor(() -> qr.getDrawable() != null);
        String token = qrText(qr);
        // The countdown text appears once the token is shown and the countdown has begun.
        waitFor(() -> ((TextView) authorization.findViewById(R.id.txt_countdown)).getText().toString()
                .startsWith(authorization.getString(R.string.txt_authorize_be4_countdown)));
        // a poll has seen the collection as it was
        for (int second = 0; second < 12 && ((Number) ReflectionHelpers.getField(authorization, "stored_newest")).longValue() == -1; second++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        waitFor(() -> ((Number) ReflectionHelpers.getField(authorization, "stored_newest")).longValue() != -1);

        // The ring's owner hands it over with the token read from the QR code, as the scanning
        // phone would.
        new OtherPhone("bob@example.com", "bob-pass").member("POST", "collection/auth_reg",
                body("nfc_uid", RING_UID, "nfc_enc_msg", RING_MESSAGE, "auth_token", token));
        // Same bounded polling until the authorization screen starts another activity.
        for (int second = 0; second < 12 && shadowOf(authorization).peekNextStartedActivity() == null; second++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(150);
        }
        Intent info = started(authorization);
        assertEquals(ProductInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(RING, ((Map<?, ?>) info.getSerializableExtra("product")).get("product_id"));
        assertTrue(authorization.isFinishing());
    }

    // Grants the camera, opens the scanner from the menu and feeds it one preview frame holding
    // the token; the scanner must then start the pairing screen with that token as "auth_token".
    private AuthorizeMemberAddCollectionActivity scanAuthorization(MenuActivity menu, String token) throws Exception {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.authorization_btn).performClick();
        ScanQRCodeAuthorizationActivity scan = follow(menu, ScanQRCodeAuthorizationActivity.class);
        Camera camera = CameraWithPicture.previewing();
        shadowOf(camera).invokePreviewCallback(MySelectionJobsTest.frameOf(token, camera));
        Intent pair = started(scan);
        assertEquals(token, pair.getStringExtra("auth_token"));
        return open(AuthorizeMemberAddCollectionActivity.class, pair);
    }

    @Test
    public void handingAPieceOverMovesItToTheOtherMember() throws Exception {
        OtherPhone alice = new OtherPhone("alice@example.com", "alice-pass");
        MenuActivity menu = loginAs("bob@example.com", "bob-pass");
        AuthorizeMemberAddCollectionActivity pair = scanAuthorization(menu, alice.authToken());
        assertEquals(pair.getString(R.string.msg_txt_paired), ((TextView) pair.findViewById(R.id.nfc_statement)).getText().toString());
        // a tag of another kind is not read
        Tag other = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{1, 2, 3, 4}),
                ClassParameter.from(int[].class, new int[]{1}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        deliver(pair, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, other));
        deliver(pair, ringTag());
        assertEquals(pair.getString(R.string.msg_txt_added), alert(pair));

        // The receiver's server list holds the ring with status 0.
        List<Map<String, Object>> hers = (List<Map<String, Object>>) alice.member("GET", "collection", null).get("list");
        assertEquals(RING, hers.get(0).get("product_id"));
        assertEquals(0, hers.get(0).get("status"));
        MyCollectionActivity mine = openCollection(open(MenuActivity.class));
        ListView list = (ListView) mine.findViewById(R.id.list);
        // The local row keeps status as a Double, so the expected value is 1.0 rather than the int
        // 1.
        assertEquals(1.0, ((Map<?, ?>) list.getItemAtPosition(0)).get("status"));
    }

    @Test
    public void handingAPieceToOneselfIsRefused() throws Exception {
        MenuActivity menu = loginAs("bob@example.com", "bob-pass");
        OtherPhone bob = new OtherPhone("bob@example.com", "bob-pass");
        AuthorizeMemberAddCollectionActivity pair = scanAuthorization(menu, bob.authToken());
        deliver(pair, ringTag());
        // Handing a piece to one's own token is refused with an alert.
        assertEquals(pair.getString(R.string.err_txt_invalid_auth_same_user), alert(pair));
    }

    @Test
    public void productScreenShowsThePieceAndDeletesIt() throws Exception {
        MyCollectionActivity collection = openCollection(loginAs("bob@example.com", "bob-pass"));
        ListView list = (ListView) collection.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent infoIntent = started(collection);
        ProductInfoActivity info = open(ProductInfoActivity.class, infoIntent);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("SOLITAIRE RING", ((TextView) info.findViewById(R.id.product_name)).getText().toString());
        // The code shown is the product id minus its first two characters: "L361-1707300001"
        // becomes "61-1707300001".
        assertEquals("61-1707300001", ((TextView) info.findViewById(R.id.product_code)).getText().toString());
        assertTrue(((ImageView) info.findViewById(R.id.img_product)).getDrawable() instanceof BitmapDrawable);
        LinearLayout diamonds = (LinearLayout) info.findViewById(R.id.btn_layout);
        assertEquals("TM0000001", ((TextView) diamonds.getChildAt(0)).getText().toString());
        // no moments yet: the bar offers to add one
        assertEquals(View.VISIBLE, info.findViewById(R.id.fControl_addMoments).getVisibility());
        // The add-moments control must be both visible and attached to the layout.
        assertTrue(info.findViewById(R.id.fControl_addMoments).getParent() != null);

        info.findViewById(R.id.other_button).performClick();
        OtherDiamondsActivity others = follow(info, OtherDiamondsActivity.class);
        assertEquals("Round", ((TextView) others.findViewById(R.id.shape)).getText().toString());

        info.deleteProduct(null);
        shadowOf(info).receiveResult(started(info), Activity.RESULT_OK, null);
        waitFor(info::isFinishing);
        // A delete ends the product screen with result code 2, which the collection reacts to by
        // reloading.
        assertEquals(2, shadowOf(info).getResultCode());
        shadowOf(collection).receiveResult(infoIntent, 2, null);
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The delete also reached the server, leaving the member's collection empty there.
        assertEquals(0, ((List<?>) new OtherPhone("bob@example.com", "bob-pass").member("GET", "collection", null).get("list")).size());
    }

    @Test
    public void aTransferredRowOpensItsHistory() throws Exception {
        OtherPhone bob = new OtherPhone("bob@example.com", "bob-pass");
        // A time capsule is added while the first member still owns the ring, then the ring is
        // handed over.
        bob.member("POST", "collection/" + RING + "/time_capsules", body("event_dt", "2020-02-02T00:00:00",
                "event_decs", "Our engagement", "event_note", "Paris", "event_name_diamond", "Sunny", "image", ""));
        handOver(bob, new OtherPhone("alice@example.com", "alice-pass"), RING_UID, RING_MESSAGE);

        MyCollectionActivity collection = openCollection(loginAs("bob@example.com", "bob-pass"));
        ListView list = (ListView) collection.findViewById(R.id.list);
        // Row 0 is now the transferred ring, and clicking it opens its history instead of the
        // product screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        DiamondHistoryActivity history = follow(collection, DiamondHistoryActivity.class);
        assertEquals(RING, history.getIntent().getStringExtra("productId"));
        assertEquals(1, history.getIntent().getIntExtra("productStatus", -1));
        // The history screen shows the event description in upper case.
        assertEquals("OUR ENGAGEMENT", ((TextView) history.findViewById(R.id.event_desc)).getText().toString());
    }
}
