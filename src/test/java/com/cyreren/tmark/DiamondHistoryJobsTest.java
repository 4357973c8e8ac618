/*
 * Tests the diamond history of a collected piece, the moments a member adds to it, and sharing.
 * Most tests log in, open the first piece of the collection and move from its product screen into
 * the history pager, the moment forms, the date picker, the photo screen or the share flow, each
 * by following the intent the previous screen started. An OtherPhone posts to the member API
 * directly, so the app finds a moment, a second piece or a transfer already on the server. Results
 * of child screens are handed back with receiveResult, as the system does on return, and
 * CameraWithPicture replaces the camera for every test here.
 */
package com.cyreren.tmark;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyreren.tmark.view.VerticalViewPager;
import com.cyreren.tmark.widget.CustomDatePicker;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.Map;

import devices.CameraWithPicture;

import static com.cyreren.tmark.MyCollectionJobsTest.RING;
import static com.cyreren.tmark.MyCollectionJobsTest.RING_MESSAGE;
import static com.cyreren.tmark.MyCollectionJobsTest.RING_UID;
import static com.cyreren.tmark.MyCollectionJobsTest.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CameraWithPicture.class)
public class DiamondHistoryJobsTest extends AppTest {

    private OtherPhone bobWithAMoment() throws Exception {
        OtherPhone bob = new OtherPhone("bob@example.com", "bob-pass");
        // One moment on RING, dated 2020-02-02 with an empty image; the returned phone is reused
        // for further calls.
        bob.member("POST", "collection/" + RING + "/time_capsules", body("event_dt", "2020-02-02T00:00:00",
                "event_decs", "Our engagement", "event_note", "Paris", "event_name_diamond", "Sunny", "image", ""));
        return bob;
    }

    private DiamondHistoryActivity openHistory(ProductInfoActivity info) throws Exception {
        ((LinearLayout) info.findViewById(R.id.btn_layout)).getChildAt(0).performClick();
        return follow(info, DiamondHistoryActivity.class);
    }

    /** The shown text of a view on the pager's page. */
    private String onPage(DiamondHistoryActivity history, int page, int id) throws Exception {
        VerticalViewPager pager = (VerticalViewPager) history.findViewById(R.id.diamond_history_pager);
        // Switches without animation, so the page is settled at once.
        pager.setCurrentItem(page, false);
        // Fragments are looked up by the tag a FragmentPagerAdapter gives them,
        // android:switcher:<pager id>:<position>, and a page's fragment may only exist after the
        // looper has run.
        waitFor(() -> history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page) != null);
        Fragment fragment = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void historyShowsTheDiamondsEventsThenItsMoments() throws Exception {
        bobWithAMoment();
        DiamondHistoryActivity history = openHistory(openFirstPiece(loginAs("bob@example.com", "bob-pass")));
        VerticalViewPager pager = (VerticalViewPager) history.findViewById(R.id.diamond_history_pager);
        // Seven pages: the diamond's six own pages and the one seeded moment, which is page 6.
        assertEquals(7, pager.getAdapter().getCount());

        assertEquals("THE SOURCE", onPage(history, 0, R.id.title));
        assertEquals("Botswana", onPage(history, 0, R.id.origin));
        // The serial number shows while an event page is current; page 6 below hides it.
        assertEquals(View.VISIBLE, history.findViewById(R.id.serial_no).getVisibility());
        assertEquals("VS1", onPage(history, 3, R.id.tv_clarity));
        assertEquals("D", onPage(history, 3, R.id.tv_color));
        assertEquals("0.5", onPage(history, 3, R.id.tv_carat));

        // Page 5 carries the setting's description; tapping it starts the detail pop-up.
        assertEquals("Six prongs hold the diamond high above the band.", onPage(history, 5, R.id.description));
        Fragment design = history.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":5");
        design.getView().findViewById(R.id.description).performClick();
        // the intent crosses to the new screen as a parcel, which copies the fragment it carries
        android.os.Parcel parcel = android.os.Parcel.obtain();
        started(history).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        PopUpDetailActivity popUp = open(PopUpDetailActivity.class, Intent.CREATOR.createFromParcel(parcel));
        // The pop-up put the detail fragment it received under the tag "detail".
        assertTrue(popUp.getSupportFragmentManager().findFragmentByTag("detail") != null);
        // turned sideways, the screen shows the one detail again
        popUp = recreate(popUp);
        // One child after recreation: the restored detail is not added a second time.
        assertEquals(1, ((android.view.ViewGroup) popUp.findViewById(R.id.container)).getChildCount());

        assertEquals("OUR ENGAGEMENT", onPage(history, 6, R.id.event_desc));
        // On a moment page the serial number goes and the delete, edit and add-moment controls are
        // shown.
        assertEquals(View.GONE, history.findViewById(R.id.serial_no).getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.fControl_del).getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.edit_time_capsule_button).getVisibility());
        View addMoments = history.findViewById(R.id.fControl_addMoments);
        assertEquals(View.VISIBLE, addMoments.getVisibility());
        // A parent means the button is really in the layout, not only marked visible.
        assertTrue(addMoments.getParent() != null);
        addMoments.performClick();
        // Only the target is checked here; the add form itself is driven in
        // addingAMomentShowsItLastInTheHistory.
        assertEquals(AddTimeCapsuleActivity.class.getName(), started(history).getComponent().getClassName());
    }

    @Test
    public void aHistoryWhoseOnlyEventIsAnEmptyFirstScanShowsOnePage() throws Exception {
        ProductInfoActivity info = openFirstPiece(loginAs("bob@example.com", "bob-pass"));
        ((LinearLayout) info.findViewById(R.id.btn_layout)).getChildAt(0).performClick();
        Intent intent = started(info);
        // Top-level copy so the events list can be replaced; the diamond_desc entries are edited
        // in place.
        Map<String, Object> diamond = new java.util.HashMap<>((Map<String, Object>) intent.getSerializableExtra("diamondDetail"));
        // Keeps only the first event, the first scan, then blanks origin and supplier in every
        // diamond_desc entry.
        diamond.put("events", new java.util.ArrayList<>(((List<?>) diamond.get("events")).subList(0, 1)));
        for (Map<String, Object> desc : (List<Map<String, Object>>) diamond.get("diamond_desc")) {
            desc.put("origin", "");
            desc.put("supplier", "");
        }
        DiamondHistoryActivity history = open(DiamondHistoryActivity.class, intent.putExtra("diamondDetail", (java.io.Serializable) diamond));
        // With only that empty first scan left, the pager has a single page.
        assertEquals(1, ((VerticalViewPager) history.findViewById(R.id.diamond_history_pager)).getAdapter().getCount());
    }

    @Test
    public void aPieceWithoutMomentsLeavesTheOthersMomentsAndItsDiamondWithoutCaratShares() throws Exception {
        // Registers a second piece for the same member through the NFC endpoint, with the tag id
        // and message given as they stand.
        bobWithAMoment().member("POST", "collection/nfc", body("nfc_uid", "04C1B2C3D4E5F8",
                "nfc_enc_msg", "UGVuZGFudF8wMDAzX3NpZ25lZF9ieV90bWFya19BQg=="));
        MyCollectionActivity collection = openCollection(loginAs("bob@example.com", "bob-pass"));
        android.widget.ListView list = (android.widget.ListView) collection.findViewById(R.id.list);
        // Rows may come in either order, so the ring's row is found by product_id and the other
        // one is 1 - ringRow.
        int ringRow = RING.equals(((Map<?, ?>) list.getItemAtPosition(0)).get("product_id")) ? 0 : 1;
        ProductInfoActivity pendant = null;
        // The ring is opened first and the other piece last, so pendant ends as the piece without
        // moments.
        for (int row : new int[]{ringRow, 1 - ringRow}) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            pendant = follow(collection, ProductInfoActivity.class);
            waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        }
        // The local table still holds the ring's one moment after the second piece was opened.
        assertEquals(1, new com.cyreren.tmark.service.TimeCapsuleEventService(app()).getTimeCapsuleEventsDb(RING).size());

        DiamondHistoryActivity history = openHistory(pendant);
        history.share(null);
        ShareActivity share = follow(history, ShareActivity.class);
        share.next(null);
        // The share preview is still built 1200 px high for this piece.
        assertEquals(1200, preview(follow(share, ShareImageAppendService.class)).getHeight());
    }

    @Test
    public void addingAMomentShowsItLastInTheHistory() throws Exception {
        ProductInfoActivity info = openFirstPiece(loginAs("bob@example.com", "bob-pass"));
        info.findViewById(R.id.fControl_addMoments).performClick();
        Intent addIntent = started(info);
        AddTimeCapsuleActivity add = open(AddTimeCapsuleActivity.class, addIntent);
        add.submit(null);
        // Submitting the empty form gives the empty-input alert and sends nothing.
        assertEquals(add.getString(R.string.error_input_empty), alert(add));

        add.findViewById(R.id.event_dt).performClick();
        Intent pick = started(add);
        CustomDatePicker picker = open(CustomDatePicker.class, pick);
        NumberPicker year = (NumberPicker) picker.findViewById(R.id.year);
        int old = year.getValue();
        year.setValue(2021);
        // setValue does not notify the listener, so it is called by hand as a user's scroll would.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, old, 2021);
        picker.ok(null);
        // The picker's result code and intent go back to the form as if it had returned.
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Only the year was changed, so only the "2021-" prefix is checked.
        assertTrue(((TextView) add.findViewById(R.id.event_dt)).getText().toString().startsWith("2021-"));

        ((EditText) add.findViewById(R.id.event_desc)).setText("First dance");
        ((EditText) add.findViewById(R.id.event_note)).setText("Vienna");
        ((EditText) add.findViewById(R.id.event_name_diamond)).setText("Star");
        add.takePhoto(null);
        Intent photoIntent = started(add);
        // Camera permission is granted before the photo screen opens, so it does not ask.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        ProductPhotoActivity photo = open(ProductPhotoActivity.class, photoIntent);
        // Picks a 640x480 yellow JPEG from the gallery instead of taking a picture.
        MySelectionJobsTest.pickFromGallery(this, photo, MySelectionJobsTest.jpeg(640, 480, Color.YELLOW));
        shadowOf(add).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // The photo reaches the form's ImageView only after background loading.
        waitFor(() -> ((ImageView) add.findViewById(R.id.event_image)).getDrawable() != null);

        add.submit(null);
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Read back through a fresh phone: the server lists the new moment first, with a non-empty
        // image.
        List<Map<String, Object>> moments = (List<Map<String, Object>>) new OtherPhone("bob@example.com", "bob-pass")
                .member("GET", "collection/" + RING + "/time_capsules", null).get("list");
        assertEquals("First dance", moments.get(0).get("event_decs"));
        assertFalse(((String) moments.get(0).get("image")).isEmpty());

        // An OK result on the product screen makes it start the history.
        shadowOf(info).receiveResult(addIntent, Activity.RESULT_OK, null);
        Intent historyIntent = started(info);
        // With defaultPage -1 the history opens on page 6, the last page, which is the new moment.
        assertEquals(-1, historyIntent.getIntExtra("defaultPage", 0));
        DiamondHistoryActivity history = open(DiamondHistoryActivity.class, historyIntent);
        VerticalViewPager pager = (VerticalViewPager) history.findViewById(R.id.diamond_history_pager);
        assertEquals(6, pager.getCurrentItem());
        assertEquals("FIRST DANCE", onPage(history, 6, R.id.event_desc));
    }

    @Test
    public void editingAMomentSendsTheChange() throws Exception {
        bobWithAMoment();
        ProductInfoActivity info = openFirstPiece(loginAs("bob@example.com", "bob-pass"));
        View edit = info.findViewById(R.id.fControl_edit);
        // The owner who made the moment can tap edit.
        assertTrue(edit.isClickable());
        edit.performClick();
        Intent editIntent = started(info);
        EditTimeCapsuleActivity form = open(EditTimeCapsuleActivity.class, editIntent);
        EditText description = (EditText) form.findViewById(R.id.event_desc);
        assertEquals("Our engagement", description.getText().toString());
        // The form shows the date part of the stored 2020-02-02T00:00:00.
        assertEquals("2020-02-02", ((TextView) form.findViewById(R.id.event_dt)).getText().toString());

        description.setText("Our wedding");
        form.submit(null);
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // After a successful edit the product screen starts the history itself, which shows the
        // new text uppercased.
        shadowOf(info).receiveResult(editIntent, Activity.RESULT_OK, null);
        DiamondHistoryActivity history = follow(info, DiamondHistoryActivity.class);
        assertEquals("OUR WEDDING", onPage(history, 6, R.id.event_desc));
    }

    @Test
    public void aMomentOfAnEarlierOwnerCannotBeEdited() throws Exception {
        OtherPhone bob = bobWithAMoment();
        // The ring moves to a second member; the moment stays, made by the earlier owner.
        MyCollectionJobsTest.handOver(bob, new OtherPhone("alice@example.com", "alice-pass"), RING_UID, RING_MESSAGE);
        ProductInfoActivity info = openFirstPiece(loginAs("alice@example.com", "alice-pass"));
        View edit = info.findViewById(R.id.fControl_edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // The button stays visible but not clickable, dimmed to half alpha.
        assertFalse(edit.isClickable());
        assertEquals(0.5f, edit.getAlpha(), 0.01f);
    }

    @Test
    public void deletingAMomentRemovesIt() throws Exception {
        bobWithAMoment();
        DiamondHistoryActivity history = openHistory(openFirstPiece(loginAs("bob@example.com", "bob-pass")));
        // Moves to the moment's page first, so the delete acts on it.
        onPage(history, 6, R.id.event_desc);
        history.deleteProduct(null);
        // deleteProduct starts a confirmation; an OK result makes the history start itself again.
        shadowOf(history).receiveResult(started(history), Activity.RESULT_OK, null);
        Intent again = started(history);
        assertEquals(DiamondHistoryActivity.class.getName(), again.getComponent().getClassName());
        // After the delete the member API returns null for the ring's moments.
        assertEquals(null, new OtherPhone("bob@example.com", "bob-pass").member("GET", "collection/" + RING + "/time_capsules", null));
        DiamondHistoryActivity reloaded = open(DiamondHistoryActivity.class, again);
        // Six pages: only the moment's page is gone.
        assertEquals(6, ((VerticalViewPager) reloaded.findViewById(R.id.diamond_history_pager)).getAdapter().getCount());
    }

    private ShareActivity openShare() throws Exception {
        bobWithAMoment();
        DiamondHistoryActivity history = openHistory(openFirstPiece(loginAs("bob@example.com", "bob-pass")));
        history.share(null);
        return follow(history, ShareActivity.class);
    }

    private static Bitmap preview(ShareImageAppendService preview) {
        // The bitmap shown in the preview's ImageView.
        return ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.ImagePreview)).getDrawable()).getBitmap();
    }

    @Test
    public void sharingTheProductPhotoBuildsTheShareImageAndSendsIt() throws Exception {
        ShareActivity share = openShare();
        // The product photo is the preselected source.
        assertTrue(((RadioButton) share.findViewById(R.id.radio_product_photo)).isChecked());
        share.next(null);
        ShareImageAppendService preview = follow(share, ShareImageAppendService.class);
        // The share image is 628 px wide and 1200 px high.
        assertEquals(628, preview(preview).getWidth());
        assertEquals(1200, preview(preview).getHeight());

        preview.confirmImage(null);
        // Confirming starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = started(preview);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached stream is a file on disk whose decoded image has the preview's 1200 px
        // height.
        assertEquals(1200, BitmapFactory.decodeFile(png.getPath()).getHeight());
    }

    @Test
    public void sharingAPhotoshotBuildsTheShareImageOnTheNewPhoto() throws Exception {
        ShareActivity share = openShare();
        RadioButton photoshot = (RadioButton) share.findViewById(R.id.radio_photoshot);
        photoshot.performClick();
        share.next(null);
        Intent photoIntent = started(share);
        // The share screen passes request code 2 as an extra to the photo screen.
        assertEquals(2, photoIntent.getIntExtra("requestCode", 0));
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        // The camera shadow returns a 1280x960 cyan JPEG when a picture is taken.
        CameraWithPicture.setPicture(MySelectionJobsTest.jpeg(1280, 960, Color.CYAN));
        ProductPhotoActivity photo = open(ProductPhotoActivity.class, photoIntent);
        photo.findViewById(R.id.take_button).performClick();
        photo.confirm(null);
        // After confirming, the photo screen goes straight to the preview.
        ShareImageAppendService preview = follow(photo, ShareImageAppendService.class);
        assertNotEquals(null, preview.getIntent().getParcelableExtra("imguri"));
        // The image is 1200 px high whatever the size of the photo it was built on.
        assertEquals(1200, preview(preview).getHeight());
    }
}
