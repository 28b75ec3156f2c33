/*
 * Declares the chat server's HTTP endpoints for Retrofit, which builds the implementation;
 * ServerUtil.getAppChatService supplies the shared instance. Every method returns void and hands
 * its result to a Callback, so calls return at once and results arrive later. Requests made for a
 * user pass username and accessToken as query parameters, the pair ServerUtil keeps in
 * preferences.
 */
package com.larvalabs.myapps.server;

import com.larvalabs.myapps.model.JsonAppInfo;
import com.larvalabs.myapps.model.JsonChatRoom;
import com.larvalabs.myapps.model.JsonMessage;
import com.larvalabs.myapps.model.JsonUser;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface AppChatService {

    /**
     * Sends the push registration id together with the credentials; the reply is an untyped
     * Response.
     */
    @POST("/application/userRegistered")
    void registerUser(@Query("username") String username, @Query("accessToken") String accessToken, @Query("pushRegId") String pushRegId, Callback<Response> cb);

    /**
     * The apps go in the request body as one array, one JsonAppInfo per app.
     */
    @POST("/application/joinRooms")
    void joinRooms(@Query("username") String username, @Query("accessToken") String accessToken, @Body JsonAppInfo[] appInfo, Callback<Response> cb);

    @GET("/getRooms")
    void getRooms(@Query("username") String username, @Query("accessToken") String accessToken, Callback<JsonChatRoom[]> callback);

    @POST("/application/newAnonUser")
    void newAnonUser(Callback<JsonUser> callback);

    /**
     * Four getMessages overloads share this path and differ only in the query parameters they
     * send: package only, package with beforeMessageId, or either of those with credentials.
     */
    @GET("/getMessages")
    void getMessages(@Query("packageName") String packageName, @Query("beforeMessageId") long beforeMessageId, Callback<JsonMessage[]> callback);

    @GET("/getMessages")
    void getMessages(@Query("username") String username, @Query("accessToken") String accessToken, @Query("packageName") String packageName, Callback<JsonMessage[]> callback);

    /**
     * Answers with the room list, as getRooms does, not with messages.
     */
    @GET("/markMessagesSeen")
    void markMessagesSeen(@Query("username") String username, @Query("accessToken") String accessToken, @Query("packageName") String packageName, Callback<JsonChatRoom[]> callback);

    /**
     * postMessage and postImageMessage hit the same path; text goes in messageText, an image goes
     * by its imageKey.
     */
    @POST("/application/postMessage")
    void postMessage(@Query("username") String username, @Query("accessToken") String accessToken, @Query("packageName") String packageName, @Query("messageText") String messageText, Callback<Response> callback);

    @POST("/application/postMessage")
    void postImageMessage(@Query("username") String username, @Query("accessToken") String accessToken, @Query("packageName") String packageName, @Query("imageKey") String imageKey, Callback<Response> callback);

    @GET("/getMessages")
    void getMessages(@Query("packageName") String packageName, Callback<JsonMessage[]> callback);

    @GET("/getMessages")
    void getMessages(@Query("username") String username, @Query("accessToken") String accessToken, @Query("beforeMessageId") long beforeMessageId, @Query("packageName") String packageName, Callback<JsonMessage[]> callback);

    /**
     * Identifies the account by oldUsername rather than username.
     */
    @POST("/application/chooseUsername")
    void chooseUsername(@Query("oldUsername") String oldUsername, @Query("newUsername") String newUsername, @Query("accessToken") String accessToken, Callback<JsonUser> callback);

    /**
     * flagMessage, likeMessage and deleteMessage share one shape: credentials plus a messageId,
     * answered with a raw Response.
     */
    @GET("/application/flagMessage")
    public void flagMessage(
            @Query("username") String username,
            @Query("accessToken") String accessToken,
            @Query("messageId") Long messageId,
            Callback<Response> callback
    );

    @GET("/application/likeMessage")
    public void likeMessage(
            @Query("username") String username,
            @Query("accessToken") String accessToken,
            @Query("messageId") Long messageId,
            Callback<Response> callback
    );

    @GET("/application/deleteMessage")
    public void deleteMessage(
            @Query("username") String username,
            @Query("accessToken") String accessToken,
            @Query("messageId") Long messageId,
            Callback<Response> callback
    );

}
