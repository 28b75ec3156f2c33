/*
 * Lists the chat rooms the user has joined and joins the rooms for the device's installed apps.
 * onCreate reads the stored username and access token from ServerUtil. It then fetches the joined
 * rooms and converts the installed-app list into a join request; a successful join triggers a
 * second fetch. While a join is running, a "joining" view replaces the list, and a non-empty fetch
 * result swaps them back. Typing in the toolbar search field filters the adapter, tapping a room
 * opens ChatActivity, and returning from it refreshes the list.
 */
package com.larvalabs.myapps.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.larvalabs.myapps.AppChatApplication;
import com.larvalabs.myapps.R;
import com.larvalabs.myapps.adapter.ChatRoomListAdapter;
import com.larvalabs.myapps.model.AppInfo;
import com.larvalabs.myapps.model.JsonAppInfo;
import com.larvalabs.myapps.model.JsonChatRoom;
import com.larvalabs.myapps.server.AppChatService;
import com.larvalabs.myapps.server.ServerUtil;
import com.larvalabs.myapps.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings({"UnusedDeclaration", "FieldCanBeLocal"})
public class ChatRoomsActivity extends ActionBarActivity {

    private static final String TAG = ChatRoomsActivity.class.getSimpleName();
    public static final int NOTIFICATION_ID = 10001;
    // Passed to ChatActivity as the request code and matched in onActivityResult, so returning
    // from any chat triggers a refresh.
    private static final int CHAT_REQUEST = 0;

    private Toolbar mToolbar;
    private RecyclerView mChatRoomRecyclerView;

    private ChatRoomListAdapter mAdapter;
    private SearchView mSearchView;
    private View mJoiningChatRoomsView;

    private List<JsonAppInfo> mUserAppInfoList;
    // Holds the last non-empty server result, already sorted; each successful fetch replaces it
    // whole.
    private JsonChatRoom[] mJoinedChatRooms;
    private String mUsername;
    private String mAccessToken;

    private AppChatService mAppChatService;

    // Rejects a null activity or empty credentials with only a log line. The Intent carries no
    // extras, because onCreate reads the username and token from ServerUtil itself.
    public static void startActivity(Activity callingActivity, String username, String accessToken, int requestCode) {
        if (callingActivity == null || TextUtils.isEmpty(username) || TextUtils.isEmpty(accessToken)) {
            Log.i(TAG, "Open RoomsActivity failed, invalid arguments");
            return;
        }

        Intent i = new Intent(callingActivity, ChatRoomsActivity.class);

        callingActivity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored: any return from a chat refetches the rooms.
        if (requestCode == CHAT_REQUEST) {
            getJoinedRooms();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_rooms);

        mUsername = ServerUtil.getUsername(this);
        mAccessToken = ServerUtil.getAccessToken(this);
        mAppChatService = ServerUtil.getAppChatService();

        // Must run before the network calls, because their callbacks and onJoiningChatRooms use
        // the adapter and views created here.
        initWidgets();

        // Without a service the activity finishes at once and no request is made.
        if (mAppChatService != null) {
            getJoinedRooms();
            getUserInstalledApps();
        } else {
            Log.w(TAG, "Failed getting AppChatService, finishing ChatRoomsActivity");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mSearchView stays null until the menu is first created. Here the query is cleared
        // without submitting it and focus is dropped. invalidateOptionsMenu then runs
        // onCreateOptionsMenu again, which rebinds mSearchView.
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.clearFocus();
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_rooms_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // A missing search item leaves any previous mSearchView in place.
        if (searchItem != null) {
            mSearchView = (SearchView) searchItem.getActionView();
        }
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            mSearchView.setOnQueryTextListener(mToolbarQueryTextListener);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens LoginActivity with a plain startActivity, so no result comes back here; returning
        // true marks the item as handled.
        if (id == R.id.username) {
            changeUsername();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Scans the application's installed-app list in order and returns the first icon whose package
    // name matches. It returns null when the list is not loaded yet or no app matches.
    public Bitmap getIcon(String packageName) {
        List<AppInfo> allApps = AppChatApplication.getInstance().getInstalledApps();
        if (allApps != null) {
            for (AppInfo appInfo : allApps) {
                if (appInfo.getPackageName().equals(packageName)) {
                    return appInfo.getIcon();
                }
            }
        } else {
            Util.log("Warning: App list not ready.");
        }
        return null;
    }

    private ChatRoomListAdapter.ChatRoomListClicks mChatRoomClickListener = new ChatRoomListAdapter.ChatRoomListClicks() {
        @Override
        public void onChatRoomClick(JsonChatRoom jsonChatRoom) {
            openChatRoom(jsonChatRoom);
        }
    };

    private SearchView.OnQueryTextListener mToolbarQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(final String s) {
            // Returning false lets SearchView run its default submit action; filtering already
            // happens on every text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String query) {
            // Both branches hand the text to the adapter's filter; an empty or null query becomes
            // "".
            if (TextUtils.isEmpty(query)) {
                mAdapter.getFilter().filter("");
            } else {
                mAdapter.getFilter().filter(query);
            }
            return true;
        }
    };

    private void changeUsername() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    private void getJoinedRooms() {
        onRequestingJoinedChatRooms();

        mAppChatService.getRooms(mUsername, mAccessToken, new Callback<JsonChatRoom[]>() {

            @Override
            public void success(JsonChatRoom[] jsonChatRooms, Response response) {
                Util.log("Get joined rooms success.");

                // An empty result leaves the previous list and the joining view as they are; the
                // fetch made after a successful join can still fill them.
                if (jsonChatRooms == null || jsonChatRooms.length == 0) {
                    Util.log("No rooms in json response, probably the join command hasn't finished yet. Aborting UI update");
                    return;
                }

                // Sorts by new-message count, highest first, then by name ascending. For example,
                // rooms a(2 new), b(5 new) and c(2 new) end up as b, a, c.
                Arrays.sort(jsonChatRooms, new Comparator<JsonChatRoom>() {

                    @Override
                    public int compare(JsonChatRoom jsonChatRoom, JsonChatRoom jsonChatRoom2) {
                        int numNewCompare = Long.valueOf(jsonChatRoom.numberNewMessagesForUser).compareTo(Long.valueOf(jsonChatRoom2.numberNewMessagesForUser));

                        if (numNewCompare == 0) {
                            return jsonChatRoom.name.compareTo(jsonChatRoom2.name);
                        } else {
                            // reverse aka descending order (highest first)
                            return -numNewCompare;
                        }
                    }
                });

                // The sorted array becomes the adapter's data source before the list is made
                // visible again.
                mJoinedChatRooms = jsonChatRooms;
                mAdapter.setDataSource(mJoinedChatRooms);
                mAdapter.notifyDataSetChanged();
                onJoinedChatRoomsUpdated();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the current list and views stay unchanged.
                onJoinedChatRoomsRequestFail(retrofitError);
                Log.w(TAG, "getJoinedRooms failed " + retrofitError.getMessage());
            }
        });
    }

    // Copies each installed app's name and package into a JsonAppInfo. A null list means no join
    // request is made by this activity instance.
    private void getUserInstalledApps() {
        List<AppInfo> allApps = AppChatApplication.getInstance().getInstalledApps();

        if (allApps != null) {
            mUserAppInfoList = new ArrayList<JsonAppInfo>();
            for (AppInfo appInfo : allApps) {
                mUserAppInfoList.add(new JsonAppInfo(appInfo.getAppName(), appInfo.getPackageName()));
            }
            onUserAppsUpdated();
        }
    }

    private void joinChatRooms(JsonAppInfo[] jsonAppInfos) {
        // Hides the list and shows the joining view before the request goes out.
        onJoiningChatRooms(jsonAppInfos);
        mAppChatService.joinRooms(mUsername, mAccessToken, jsonAppInfos, new Callback<Response>() {

            @Override
            public void success(Response response, Response response2) {
                Util.log("Joining Chat Rooms success.");
                // Refetching after the join is what brings the list back into view once the server
                // returns rooms.
                getJoinedRooms();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.w(TAG, "Joining Chat Rooms " + retrofitError.getMessage());
                onJoiningChatRoomsFail();
            }
        });
    }

    private void openChatRoom(JsonChatRoom chatRoom) {
        Log.i(TAG, "Open Chat room: " + chatRoom.name);

        // A room is identified to ChatActivity by its package name; the result arrives in
        // onActivityResult under CHAT_REQUEST.
        ChatActivity.startActivity(this, chatRoom.packageName, CHAT_REQUEST);
    }

    private void initWidgets() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAdapter = new ChatRoomListAdapter(this, mChatRoomClickListener);
        mChatRoomRecyclerView = (RecyclerView) findViewById(R.id.chat_room_list);
        mChatRoomRecyclerView.setLayoutManager(linearLayoutManager);
        mChatRoomRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mChatRoomRecyclerView.setAdapter(mAdapter);


        mJoiningChatRoomsView = findViewById(R.id.joining_chat_rooms_container);

    }

    private void onRequestingJoinedChatRooms() {
        Log.d(TAG, "Refreshing Joined Chat Rooms");
    }

    private void onJoinedChatRoomsUpdated() {
        mChatRoomRecyclerView.setVisibility(View.VISIBLE);
        mJoiningChatRoomsView.setVisibility(View.GONE);
    }

    private void onJoinedChatRoomsRequestFail(RetrofitError error) {
    }

    private void onUserAppsUpdated() {
        // With nothing to join, the joining view is never shown.
        if (mUserAppInfoList == null || mUserAppInfoList.isEmpty()) {
            return;
        }
        JsonAppInfo[] jsonAppInfos = mUserAppInfoList.toArray(new JsonAppInfo[0]);
        joinChatRooms(jsonAppInfos);
    }

    private void onJoiningChatRooms(JsonAppInfo[] jsonAppInfos) {
        mChatRoomRecyclerView.setVisibility(View.GONE);
        mJoiningChatRoomsView.setVisibility(View.VISIBLE);
    }

    private void onJoiningChatRoomsSuccess() {
    }

    private void onJoiningChatRoomsFail() {
    }
}
