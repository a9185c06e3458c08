/*
 * Shows a dialog-style list of CDP or promo code entries passed in the "cdpPc" intent extra. The
 * "type" extra selects the title. Tapping an entry returns its code to the launching activity as
 * RESULT_OK with a "code" extra and closes the dialog. The close button finishes without setting a
 * result, and an empty list shows the no-data layout instead.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.adapters.CdpPcAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class CdpPcActivity extends AppActivity {
    private ImageView btnCloseDialog;
    private View mainView, progressBarView;
    private LinearLayout layoutNoData;
    private TextView lblTitle;
    private CdpPcAdapter cdpPcAdapter;
    private RecyclerView recyclerView;
    private onClickCdpPcInterface onclickInterface;
    private ArrayList<HashMap<String, String>> cdpPc = new ArrayList<>();
    private String type;
    private int clickedRatePosition = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cdp_pc);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the screen behind the dialog to half and makes the window full width, with a height
        // that wraps its content.
        lp.dimAmount=0.5f;getWindow().setAttributes(lp);getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The extra must be a list of string maps. Each map is one row that CdpPcAdapter renders.
        cdpPc = (ArrayList<HashMap<String, String>>)getIntent().getSerializableExtra("cdpPc");
        type = getIntent().getExtras().getString("type");
        findViewsById();
        initializeListeners();
        setDataToView();
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        layoutNoData = findViewById(R.id.layoutNoData);
        recyclerView = findViewById(R.id.recyclerView);
        lblTitle = findViewById(R.id.lblTitle);
        btnCloseDialog = findViewById(R.id.btnCloseDialog);
    }

    private void initializeListeners() {
        // CdpPcAdapter calls layoutClick when a row is tapped, passing the row position and its
        // code.
        onclickInterface = new onClickCdpPcInterface() {
            @Override public void layoutClick(int position, String code) {
                clickedRatePosition = position;
                Bundle b = new Bundle();
                b.putString("code", code);
                Intent intent = new Intent();
                intent.putExtras(b);
                // The bundle reaches the caller's onActivityResult, and finishing right away
                // closes the dialog.
                setResult(RESULT_OK, intent); finish();
            }
        };

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void setDataToView() {
        if (cdpPc.size() > 0) {
            cdpPcAdapter = new CdpPcAdapter(CdpPcActivity.this, cdpPc, onclickInterface);
            recyclerView.setAdapter(cdpPcAdapter);
            layoutNoData.setVisibility(View.GONE); recyclerView.setVisibility(View.VISIBLE);
        }
        else { layoutNoData.setVisibility(View.VISIBLE); recyclerView.setVisibility(View.GONE); }

        btnCloseDialog.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });

        // Any type other than "CDP" is titled "Promo Code".
        if (type.equals("CDP")) { lblTitle.setText("CDP"); }
        else { lblTitle.setText("Promo Code"); }
    }

    public interface onClickCdpPcInterface {
        void layoutClick(int position, String code);
    }
}
