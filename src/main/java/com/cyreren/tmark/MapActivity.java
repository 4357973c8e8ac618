/*
 * Shows a product's shop details and a map of the shop's address. The shopInfo and productDesc
 * maps and the productId come from the launching intent. The shop description is picked twice,
 * once for the current locale, which is displayed, and once for Chinese, which feeds the Baidu
 * search. A background task checks whether Google Maps can be reached within 3 seconds. If it can,
 * the Google Maps query page is loaded; if not, the bundled Baidu page is loaded and a script
 * searches for the address.
 */
package com.cyreren.tmark;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapActivity extends AbstractFullscreenActivity {
    private Map<String, Object> shopInfo;
    private Map<String, Object> productDesc;

    private TextView tvProductName, tvShopLocation, tvPhoneNum, tvProductCode;
    private WebView wvMap;

    /**
     * Written on the background thread and read in onPageFinished; AsyncTask makes the value set
     * in doInBackground visible by the time onPostExecute loads the page.
     */
    private boolean runScript = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        tvProductName = (TextView) findViewById(R.id.product_name);
        tvShopLocation = (TextView) findViewById(R.id.shop_loca);
        tvPhoneNum = (TextView) findViewById(R.id.shop_phone_num);
        tvProductCode = (TextView) findViewById(R.id.product_code);
        wvMap = (WebView) findViewById(R.id.map);

        shopInfo = (Map<String, Object>) getIntent().getSerializableExtra("shopInfo");
        // shop_desc must hold a list of per-language maps; it is resolved twice from the same
        // list, once for display and once with Locale.CHINA for the Baidu search.
        final Map<String, String> shopDesc =
                (Map<String, String>) TMarkApplication.chooseLang(TMarkApplication.getLocale(), (List<Map<String, Object>>) shopInfo.get("shop_desc"));
        final Map<String, String> shopDescCN =
                (Map<String, String>) TMarkApplication.chooseLang(Locale.CHINA, (List<Map<String, Object>>) shopInfo.get("shop_desc"));
        productDesc = (Map<String, Object>) getIntent().getSerializableExtra("productDesc");

        tvProductName.setText(productDesc.get("name").toString().toUpperCase());
        tvShopLocation.setText(shopDesc.get("address"));
        tvPhoneNum.setText((String) shopInfo.get("phone"));
        // The first two characters of productId are dropped, so an id shorter than two characters
        // throws.
        tvProductCode.setText(getIntent().getStringExtra("productId").substring(2));

        WebSettings setting = wvMap.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setDomStorageEnabled(true);
        wvMap.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (runScript) {
                    // JSONObject.quote makes the address a quoted JavaScript string literal with
                    // quotes and backslashes escaped; a missing address becomes the text "null".
                    wvMap.evaluateJavascript("search(" + JSONObject.quote(String.valueOf(shopDescCN.get("address"))) + ");", null);
                }
            }
        });

        // Use Google Maps if it is reachable, otherwise fall back to the bundled Baidu map page
        new AsyncTask() {
            InputStream in = null;
            String str_url;

            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The request only probes whether the site can be reached; the stream is
                    // opened and closed without being read, and any IOException, including a
                    // timeout, chooses the fallback.
                    URL url = new URL("http://maps.google.com");
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    in = conn.getInputStream();
                    // Uri.encode percent-encodes the localized address so that it fits in the
                    // query parameter.
                    str_url = "https://maps.google.com/maps?q=" + Uri.encode(String.valueOf(shopDesc.get("address")));
                } catch (IOException e) {
                    str_url = "file:///android_asset/baidu_map.html";
                    runScript = true;
                } finally {
                    // The probe stream is always closed, and a failure to close it is ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // onPostExecute runs on the UI thread, which is where the WebView must be loaded.
                wvMap.loadUrl(str_url);
            }
        }.execute();
    }

}
