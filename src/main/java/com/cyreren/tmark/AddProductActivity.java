/*
 * Deprecated screen for adding a product by typing its code, whose requests run as a chain of
 * observer callbacks. Each success passes its String result to the next request: add product,
 * product detail, product image, then diamond data. The last success returns RESULT_OK and closes
 * the screen. Every failure dismisses the shared progress dialog, and an add failure also opens an
 * alert that shows the typed code.
 */
package com.cyreren.tmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyreren.tmark.service.DiamondService;
import com.cyreren.tmark.service.HttpObservable;
import com.cyreren.tmark.service.ProductService;
import com.cyreren.tmark.widget.CustomProgressDialog;

@Deprecated
public class AddProductActivity extends AbstractFullscreenActivity {
    private TextView scan_content, scan_format;
    private Button scan_btn;
    private EditText product_Code;
    private CustomProgressDialog progressDialog;
    private ProductService productService;
    private DiamondService diamondService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        init_view();

        // The dialog is shown by addNewProduct and dismissed by whichever callback ends the chain.
        progressDialog = new CustomProgressDialog(AddProductActivity.this);
        AddProductActivity.this.productService = new ProductService(this);
        AddProductActivity.this.diamondService = new DiamondService(this);

        productService.addAddProductObserver(new HttpObservable.HttpObserver(){
            @Override
            public void success(Object result) {
                // The add call's result is passed on as the product id for the detail request.
                productService.getProductDetail((String)result);
            }
            @Override
            public void fail(Object result) {
                // The alert shows the code the user typed as its message.
                Intent messageBox = new Intent(getApplicationContext(), AlertMessageActivity.class);
                messageBox.putExtra("msg", product_Code.getText().toString());
                progressDialog.dismiss();
                startActivity(messageBox);
            }
        });

        productService.addProductDetailObserver(new HttpObservable.HttpObserver(){
            @Override
            public void success(Object result) {
                productService.getProductImage((String)result);
            }
            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
            }
        });

        productService.addProductImageObserver(new HttpObservable.HttpObserver(){
            @Override
            public void success(Object result) {
                diamondService.getProductDiamond((String)result);
            }
            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
            }
        });

        diamondService.addProductDiamondObserver(new HttpObservable.HttpObserver(){
            @Override
            public void success(Object result) {
                // RESULT_OK tells the caller that a product was added; the dialog is dismissed
                // before finish so it is not left attached to a closing window.
                setResult(RESULT_OK);
                progressDialog.dismiss();
                finish();
            }
            @Override
            public void fail(Object result) {
                progressDialog.dismiss();
            }
        });
    }

    private void init_view() {
        scan_content = (TextView) findViewById(R.id.scan_content);
        scan_format = (TextView) findViewById(R.id.scan_format);
        scan_btn = (Button) findViewById(R.id.scan_btn);
        product_Code = (EditText) findViewById(R.id.add_product_code);
    }

    public void addNewProduct(View view) {
        String product_id = this.product_Code.getText().toString();
        // The keyboard is hidden using the window token of the tapped view.
        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);

        // A non-empty code shows the progress dialog; an empty code opens the alert screen with
        // the field's text as its message.
        if(!"".equals(product_id)){
            progressDialog.show();
        }else{
            Intent messageBox = new Intent(getApplicationContext(), AlertMessageActivity.class);
            Log.d("Value",this.product_Code.getText().toString());
            messageBox.putExtra("msg", product_Code.getText().toString());
            startActivity(messageBox);
        }
    }

    @Override
    public void back(View view) {
        // RESULT_CANCELED lets the caller tell a back press apart from a successful add.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }
}
