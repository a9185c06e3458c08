/*
 * Renders chat messages as left- or right-aligned bubbles in a RecyclerView. For each row,
 * onBindViewHolder decides whether the message is the user's own and styles the alignment, bubble
 * colour and text colour from that one flag.
 */
package com.norsavio.aerovisionrentacar.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norsavio.aerovisionrentacar.R;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Recycler adapter for chat messages, read by the keys "message", "messageBy" and "datetime". The
 * user's own messages ("USER") sit on the right in the provider colour, the others on the left.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    /**
     * Held by reference; the caller must notify the adapter after appending messages.
     */
    private final ArrayList<Hashtable<String, String>> list;
    private final Activity activity;

    public ChatAdapter(Activity activity, ArrayList<Hashtable<String, String>> list) {
        this.activity = activity;
        this.list = list;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layoutChatItem, layoutBubble;
        public TextView lblMessage, lblDatetime;

        public MyViewHolder(View view) {
            super(view);
            layoutChatItem = view.findViewById(R.id.layoutChatItem);
            layoutBubble = view.findViewById(R.id.layoutBubble);
            lblMessage = view.findViewById(R.id.lblMessage);
            lblDatetime = view.findViewById(R.id.lblDatetime);
        }
    }

    @NonNull
    @Override
    public ChatAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
        return new ChatAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatAdapter.MyViewHolder holder, int position) {
        // The literal on the left makes this null-safe. A missing messageBy, or any value other
        // than USER in any letter case, is treated as someone else's message.
        boolean ownMessage = "USER".equalsIgnoreCase(list.get(position).get("messageBy"));

        holder.lblMessage.setText(list.get(position).get("message"));
        holder.lblDatetime.setText(list.get(position).get("datetime"));
        // All three style calls set a value in both branches, because rows are recycled and a
        // holder last bound to an own message would otherwise keep its right alignment and
        // colours.
        holder.layoutChatItem.setGravity(ownMessage ? Gravity.END : Gravity.START);
        holder.layoutBubble.setBackgroundColor(ownMessage ? CommonFunctions.primaryColor(activity)
                : activity.getResources().getColor(R.color.colorChatOther));
        // Own messages get white text on the provider colour; the rest get black text on
        // colorChatOther.
        holder.lblMessage.setTextColor(activity.getResources().getColor(ownMessage ? R.color.colorWhite : R.color.colorBlack));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
