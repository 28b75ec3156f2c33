/*
 * Keeps the server session in default SharedPreferences and hands out two lazily built shared
 * clients: the Retrofit AppChatService and an S3 TransferManager for image uploads. The username
 * saved here also prefixes every uploaded image's key, so uploads rely on storeUsername having
 * run. The static client fields are created on first request and reused for the life of the
 * process.
 */
package com.larvalabs.myapps.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.larvalabs.myapps.model.JsonUser;

import java.io.File;

import retrofit.RestAdapter;

public class ServerUtil {

	/**
	 * Preference keys shared by every store, has, get and clear method below.
	 */
	public static final String KEY_ACCESS_TOKEN = "serverAccessToken";
	public static final String KEY_USERNAME = "serverUsername";
	private static final String S3_BUCKETNAME = "image-store";
	public static final String URL_S3_BUCKET_FULLSIZE = "http://image-store.example/";
	private static final String SERVER_PROD = "https://chat-api.example/";
	private static final String SERVER_DEV = "http://192.168.1.7:9000";

	private static AppChatService appChatService;
	private static TransferManager transferManager;

	/**
	 * Lazily created on first use, then shared; it points at the server that the system property
	 * appchat.server names, SERVER_PROD when that is unset.
	 */
	public static AppChatService getAppChatService() {
		if (appChatService == null) {
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(System.getProperty("appchat.server", SERVER_PROD))
					.build();
			appChatService = restAdapter.create(AppChatService.class);
		}
		return appChatService;
	}


	/**
	 * apply() updates the in-memory preferences at once and writes to disk later, so a
	 * getAccessToken right after sees the new value. A null token removes the key, making
	 * hasAccessToken false.
	 */
	public static void storeAccessToken(Context context, JsonUser user) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(KEY_ACCESS_TOKEN, user.accessToken).apply();
	}

	public static void storeAccessToken(Context context, String accessToken) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
	}

	public static void storeUsername(Context context, JsonUser user) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(KEY_USERNAME, user.username).apply();
	}

	public static void storeUsername(Context context, String username) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().putString(KEY_USERNAME, username).apply();
	}

	/**
	 * True whenever any non-null token is stored; the token is not checked with the server.
	 */
	public static boolean hasAccessToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(KEY_ACCESS_TOKEN, null) != null;
	}

	public static boolean hasUsername(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(KEY_USERNAME, null) != null;
	}

	public static String getAccessToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(KEY_ACCESS_TOKEN, null);
	}

	public static String getUsername(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(KEY_USERNAME, null);
	}

	/**
	 * Only the token is removed; the username stays, so hasUsername still returns true.
	 */
	public static void clearAccessToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().remove(KEY_ACCESS_TOKEN).apply();
	}

	public static String getPrimaryUserEmail(Context context) {
		final AccountManager manager = AccountManager.get(context);
		final Account account = getAccount(manager);

		if (account == null) {
			return null;
		} else {
			return account.name;
		}
	}

	/**
	 * Takes the first account of type com.google in the order AccountManager returns them; with
	 * none, getPrimaryUserEmail returns null.
	 */
	private static Account getAccount(AccountManager manager) {
		final Account[] accounts = manager.getAccountsByType("com.google");
		final Account account;
		if (accounts.length > 0) {
			account = accounts[0];
		} else {
			account = null;
		}
		return account;
	}

	/**
	 * The key is appended with no separator; the base already ends in a slash, so key k gives base
	 * followed directly by k.
	 */
	public static String getUrlForImage(String s3key) {
		return URL_S3_BUCKET_FULLSIZE + s3key;
	}

	/**
	 * Built once from the first context passed in; later contexts are ignored. The system property
	 * appchat.s3.endpoint, when set, replaces the SDK's own S3 endpoint.
	 */
	private static TransferManager getTransferManager(Context context) {
		if (transferManager == null) {
			// Cognito credentials for the US_EAST_1 region sign the S3 client's requests.
			CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
					context,
					"IDENTITY_POOL_ID",
					Regions.US_EAST_1
			);

			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setProtocol(Protocol.HTTPS);

			ApacheHttpClient httpClient = new ApacheHttpClient(new ClientConfiguration());

			AmazonS3Client amazonS3Client = new AmazonS3Client(credentials, clientConfig, httpClient);
			if (System.getProperty("appchat.s3.endpoint") != null) {
				amazonS3Client.setEndpoint(System.getProperty("appchat.s3.endpoint"));
			}
			transferManager = new TransferManager(amazonS3Client);
		}
		return transferManager;
	}

	/**
	 * Example: username user42 and file shot.png give user42-shot.png; with no stored username the
	 * key starts with null-. Uploading the same file name again under the same user reuses the
	 * key, so S3 replaces the earlier object.
	 */
	public static String getS3KeyForFile(Context context, File file) {
		return getUsername(context) + "-" + file.getName();
	}

	/**
	 * Returns without waiting for the transfer to finish; the caller tracks or waits on the
	 * returned Upload.
	 */
	public static Upload uploadImage(Context context, File file) {
		String s3Key = getS3KeyForFile(context, file);
		return getTransferManager(context).upload(S3_BUCKETNAME, s3Key, file);
	}

}
