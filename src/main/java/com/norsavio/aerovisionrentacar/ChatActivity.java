/*
 * Shows a chat as a list of messages held in memory, read and written through ClientProxy
 * requests. onCreate loads the first batch with getChats, onResume starts a loop that calls
 * syncMessage every 10 seconds with the highest known chat id, scrolling to the oldest message
 * runs loadMoreMessages for the next page, and the send button posts text through sendMessage.
 * Every response goes through insertIntoList, which skips chat ids already in listIds; sortList
 * then orders the list newest first, updates maxChatId and minChatId and refreshes the adapter.
 * The adapter exists only after setDataToView runs from the getChats callback.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.norsavio.aerovisionrentacar.adapters.ChatAdapter;
import com.norsavio.aerovisionrentacar.config.AppConfig;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;
import com.norsavio.aerovisionrentacar.lib.ClientProxy;
import com.norsavio.aerovisionrentacar.lib.ClientProxyListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppActivity {

    private View mainView;
    private View progressBarView;
    private LinearLayout loadMoreView;
    private MaterialButton btnSend;
    private EditText txtMessage;
    private ProgressBar progressBarSend;
    private RecyclerView recyclerView;
    private LinearLayout layoutMessage;
    private ChatAdapter cAdapter;
    /**
     * Highest chat id held, set by sortList and sent with every sync and send request; it stays 0
     * until a non-empty result has been sorted.
     */
    private int maxChatId;
    private int minChatId = 0;
    /**
     * Set once a load-more response reports lastPage as "YES"; from then on the scroll listener
     * stops asking for pages.
     */
    private boolean lastPage = false;
    /**
     * Page of the most recent history request; getChats sends no page parameter, so the first
     * loadMoreMessages call sends 2.
     */
    private int pageNumber = 1;

    private Handler syncHandler;
    private Runnable syncRunnable;

    /**
     * Messages the adapter shows, each a map of the chatId, message, messageBy and datetime
     * strings, kept sorted by descending chat id.
     */
    private ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
    /**
     * Ids of the entries in list, checked so that a message arriving again from an overlapping
     * sync, send or page response is not added twice.
     */
    private List<Integer> listIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Views must be looked up first, because initializeListeners uses recyclerView, btnSend
        // and loadMoreView.
        findViewsById();
        initializeListeners();

        CommonFunctions.showProgress(true, progressBarView, mainView);
        getChats();
    }

    // Polls for new messages every 10 seconds while the activity is in the foreground
    @Override
    public void onResume() {
        super.onResume();
        // Drops the runnable from an earlier resume so only one polling loop is ever scheduled.
        if (syncHandler != null) {
            syncHandler.removeCallbacks(syncRunnable);
        }

        syncHandler = new Handler();
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                syncMessage();
                // The runnable schedules itself again, so polling goes on until onPause removes
                // it.
                syncHandler.postDelayed(this, 10000);
            }
        };
        // The first sync runs 10 seconds after resume, not straight away.
        syncHandler.postDelayed(syncRunnable, 10000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (syncHandler != null) {
            // Stops the polling loop started in onResume.
            syncHandler.removeCallbacks(syncRunnable);
        }
    }

    private void findViewsById() {
        mainView = findViewById(R.id.mainView);
        progressBarView = findViewById(R.id.progressBarView);
        loadMoreView = findViewById(R.id.loadMoreView);
        txtMessage = findViewById(R.id.txtMessage);
        btnSend = findViewById(R.id.btnSend);
        progressBarSend = findViewById(R.id.progressBarSend);
        recyclerView = findViewById(R.id.recyclerView);
        layoutMessage = findViewById(R.id.layoutMessage);
    }

    private void initializeListeners() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With reverse layout, position 0, the newest message after sortList, sits at the bottom
        // and older messages stack upward.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // loadMoreView works as an in-flight flag: it is shown before a page request and
                // hidden on every callback path, so only one page request runs at a time.
                if (loadMoreView.getVisibility() == View.GONE && !lastPage) {
                    // The oldest message sits at position list.size() - 1; with 20 messages,
                    // paging starts once position 19 is fully on screen.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == list.size() - 1) {
                        loadMoreView.setVisibility(View.VISIBLE);
                        loadMoreMessages();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
        btnSend.setBackgroundColor(CommonFunctions.primaryColor(this));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    private void sendMessage() {
        String message = txtMessage.getText().toString();
        // Empty text sends nothing and leaves the button as it is.
        if (!TextUtils.isEmpty(message)) {

            // The progress bar replaces the button, so it can't be tapped again while the request
            // runs.
            progressBarSend.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);

            Hashtable<String, String> dataToSend = new Hashtable<String, String>();
            dataToSend.put("action", "chat-message-send");
            dataToSend.put("providerCode", CommonFunctions.getProviderCode(this));
            dataToSend.put("userId", CommonFunctions.getUserId(this));
            // The response array chatMessageSend is merged through insertIntoList like a sync
            // result, so it can include messages besides the one just sent.
            dataToSend.put("maxChatId", String.valueOf(maxChatId));
            dataToSend.put("message", message);

            ClientProxy clientProxy = new ClientProxy(this, false, true, new ClientProxyListener() {
                @Override
                public void onResultAvailable(String jsonString, Context context) throws JSONException {
                    try {
                        if (jsonString != null) {
                            JSONObject objResponse = new JSONObject(jsonString);
                            if (objResponse.getJSONObject("result").has("success")) {
                                JSONArray arrMessages = objResponse.getJSONObject("result")
                                        .getJSONObject("success")
                                        .getJSONObject("body")
                                        .getJSONArray("chatMessageSend");
                                insertIntoList(arrMessages);
                                // The field is cleared only on success, so text that failed to
                                // send stays for another try.
                                txtMessage.setText("");
                            } else {
                                CommonFunctions.parseErrorRes(context, objResponse);
                            }
                        } else {
                            Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        }
                        // The button comes back on the null-response path as well as on success
                        // and error.
                        progressBarSend.setVisibility(View.GONE);
                        btnSend.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(AppConfig.logPrefix, e.toString());
                        progressBarSend.setVisibility(View.GONE);
                        btnSend.setVisibility(View.VISIBLE);
                    }
                }
            });

            clientProxy.execute(dataToSend);
        }
    }

    /**
     * Runs in the background: no progress is shown, and null, error or unparsable responses are
     * ignored.
     */
    private void syncMessage() {

        Hashtable<String, String> dataToSend = new Hashtable<String, String>();
        dataToSend.put("action", "chat-message-sync");
        dataToSend.put("providerCode", CommonFunctions.getProviderCode(this));
        dataToSend.put("userId", CommonFunctions.getUserId(this));
        // The current maxChatId goes with the request, so a sync result depends on what has
        // already been merged.
        dataToSend.put("maxChatId", String.valueOf(maxChatId));

        ClientProxy clientProxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String jsonString, Context context) throws JSONException {
                if (jsonString != null) {
                    try {

                        JSONObject objResponse = new JSONObject(jsonString);
                        if (objResponse.getJSONObject("result").has("success")) {
                            JSONArray arrMessages = objResponse.getJSONObject("result")
                                    .getJSONObject("success")
                                    .getJSONObject("body")
                                    .getJSONArray("chatMessageSync");
                            insertIntoList(arrMessages);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        clientProxy.execute(dataToSend);
    }

    /**
     * Loads the first batch; every outcome ends in setDataToView, which hides the progress view.
     */
    private void getChats() {
        CommonFunctions.showProgress(true, progressBarView, mainView);
        Hashtable<String, String> dataToSend = new Hashtable<String, String>();
        dataToSend.put("action", "chat-messages");
        dataToSend.put("providerCode", CommonFunctions.getProviderCode(this));
        dataToSend.put("userId", CommonFunctions.getUserId(this));

        ClientProxy clientProxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String jsonString, Context context) throws JSONException {
                
                try {

                    if (jsonString != null) {
                        JSONObject objResponse = new JSONObject(jsonString);
                        if (objResponse.getJSONObject("result").has("success")) {
                            JSONArray arrMessages = objResponse.getJSONObject("result")
                                            .getJSONObject("success")
                                            .getJSONObject("body")
                                            .getJSONObject("chatMessages")
                                            .getJSONArray("messages");
                            insertIntoList(arrMessages);
                            // The adapter is created only here, also after an initial load that
                            // fails, so later results reach the screen.
                            setDataToView();
                        } else {
                            CommonFunctions.parseErrorRes(context, objResponse);
                            setDataToView();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), CommonFunctions.getWsErrorMsg(), Toast.LENGTH_SHORT).show();
                        setDataToView();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    setDataToView();
                }
            }
        });

        clientProxy.execute(dataToSend);
    }

    private void loadMoreMessages() {

        // The page number goes up before the request, and back down when it fails, so the next
        // scroll asks for that page again.
        pageNumber = pageNumber + 1;

        Hashtable<String, String> dataToSend = new Hashtable<String, String>();
        dataToSend.put("action", "chat-messages");
        dataToSend.put("providerCode", CommonFunctions.getProviderCode(this));
        dataToSend.put("userId", CommonFunctions.getUserId(this));
        dataToSend.put("page", Integer.toString(pageNumber));

        ClientProxy clientProxy = new ClientProxy(this, false, true, new ClientProxyListener() {
            @Override
            public void onResultAvailable(String jsonString, Context context) throws JSONException {
                try {
                    if (jsonString != null) {
                        JSONObject objResponse = new JSONObject(jsonString);
                        if (objResponse.getJSONObject("result").has("success")) {
                            JSONArray arrMessages = objResponse.getJSONObject("result")
                                            .getJSONObject("success")
                                            .getJSONObject("body")
                                            .getJSONObject("chatMessages")
                                            .getJSONArray("messages");
                            String isLastPage = objResponse.getJSONObject("result")
                                    .getJSONObject("success")
                                    .getJSONObject("body")
                                    .getJSONObject("chatMessages")
                                    .getString("lastPage");

                            // Any value other than "YES" leaves lastPage false, so paging goes on.
                            if (isLastPage.equals("YES")) {
                                lastPage = true;
                            }
                            insertIntoList(arrMessages);
                        } else {
                            pageNumber = pageNumber - 1;
                        }
                    } else {
                        pageNumber = pageNumber - 1;
                    }
                    // Hiding loadMoreView lets the scroll listener start the next page request.
                    loadMoreView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    pageNumber = pageNumber - 1;
                    loadMoreView.setVisibility(View.GONE);
                }
            }
        });

        clientProxy.execute(dataToSend);
    }

    private void insertIntoList(JSONArray objJSONArray) {

        try {
            for (int i = 0; i < objJSONArray.length(); i++) {
                // chatId arrives as a string and is parsed to int for the duplicate check; a
                // JSONException ends the loop but keeps entries already added.
                int chatId = Integer.parseInt(objJSONArray.getJSONObject(i).getString("chatId"));
                if(!listIds.contains(chatId)) {
                    Hashtable<String, String> chatMessage = new Hashtable<String, String>();
                    chatMessage.put("chatId", objJSONArray.getJSONObject(i).getString("chatId"));
                    chatMessage.put("message", objJSONArray.getJSONObject(i).getString("message"));
                    chatMessage.put("messageBy", objJSONArray.getJSONObject(i).getString("messageBy"));
                    chatMessage.put("datetime", objJSONArray.getJSONObject(i).getString("datetime"));
                    list.add(chatMessage);
                    listIds.add(chatId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sorts whenever the array has items, even if all of them were duplicates and nothing was
        // added.
        if (objJSONArray.length() > 0) {
            sortList();
        }
    }

    private void sortList() {
        Comparator idSorter = new Comparator<Hashtable<String, String>>() {
            @Override
            public int compare(Hashtable<String, String> o1, Hashtable<String, String> o2) {
                // Returning 1 when o1's id is smaller or equal puts larger ids first, so ids 5, 9,
                // 7 sort to 9, 7, 5.
                if (Integer.parseInt(o1.get("chatId")) <= Integer.parseInt(o2.get("chatId"))) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
        Collections.sort(list, idSorter);

        if (list.isEmpty() == false) {
            // With ids 9, 7, 5 this sets maxChatId to 9 and minChatId to 5.
            maxChatId = Integer.parseInt(list.get(0).get("chatId"));// set maxId of list
            minChatId = Integer.parseInt(list.get(list.size() - 1).get("chatId"));// set minId of list
        }

        // Before setDataToView there is no adapter; the sorted list still shows once the adapter
        // is built on it.
        if(cAdapter != null) {
            cAdapter.notifyDataSetChanged();
        }
    }

    public void setDataToView() {
        CommonFunctions.showProgress(false, progressBarView, mainView);
        // The adapter wraps the same list object, so later changes through insertIntoList appear
        // after sortList's notifyDataSetChanged.
        cAdapter = new ChatAdapter(this, list);
        recyclerView.setAdapter(cAdapter);
        cAdapter.notifyDataSetChanged();
    }

}
