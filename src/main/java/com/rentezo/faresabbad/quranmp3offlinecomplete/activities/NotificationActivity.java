/*
 * Displays a pushed message as a screen with a photo, title, body and an action button that opens
 * a link. Its extras carry KEY_MAP, a JSON object of strings that getMap turns into a map; the
 * link, button text and photo URL always come from that map. With KEY_TYPE set to TYPE_BACKGROUND,
 * as SplashActivity sends, title and body also come from the map; any other bundle reads them from
 * the top-level extras. Without extras the views stay as the layout defines them.
 */
package com.rentezo.faresabbad.quranmp3offlinecomplete.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.rentezo.faresabbad.quranmp3offlinecomplete.OtherUtils;
import com.rentezo.faresabbad.quranmp3offlinecomplete.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NotificationActivity extends AppCompatActivity {
    private static final String TAG = "NotificationActivity";

    ImageView ivPhoto;
    TextView tvTitle, tvBody;
    Button btnAction;
    /**
     * Holds the link opened by the action button; either branch replaces it from the map, and it
     * becomes null if the map lacks KEY_VISIT_LINK.
     */
    String actionLink = "";

    void getRefs() {
        ivPhoto = findViewById(R.id.iv_photo);
        tvTitle = findViewById(R.id.tv_title);
        tvBody = findViewById(R.id.tv_body);
        btnAction = findViewById(R.id.btn_action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        getRefs();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null && extras.getInt(OtherUtils.KEY_TYPE) == OtherUtils.TYPE_BACKGROUND) {
            Log.d(TAG, "onCreate: FROM BACKGROUND");
            // KEY_MAP must be present: Gson returns null for a null string, and data.get would
            // then throw.
            Map<String, String> data = getMap(extras.getString(OtherUtils.KEY_MAP));
            actionLink = data.get(OtherUtils.KEY_VISIT_LINK);

            String buttonText = data.get(OtherUtils.KEY_BUTTON_TEXT);
            btnAction.setText(buttonText);

            String photoLink = data.get(OtherUtils.KEY_PHOTO_LINK);
            Glide.with(this)
                    .load(photoLink)
                    .into(ivPhoto);


            // Opens actionLink with ACTION_VIEW; if parsing or launching throws, for example when
            // no app handles the link or the link is null, a toast and a dialog pointing to an app
            // update appear instead.
            btnAction.setOnClickListener(v -> {
                Intent t = new Intent(Intent.ACTION_VIEW);
                try {
                    t.setData(Uri.parse(actionLink));
                    startActivity(t);
                } catch (Exception e) {
                    Toast.makeText(this, "can't find an activity to handle this action", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Please do this instead")
                            .setMessage("Go to Playstore and update " + getString(R.string.app_name));

                    builder.create().show();

                }
            });

            String title = data.get(OtherUtils.KEY_TITLE);
            tvTitle.setText(title);

            String body = data.get(OtherUtils.KEY_BODY);
            tvBody.setText(body);

            Log.d(TAG, "onCreate: PHOTO_LINK" + photoLink);
        } else if (extras != null) {
            Log.d(TAG, "onCreate: FROM FOREGROUND");
            Map<String, String> data = getMap(extras.getString(OtherUtils.KEY_MAP));
            actionLink = data.get(OtherUtils.KEY_VISIT_LINK);

            String buttonText = data.get(OtherUtils.KEY_BUTTON_TEXT);
            btnAction.setText(buttonText);

            String photoLink = data.get(OtherUtils.KEY_PHOTO_LINK);
            Glide.with(this)
                    .load(photoLink)
                    .into(ivPhoto);

            btnAction.setOnClickListener(v -> {
                Intent t;
                t = new Intent(Intent.ACTION_VIEW);
                try {
                    t.setData(Uri.parse(actionLink));
                    startActivity(t);
                } catch (Exception e) {
                    Toast.makeText(this, "can't find an activity to handle this action", Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Please do this instead")
                            .setMessage("Go to Playstore and update " + getString(R.string.app_name));

                    builder.create().show();

                }
            });

            // Unlike the background branch, title and body come from the top-level extras, not
            // from the map.
            String title = extras.getString(OtherUtils.KEY_TITLE);
            tvTitle.setText(title);

            String body = extras.getString(OtherUtils.KEY_BODY);
            tvBody.setText(body);

            Log.d(TAG, "onCreate: PHOTO_LINK" + photoLink);
        }


    }


    // Parses a JSON object of string values into a map
    private Map<String, String> getMap(String jsonString) {
        // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type at run
        // time, which Gson needs to build a map of strings; malformed JSON makes fromJson throw.
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        return new Gson().fromJson(jsonString, type);
    }


}
