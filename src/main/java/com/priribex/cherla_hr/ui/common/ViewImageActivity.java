package com.priribex.cherla_hr.ui.common;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.priribex.cherla_hr.R;
import com.squareup.picasso.Picasso;

/**
 * Shows one photo full screen. The extra {@code param_image_url} is either a server image URL,
 * loaded with Picasso, or a local {@code file://} / {@code content://} URI of a captured photo.
 */
public class ViewImageActivity extends AppCompatActivity {

    private static final String TAG = ViewImageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        String imageUrl = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            imageUrl = bundle.getString(getString(R.string.param_image_url));

        // Without an image the screen stays black; there is nothing else to show.
        if (imageUrl == null || imageUrl.trim().isEmpty())
            return;

        ImageView ivPhoto = findViewById(R.id.iv_photo);
        Uri uri = Uri.parse(imageUrl.trim());
        String scheme = uri.getScheme();

        // Local photos are read directly; anything else is treated as a server URL.
        if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme))
            ivPhoto.setImageURI(uri);
        else
            Picasso.get().load(imageUrl.trim()).into(ivPhoto);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
