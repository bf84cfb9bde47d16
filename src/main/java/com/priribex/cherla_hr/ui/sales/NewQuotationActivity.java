/*
 * Collects product, product type, model, price and quantity for one quotation line from five text
 * fields and rejects the form if any is blank. It then posts them with the action "req_price" to
 * the shared web endpoint, together with the employee id and the client id received in the
 * launching intent. When the server's error flag is false, it opens QuotationDetailActivity with
 * the same client details it was given and closes itself. validateAndSend stores the trimmed
 * inputs in fields that the request's getParams reads later, and onStop cancels requests carrying
 * TAG.
 */
package com.priribex.cherla_hr.ui.sales;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.cherla_hr.R;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.ApplicationRequest;
import com.priribex.cherla_hr.utils.ErrorSnackBar;
import com.priribex.cherla_hr.utils.NetworkUtils;
import com.priribex.cherla_hr.utils.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewQuotationActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = NewQuotationActivity.class.getSimpleName();

  private String name;
  private String phone;
  private String email;
  private String address;
  /**
   * Client id taken from the launching intent; it stays 0 when no extras are passed, as when
   * QuotationActivity's menu starts this screen, and it is then sent as cid "0".
   */
  int id;

    private Spinner sprProduct;
    private ArrayAdapter<Product> productAdapter;
    private ArrayList<Product> allProductList;
    private ArrayList<Product> typeProducts;
    private TextView tvPixel;
    private RadioButton rbHD;
    private TextView tvModel;
    private EditText etproduct;
    private EditText etPrice;
    private double price;
    private EditText etproducttype;
    private EditText etquanity;
    private EditText etmodel;
    private int quantity;
    private String priceText;
    private String productText;
    private String productTypeText;
    private String quantityText;
    private String modelText;
    private Button btnNext;
    private EditText etQuantity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_quotation);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the "id" key is absent; the string extras below become
            // null in that case.
            id = extras.getInt("id");

            name = extras.getString(getString(R.string.param_name));
            phone = extras.getString(getString(R.string.param_phone));
            email = extras.getString(getString(R.string.param_email));
            address = extras.getString(getString(R.string.param_address));
        }



        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
          // Must run after setContentView, because findViewById only finds views in the layout
          // that is already inflated.
          initializeView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id holds the menu item id and hides the client id field inside this method.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void initializeView() {
        etproduct=findViewById(R.id.et_product);
        etPrice=findViewById(R.id.et_price);
        etproducttype=findViewById(R.id.et_prodycttype);
        etquanity=findViewById(R.id.et_quantity);
        etmodel=findViewById(R.id.et_model);


        btnNext=findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Volley does not deliver callbacks for cancelled requests, so no toast or activity start
        // happens after this screen has stopped.
        ApplicationRequest.getInstance(this).cancelPendingRequests(TAG);
    }

    @Override
    public void onClick(View v) {
        validateAndSend();
    }

    /**
     * Checks the fields in a fixed order: price, product, type, quantity, model. Only the first
     * blank one gets a toast, and nothing is sent until all five are filled. Price and quantity
     * are sent as the typed text and are not parsed as numbers here.
     */
    public void validateAndSend()
    {
        // trim makes a whitespace-only entry count as empty. The values are kept in fields because
        // getParams reads them only when Volley builds the request body.
        priceText= etPrice.getText().toString().trim();
        productTypeText=etproducttype.getText().toString().trim();
        productText=etproduct.getText().toString().trim();
        quantityText=etquanity.getText().toString().trim();
        modelText=etmodel.getText().toString().trim();


        if (priceText.isEmpty())
        {
            ToastMessage.onToast(this,"Please Enter Price",ToastMessage.ERROR);
        }
        else if (productText.isEmpty())
        {
            ToastMessage.onToast(this,"Plkease Emter Product",ToastMessage.ERROR);
        }
        else if (productTypeText.isEmpty())
        {
            ToastMessage.onToast(this,"Plkease Emter Product Type",ToastMessage.ERROR);
        }
        else if (quantityText.isEmpty())
        {
            ToastMessage.onToast(this,"Plkease Emter Quaninty",ToastMessage.ERROR);
        }
        else if (modelText.isEmpty())
        {
            ToastMessage.onToast(this,"Plkease Emter Model",ToastMessage.ERROR);
        }


        else
        {
            senddata();
        }

    }

    public void senddata()
    {
        if (!NetworkUtils.isConnected(this)) {
            // When offline, a snackbar is anchored to the model field and no request is queued.
            ErrorSnackBar.onInternetConnection(this, etmodel);
            return;
        }

        // Every request in these screens goes to the same web_url; the post_request parameter
        // selects the server action.
        String url = getString(R.string.web_url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws if the flag key is missing or not a boolean, which
                            // leads to the "Server Error" toast in the catch block.
                            boolean error = jsonObject.getBoolean(getString(R.string.post_error));
                          if (!error){
                              Intent intent =new Intent(NewQuotationActivity.this,QuotationDetailActivity.class);



                              intent.putExtra(getString(R.string.param_name),name);
                              intent.putExtra(getString(R.string.param_email),email);
                              intent.putExtra(getString(R.string.param_phone),phone);
                              intent.putExtra(getString(R.string.param_address),address);
                              // The client id goes on under the key "id", the same key
                              // QuotationActivity uses when it opens the detail screen.
                              intent.putExtra("id",id);


                              startActivity(intent);

                              // Closing the form means Back from the detail screen skips it and
                              // returns to the screen that opened the form.
                              finish();
                          }
                          else {
                              ToastMessage.onToast(NewQuotationActivity.this,"Invailed Deatails",ToastMessage.ERROR);
                          }

                        } catch (JSONException e) {

                            e.printStackTrace();
                            ToastMessage.onToast(NewQuotationActivity.this, "Server Error", ToastMessage.ERROR);


                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached when Volley gives up, for example after the 30-second timeout and its
                // retries, or on an HTTP error status.
                ToastMessage.onToast(NewQuotationActivity.this,"Something went wroung",ToastMessage.ERROR);

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the body, so it uses whatever validateAndSend
                // last stored.
                Map<String, String> map = new HashMap<>();


                map.put(getString(R.string.post_request), "req_price");
                map.put("ptype",productTypeText);
                map.put("product",productText);
                map.put("model",modelText);
                map.put("price",priceText);
                map.put("qty",quantityText);
                map.put("empid", AccountUtils.getEmployeeId(NewQuotationActivity.this));
                // Sent as decimal text, so a client id of 42 becomes "42", and a missing id
                // becomes "0".
                map.put("cid",String.valueOf(id));


                return map;
            }
        };

        // Each attempt waits up to 30 seconds; Volley's default retry count and backoff multiplier
        // apply on timeouts.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        // The tag is what lets onStop find and cancel this request.
        stringRequest.setTag(TAG);
        stringRequest.setRetryPolicy(retryPolicy);

        ApplicationRequest.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Plain holder for a product's name, pixel, model and type. toString returns the name, which
     * is what an ArrayAdapter of Product shows as item text.
     */
    private class Product {
        private String name;
        private String pixel;
        private String model;
        private String type;

        String getName() {
            return name;
        }

        void setName(String name) {
            this.name = name;
        }

        String getPixel() {
            return pixel;
        }

        void setPixel(String pixel) {
            this.pixel = pixel;
        }

        String getModel() {
            return model;
        }

        void setModel(String model) {
            this.model = model;
        }

        String getType() {
            return type;
        }

        void setType(String type) {
            this.type = type;
        }

        @NonNull
        @Override
        public String toString() {
            return name;
        }
    }
}
