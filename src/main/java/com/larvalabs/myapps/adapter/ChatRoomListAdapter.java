/*
 * Lists chat rooms in a RecyclerView from an array, showing each room's app icon, name, user and
 * message counts and a new-message badge, and filters the list by name. A tap on a row goes from
 * the holder's click listener as a position to mViewHolderClickListener. That listener looks the
 * room up in the current values array and passes it to the ChatRoomListClicks listener. Filtering
 * saves the full array in origValues and swaps values for the matching subset, so a position
 * always indexes the array being shown.
 */
package com.larvalabs.myapps.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.myapps.R;
import com.larvalabs.myapps.activity.ChatRoomsActivity;
import com.larvalabs.myapps.model.AppInfo;
import com.larvalabs.myapps.model.JsonChatRoom;
import com.larvalabs.myapps.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomListAdapter extends RecyclerView.Adapter<ChatRoomListAdapter.ChatRoomItemViewHolder> implements Filterable {


    /**
     * Turns a holder position into a room by reading values, so after filtering the position
     * refers to the filtered array.
     */
    private ChatRoomItemViewHolder.ViewHolderClicks mViewHolderClickListener = new ChatRoomItemViewHolder.ViewHolderClicks() {
        @Override
        public void onChatRoomClick(int position) {
            JsonChatRoom jsonChatRoom = values[position];
            mListener.onChatRoomClick(jsonChatRoom);
        }
    };


    private Context context;
    /**
     * Array being shown; it may be a filtered subset of origValues.
     */
    private JsonChatRoom[] values;
    /**
     * Full array, taken from values the first time filtering runs and null until then;
     * setDataSource changes only values, not this.
     */
    private JsonChatRoom[] origValues;
    private ChatRoomListClicks mListener;

    public ChatRoomListAdapter(Context context, ChatRoomListClicks listener, JsonChatRoom[] values) {
        this.context = context;
        this.values = values;
        mListener = listener;
    }

    public ChatRoomListAdapter(Context context, ChatRoomListClicks chatRoomClickListener) {
        this(context, chatRoomClickListener, new JsonChatRoom[0]);
    }

    /**
     * Replaces the shown array without calling notifyDataSetChanged, so the list redraws only when
     * it is notified elsewhere.
     */
    public void setDataSource(JsonChatRoom[] values) {
        this.values = values;
    }


    @Override
    public ChatRoomItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_room, parent, false);

        return new ChatRoomItemViewHolder(itemView, mViewHolderClickListener);
    }

    @Override
    public void onBindViewHolder(ChatRoomItemViewHolder holder, int position) {
        JsonChatRoom chatRoom = values[position];
        // A null entry skips all binding and leaves the recycled holder's views as they were.
        if (chatRoom != null) {
            // Looks first in the hosting ChatRoomsActivity, so context must be one; only if that
            // gives nothing does it ask AppUtil for the installed app's info.
            Bitmap icon = ((ChatRoomsActivity)context).getIcon(chatRoom.packageName);
            if (icon == null) {
                AppInfo appInfoForPackage = AppUtil.getAppInfoForPackage(context, chatRoom.packageName);
                if (appInfoForPackage != null) {
                    icon = appInfoForPackage.getIcon();
                }
            }
            if (icon != null) {
                holder.icon.setImageBitmap(icon);
            } else {
                // Clears the image so a recycled row does not keep the previous room's icon.
                holder.icon.setImageDrawable(null);
            }
            holder.title.setText(chatRoom.name);
            String subtitle = chatRoom.numberUsers + " people, " + chatRoom.numberMessages + " messages.";
            holder.subtitle.setText(subtitle);
            if (chatRoom.numberNewMessagesForUser > 0) {
                holder.newMessages.setVisibility(View.VISIBLE);
                holder.newMessages.setText(chatRoom.numberNewMessagesForUser + " NEW");
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so rows with and without new
                // messages lay out the same.
                holder.newMessages.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return values != null ? values.length : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<JsonChatRoom> results = new ArrayList<>();
                if (origValues == null)
                    origValues = values;
                // Case-insensitive prefix match on the room name: "ga" matches "Gaming" but not
                // "My games". A null or empty constraint restores the full array.
                if (constraint != null && constraint.length() != 0) {
                    for (JsonChatRoom jsonChatRoom : origValues) {
                        if (jsonChatRoom.name.toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            results.add(jsonChatRoom);
                        }
                    }
                    filterResults.values = results.toArray(new JsonChatRoom[results.size()]);
                    filterResults.count = results.size();
                } else {
                    filterResults.values = origValues;
                    filterResults.count = origValues.length;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                values = (JsonChatRoom[]) results.values;
                notifyDataSetChanged();

            }
        };
    }

    public interface ChatRoomListClicks{
        void onChatRoomClick(JsonChatRoom chatRoom );
    }

    /**
     * Static, so it reaches the adapter only through the ViewHolderClicks passed in, which maps
     * the position back to a room.
     */
    public static class ChatRoomItemViewHolder extends RecyclerView.ViewHolder{

        private TextView title;
        private TextView subtitle;
        private ImageView icon;
        private TextView newMessages;
        private ViewHolderClicks mListener;

        public ChatRoomItemViewHolder(View itemView, ViewHolderClicks listener) {
            super(itemView);

            itemView.setOnClickListener(mRowClickListener);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            newMessages = (TextView) itemView.findViewById(R.id.new_messages);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            mListener = listener;
        }

        View.OnClickListener mRowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener != null) {
                    // getAdapterPosition gives the row's current place in the adapter, which can
                    // differ from the position it was bound at after the data changes.
                    mListener.onChatRoomClick(getAdapterPosition());
                }
            }
        };

        public interface ViewHolderClicks{
            void onChatRoomClick(int position);
        }
    }
}
