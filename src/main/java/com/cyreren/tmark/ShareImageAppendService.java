package com.cyreren.tmark;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.couchbase.lite.Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareImageAppendService extends AbstractFullscreenActivity {

    //the character limit for a single line
    //TC and SC can use more per line, so the limit will be changed dynamically, based on its background
    int maxCharLimit = 16;
    private int headingFontSize = 14;
    private int bodyFontSize = 13;

    Bitmap finalImage;
    private Map<String, Object> diamondDetail;
    private Map<String, Object> diamondDesc;
    private Map<String, Object> timecapsuleEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_preview);

        Intent srcIntent = getIntent();
        loadDiamondAndTimeCapsuleValuesFromIntent(srcIntent);

        Uri imguri = srcIntent.getParcelableExtra("imguri");
        //if no image uri supplied in the intent ie. central prod mgt
        if (imguri == null) {
            Bitmap image = GetProductImageFromDB(srcIntent.getStringExtra("productID"));
            finalImage = GenerateShareImageFromBitmap(image, true);
            //if image uri was supplied in the intent ex. scan / search
        } else {
            try {
                Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imguri);
                finalImage = GenerateShareImageFromBitmap(image, false);
            } catch (IOException e) {
                Log.d("TEST123", e.toString());
            }
        }
        // finalImage stays null when the supplied image could not be read.
        ConfigureTouchImagePreview(finalImage);
    }

    private void ConfigureTouchImagePreview(Bitmap _imgToShow) {

        TouchImageView tiv = (TouchImageView) findViewById(R.id.ImagePreview);
        tiv.setMaxZoom(1.5f);
        tiv.setImageBitmap(_imgToShow);
    }

    //grab the product photo if it exists, if not, use a category-stock photo
    private Bitmap GetProductImageFromDB(String _productID) {

        byte[] imageByte = null;
        Bitmap bitmap;

        Document productDoc =
                TMarkApplication.getDatabaseInstance().getDocument(_productID);

        if (productDoc.getProperty("product_images") != null) {
            Map< String,  Object> productImgMap = (Map<String, Object>) productDoc.getProperty("product_images");

            @SuppressWarnings("unchecked") List<String> productImgList = (List<String>) productImgMap.get("p_image");

            // Only the first stored product image is used.
            imageByte = Base64.decode(productImgList.get(0), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

        } else {
            //the category code (2 Digits) is between the manufaturer code and the sequence number
            // EX. L 3 61-1707300001
            int pType = Integer.parseInt(_productID.substring(2, 4));
            Drawable d;

            switch (pType) {
                case 61:
                    d = ContextCompat.getDrawable(this, R.drawable.myselection_ring);
                    break;
                case 62:
                    d = ContextCompat.getDrawable(this, R.drawable.myselection_earring);
                    break;
                case 74:
                    d = ContextCompat.getDrawable(this, R.drawable.myselection_pendant);
                    break;
                default:
                    d = ContextCompat.getDrawable(this, R.drawable.myselection_others);
                    break;
            }

            // The cast needs every stock drawable above to be a bitmap resource.
            bitmap = ((BitmapDrawable) d).getBitmap();

            //convert the bitmap to a byte array
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            //PNG so that the image transparency (if present) is conserved
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

        }

        return bitmap;
    }

    //a product photo passed in will be horizontally centered on the share background
    public Bitmap GenerateShareImageFromBitmap(Bitmap _inBmp, boolean _useProductPhoto) {

        String appLoc = TMarkApplication.getLocaleApiString();
        Bitmap shareBackground;

        // The checks run in order and the first match wins. A locale that matches none gets the sc
        // background but keeps maxCharLimit at its current value instead of 14.
        if (appLoc.toLowerCase().contains("en")) {
            shareBackground = BitmapFactory.decodeResource(getResources(), R.drawable.tmark_share_en);
        } else if (appLoc.toLowerCase().contains("tw")) {
            shareBackground = BitmapFactory.decodeResource(getResources(), R.drawable.tmark_share_tc);
            //dynamically change the character limit for tc
            maxCharLimit = 14;
        } else if (appLoc.toLowerCase().contains("cn")) {
            shareBackground = BitmapFactory.decodeResource(getResources(), R.drawable.tmark_share_sc);
            //dynamically change the character limit for sc
            maxCharLimit = 14;
        } else {
            //just incase, default to sc
            shareBackground = BitmapFactory.decodeResource(getResources(), R.drawable.tmark_share_sc);
            Log.d("TEST1234", "using default background");
        }

        //scale the share background to a final size
        shareBackground = Bitmap.createScaledBitmap(shareBackground, 628, 1200, true);


        Bitmap sharePoint = BitmapFactory.decodeResource(getResources(), R.drawable.tmark_share_point);
        sharePoint = Bitmap.createScaledBitmap(sharePoint, 10, 10, true);

        Bitmap result = Bitmap.createBitmap(shareBackground.getWidth(), shareBackground.getHeight(),
                shareBackground.getConfig());

        Canvas canvas = new Canvas(result);

        // draw share bg on canvas
        canvas.drawBitmap(shareBackground, 0f, 0f, null);

        // the x position of the bullet point (fixed)
        int xPos = 475;
        int yTune = 0;

        //the typeface used for text on the image
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "avenir.otf");

        //set up the paint object
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(12);
        paint.setAntiAlias(true);
        paint.setTypeface(typeFace);

        //the sections to be written, each section is a list of lines
        //ex list 0 -> lines of the 1st section, list 1 -> lines of the 2nd section, etc
        List<List<String>> strToWrite = new ArrayList<>();

        //List< List<String> 1-6 used for storing the formatted strings to be written
        List<String> theSource = new ArrayList<>();
        List<String> cutAndPolish = new ArrayList<>();
        List<String> theMark = new ArrayList<>();
        List<String> authentication = new ArrayList<>();
        List<String> designAndInlay = new ArrayList<>();
        List<String> timecapsule = new ArrayList<>();

        List<Map<String, Object>> events = (ArrayList<Map<String, Object>>) diamondDetail.get("events");

        //for each entry in events, go through and assign the strings from appropriate events,
        for (Map<String, Object> eventIterator : events) {
            //events without an event id are skipped
            if (eventIterator.get("event_id") != null) {

                Locale loc = TMarkApplication.getLocale();
                // The id goes through float parsing so that values stored as "3.0" still map to 3.
                // Values that aren't numeric throw out of this method.
                int idNumber = (int) Float.parseFloat(eventIterator.get("event_id").toString());
                //pick the event desc and diamond desc for the current locale
                Map<String, Object> eventDesc = (Map<String, Object>) TMarkApplication.
                        chooseLang(loc, (ArrayList<Map<String, Object>>) eventIterator.get("event_desc"));

                Map<String, Object> localDiamondDesc = (Map<String, Object>) TMarkApplication
                        .chooseLang(loc, (ArrayList<Map<String, Object>>) diamondDetail.get("diamond_desc"));

                switch (idNumber) {

                    case 1: //the source
                        //type, (x2 long strings), DD (date reformatted), Country of Origin, Supplier

                        // format -> description (x2), 2017 | 01 | 01, Country of Origin
                        //           Supplier (x2)
                        AddStringToList("", "description", eventDesc, theSource);
                        AddDateToList("event_date", eventIterator, theSource);
                        AddStringToList("", "origin", diamondDesc, theSource);
                        AddStringToList("", "supplier", diamondDesc, theSource);
                        break;
                    case 2: //the cut and polish
                        //type, (x2 long strings), DD (date reformatted)
                        // format -> description (x2), 2017 | 01 | 01
                        AddStringToList("", "description", eventDesc, cutAndPolish);
                        AddDateToList("event_date", eventIterator, cutAndPolish);
                        break;

                    case 3: //the t-mark (serial number)
                        //type, (x2 long strings), DD (date reformatted), Serial No

                        // format -> description (x2), 2017 | 01 | 01, ST1234567890
                        AddStringToList("", "description", eventDesc, theMark);
                        AddDateToList("event_date", eventIterator, theMark);
                        AddStringToList("", "serial_no", diamondDetail, theMark);
                        break;
                    case 4: //the authentication
                        //type, (x2 long strings), DD (date reformatted), cert type, cert number,
                        //cut, clarity, colour, carat

                        // format -> description (x2), 2017 | 01 | 01, cert type,
                        //           No. cert number, cut,
                        //           clarity + colour + carat (all in the same register)
                        //the above format is the case when theres an authentication
                        String resultString = "";

                        AddStringToList("", "description", eventDesc, authentication);
                        AddDateToList("event_date", eventIterator, authentication);
                        AddStringToList("", "c_type", diamondDetail, authentication);
                        AddStringToList("no.", "cert_no", diamondDetail, authentication);
                        AddStringToList("", "cutting", localDiamondDesc, authentication);

                        String[] tempString = new String[]{"clarity", "color", "carat"};
                        String fetchString;
                        for (int i = 0; i < tempString.length; i++) {
                            // Spaces are removed and each value is followed by two spaces. For
                            // example "VS1", "D" and "0.5 ct" give "VS1  D  0.5ct  ". Empty values
                            // and missing values are skipped.
                            try {
                                fetchString = diamondDetail.get(tempString[i]).toString();
                                fetchString = fetchString.replace(" ", "");
                                if (fetchString.length() > 0)
                                    resultString = resultString.concat(fetchString + "  ");
                            } catch (Exception e) {
                            }
                        }
                        if (!resultString.equals("")) {
                            authentication.add(resultString);
                        }
                        break;
                    case 5: //the design and inlay
                        //type, (x2 long strings), DD (date reformatted)

                        // format -> description (x2), 2017 | 01 | 01
                        AddStringToList("", "description", eventDesc, designAndInlay);
                        AddDateToList("event_date", eventIterator, designAndInlay);
                        break;
                    default:

                }
            }
        }

        //we are treating it differently from other cases since it's coming from a differet set
        try {
            // When no "timecapsule" extra was passed the field is null, so this call throws and
            // the catch below leaves the story section empty. An exception after the heading is
            // added keeps whatever lines were already added.
            if (!timecapsuleEvent.equals(null)) {

                timecapsule.add(getString(R.string.txt_share_preview_my_story));

                String stringToAdd = timecapsuleEvent.get("event_dt").toString();
                stringToAdd = stringToAdd.toUpperCase();
                // Uses the same date reformatting as AddDateToList, so a date without "T" also
                // ends in the catch below.
                stringToAdd = stringToAdd.substring(0, stringToAdd.indexOf("T"));
                stringToAdd = stringToAdd.replace("-", " | ");
                timecapsule.add(stringToAdd);

                String timecapsuleNote = timecapsuleEvent.get("event_decs").toString();
                // Notes are cut into lines of maxCharLimit characters, at most four. With a limit
                // of 16 a 70-character note gives 0-16, 16-32, 32-48 and 48-64, and the last 6
                // characters are dropped. A 40-character note gives 16, 16 and 8.
                if (timecapsuleNote.length() > maxCharLimit * 3) {
                    timecapsule.add(timecapsuleNote.substring(0, maxCharLimit));
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit, maxCharLimit * 2));
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit * 2, maxCharLimit * 3));

                    //the note is cut off after the fourth line
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit * 3,
                            Math.min(timecapsuleNote.length(), maxCharLimit * 4)));
                } else if (timecapsuleNote.length() > maxCharLimit * 2) {
                    timecapsule.add(timecapsuleNote.substring(0, maxCharLimit));
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit, maxCharLimit * 2));
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit * 2));
                } else if (timecapsuleNote.length() > maxCharLimit) {
                    timecapsule.add(timecapsuleNote.substring(0, maxCharLimit));
                    timecapsule.add(timecapsuleNote.substring(maxCharLimit));
                } else {
                    timecapsule.add(timecapsuleNote);
                }
            }
        } catch (Exception e) {
            //this means there is no timecapsule event, no need to do anything else
        }

        //if there's something in the lists, add the lists into the string to write
        if (theSource.size() > 0) {
            strToWrite.add(theSource);
        }
        if (cutAndPolish.size() > 0) {
            strToWrite.add(cutAndPolish);
        }
        if (theMark.size() > 0) {
            strToWrite.add(theMark);
        }
        if (authentication.size() > 0) {
            strToWrite.add(authentication);
        }
        if (designAndInlay.size() > 0) {
            strToWrite.add(designAndInlay);
        }
        if (timecapsule.size() > 0) {
            strToWrite.add(timecapsule);
        }
        int loopCount = 0; //for point on the background (all 3 heading has a y-pos fixed)
        // Empty sections were never added, so the bullet position depends on a section's order
        // among the non-empty ones, not on its type. There are at most six lists, so loopCount
        // stays within 0..5 and the switch covers every case.
        for (List<String> workingList : strToWrite) {

            //set the y pos for the points on the background
            //it is depended on the loop number
            int baseYPos = 0;
            switch (loopCount) {
                case 0:
                    baseYPos = 637 + yTune;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
                case 1:
                    baseYPos = 735 + yTune;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
                case 2:
                    baseYPos = 833 + yTune;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
                case 3:
                    // Continues the roughly 98-99 px spacing of the first three bullets: 733 +
                    // 2*99 = 931, then 1030 and 1129. All of these fit inside the 1200 px
                    // background.
                    baseYPos = 733 + (loopCount - 1) * 99;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
                case 4:
                    baseYPos = 733 + (loopCount - 1) * 99;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
                case 5:
                    baseYPos = 733 + (loopCount - 1) * 99;
                    canvas.drawBitmap(sharePoint, xPos, baseYPos, null);
                    break;
            }

            //the initial offset from the baseypos for the first few lines
            int yBuffer = 10;
            //the y position of the next sub-part
            baseYPos += yBuffer;
            //the y offset of the current sub-part
            //this is a dynamic values that is incremented on every line

            //write the texts for the current heading
            for (int i = 0; i < workingList.size(); i++) {
                //go through the string to write (a particular heading)
                //determine what x y position and size to write each string

                // the first line is the line heading
                if (i == 0) {

                    //drawKernedText could kern the heading so the size looks uniform, it is not used here
                    paint.setTypeface(typeFace);
                    // The typeface and size are set again on every line because heading and body
                    // lines share one Paint with different sizes.
                    paint.setTextSize(headingFontSize);
                    canvas.drawText(workingList.get(i), 497, baseYPos, paint);

                } else {

                    //the size and typeface for the non-heading text
                    paint.setTypeface(typeFace);
                    paint.setTextSize(bodyFontSize);

                    //the y axis between line is not constant, try to balance it out
                    if (i == 1) {
                        yBuffer -= 9;
                    }
                    if (i == 2) {
                        yBuffer += 2;
                    }

                    //the position of the texts is anchored on the baseline, so for texts that has descends(ex. p, g, j), it has a descend value, the ones above the baseline,
                    //it has the subtracted by the descend value

                    //find the bounds of the string, use the height of the desc -> bottom (Ex. p -> descend line, q->baseline)
                    Rect tempBounds = new Rect();
                    paint.getTextBounds(workingList.get(i), 0, workingList.get(i).length(), tempBounds);
                    //after the above function the tempbounds has only the height and width of the supplied string (from pos 0 -> p (ex. abcdef))
                    //yBuffer is the accumulative height of all the strings that has been written
                    yBuffer += tempBounds.height() + 4;

                    //:TODO wrap centering of the text

                    paint.measureText(workingList.get(i));

                    //write it left aligned, ybuffer is used to set the offset
                    canvas.drawText(workingList.get(i), 497, baseYPos + yBuffer, paint);
                }
            }
            loopCount++;
        }

        //put the product img in the centre of the background
        Bitmap timg;
        if (_useProductPhoto) {
            //scale the image to 400x400, and add it (on top of the background)
            timg = Bitmap.createScaledBitmap(_inBmp, 400, 400, true);
            //(628/2)-(400/2)
            canvas.drawBitmap(timg, 114, 111, null);
        } else {
            //scale the image to the full width, and add it (on top of the background)
            timg = Bitmap.createScaledBitmap(_inBmp, 628, 631, true);
            // The full-width photo ends at y 631, just above the first bullet at 637.
            canvas.drawBitmap(timg, 0, 0, null);
        }

        //recycle bitmaps to save memory
        shareBackground.recycle();
        sharePoint.recycle();
        timg.recycle();

        return result;
    }

    //draw the string using applied kerning (image size is based on the widest line, so not uniform kerning creates better look
    //width per kern unit
    // 1px = 1/5.6 ~ 1/6 (wdth of a kern unit)
    private int drawKernedText(Canvas canvas, String text, float xOffset, float yOffset, Paint paint, float kernPercentage) {
        Rect textRect = new Rect();
        int width = 0;

        // The same extra gap follows every character. It is a fraction of the width of a space at
        // the paint's current size.
        int space = Math.round(paint.measureText(" ") * kernPercentage);

        for (int i = 0; i < text.length(); i++) {
            // A null canvas lets this run only to measure the kerned width without drawing.
            if (canvas != null) {
                canvas.drawText(String.valueOf(text.charAt(i)), xOffset, yOffset, paint);
            }
            int charWidth;
            // A space has empty bounds, so its advance width is used instead.
            if (text.charAt(i) == ' ') {
                charWidth = Math.round(paint.measureText(String.valueOf(text.charAt(i)))) + space;
            } else {
                paint.getTextBounds(text, i, i + 1, textRect);
                charWidth = textRect.width() + space;
            }
            xOffset += charWidth;
            width += charWidth;
        }

        return width;
    }

    //adds a string to the designated list, third param is to filter where the string
    //comes from, second param (fieldToAdd) is to specify which one is used
    private List<String> AddStringToList(String prefix, String fieldToAdd, Map<String, Object> listToSearch, List<String> listToAddTo) {
        try {
            String stringToAdd = listToSearch.get(fieldToAdd).toString();
            //if the text is too long, distribute a long line into multiple lines
            if (stringToAdd.length() > maxCharLimit * 2) {
                listToAddTo.add(stringToAdd.substring(0, maxCharLimit));
                listToAddTo.add(stringToAdd.substring(maxCharLimit, maxCharLimit * 2));
                listToAddTo.add(stringToAdd.substring(maxCharLimit * 2));
            } else if (stringToAdd.length() > maxCharLimit) {
                listToAddTo.add(stringToAdd.substring(0, maxCharLimit));
                listToAddTo.add(stringToAdd.substring(maxCharLimit));
            } else {
                // The prefix is only added when the value fits on one line. Split values such as a
                // long "cert_no" lose the "no." prefix.
                listToAddTo.add(prefix + listToSearch.get(fieldToAdd).toString());
            }
        } catch (Exception e) {
            //the key is not found in the list specified, ignore it
            //log it (for trouble shooting)
            Log.d("TEST1234", "Field: " + fieldToAdd + " not found in list ");
        }
        return listToAddTo;
    }

    //reformat the format yyyy-MM-ddTHH:mm:ss to yyyy | MM | dd
    private List<String> AddDateToList(String fieldToAdd, Map<String, Object> listToSearch, List<String> listToAddTo) {
        try {
            String stringToAdd = listToSearch.get(fieldToAdd).toString();
            //this will give you the yyyy-MM-dd on
            stringToAdd = stringToAdd.substring(0, stringToAdd.indexOf("T"));
            stringToAdd = stringToAdd.replace("-", " | ");

            listToAddTo.add(stringToAdd);

        } catch (Exception e) {
            //the key is not found in the list specified, ignore it
            //log it (for trouble shooting)
            Log.d("TEST1234", "Field: " + fieldToAdd + " not found in list ");
        }
        return listToAddTo;
    }

    //creates a temp file of the image and sends it to the selected share app
    //after choosing the app, onActivityResult finishes off the preview activity
    private void sendImageToShareApps(Bitmap _img) {
        //create a temp file of the image to share
        File productImgTemp = null;
        FileOutputStream out = null;

        try {
            // The file goes in the external cache directory, and a new temp name is made on each
            // share.
            productImgTemp = File.createTempFile("temp", ".png", getExternalCacheDir());
            out = new FileOutputStream(productImgTemp);
            _img.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e("PSP", e.getMessage(), e);
            return;
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        Uri imgUri = Uri.fromFile(productImgTemp);

        share.putExtra(Intent.EXTRA_STREAM, imgUri);

        startActivityForResult(Intent.createChooser(share, getString(R.string.share)), ProductPhotoActivity.REQUEST_SHARE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TEST1234", requestCode + " " + resultCode);
        //if there is a result, and the request is for the share
        if (requestCode == ProductPhotoActivity.REQUEST_SHARE_PHOTO && resultCode == RESULT_CANCELED) {
            //wrap up the activity, there is a return, that means share is done / cancelled
            finish();
        }
    }

    /**
     * Runs before any image is built, because GenerateShareImageFromBitmap reads diamondDetail,
     * diamondDesc and timecapsuleEvent. A missing "diamondDetail" extra makes the chooseLang call
     * below throw, since nothing here catches it.
     */
    private void loadDiamondAndTimeCapsuleValuesFromIntent(Intent _srcIntent) {
        diamondDetail = (Map<String, Object>) _srcIntent
                .getSerializableExtra("diamondDetail");
        // The description is picked once for the app locale at load time. The event loop picks
        // localDiamondDesc again per event with the same locale.
        diamondDesc = (Map<String, Object>) TMarkApplication.
                chooseLang(TMarkApplication.getLocale(),
                        (List<Map<String, Object>>) diamondDetail.get("diamond_desc"));

        timecapsuleEvent = (Map<String, Object>) _srcIntent
                .getSerializableExtra("timecapsule");

        try {

            List<Map<String, Object>> events = (ArrayList<Map<String, Object>>) diamondDetail.get("events");

            for (int i = 0; i < events.size(); i++) {
                for (Map.Entry<String, Object> tt : events.get(i).entrySet()) {
                    Log.d("TEST123", "@@events: " + tt.getKey() + " = " + tt.getValue());
                }
            }
        } catch (Exception e) {
            Log.d("TEST1234", "Failed to get: Events");
        }

        for (Map.Entry<String, Object> entry : diamondDetail.entrySet()) {

            Log.d("TEST123", "@diamond detail: " + entry.getKey() + " = " + entry.getValue());
        }
    }

    public void confirmImage(View view) {
        sendImageToShareApps(finalImage);
    }

    @Override
    public void back(View view) {
        finish();
    }
}
