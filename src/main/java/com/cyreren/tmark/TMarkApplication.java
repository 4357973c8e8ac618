/*
 * Application subclass that holds process-wide static state: the application context, the current
 * locale, the Couchbase Lite manager and database, and the WeChat API handle. onCreate restores
 * the saved language, or on a first launch takes the system locale, applies it to the app
 * resources and registers with WeChat. The static helpers all read the context stored in onCreate,
 * so calling them before the application is created fails. The helpers also map the locale to an
 * API language string, pick a localized entry from a list of maps, watermark bitmaps, log out, and
 * check connectivity.
 */
package com.cyreren.tmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Base64;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TMarkApplication extends MultiDexApplication {

	/**
	 * Fallback language for chooseLang when no entry matches the preferred locale.
	 */
	public static Locale DEFAULT_LOCALE = Locale.ENGLISH;

	public static final int maxStoredItem = 20;

	public static final DateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	public static boolean isNativeLogin = true;
	
	public static float MAX_IMAGE_SIZE = 800;

	private static final String DB_NAME = "t-mark-android";

	/**
	 * Set in onCreate or setLocale and read by getLocaleApiString, which needs it non-null.
	 */
	private static Locale locale;

	private static Context context;

	/**
	 * Created lazily by getManagerInstance and reused afterwards.
	 */
	private static Manager manager;

	/**
	 * Reassigned on every getDatabaseInstance call; if opening fails, it keeps the last instance
	 * that opened, or null.
	 */
	private static Database database;

	public static IWXAPI iwxapi;

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be stored before anything else, because getContext() below and every static helper
		// read this field.
		context = getApplicationContext();
		SharedPreferences sharedPref = context.getSharedPreferences(context
				.getString(R.string.preference_name),
				context.MODE_PRIVATE);
		String lang = sharedPref.getString(
				this.getString(R.string.key_lang),
				null);
		String country = sharedPref.getString(getString(R.string.key_lang_country), "");

		// A saved language takes priority. On a first launch the system locale is used, and its
		// language and region are saved for the next start.
		if (lang != null) {
			// Locale.Builder only exists from API 21, so older devices fall back to the
			// two-argument constructor; an empty country gives a locale with no region.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Locale.Builder builder = new Locale.Builder();
				builder.setLanguage(lang);
				builder.setRegion(country);
				locale = builder.build();
			} else {
				locale = new Locale(lang, country);
			}
		} else if (sharedPref.getBoolean(
				this.getString(R.string.boolean_first_launch), true)) {
			// First launch: take the system locale and remember its language
			locale = getContext().getResources().getConfiguration().locale;
			// Clearing the flag makes this branch run once; together with the language saved
			// below, later starts take the saved-language branch.
			sharedPref.edit()
					.putBoolean(
							this.getString(R.string.boolean_first_launch),
							false).commit();
			sharedPref.edit().putString(this.getString(R.string.key_lang),
					Locale.getDefault().getLanguage()).putString(getString(R.string.key_lang_country),
					Locale.getDefault().getCountry()).commit();
		}

		// Writing the locale into the resource configuration makes later getString calls return
		// strings for that language.
		Configuration config = getContext().getResources().getConfiguration();
		config.locale = locale;
		getContext()
				.getResources()
				.updateConfiguration(config,
						getContext().getResources().getDisplayMetrics());
		registerToWX();
	}

	public void registerToWX() {
		// The handle is kept in a static field so other screens can use the same registered
		// instance.
		iwxapi = WXAPIFactory.createWXAPI(this,
				getString(R.string.wx_app_id), true);
		iwxapi.registerApp(getString(R.string.wx_app_id));
	}

	public static String getAPI_HOST() {
		return getContext().getResources().getString(R.string.api_host);
	}

	public static Context getContext() {
		return context;
	}

	public static Locale getLocale() {
		return locale;
	}

	/**
	 * Maps the locale to the API's language code: any Chinese locale becomes "zh-cn" for a CN
	 * country and "zh-tw" otherwise, and every other language becomes "en". For example, zh_HK
	 * gives "zh-tw" and fr_FR gives "en". The language code must have at least two letters, or
	 * substring throws.
	 */
	public static String getLocaleApiString() {
		Log.d("LANG", locale.getLanguage().toLowerCase()
				+ ("".equals(locale.getCountry()) ? "" : "-"
						+ locale.getCountry().toLowerCase()));
		String localeStr = locale.getLanguage().toLowerCase();
		if(localeStr.substring(0,2).equals("zh")){
			localeStr += "-"+("cn".equals(locale.getCountry().toLowerCase()) ? "cn" : "tw");
		} else {
			localeStr = "en";
		}
		return localeStr;
	}

	/**
	 * Saves language and country to preferences and applies the locale to the resources, so the
	 * next onCreate restores the same choice.
	 */
	public static void setLocale(Locale l) {
		locale = l;
		SharedPreferences sharedPref = context.getSharedPreferences(context
				.getString(R.string.preference_name),
				context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(context.getString(R.string.key_lang),
				l.getLanguage());
		editor.putString(context.getString(R.string.key_lang_country),
				l.getCountry());
		editor.commit();

		Configuration config = getContext().getResources().getConfiguration();
		config.locale = l;
		Log.d("TEST1234", "Loading locale: "+config.locale);
		getContext()
				.getResources()
				.updateConfiguration(config,
						getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Opens or creates the named database through the shared manager; a failure is logged and not
	 * thrown.
	 */
	public static Database getDatabaseInstance() {
		try {
			database = getManagerInstance().getDatabase(DB_NAME);
		} catch (Exception e) {
			Log.e("PSP",
					"Cannot get database - " + DB_NAME + " : " + e.getMessage(),
					e);
		}
		return database;
	}

	public static Manager getManagerInstance() throws IOException {
		if (manager == null) {
			manager = new Manager(new AndroidContext(context),
					Manager.DEFAULT_OPTIONS);
		}
		return manager;
	}

	/**
	 * Each map must hold a "lang" string such as "zh" or "zh-TW". A match on both language and
	 * country wins, and a later exact match replaces an earlier pick; a match on language alone is
	 * taken only when nothing is picked yet. With no match, it returns the last entry in
	 * DEFAULT_LOCALE's language, or null. For example, preferring zh_TW over [en, zh-cn, zh-tw],
	 * zh-cn is picked first and then replaced by zh-tw, while preferring ja_JP returns the en map.
	 */
	public static Object chooseLang(Locale preferLocale,
			List<Map<String, Object>> mapList) {
		Map map = null;
		Object defaultResult = null;
		for (Map<String, Object> m : mapList) {
			String[] lang = ((String) m.get("lang")).split("-");
			Locale currentLocale = new Locale(lang[0], lang.length > 1
					? lang[1]
					: "");
			if (currentLocale.getLanguage().equals(preferLocale.getLanguage())
					&& currentLocale.getCountry().toUpperCase()
							.equals(preferLocale.getCountry())) {
				map = m;
			} else if (map == null
					&& currentLocale.getLanguage().equals(
							preferLocale.getLanguage())) {
				map = m;
			}

			defaultResult = DEFAULT_LOCALE.getLanguage().equals(
					currentLocale.getLanguage())
					? m
					: defaultResult;
		}

		return map != null ? map : defaultResult;
	}
	
	/**
	 * Builds a new bitmap the size of src: the share background scaled to fill it, src drawn over
	 * it, and the logo at a quarter of its decoded size near the bottom-right corner. With recycle
	 * true, src must not be used after the call.
	 */
	public static Bitmap addWaterMark(Bitmap src, boolean recycle) {
	    int w = src.getWidth();
	    int h = src.getHeight();
	    Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
	    Canvas canvas = new Canvas(result);
	    Bitmap background = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_bg);
	    background = Bitmap.createScaledBitmap(background, w, h, true);
	    canvas.drawBitmap(background, 0, 0, null);
	    canvas.drawBitmap(src, 0, 0, null);
	    Bitmap waterMark = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
	    // The inset from the edges is a quarter of the scaled logo. For a 1000x800 source and a
	    // 400x200 logo, the logo becomes 100x50 and is drawn at (875, 738).
	    int ww = waterMark.getWidth()/4;
	    int wh = waterMark.getHeight()/4;
	    waterMark = Bitmap.createScaledBitmap(waterMark, ww, wh, true);
	    canvas.drawBitmap(waterMark, w- ww-(ww/4), h-wh-(wh/4), null);
	    if(recycle){
	    	src.recycle();
	    }
	    return result;
	}

	/**
	 * Logs the Base64 of a SHA digest of each signing certificate of the given package; any error
	 * is only logged.
	 */
	public static void printHashKey(Context pContext) {
		try {
			PackageInfo info = pContext.getPackageManager().getPackageInfo(
					pContext.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.i("PSP", "printHashKey() Hash Key: " + hashKey);
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("PSP", e.getMessage(), e);
		} catch (Exception e) {
			Log.e("PSP", e.getMessage(), e);
		}
	}

	/**
	 * Removes the login, token and credential keys, but keeps the language and terms-agreement
	 * settings. It then wipes a separate preference file and deletes the local database.
	 */
	public static void logout() {
		SharedPreferences sharedPref = context.getSharedPreferences(context
				.getString(R.string.preference_name), context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(context.getString(R.string.key_member_id));
		editor.remove(context.getString(R.string.key_is_verified));
		editor.remove(context.getString(R.string.key_access_token));
		editor.remove(context.getString(R.string.key_access_token_expire_time));
		editor.remove(context.getString(R.string.key_refresh_token));
		editor.remove(context.getString(R.string.key_access_token_type));
		editor.remove(context.getString(R.string.key_email));
		editor.remove(context.getString(R.string.key_password));
		editor.remove(context.getString(R.string.key_ctf_card));
		editor.remove(context.getString(R.string.key_ctf_password));
		editor.remove(context.getString(R.string.key_auto_login_flag));
		editor.commit();
		String sharedPrefFile = "com.cyreren.tmark.service.MyCollectionLoad";
		// This second preference file is cleared whole rather than key by key.
		editor = context.getSharedPreferences(sharedPrefFile, context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		try {
			// getDatabaseInstance opens or creates the database just to delete it; any failure,
			// including a null result, is swallowed so logout still completes.
			TMarkApplication.getDatabaseInstance().delete();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns true only when there is an active network that is both connected and available.
	 */
	public static boolean checkInternet(){
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
			return false;
		} else {
			return true;
		}
	}
}
