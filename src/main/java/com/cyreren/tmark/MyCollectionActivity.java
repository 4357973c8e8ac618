/*
 * Shows the user's product collection in a list and fills in each product's detail, image and
 * diamond data through chained service requests. onResume either fetches the collection from the
 * server, when a menu flag is stored in shared preferences, or shows the list already held or
 * stored in the database. loadProduct walks the sorted list. On the first pass, the observers
 * registered in onCreate call it again after each request ends, so the walk repeats until no
 * product needs data. Once a walk finishes, a stored flag makes later passes queue requests for
 * every product instead. Tapping a row opens product info or diamond history, depending on its
 * status.
 */
package com.cyreren.tmark;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyreren.tmark.service.DiamondService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.service.TimeCapsuleEventService;
import com.cyreren.tmark.widget.CustomProgressDialog;
import com.cyreren.tmark.widget.MyCollectionArrayAdapter;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The observers and loadProduct share values, selectedProduct and retryCountAPI, so a callback
 * acts on whichever product was set most recently.
 */
public class MyCollectionActivity extends AbstractFullscreenActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int ADD_PRODUCT = 1;
    private static final int INFO_PRODUCT = 2;
    private LinearLayout controlLayout;
    private FrameLayout frameControl;
    private ImageButton fControlTop;
    private ListView listView;
    /**
     * Product maps read with the keys product_id, status (held as a Double) and reg_date. The list
     * is null until the collection or the database list arrives, and loadProduct re-sorts it on
     * each pass.
     */
    private List<Map<String, Object>> values = null;
    /**
     * Product that the latest load step or row tap refers to; the detail and time capsule
     * callbacks read it when they run, not when their request was made.
     */
    private Map<String, Object> selectedProduct;
    /**
     * Row index of the last tapped product, used by the time capsule callback to mark list_items.
     */
    private int item_id;
    /**
     * Failure counts looked up by the product's index in values; loadProduct only requests data
     * for a product whose count is 0, so one failed image fetch keeps it out of later walks.
     */
    private int[] retryCountAPI = null;
    private ProductService productService;
    private DiamondService diamondService;
    private CustomProgressDialog progressDialog;
    private TimeCapsuleEventService timeCapsuleEventService;
    /**
     * Per-row marks, recreated whenever the adapter is set; -1 means the server returned no time
     * capsule events, and taps on that row are then ignored.
     */
    private int[] list_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        frameControl = (FrameLayout) findViewById(R.id.frame_control);

        controlLayout = (LinearLayout) findViewById(R.id.layout_control);
        controlLayout.setWeightSum(3.0f);

        ImageButton fControlAdd = (ImageButton) findViewById(R.id.fControl_add);
        fControlAdd.setVisibility(View.VISIBLE);

        // The back-to-top button starts dimmed and not clickable because a new list starts at the
        // top; the scroll listener switches it.
        fControlTop = (ImageButton) findViewById(R.id.fControl_top);
        fControlTop.setVisibility(View.VISIBLE);
        fControlTop.setScaleType(ImageView.ScaleType.FIT_END);
        fControlTop.setAlpha(0.5f);
        fControlTop.setClickable(false);

        productService = new ProductService(this);
        diamondService = new DiamondService(this);

        // First link of the first-pass chain: once detail arrives, a status 0 product goes on to
        // fetch its image, while any other status makes loadProduct walk the list again.
        productService.addProductDetailObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                int status = ((Double) selectedProduct.get("status")).intValue();
                if (status == 0) {
                    Log.d("VALUES", "loading image");
                    productService.getProductImage((String) result);
                } else {
                    Log.d("VALUES", "good load");
                    loadProduct();
                }
            }

            @Override
            public void fail(Object result) {
                // A failed detail request still tries the image, with the result passed on as the
                // id the image request takes.
                productService.getProductImage((String) result);
            }
        });

        // Image success moves on to the diamond request. Image failure bumps the product's retry
        // count, so the walk that follows skips it instead of asking again.
        productService.addProductImageObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                diamondService.getProductDiamond((String) result);
            }

            @Override
            public void fail(Object result) {
                Log.d("TIMEOUTERR", "Failed getting product image");
                retryCountAPI[values.indexOf(selectedProduct)]++;
                loadProduct();
            }
        });

        timeCapsuleEventService = new TimeCapsuleEventService(this);
        // Answers a tap on a product with a nonzero status. Returned events open
        // DiamondHistoryActivity for selectedProduct; a null result marks the tapped row with -1
        // so later taps on it do nothing.
        timeCapsuleEventService.addGetTimeCapsuleEventObserver(new HttpObservable.HttpObserver() {

            @Override
            public void success(Object result) {
                if (result != null) {

                    Intent intent = new Intent(MyCollectionActivity.this, DiamondHistoryActivity.class);

                    intent.putExtra("productId", (String) selectedProduct.get("product_id"));
                    intent.putExtra("productStatus", ((Double) selectedProduct.get("status")).intValue());
                    startActivity(intent);
                } else {
                    list_items[item_id] = -1;
                }
            }

            @Override
            public void fail(Object result) {
                // On failure, events stored in the database are used instead, and the history
                // opens only when that lookup returns a list.
                List<Map<String,Object>> product = timeCapsuleEventService.getTimeCapsuleEventsDb(selectedProduct.get("product_id").toString());
                if (product != null){
                    Intent intent = new Intent(MyCollectionActivity.this, DiamondHistoryActivity.class);

                    intent.putExtra("productId", (String) selectedProduct.get("product_id"));
                    intent.putExtra("productStatus", ((Double) selectedProduct.get("status")).intValue());
                    startActivity(intent);
                }
            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });

        // Last link of the first-pass chain: whatever the diamond request returns, loadProduct
        // walks the list again; failure also closes the dialog.
        diamondService.addProductDiamondObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                Log.d("VALUES", "load4");
                loadProduct();
            }

            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
                loadProduct();
            }
        });

        productService.addGetMyCollectionObserver(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // The collection response replaces the whole list, and a zeroed retry array of the
                // same size is built before the walk starts.
                values = (List) result;

                try {
                    // A null result gives an empty retry array; values stays null and loadProduct
                    // then swaps in an empty list.
                    retryCountAPI = new int[values.size()];
                }catch (NullPointerException e){
                    e.printStackTrace();
                    retryCountAPI = new int[0];
                }

                Log.d("TIMEOUTERR", "Getting mycollection");
                loadProduct();
            }

            @Override
            public void fail(Object result) {
                // The database fallback gets fresh retry counters, sized as the collection request
                // would size them.
                values = productService.getMyCollectionProductsFromDB();
                retryCountAPI = new int[values == null ? 0 : values.size()];
                loadProduct();
                progressDialog.dismiss();
            }

        });

        productService.addRemoveProductObservable(new HttpObservable.HttpObserver() {
            @Override
            public void success(Object result) {
                // Entries whose product_id equals the removed id are dropped through the iterator,
                // which avoids a ConcurrentModificationException, and the list is then rebuilt.
                for (Iterator<Map<String, Object>> item = values.iterator(); item.hasNext(); ) {
                    if (item.next().get("product_id").equals(result))
                        item.remove();
                }

                Log.d("VALUES", "load1");
                loadProduct();
            }

            @Override
            public void fail(Object result) {
                Log.d("TIMEOUTERR", "Something went wrong");
            }

            @Override
            public void complete() {
                super.complete();
                progressDialog.dismiss();
            }
        });

        // Starting dialog; onResume and row taps replace it with new instances, and the callbacks
        // reach whichever one is assigned at the time.
        progressDialog = new CustomProgressDialog(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Dims and disables the back-to-top button while the list is at the top, and
                // enables it once the list is scrolled.
                if (listIsAtTop()) {
                    fControlTop.setAlpha(0.5f);
                    fControlTop.setClickable(false);
                } else {
                    fControlTop.setAlpha(1.0f);
                    fControlTop.setClickable(true);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long lng) {
                Map<String, Object> product = (Map<String, Object>) adapter.getItemAtPosition(i);
                // Status 0 products open the info screen for a result. Any other status first asks
                // for time capsule events, unless this row was already marked -1.
                if (((Double) product.get("status")).intValue() == 0) {

                    Intent intent = new Intent(MyCollectionActivity.this, ProductInfoActivity.class);
                    intent.putExtra("product", (Serializable) product);
                    intent.putExtra("type", getString(R.string.id_my_collection));
                    MyCollectionActivity.this.startActivityForResult(intent, INFO_PRODUCT);
                } else {
                    if (list_items[i] != -1) {

                        // This dialog is created but not shown; the time capsule complete callback
                        // dismisses it.
                        progressDialog = new CustomProgressDialog(MyCollectionActivity.this);
                        selectedProduct = product;
                        timeCapsuleEventService.getTimeCapsuleEvents((String) product.get("product_id"));
                        item_id = i;
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any dialog left from before the screen was left, such as the one made for a row
        // tap.
        if (progressDialog != null)
            progressDialog.dismiss();
        Log.d("TEST12345", "On resume");
        // Orders by status ascending, then by reg_date newest first. For example, status 0 comes
        // before status 1, and within one status the more recently registered product comes first.
        // Any parse or cast failure leaves the pair equal.
        final Comparator mapComparator = new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                int i = 0;
                try {
                    Date date1 = TMarkApplication.df.parse((String) m1.get("reg_date"));
                    Integer status1 = ((Double) m1.get("status")).intValue();
                    Date date2 = TMarkApplication.df.parse((String) m2.get("reg_date"));
                    Integer status2 = ((Double) m2.get("status")).intValue();
                    if (status1 != status2) {
                        i = status1.compareTo(status2);
                    } else {
                        i = date2.compareTo(date1);
                    }
                } catch (Exception err) {
                    Log.d("TEST12345", "Error occurred loading product");
                }
                return i;
            }
        };
        SharedPreferences sharedPref = getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The mycollection-loadfrommenu key is used once: its presence starts a server fetch and
        // it is removed at once, so a later resume uses the list already held.
        if (sharedPref.contains("mycollection-loadfrommenu")) {
            progressDialog = new CustomProgressDialog(this);
            progressDialog.show();
            productService.getMyCollectionProducts();
            editor.remove("mycollection-loadfrommenu");
            editor.commit();

        } else {
            // A screen recreated without the flag shows the collection stored in the database.
            if (values == null)
                values = productService.getMyCollectionProductsFromDB();
            // No stored products gives an empty list, so sorting and the adapter still work.
            if (values == null)
                values = new LinkedList<>();
            Collections.sort(values, mapComparator);
            listView.setAdapter(new MyCollectionArrayAdapter(MyCollectionActivity.this, values));
            // With no products and a connection, the add screen opens with back routed to the
            // menu; without a connection an alert appears instead.
            if (listView.getCount() <= 0) {
                if (TMarkApplication.checkInternet()) {
                    frameControl.setVisibility(View.INVISIBLE);
                    addProductBackHijack();
                } else {
                    buildAlert(getString(R.string.error_internet_access), null, "listenerMenuNetwork");
                }
            }else{
                // Recreating list_items on each rebinding clears any -1 marks.
                list_items = new int[listView.getCount()];
                frameControl.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_PRODUCT:
                if (resultCode == RESULT_OK) {
                    // After a product is added, the list is reread from the database and the new
                    // product's info screen opens. Unless the menu flag is set, the resume that
                    // follows sorts and rebinds this list because values is no longer null.
                    values = productService.getMyCollectionProductsFromDB();

                    Intent intent = new Intent(MyCollectionActivity.this, ProductInfoActivity.class);
                    intent.putExtra("product", data.getSerializableExtra("product"));
                    intent.putExtra("type", getString(R.string.id_my_collection));
                    MyCollectionActivity.this.startActivityForResult(intent, INFO_PRODUCT);
                }
                break;
            case INFO_PRODUCT:
                // Only a deleted product reloads the list from the database.
                if (resultCode == ProductInfoActivity.RESULT_DELETED) {
                    values = productService.getMyCollectionProductsFromDB();
                    Log.d("VALUES", "load6");
                    loadProduct();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the result returns under ADD_PRODUCT.
     */
    public void addProduct(View view) {

        Intent intent = new Intent(MyCollectionActivity.this, AddProductNFCActivity.class);

        startActivityForResult(intent, ADD_PRODUCT);
    }

    public void addProductBackHijack() {
        Intent intent = new Intent(MyCollectionActivity.this, AddProductNFCActivity.class);
        // Same screen as addProduct, but back from it leads to the menu.
        intent.putExtra("status", AddProductNFCActivity.BACKTOMENU);
        startActivityForResult(intent, ADD_PRODUCT);
    }

    /**
     * Walks values in sorted order. Before mycollection-loaded is stored, it stops at the first
     * product missing detail or image, starts that one request and returns; products already
     * complete are skipped with continue. After the flag is stored, each product with a zero retry
     * count gets its own services and a queued detail request, and the walk runs to the end.
     * Reaching the end binds the adapter and stores the flag.
     */
    private void loadProduct() {
        // Keep the screen on while products are loading
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A null list becomes empty, so the walk does nothing and the empty-list handling below
        // runs.
        if (values == null) {
            Log.d("VALUES", "My jewellery box empty, generating new list");
            values = new LinkedList<>();
        } else {
            // Same ordering as in onResume: status ascending, then the most recent reg_date first.
            final Comparator mapComparator = new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                    int i = 0;
                    try {

                        Date date1 = TMarkApplication.df.parse((String) m1.get("reg_date"));
                        Integer status1 = ((Double) m1.get("status")).intValue();
                        Date date2 = TMarkApplication.df.parse((String) m2.get("reg_date"));
                        Integer status2 = ((Double) m2.get("status")).intValue();
                        if (status1 != status2) {
                            i = status1.compareTo(status2);
                        } else {
                            i = date2.compareTo(date1);
                        }
                    } catch (Exception err) {

                    }
                    return i;
                }
            };

            Collections.sort(values, mapComparator);
        }

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("com.cyreren.tmark.service.MyCollectionLoad", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // displayLoadMessage is never changed, so the percentage text and the flag write at the
        // end run on every pass.
        boolean displayLoadMessage = true;
        // The counts are only filled once mycollection-loaded exists. transferredCount starts at 1
        // and adds one per nonzero status; productsToLoad counts status 0. For example, five
        // products with three at status 0 give transferredCount 3 and productsToLoad 3.
        int transferredCount = 1;
        int productsToLoad = 0;
        int loadedProducts = 0;
        if (sharedPref.contains("mycollection-loaded")) {

           for(Map<String,Object> m:values){
               int status = ((Double) m.get("status")).intValue();
               if (status != 0) {
                   transferredCount++;
               }
               if (status == 0){
                   productsToLoad ++;
               }
           }
        }

        for (Map<String, Object> m : values) {

            float b = 0;
                // Progress is the 1-based position over the size: the second of four products
                // shows (1+1)/4 = 50%.
                if (displayLoadMessage) {
                    progressDialog.ShowLoadingText();
                    b = ((float) values.indexOf(m) + 1) / values.size();
                    String loadingMessage = ((int) (b * 100)) + "%";
                    progressDialog.UpdateLoadingText(loadingMessage);
                }
            selectedProduct = m;
            boolean shouldLoad = true;
            int status = ((Double) selectedProduct.get("status")).intValue();
            if (sharedPref.contains("mycollection-loaded")) {
                shouldLoad = false;
            }

            String productId = (String) selectedProduct.get("product_id");
            // The stored copy shows what is still missing: null means no detail yet, and a null
            // product_images means no image yet.
            Map<String, Object> product = productService.getProductFromDB(productId);
            if (!shouldLoad) {
                try {
                    // A nonzero retry count skips the product. Separate ProductService and
                    // DiamondService instances keep the observers added here apart from those
                    // registered in onCreate, so their callbacks do not restart the walk.
                    if (retryCountAPI[values.indexOf(selectedProduct)] == 0) {
                        // Built on the current thread's looper; runnables posted to it run after
                        // this pass hands control back.
                        Handler handler = new Handler();
                        final ProductService ps = new ProductService(MyCollectionActivity.this);
                        final DiamondService ds = new DiamondService(MyCollectionActivity.this);
                        Runnable r;
                        final int index = values.indexOf(m);
                        Log.d("TEST12345", "Loading: " + index);
                        final int finalstatus = status;
                        // loadedProducts counts the status 0 products queued so far in this pass.
                        if (status == 0) {
                            loadedProducts++;
                        }
                        // Detail success queues the diamond request only for status 0; detail
                        // failure requests it regardless. Both show progress as the 0-based index
                        // over the size, so index 1 of 4 gives 25%.
                        ps.addProductDetailObserver(new HttpObservable.HttpObserver() {
                            @Override
                            public void success(Object result) {
                                Runnable rr = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.ShowLoadingText();
                                        float b = ((float) index) / values.size();
                                        String loadingMessage = ((int)(b*100)) + "%";
                                        progressDialog.UpdateLoadingText(loadingMessage);
                                        if (finalstatus == 0)
                                            ds.getProductDiamond(productId);

                                    }
                                };
                                Handler handler = new Handler();
                                handler.post(rr);
                            }

                            @Override

                            public void fail(Object result) {
                                float b = ((float) index) / values.size();
                                progressDialog.ShowLoadingText();
                                String loadingMessage = ((int)(b*100)) + "%";
                                progressDialog.UpdateLoadingText(loadingMessage);
                                ds.getProductDiamond(productId);
                            }
                        });
                        // Closes the dialog early when most products have a nonzero status. With
                        // five products, transferredCount must reach 4, which needs three nonzero
                        // statuses.
                        if (transferredCount >= values.size() - 1 && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (product != null) {
                            // With no stored image, diamond success queues the image request, so
                            // this product's chain runs detail, diamond, then image.
                            if (product.get("product_images") == null) {
                                ds.addProductDiamondObserver(new HttpObservable.HttpObserver() {
                                    @Override
                                    public void success(Object result) {

                                        Runnable rr = new Runnable() {
                                            @Override
                                            public void run() {
                                                ps.getProductImage(productId);
                                            }
                                        };
                                        Handler handler = new Handler();
                                        handler.post(rr);

                                    }

                                    @Override
                                    public void fail(Object result) {


                                    }
                                });
                                // Only products queued once loadedProducts reaches productsToLoad
                                // attach an image observer, and it closes the dialog when their
                                // image request ends.
                                if (loadedProducts >= productsToLoad) {
                                    ps.addProductImageObserver(new HttpObservable.HttpObserver() {
                                        @Override
                                        public void success(Object result) {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                        }

                                        @Override
                                        public void fail(Object result) {
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    });
                                }
                            } else {


                                Log.d("TEST12345", values.indexOf(m) + "/" + (values.size() - transferredCount));
                                // With images stored, the dialog closes when the diamond request
                                // ends for the product at index size - transferredCount. With five
                                // products and transferredCount 3, that is index 2, the last
                                // status 0 product when those sort first.
                                if (values.indexOf(m) == values.size() - (transferredCount)) {

                                    Log.d("TEST12345", "adding close loading");
                                    ds.addProductDiamondObserver(new HttpObservable.HttpObserver() {
                                        @Override
                                        public void success(Object result) {

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }

                                        @Override
                                        public void fail(Object result) {

                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();
                                        }
                                    });


                                }
                            }
                        } else {
                            // With no stored copy, reaching the last index closes the dialog at
                            // once.
                            if (values.indexOf(m) >= values.size() - 1) {

                                Log.d("prog", "Closing loading dialog");
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                            }
                        }

                        // The detail request is posted rather than called, so it starts after this
                        // pass ends, once the observers above are attached.
                        r = new Runnable() {
                            @Override
                            public void run() {

                                ps.getProductDetail(productId);
                                Log.d("TEST12345", "Reloading product detail: " + productId);
                            }
                        };
                        handler.post(r);
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException npe) {
                    // retryCountAPI is still null, or shorter than the list, when values came from
                    // the database rather than the collection request. It is rebuilt at the
                    // current size and the walk restarts from the first product, which finishes it.
                    retryCountAPI = new int[values.size()];
                    loadProduct();
                    return;
                }
            } else {
                // First-pass branch, one request per call; without a connection the product is
                // skipped after an alert.
                if (product == null) {

                    if (!TMarkApplication.checkInternet()) {
                        buildAlert(getString(R.string.error_internet_access), null, "listenerMenuNetwork");
                        continue;
                    } else {
                        Log.d("VALUES", "Getting product detail of: " + productId);

                        productService.getProductDetail(productId);
                    }
                } else {
                    // The image is fetched only for a status 0 product that is still without one
                    // and has a zero retry count; anything else counts as done.
                    if (product.get("product_images") == null && retryCountAPI[values.indexOf(selectedProduct)] == 0 && status == 0) {
                        if (!TMarkApplication.checkInternet()) {
                            buildAlert(getString(R.string.error_internet_access), null, "listenerMenuNetwork");
                            continue;
                        } else {

                            Log.d("VALUES", "Downloading image from db " + productId);
                            productService.getProductImage(productId);
                        }
                    } else {

                        continue;
                    }
                }
                // The rest of the list is loaded when the request's observer calls back
                return;
            }

        }
        // Reached only when no request was started on the first pass, or on every later pass; the
        // binding matches onResume.
        listView.setAdapter(new MyCollectionArrayAdapter(MyCollectionActivity.this, values));
        if (listView.getCount() <= 0) {
            if (TMarkApplication.checkInternet()) {
                frameControl.setVisibility(View.INVISIBLE);
                addProductBackHijack();
            } else {
                buildAlert(getString(R.string.error_internet_access), null, "listenerMenuNetwork");
            }
        }else{
            list_items = new int[listView.getCount()];
            frameControl.setVisibility(View.VISIBLE);

        }

        // On the first pass the dialog closes here; later passes leave it to the per-item
        // observers and the checks above.
        if (!sharedPref.contains("mycollection-loaded")) {
            progressDialog.dismiss();
            Log.d("Dialogdismissed", "dialog dismissed");
        }

        // Storing the flag switches later calls to the queued per-item mode; the loading text ends
        // at 100% and is then hidden.
        if (displayLoadMessage) {
            editor.remove("mycollection-loaded");
            editor.putBoolean("mycollection-loaded", true);
            editor.commit();
            progressDialog.UpdateLoadingText("100%");
            progressDialog.HideLoadingText();
        }

        // The screen may sleep again only when a walk reaches this point; an early return leaves
        // the keep-on flag set until a later call finishes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("VALUES", "Finished Loading");
    }

    /**
     * Takes a View so it can serve as a click handler, and scrolls the list smoothly to its first
     * row.
     */
    public void backToTop(View view) {
        listView.smoothScrollToPosition(0);
    }

    /**
     * True for an empty list, or when row 0 is the first visible row and its top edge sits at the
     * list's top; a partly scrolled row 0 does not count as at the top.
     */
    private boolean listIsAtTop() {
        return listView.getChildCount() == 0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onBackPressed() {
        // Ends this activity, then runs the default back handling.
        finish();
        super.onBackPressed();
    }
}
