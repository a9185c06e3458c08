package com.norsavio.aerovisionrentacar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.Map;

/**
 * Details of the branch tapped in LocationResultActivity, numbered like its row and map marker.
 */
public class LocationSelectActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);
        Toolbar toolbar = findViewById(R.id.toolbar);

        CommonFunctions.showTopProviderLogo(this);

        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The Hashtable put by LocationResultActivity arrives as a HashMap.
        int position = getIntent().getIntExtra("selectedLocPosition", 0);
        Map<String, String> locInfo = (Map<String, String>) getIntent().getSerializableExtra("selectedLocInfo");

        ((TextView) findViewById(R.id.txtName)).setText((position + 1) + ". " + locInfo.get("name") + " - (" + locInfo.get("supplier") + ")");
        ((TextView) findViewById(R.id.txtCode)).setText(getString(R.string.location_code) + ": " + locInfo.get("code"));
        ((TextView) findViewById(R.id.txtAddress1)).setText(locInfo.get("address"));
        ((TextView) findViewById(R.id.txtAddress2)).setText(locInfo.get("state") + ", " + locInfo.get("country"));
        ((TextView) findViewById(R.id.txtTelephone)).setText(getString(R.string.txt_telephone) + ": " + locInfo.get("phone"));
        TextView txtWorkingHour = findViewById(R.id.txtWorkingHour);
        if (!locInfo.get("workingHour").equals("")) {
            txtWorkingHour.setText(getString(R.string.txt_business_hour) + ": " + locInfo.get("workingHour"));
        } else {
            txtWorkingHour.setVisibility(View.GONE);
        }
    }
}
