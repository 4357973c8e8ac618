/*
 * Registers a product from an NFC tag: it reads a MIFARE Ultralight tag's id and stored text,
 * sends both to the server, then loads the product's detail, image and diamond data before
 * returning the new product to its caller. While resumed it claims tag intents through foreground
 * dispatch, so a tapped tag arrives in onNewIntent of this same instance. Each request's observer
 * starts the next one, and the last success puts the product map in the result and finishes. Add
 * failures are mapped to alert messages, and the NFC button reflects whether the device has NFC
 * and whether it is switched on.
 */
package com.cyreren.tmark;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyreren.tmark.service.DiamondService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.widget.CustomProgressDialog;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Map;

public class AddProductNFCActivity extends AbstractFullscreenActivity {
    public static final int RESULT_NO_NFC = 2;
    /**
     * Value of the status extra that makes back navigation open the menu as a new task.
     */
    public static final int BACKTOMENU = 1;
    private ProductService productService;
    private DiamondService diamondService;
    NfcAdapter mAdapter;
    PendingIntent mPendingIntent;
    IntentFilter[] intentFiltersArray;
    String[][] techListsArray;
    ProgressDialog progressDialog;
    private Button btn_nfc, btn_authorization;
    private TextView txt_heading, nfc_statement;
    /**
     * Product returned by the add request, kept so the final success can hand it to the caller.
     */
    Map<String, Object> newProduct;
    /**
     * Read from the status extra; it defaults to -1 when the extra is absent.
     */
    private int status_BTM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        status_BTM = intent.getIntExtra("status",-1);
        setContentView(R.layout.activity_add_product_nfc);
        btn_nfc = (Button) findViewById(R.id.btn_nfc_toggle);
        btn_authorization = (Button) findViewById(R.id.btn_authorization);
        txt_heading = (TextView) findViewById(R.id.txt_heading);
        nfc_statement = (TextView) findViewById(R.id.nfc_statement);
        btn_authorization.setVisibility(View.VISIBLE);

        progressDialog = new CustomProgressDialog(AddProductNFCActivity.this);

        productService = new ProductService(this);

        productService.addAddProductObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // The add result is a map, and its product_id drives the detail request.
                newProduct = (Map<String, Object>) result;
                String productId = (String) newProduct.get("product_id");
                productService.getProductDetail(productId);
            }

            @Override
            public void fail(Object result) {

                // The failure result is expected as text; a null result makes contains throw, and
                // the catch below turns that into the network alert.
                String str_result = (String) result;

                try {
                    String msg;

                    // Known error keys in the response pick a specific message, and a numeric
                    // suffix is appended to the shown text; for example, a registered product
                    // shows its message followed by (3), and an unknown error falls back to the
                    // generic add message with (1).
                    if (str_result.contains(getString(R.string.err_key_nfc_uid))) {
                        msg = getString(R.string.err_txt_nfc) + " (6)";
                    } else if (str_result.contains(getString(R.string.err_key_nfc_enc_msg))) {
                        msg = getString(R.string.err_txt_nfc_enc_msg) + " (6)";
                    } else if (str_result.contains(getString(R.string.err_key_registered_product))) {
                        msg = getString(R.string.err_txt_registered_product) + " (3)";
                    } else {
                        msg = getString(R.string.err_txt_add_product) + " (1)";
                    }
                    Log.d("abcd123", msg);
                    // Opened for result with ALERT_REQUEST_CODE, so cancelling the alert also leaves
                    // this screen.
                    buildAlert4Result(msg, getString(R.string.back), "setListener");
                } catch (NullPointerException e) {
                    // Reached when the failure result is null, which is reported as a network
                    // problem.
                    buildAlert(getString(R.string.error_internet_access), getString(R.string.back), "listenerMenuNetwork");
                }
            }

            @Override
            public void complete() {
                super.complete();
            }
        });

        productService.addProductDetailObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // The detail result is passed on as the input for the image request.
                productService.getProductImage((String) result);
            }

            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
                buildAlert(getString(R.string.error_internet_access), getString(R.string.back), "listenerMenuNetwork");
            }
        });

        productService.addProductImageObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                diamondService.getProductDiamond((String) result);
            }

            @Override
            public void fail(Object result) {
                // The diamond request runs even when the image request fails, so a missing image
                // does not stop the add.
                diamondService.getProductDiamond((String) result);
            }
        });

        // Created after the image observer that uses it, which works because that callback runs
        // only later, once requests are under way.
        diamondService = new DiamondService(this);

        diamondService.addProductDiamondObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                Intent intent = new Intent();
                // The map is put into the intent as a Serializable so the caller can read the new
                // product back.
                intent.putExtra("product", (Serializable) newProduct);
                setResult(RESULT_OK, intent);
                progressDialog.dismiss();
                finish();
            }

            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
            }
        });

        // SINGLE_TOP delivers tag intents to this running instance through onNewIntent instead of
        // starting a new copy.
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // Any MIME type matches, so every NDEF tag is accepted; the tech list below also
            // catches MIFARE Ultralight tags.
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        intentFiltersArray = new IntentFilter[]{ndef,};
        techListsArray = new String[][]{new String[]{MifareUltralight.class.getName()}};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is fetched on each resume and is null on devices without NFC; foreground
        // dispatch may only be active while the activity is in front, so it is enabled here and
        // disabled in onPause.
        mAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        if (mAdapter != null)
            mAdapter.enableForegroundDispatch(AddProductNFCActivity.this, mPendingIntent, intentFiltersArray, techListsArray);
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With NFC on, the settings button is dimmed and disabled. With no NFC
                        // hardware, the button is hidden and the heading and statement switch to
                        // other texts. With NFC off, the button stays active so the user can open
                        // the settings.
                        if (mAdapter != null && mAdapter.isEnabled()) {
                            btn_nfc.setAlpha(0.5f);
                            btn_nfc.setClickable(false);
                        } else {
                            if (mAdapter == null) {
                                btn_nfc.setVisibility(View.GONE);
                                txt_heading.setText(getString(R.string.txt_read_nfc));
                                nfc_statement.setText(getString(R.string.txt_nfc_statement));
                            } else {
                                btn_nfc.setAlpha(1.0f);
                                btn_nfc.setClickable(true);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AlertMessageActivity.ALERT_REQUEST_CODE) {
            // Other result codes from the alert keep the user on this screen, ready to scan again.
            if (resultCode == RESULT_CANCELED) {
                onBackPressed();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The dialog stays up until a service callback or a read error dismisses it.
        progressDialog.show();
        intent.getAction();
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The tag's id becomes an upper-case hex string, which is sent to the server as the uid.
        String uid = bin2hex(tag.getId());
        // get returns null for tags without MIFARE Ultralight support; connect then throws a
        // NullPointerException, which is caught below.
        MifareUltralight mifare = MifareUltralight.get(tag);
        StringBuffer content = new StringBuffer();
        try {
            mifare.connect();
            // Each readPages call returns four 4-byte pages, so pages 4 to 15 give 48 bytes, which
            // are decoded as ASCII.
            for (int i = 0; i < 3; i++) {
                byte[] payload = mifare.readPages(4 + 4 * i);
                content.append(new String(payload, Charset.forName("US-ASCII")));
            }
            // The first four characters of the read text are dropped, and the rest is sent along
            // with the uid.
            String enc_msg = content.toString().substring(4);
            productService.addMyCollectionProductNFC(uid, enc_msg);
        } catch (IOException e) {
            Log.e("PSP", "IOException while writing MifareUltralight message...", e);
            progressDialog.dismiss();
        } catch (NullPointerException e) {
            Log.e("PSP", "NullPointerException encountered", e);
            progressDialog.dismiss();
        } finally {
            // The tag is closed whether or not the read succeeded, so its connection is always
            // released.
            if (mifare != null) {
                try {
                    mifare.close();
                } catch (IOException e) {
                    Log.e("PSP", "Error closing tag...", e);
                }
            }
        }
    }

    /**
     * Signum 1 keeps the value positive, and a width of two digits per byte restores leading
     * zeros; for example, {0x04, 0xA1} uses %04X and gives 04A1.
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    public void settingNFC(View view) {
        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
        startActivity(intent);
    }

    /**
     * Finishing hands this screen over to the authorization screen, so back does not return here.
     */
    public void authorization(View view){
        Intent launchAuthorization = new Intent(this,AuthorizationActivity.class);
        startActivity(launchAuthorization);
        finish();
    }

    @Override
    protected void onPause() {
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The result is set to cancelled before finish so the caller sees that no product was
        // added.
        setResult(RESULT_CANCELED);
        // With BACKTOMENU the task is cleared and the menu becomes its new root.
        if (status_BTM == BACKTOMENU) {
            Intent intent = new Intent(this, MenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        super.onBackPressed();
    }
}
