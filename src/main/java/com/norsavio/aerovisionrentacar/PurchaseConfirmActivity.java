/*
 * Shows a finished car rental reservation, passed in as a map of strings, by filling labels and
 * images and building one table row per tax entry. From this screen the user can download the
 * voucher or receipt PDF through the system DownloadManager, share the downloaded voucher through
 * a chooser, or cancel the reservation through a remote call that ends by returning to the
 * dashboard with a cleared task. Downloads and sharing share the shareBtnTap flag, the enqueue id
 * and a single registered completion receiver. Storage permission requests come back through
 * onRequestPermissionsResult, which uses the two request codes to retry either the download or the
 * share.
 */
package com.norsavio.aerovisionrentacar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseConfirmActivity extends AppActivity {

    public ImageView imgCar, imgCarCompany, imgProvider;
    public TextView  txtConfirmation,txtRenterInfo,  txtVoucher, txtAgency,  txtCancelPolicy, txtReservedCar, txtPkUp,
                    txtRet, txtRentalPlan, txtRentalPlanDesc, txtExtra, txtTotalDue, lblPurchaseConfirm;
    private Button btnPdf, btnShare, btnClear, btnReceipt, btnBookmarkAdd;
    private CircularProgressDrawable circularProgressDrawable;
    private View mainView, progressBarView;
    private BroadcastReceiver receiver;
    /**
     * Id returned by DownloadManager.enqueue for the most recent download. The completion receiver
     * queries by this field, so starting a second download before the first finishes makes the
     * receiver look at the newer one.
     */
    private long enqueue;
    private DownloadManager dm;
    /**
     * Request codes passed to requestPermissions. They are constant variables, so
     * onRequestPermissionsResult can use them as case labels to choose between retrying the
     * voucher download and retrying the share.
     */
    private final int DOWNLOAD_PDF_ACTIVITY_CODE = 1,  SHARE_PDF_ACTIVITY_CODE = 2;
    /**
     * onCreate replaces this empty map with the intent's "reservationInfo" extra, so that extra
     * must be present. setDataToView, createExtras and the click handlers all read from whatever
     * map is here.
     */
    private HashMap<String,String> reservationInfo = new HashMap<>();
    /**
     * Only the share button sets this to true. The PDF and receipt buttons set it to false, and
     * sharePdf resets it on entry. The download receiver reads it to decide whether to open the
     * share chooser, and the permission retry passes it on.
     */
    private Boolean shareBtnTap  = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_confirm);
        Toolbar _menuToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_menuToolbar);
        // The toolbar's navigation icon closes this activity instead of navigating up through a
        // parent.
        _menuToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        Intent intent = getIntent();
        // Unchecked cast; every value is read back as a String. "prepay", "status" and
        // "paymentType" are lower-cased in setDataToView, so those keys must map to non-null
        // values.
        reservationInfo  = (HashMap<String,String>) intent.getSerializableExtra("reservationInfo");
        // findViewsById must run before setDataToView, because setDataToView writes into the view
        // fields and uses the progress drawable created there.
        findViewsById();
        setDataToView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_navigation_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only one receiver is registered at a time, because each new download unregisters the
        // previous one. Unregistering it here keeps the activity's receiver from staying
        // registered after the activity is destroyed.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The navigation menu item opens the navigation screen. The super call still runs, and its
        // result is returned for every item.
        if(id == R.id.menu_navigation){
              CommonFunctions.startNavigationActivity(this);
        }
        return super.onOptionsItemSelected(item);
    }


    private void findViewsById() {
        this.mainView = findViewById(R.id.mainView);
        this.progressBarView = findViewById(R.id.progressBarView);
        // Created once and reused as the Glide placeholder for all three images in setDataToView.
        this.circularProgressDrawable = CommonFunctions.initCircularProgressDrawable(this);
        this.imgCar = findViewById(R.id.imgCar);
        this.imgCarCompany = findViewById(R.id.imgCarCompany);
        this.imgProvider = findViewById(R.id.imgProvider);
        this.txtConfirmation = findViewById(R.id.txtConfirmation);
        this.txtRenterInfo = findViewById(R.id.txtRenterInfo);
        this.txtVoucher = findViewById(R.id.txtVoucher);
        this.txtAgency = findViewById(R.id.txtAgency);
        this.txtCancelPolicy = findViewById(R.id.txtCancelPolicy);
        this.txtReservedCar = findViewById(R.id.txtReservedCar);
        this.txtPkUp = findViewById(R.id.txtPkUp);
        this.txtRet = findViewById(R.id.txtRet);
        this.txtRentalPlan = findViewById(R.id.txtRentalPlan);
        this.txtRentalPlanDesc = findViewById(R.id.txtRentalPlanDesc);
        this.txtExtra = findViewById(R.id.txtExtra);
        this.lblPurchaseConfirm = findViewById(R.id.lblPurchaseConfirm);
        this.btnPdf = findViewById(R.id.btnPdf);
        this.btnShare = findViewById(R.id.btnShare);
        this.btnClear = findViewById(R.id.btnClear);
        this.btnReceipt = findViewById(R.id.btnReceipt);
    }

    public void setDataToView() {
           // The height is fixed before loading, so fitCenter scales each image into the large
           // list image height. The same pattern is repeated for the supplier and provider logos.
           this.imgCar.getLayoutParams().height =(int) getResources().getDimension(R.dimen.list_imageview_lg_height);
           Glide.with(this)
                .load(this.reservationInfo.get("image"))
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(this.imgCar);

        this.imgCarCompany.getLayoutParams().height =(int) getResources().getDimension(R.dimen.list_imageview_lg_height);
        Glide.with(this)
                .load(this.reservationInfo.get("supplierLogo"))
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(this.imgCarCompany);

        this.imgProvider.getLayoutParams().height =(int) getResources().getDimension(R.dimen.list_imageview_lg_height);
        Glide.with(this)
                .load(this.reservationInfo.get("providerLogo"))
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(this.imgProvider);

        // Each text line pairs a localized label followed by ":" with a value taken from the map.
        this.txtConfirmation.setText(CommonFunctions.styleBoldBlack(getString(R.string.confirmation) +":", this.reservationInfo.get("reservationNumber")));
        // String concatenation turns a missing first or last name into the text "null". For
        // example, firstName "Ana" with no lastName shows "Ana null".
        this.txtRenterInfo.setText(CommonFunctions.styleBoldBlack(getString(R.string.renter_information) + ":",this.reservationInfo.get("firstName")+" "+this.reservationInfo.get("lastName")));
        // The comparison ignores case, so "YES" or "Yes" also shows the reference line with the
        // voucher number. Any other value hides it. createExtras repeats the same test to show or
        // hide the prepaid total table.
        if(this.reservationInfo.get("prepay").toLowerCase().equals("yes")) {
            this.txtVoucher.setVisibility(View.VISIBLE);
            this.txtVoucher.setText(CommonFunctions.styleBoldBlack(getString(R.string.reference)+":", this.reservationInfo.get("voucherNumber")));
        } else{
            this.txtVoucher.setVisibility(View.GONE);
        }
        this.txtAgency.setText(CommonFunctions.styleBoldBlack(getString(R.string.agency) + ":",this.reservationInfo.get("agency")));
        this.txtCancelPolicy.setText(CommonFunctions.styleBoldBlack(getString(R.string.cancellation_policy) + ":",this.reservationInfo.get("cancelPolicy")));
        // Shows class and name joined by " - ", for example "ECAR - Compact". The pickup and
        // return lines join date, time and location with " | ".
        this.txtReservedCar.setText((CommonFunctions.styleBoldBlack(getString(R.string.reserved_car)+":", this.reservationInfo.get("carClassCode")+" - "+this.reservationInfo.get("carName"))));
        this.txtPkUp.setText(CommonFunctions.styleBoldBlack(getString(R.string.pickup)+":" , this.reservationInfo.get("pickupDate")+" | "+this.reservationInfo.get("pickupTime") +" | "+this.reservationInfo.get("pickupLocation")));
        this.txtRet.setText(CommonFunctions.styleBoldBlack(getString(R.string.returns)+":" , this.reservationInfo.get("returnDate")+" | "+this.reservationInfo.get("returnTime") +" | "+this.reservationInfo.get("returnLocation")));
        this.txtRentalPlan.setText(CommonFunctions.styleBoldBlack(getString(R.string.rental_plan) + ":", this.reservationInfo.get("rentalPlan")));
        this.txtRentalPlanDesc.setText(CommonFunctions.styleBoldBlack(getString(R.string.incluye) + ":",this.reservationInfo.get("rentalPlanDesc")));
        createExtras();
        // Only the status "approved", in any letter case, shows the PDF and share buttons and the
        // confirmation number. Every other status hides them, together with the receipt button.
        if(this.reservationInfo.get("status").toLowerCase().equals("approved")){
            this.btnPdf.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.VISIBLE);
            if(this.reservationInfo.get("paymentType").toLowerCase().equals("cc")){
                btnReceipt.setVisibility(View.GONE);
            } else {
                btnReceipt.setVisibility(View.GONE);
            }
            this.txtConfirmation.setVisibility(View.VISIBLE);
        }else {
            this.btnPdf.setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
            btnReceipt.setVisibility(View.GONE);
            this.txtConfirmation.setVisibility(View.GONE);
        }
        // Only "pending" selects the pending heading. Every other status, including "approved",
        // gets the purchase confirmed heading.
        if(this.reservationInfo.get("status").toLowerCase().equals("pending")){
            this.lblPurchaseConfirm.setText(getString(R.string.purchase_pending));
        } else {
            this.lblPurchaseConfirm.setText(getString(R.string.purchase_confirm));
        }
        btnPdf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 // Cleared before downloading, so the completion receiver only saves the voucher
                 // and does not open the share chooser.
                 shareBtnTap = false;
                 downloadPdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
            }
        });
        btnReceipt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 shareBtnTap = false;
                 // The receipt is fetched from receiptUrl but named after the voucher number. For
                 // example, voucherNumber "V123" gives "Receipt-V123.pdf".
                 downloadReceipt(reservationInfo.get("receiptUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the download starts, so both the completion receiver and a permission
                // retry see that this download should end in a share.
                shareBtnTap = true;
                downloadPdf(reservationInfo.get("voucherUrl"), reservationInfo.get("voucherNumber"), shareBtnTap);
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Asks for confirmation first. Only the Yes button sends the cancel request with
                // the stored reservationId, and No just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseConfirmActivity.this);
                builder.setTitle(getString(R.string.cancel));
                builder.setMessage(getString(R.string.cancel_res_alert_msg));
                builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        resCancelFromWs(reservationInfo.get("reservationId"));
                    }
                });

                builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });
    }

    /**
     * Fills the totals area. It shows or hides the prepaid total table, writes the total due with
     * its currency, and adds one row per tax entry to the detail table.
     */
    private void createExtras(){

        if(this.reservationInfo.get("prepay").toLowerCase().equals("yes")) {
            // The prepaid total is shown exactly as stored, without a currency suffix, unlike the
            // total due below.
            String total_prepay_pod_amt = this.reservationInfo.get("totalAmount");
            String total_prepay_pod_txt = getString(R.string.txt_prepay_total);
            TextView lblTotalPrepaidPodTxt  = findViewById(R.id.lblTotalPrepaidPodTxt);
            lblTotalPrepaidPodTxt.setText(total_prepay_pod_txt);
            TextView lblTotalPrepaidPodAmt  = findViewById(R.id.lblTotalPrepayPodAmt);
            lblTotalPrepaidPodAmt.setText(total_prepay_pod_amt);
        } else {
            // For a reservation that is not prepaid, the whole prepaid total table is hidden
            // instead of being left empty.
            TableLayout layout_table_total  = findViewById(R.id.layoutTableTotal);
            layout_table_total.setVisibility(View.GONE);
        }
        String taxesDetail = this.reservationInfo.get("taxesDetail");
        TextView lblTotalDueAmt  = findViewById(R.id.lblTotalDueAmt);
        // The amount and currency are joined by a space. For example, totalDueAmount "120.00" with
        // currency "USD" shows "120.00 USD".
        lblTotalDueAmt.setText(this.reservationInfo.get("totalDueAmount") +" "+this.reservationInfo.get("currency"));
        try {

            // taxesDetail must be a JSON array of objects with "k" (label) and "v" (amount)
            // strings. Malformed JSON or a missing key stops the loop. The exception is only
            // logged.
            JSONArray jsonArray = new JSONArray(taxesDetail);
            TableLayout tableLayout  = findViewById(R.id.layoutTableDetail);
            // Each array element becomes one row inserted at index i, so rows appear in array
            // order ahead of any rows already in the layout. For example,
            // [{"k":"VAT","v":"12.00"}] adds one row with "VAT" on the left and "12.00" aligned
            // right. Rows added before a parse error stay on screen.
            for (int i = 0; i < jsonArray.length(); i++) {
                    TableRow tr = new TableRow(this);
                    TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                    tr.setLayoutParams(lp);
                    TextView tvKey = new TextView(this);
                    TextView tvValue = new TextView(this);
                    // Zero widths with weights 0.80 and 0.20 split the row width 80/20 between the
                    // label and the amount.
                    lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.80f);
                    tvKey.setLayoutParams(lp);
                    tvKey.setTextSize(10);
                    lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.20f);
                    tvValue.setLayoutParams(lp);
                    tvValue.setTextSize(10);
                    tvValue.setGravity(Gravity.RIGHT);
                    tvKey.setText(jsonArray.getJSONObject(i).getString("k"));
                    tvValue.setText(jsonArray.getJSONObject(i).getString("v"));
                    tr.addView(tvKey);
                    tr.addView(tvValue);
                    tableLayout.addView(tr, i);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts only if write storage permission is already granted. Otherwise the check asks for it
     * and this returns without downloading, and a later grant calls this method again from
     * onRequestPermissionsResult with the voucher fields.
     */
    private void downloadPdf(String pdf_url, String voucher_number, Boolean share) {

        if (this.isWriteStoragePermissionGranted()) {

            Toast.makeText(getBaseContext(), "Downloading..", Toast.LENGTH_SHORT).show();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdf_url));
            // For example, voucher number "V123" gives the title "Voucher-V123" and the file
            // Downloads/Aerovisionrentacar/Voucher-V123.pdf. sharePdf rebuilds this same path, so
            // the two naming schemes must stay in sync.
            String download_title = "Voucher-" + voucher_number;

            request.setTitle(download_title);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //Download location

            String download_path = "Aerovisionrentacar/" + download_title + ".pdf";

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download_path);

            // Kept in a field because the completion receiver queries through it after this method
            // has returned.
            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            // set the allowed network types that can be downloaded.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // set whether roaming is allowed for downloaded file.
            request.setAllowedOverRoaming(false);

            // set the description that will show in download notification
            request.setDescription("Downloading Pdf");

            // set whether this download is shown in downloads ui
            request.setVisibleInDownloadsUi(true);

            // enqueue returns at once; the system service performs the transfer and later
            // broadcasts completion.
            enqueue = dm.enqueue(request);

            // The receiver of an earlier download goes: only this download's one listens.
            if (receiver != null) unregisterReceiver(receiver);
            // When the download finishes, share the file if the share button started it
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        Toast.makeText(getApplicationContext(), "Download Completed", Toast.LENGTH_LONG).show();

                        // Falls back to 0 if the broadcast carries no download id.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        // The query filters on the current enqueue field rather than on the
                        // broadcast's id, so it returns the row of the most recently started
                        // download.
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);

                        // If the download's row no longer exists the cursor is empty and nothing
                        // is shared. The cursor is closed in both cases.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only a successful download can lead to a share. Failed or other
                            // final states just leave the toast shown.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                // Sharing additionally requires the broadcast id to equal the
                                // first column of the queried row, and requires shareBtnTap to
                                // still be true.
                                if (downloadId == c.getInt(0)) {
                                    if (shareBtnTap) {
                                        sharePdf(pdf_url, voucher_number);
                                    }
                                }

                            }

                        }
                        c.close();

                    }
                }
            };
            // Registered after enqueue and stored in the receiver field, so onDestroy or the next
            // download can unregister it.
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Follows the same steps as downloadPdf, including the permission check and the completion
     * receiver, but uses the "Receipt-" title prefix, so the file goes to
     * Downloads/Aerovisionrentacar/Receipt-<voucher number>.pdf.
     */
    private void downloadReceipt(String pdf_url, String voucher_number, Boolean share) {

        if (this.isWriteStoragePermissionGranted()) {

            Toast.makeText(getBaseContext(), "Downloading..", Toast.LENGTH_SHORT).show();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdf_url));
            String download_title = "Receipt-" + voucher_number;

            request.setTitle(download_title);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //Download location

            String download_path = "Aerovisionrentacar/" + download_title + ".pdf";

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download_path);

            dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            request.setMimeType("application/pdf");
            request.allowScanningByMediaScanner();
            // set the allowed network types that can be downloaded.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            // set whether roaming is allowed for downloaded file.
            request.setAllowedOverRoaming(false);

            // set the description that will show in download notification
            request.setDescription("Downloading Pdf");

            // set whether this download is shown in downloads ui
            request.setVisibleInDownloadsUi(true);

            enqueue = dm.enqueue(request);

            // The receiver of an earlier download goes: only this download's one listens.
            if (receiver != null) unregisterReceiver(receiver);
            // When the download finishes, share the file if the share button started it
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                        Toast.makeText(getApplicationContext(), "Download Completed", Toast.LENGTH_LONG).show();

                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(enqueue);
                        Cursor c = dm.query(query);

                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                if (downloadId == c.getInt(0)) {
                                    if (shareBtnTap) {
                                        sharePdf(pdf_url, voucher_number);
                                    }
                                }

                            }

                        }
                        c.close();

                    }
                }
            };
            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
    /**
     * Shares the voucher file already saved in Downloads. It rebuilds the path from the voucher
     * number alone, so the file must have been downloaded under the name used by downloadPdf.
     */
    public void sharePdf(String str_pdf_url, String voucher_number){

        // Reset first, so a later completion broadcast does not open the chooser a second time.
        shareBtnTap  = false;

        // Without read permission this asks for it and returns. A grant then calls sharePdf again
        // through SHARE_PDF_ACTIVITY_CODE.
        if (this.isReadStoragePermissionGranted()) {

            String download_title = "Voucher-" + voucher_number;
            String pdf_path = "Aerovisionrentacar/" + download_title + ".pdf";
            String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + pdf_path;

            // getUriForFile throws IllegalArgumentException if the authority is not declared or
            // the file lies outside that provider's configured paths.
            Uri pdf_uri = FileProvider.getUriForFile(this, "com.norsavio.aerovisionrentacar.fileprovider", new File(file_path));

            // Wraps a send intent for the PDF content URI in a chooser. The read grant lets
            // whichever app is picked open the URI without its own storage permission.
            Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                    .setType("application/pdf")
                    .setStream(pdf_uri)
                    .setChooserTitle("Choose bar")

                    .createChooserIntent()
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivity(shareIntent);

        }
}

    /**
     * Sends a "reservation-cancel" request for the given id, using the stored provider code and
     * user id. On success the reply must contain result.success.body.reservationCancel.message,
     * which is shown in a blocking alert. A result without "success" goes to parseErrorRes, and a
     * null result shows the generic web service error toast.
     */
    private void resCancelFromWs(String reservation_id){

        Hashtable params = new Hashtable();
        params.put("action", "reservation-cancel");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", reservation_id);

        boolean showDialog = true;
        new ClientProxy(this, showDialog, showDialog, new ClientProxyListener() {
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getJSONObject("result").has("success")) {
                            JSONObject success = jsonObj.getJSONObject("result").getJSONObject("success");
                            JSONObject body = success.getJSONObject("body");
                            String message = body.getJSONObject("reservationCancel").getString("message");
                            showAlert(message);

                        } else {
                            CommonFunctions.parseErrorRes(context, jsonObj);
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // JSON errors, such as a missing "result" object, are printed and logged under
                    // the app's log prefix, and nothing is shown to the user.
                    Log.e(AppConfig.logPrefix, e.toString());
                }
            }
        }).execute(params);
    }

    /**
     * Requests "reservation-detail" for the fixed reservation id "256", copies each field of the
     * reply into reservationInfo as a string, and then redraws the screen through setDataToView.
     */
    private void testInfo() {

        Hashtable params = new Hashtable();
        params.put("action", "reservation-detail");
        params.put("providerCode", CommonFunctions.getProviderCode(this));
        params.put("userId", CommonFunctions.getUserId(this));
        params.put("reservationId", "256");
        boolean showDialog = true;
        new ClientProxy(this, showDialog, showDialog, new ClientProxyListener() {
            public void onResultAvailable(String result, Context context) throws JSONException {
                try {
                    if (result != null) {
                        JSONObject jsonObj = new JSONObject(result);
                        if (jsonObj.getJSONObject("result").has("success")) {
                            JSONObject success = jsonObj.getJSONObject("result").getJSONObject("success");
                            JSONObject body = success.getJSONObject("body");
                            JSONObject purchase_confirm = body.getJSONObject("reservationDetail");
                            // getString throws JSONException at the first missing key. Entries put
                            // before that point stay in the map, and setDataToView is not called.
                            reservationInfo.put("reservationId", purchase_confirm.getString("reservationId"));
                            reservationInfo.put("prepay", purchase_confirm.getString("prepay"));
                            reservationInfo.put("supplier", purchase_confirm.getString("supplier"));
                            reservationInfo.put("supplierLogo", purchase_confirm.getString("supplierLogo"));
                            reservationInfo.put("image", purchase_confirm.getString("image"));
                            reservationInfo.put("reservationNumber", purchase_confirm.getString("reservationNumber"));
                            reservationInfo.put("voucherNumber", purchase_confirm.getString("voucherNumber"));
                            reservationInfo.put("voucherUrl", purchase_confirm.getString("voucherUrl"));
                            reservationInfo.put("receiptUrl", purchase_confirm.getString("receiptUrl"));
                            reservationInfo.put("firstName", purchase_confirm.getString("firstName"));
                            reservationInfo.put("lastName", purchase_confirm.getString("lastName"));
                            reservationInfo.put("agency", purchase_confirm.getString("agency"));
                            reservationInfo.put("cancelPolicy", purchase_confirm.getString("cancelPolicy"));
                            reservationInfo.put("carClassCode", purchase_confirm.getString("carClassCode"));
                            reservationInfo.put("carName", purchase_confirm.getString("carName"));
                            reservationInfo.put("pickupLocation", purchase_confirm.getString("pickupLocation"));
                            reservationInfo.put("pickupDate", purchase_confirm.getString("pickupDate"));
                            reservationInfo.put("pickupTime", purchase_confirm.getString("pickupTime"));
                            reservationInfo.put("returnLocation", purchase_confirm.getString("returnLocation"));
                            reservationInfo.put("returnDate", purchase_confirm.getString("returnDate"));
                            reservationInfo.put("returnTime", purchase_confirm.getString("returnTime"));
                            reservationInfo.put("rateCode", purchase_confirm.getString("rateCode"));
                            reservationInfo.put("rentalPlan", purchase_confirm.getString("rentalPlan"));
                            reservationInfo.put("rentalPlanDesc", purchase_confirm.getString("rentalPlanDesc"));
                            reservationInfo.put("taxes", purchase_confirm.getString("taxes"));
                            reservationInfo.put("taxesDetail", purchase_confirm.getString("taxesDetail"));
                            reservationInfo.put("estimatedAmount", purchase_confirm.getString("estimatedAmount"));
                            reservationInfo.put("totalAmount", purchase_confirm.getString("totalAmount"));
                            reservationInfo.put("totalDueAmount", purchase_confirm.getString("totalDueAmount"));
                            reservationInfo.put("currency", purchase_confirm.getString("currency"));
                            reservationInfo.put("status", purchase_confirm.getString("status"));
                            reservationInfo.put("providerId", purchase_confirm.getString("providerId"));
                            reservationInfo.put("providerLogo", purchase_confirm.getString("providerLogo"));
                            reservationInfo.put("paymentType", purchase_confirm.getString("paymentType"));

                            setDataToView();

                        } else {
                            // On failure the error message is read from result.fail.body.error. A
                            // reply with neither "success" nor "fail" throws here and ends up in
                            // the catch block.
                            JSONObject fail = jsonObj.getJSONObject("result").getJSONObject("fail");
                            JSONObject body = fail.getJSONObject("body");
                            String message = body.getJSONObject("error").getString("message");
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).execute(params);
    }

    /**
     * Returns true only when read permission is already held. Otherwise it starts an asynchronous
     * request and returns false at once, so callers must stop, and the answer arrives in
     * onRequestPermissionsResult under SHARE_PDF_ACTIVITY_CODE.
     */
    public boolean isReadStoragePermissionGranted() {
        if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, SHARE_PDF_ACTIVITY_CODE);
            return false;
        }
    }

    /**
     * Same contract as the read check, but for write permission, and the answer arrives under
     * DOWNLOAD_PDF_ACTIVITY_CODE.
     */
    public boolean isWriteStoragePermissionGranted() {
        if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DOWNLOAD_PDF_ACTIVITY_CODE);
            return false;
        }
    }

    /**
     * Retries the action that was waiting on the permission. An empty grantResults array, which is
     * what an interrupted request delivers, is treated like a denial and shows the toast.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case DOWNLOAD_PDF_ACTIVITY_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passes the current shareBtnTap, so a share requested before the permission
                    // prompt still opens the chooser once the retried download completes.
                    downloadPdf(this.reservationInfo.get("voucherUrl"), this.reservationInfo.get("voucherNumber"), shareBtnTap);
                } else
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                break;

            case SHARE_PDF_ACTIVITY_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The retried share uses the voucher number from the map, so it looks for the
                    // same Voucher- file that downloadPdf writes.
                    sharePdf(this.reservationInfo.get("voucherUrl"), this.reservationInfo.get("voucherNumber"));
                } else
                    Toast.makeText(getBaseContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;

        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. OK always leaves this screen for
     * the dashboard after a successful cancellation.
     */
    private void showAlert(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.cancel));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDashboardActivity();
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    private void startDashboardActivity(){
        Intent intent = new Intent(this, DashboardActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the whole task, so Back from the dashboard
        // cannot return to this screen or to the earlier booking screens. finish() also closes
        // this activity explicitly.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
