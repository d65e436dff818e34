/*
 * Stores app settings and user state in Android SharedPreferences. Two stores are in play: the
 * singleton's instance methods use a named private preferences file opened in its constructor, and
 * the static methods fetch the default preferences of the given context on each call. Every write
 * ends with commit, which writes synchronously and returns whether the write succeeded. Lists such
 * as menu entries and downloaded font descriptions are flattened into a size key plus indexed
 * keys, and the Share object is kept as Java-serialized bytes encoded in Base64. Getters supply a
 * default when a key has never been written.
 */
package com.beldarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.beldarix.bean.SettingFont;
import com.beldarix.bean.Share;
import com.beldarix.bean.TopMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class SharedPreferencesUtils {

	/**
	 * Assigns the static preferences field, so whichever context first reaches getInstance decides
	 * the store that every later instance call uses.
	 */
	private SharedPreferencesUtils(Context context) {
		preferences = context.getSharedPreferences("51xs_sharedpreference", Context.MODE_PRIVATE);
	}

	private static SharedPreferencesUtils instance;

	public static SharedPreferencesUtils getInstance(Context context) {
		if (instance == null) {
			// Later calls return this first instance and ignore their context argument.
			instance = new SharedPreferencesUtils(context);
		}
		return instance;
	}

	/**
	 * Static, but only assigned by the constructor, so the instance getters and putters below
	 * depend on getInstance having run at least once.
	 */
	private static SharedPreferences preferences;

	public boolean getBoolean(String key, boolean defValue) {
		// Reads the named file, not the default preferences, so keys written by the static setters
		// are not visible here.
		return preferences.getBoolean(key, defValue);
	}

	public float getFloat(String key, float defValue) {
		return preferences.getFloat(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// Each put opens its own editor and commits at once, so each call is a separate
		// synchronous write.
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void putFloat(String key, float value) {
		Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public void putInt(String key, int value) {
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	//客户端id
	public static String getClientId(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no client id has been stored.
		return preferences.getString("clientId", "");
	}

	// token
	public static void setToken(Context context, String token) {
		// The commit result is dropped, so the caller cannot tell whether the token was written.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token).commit();
	}

	public static String getToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("token", "");
	}
	
	
	// session
		public static void setSession(Context context, String session) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("session", session).commit();
		}

		public static String getSession(Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			return preferences.getString("session", "");
		}

	// appDownloadUrl
	public static void setAppDownloadUrl(Context context, String appDownloadUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("appDownloadUrl", appDownloadUrl).commit();
	}

	public static String getAppDownloadUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("appDownloadUrl", "");
	}
	
	// adAppId
		public static void setAdAppId(Context context, String adAppId) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("adAppId", adAppId).commit();
		}
	
	// unitTag
	public static void setUnitTag(Context context, String unitTag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unitTag", unitTag).commit();
	}
	
	//切换背景时间
	public static void setSwitchBgTime(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("switchBgTime", time).commit();
	}

	public static long getSwitchBgTime(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when the switch time has never been set.
		return preferences.getLong("switchBgTime", 0);
	}
	
	//第一次点击悬浮框时间
	public static void setFirstClickProBarTime(Context context, long firstClickProBarTime) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("firstClickProBarTime", firstClickProBarTime).commit();
	}
	//active
	public static void setActive(Context context, String active) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("active", active).commit();
	}

	public static String getActive(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to a fixed built-in value rather than an empty string when the key is absent.
		return preferences.getString("active", "baidu");
	}
	
	//屏幕状态
	public static void setScreenStatus(Context context, boolean screenStatus) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("screenStatus", screenStatus).commit();
	}

	public static boolean getScreenStatus(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("screenStatus", false);
	}
	
	//广告
	public static void setAdvertisement(Context context, String advertisement) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("advertisement", advertisement).commit();
	}

	public static String getAdvertisement(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to a built-in startup image address when no advertisement address has been
		// stored.
		return preferences.getString("advertisement", "http://app.reader.example/images/startup.jpg?ver=1");
	}
	
	//点击概率
	public static void setClickProbability(Context context, int clickProbability) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ClickProbability", clickProbability).commit();
	}
	
	//获取下载Url
	public static void setDownloadUrl(Context context, String downloadUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Downloadurl", downloadUrl).commit();
	}

	public static String getDownloadUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Downloadurl and Bookfileurl share the same default but are separate keys, so setting one
		// leaves the other unchanged.
		return preferences.getString("Downloadurl", "https://static.reader.example/files/article/txt/");
	}
	
	//获取zip地址
	public static void setZipUrl(Context context, String zipUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Zipurl", zipUrl).commit();
	}

	public static String getZipUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored under Zipurl, a key independent of the text download address above.
		return preferences.getString("Zipurl", "https://static.reader.example/files/article/zip/");
	}
	
	public static String getBookFileUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("Bookfileurl", "https://static.reader.example/files/article/txt/");
	}
	
	public static void setBookFileUrl(Context context, String bookUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Bookfileurl", bookUrl).commit();
	}
	
	
	//获取关于界面地址
	public static void setAboutPageUrl(Context context, String aboutPageUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("aboutpageurl", aboutPageUrl).commit();
	}

	public static String getAboutPageUrl(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("aboutpageurl", "http://app.reader.example/about.php");
	}
	
	//获取免责界面地址
		public static void setMianzeUrl(Context context, String mianzeUrl) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mianzeurl", mianzeUrl).commit();
		}

		public static String getMianzeUrl(Context context) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			return preferences.getString("mianzeurl", "http://app.reader.example/mianze.html");
		}
		
		//获取书籍信息地址
				public static void setBookInfoUrl(Context context, String bookInfoUrl) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bookinfourl", bookInfoUrl).commit();
				}

				public static String getBookInfoUrl(Context context) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					return preferences.getString("bookinfourl", "http://apptest1.reader.example/info.php?aid=");
				}

	// 是否登录
	public static void setLogin(Context context, Boolean isLogin) {
		// isLogin must not be null: putBoolean takes a primitive, and unboxing null throws
		// NullPointerException.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isLogin", isLogin).commit();
	}

	public static Boolean getLogin(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The primitive result is boxed on return, so this getter returns false when unset and
		// never returns null.
		return preferences.getBoolean("isLogin", false);
	}
	
	// 登陆名称
	public static void setName(Context context, String name) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("name", name).commit();
	}
	public static String getName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("name", "");
	}
	
	// 是否游客
	public static void setYouke(Context context, boolean isYouke) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isYouke", isYouke).commit();
	}

	public static boolean getYouke(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("isYouke", false);
	}
	
	// 过期时间
	public static void setExpTime(Context context, String expTime) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("exptime", expTime).commit();
	}
	public static String getExpTime(Context context) {
		long currentTimeMillis = System.currentTimeMillis();
		// The default is computed on each call from the current time in milliseconds, so an unset
		// expiry reads as the moment of the call.
		String defaultExpTime = String.valueOf(currentTimeMillis);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("exptime", defaultExpTime);
	}

	// 密码
	public static void setPass(Context context, String pass) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pass", pass).commit();
	}

	public static String getPass(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("pass", "");
	}

	// isNorSwitchUser
	public static void setNorSwitchUser(Context context, boolean isNorSwitchUser) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isNorSwitchUser", isNorSwitchUser)
				.commit();
	}

	public static boolean getNorSwitchUser(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("isNorSwitchUser", false);
	}

	// get
	public static void setGet(Context context, String get) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("get", get).commit();
	}

	public static String getGet(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("get", "");
	}

	// index
	public static void setIndex(Context context, String index) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("index", index).commit();
	}

	public static String getIndex(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("index", "");
	}

	// type
	public static void setType(Context context, String type) {
		// setType and setTypeCopy both write the type key, so the last call wins; getType returns
		// the string 1 when neither has run.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", type).commit();
	}

	// 保存获取菜单导航信息
	/**
	 * 保存到Sharepreferenc在数据存储。
	 * 
	 * @param context
	 *            上下文。
	 * @param items
	 *            菜单导航列表。
	 * @param type
	 *            "MENU_TYPE"存为菜单导航，其他存为书城导航。
	 * @return 操作的结果。
	 */
	public static boolean saveMenus(Context context, ArrayList<TopMenu> items, String type) {
		SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sets.edit();
		// Any type other than exactly MENU_TYPE, including null, selects the book-store key
		// family; calling equals on the literal keeps a null type from throwing.
		if ("MENU_TYPE".equals(type)) {
			// The size key bounds what loadMenus reads. Indexed entries from an earlier, longer
			// list are not deleted: saving 5 items and then 3 leaves indices 3 and 4 stored but
			// unread.
			editor.putInt("guideMenu_size", items.size());
			for (int i = 0; i < items.size(); i++) {
				TopMenu tmp = items.get(i);
				// Remove and put go through one editor, and the later put for the same key
				// supersedes the pending removal, so the committed value is the new title or url.
				editor.remove("guideMenu_title_" + i);
				editor.remove("guideMenu_url_" + i);
				editor.putString("guideMenu_title_" + i, tmp.getTitle());
				editor.putString("guideMenu_url_" + i, tmp.getUrl());
			}
		} else {
			editor.putInt("guideMenuStore_size", items.size());
			for (int i = 0; i < items.size(); i++) {
				TopMenu tmp = items.get(i);
				editor.remove("guideMenuStore_title_" + i);
				editor.remove("guideMenuStore_url_" + i);
				editor.putString("guideMenuStore_title_" + i, tmp.getTitle());
				editor.putString("guideMenuStore_url_" + i, tmp.getUrl());
			}
		}
		// All sizes and entries are committed as one batch; the result is true only when the batch
		// reached storage.
		return editor.commit();
	}

	public static ArrayList<TopMenu> loadMenus(Context context, String type) {
		ArrayList<TopMenu> list = new ArrayList<TopMenu>();
		SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
		if ("MENU_TYPE".equals(type)) {
			// A missing size key gives 0, so an empty list, not null, comes back when nothing has
			// been saved.
			int count = sets.getInt("guideMenu_size", 0);
			for (int i = 0; i < count; i++) {
				// Missing title or url entries come back as empty strings, so each of the count
				// positions still yields a TopMenu.
				String title = sets.getString("guideMenu_title_" + i, "");
				String url = sets.getString("guideMenu_url_" + i, "");
				list.add(new TopMenu(title, url));
			}
		} else {
			// Reads the book-store family that saveMenus writes for any type other than MENU_TYPE.
			int count = sets.getInt("guideMenuStore_size", 0);
			for (int i = 0; i < count; i++) {
				String title = sets.getString("guideMenuStore_title_" + i, "");
				String url = sets.getString("guideMenuStore_url_" + i, "");
				list.add(new TopMenu(title, url));
			}
		}
		return list;
	}

	
	// 搜索
		public static void setSearch(Context context, String search) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("search", search).commit();
		}

	// 是否获取到顶部导航菜单
	public static void setGetTopMenu(Context context, boolean isGetTopMenu) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isGetTopMenu", isGetTopMenu).commit();
	}

	// 是否保存为夜间模式
	public static void setSaveNight(Context context, boolean isSaveNight) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isSaveNight", isSaveNight).commit();
	}
	
	public static boolean getSaveNight(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns false, day mode, until a night setting has been saved.
		return preferences.getBoolean("isSaveNight", false);
	}
	
	
	public static void setTypeCopy(Context context, String typeCopy) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("type", typeCopy).commit();
	}

	public static String getType(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("type", "1");
	}
	
	
	// 开始时间---From
	public static void setFrom(Context context, String from) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("from", from).commit();
	}

	public static String getFrom(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// from and from_ are separate keys with independent defaults, 22:00 and 0.0, so writing
		// one does not update the other.
		return preferences.getString("from", "22:00");
	}

	public static void setFromValue(Context context, String fromvalue) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("from_", fromvalue).commit();
	}

	public static String getFromValue(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("from_", "0.0");
	}

	// 结束时间---To
	public static void setTo(Context context, String to) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("to", to).commit();
	}

	public static String getTo(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Same pairing as the from keys: to defaults to 06:00, and to_ is kept on its own.
		return preferences.getString("to", "06:00");
	}

	public static void setToValue(Context context, String to_) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("to_", to_).commit();
	}

	public static String getToValue(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("to_", "0.0");
	}

	/**
	 * 保存到Sharepreferenc在数据存储。
	 * 
	 * @param context
	 *            上下文。
	 * @param share
	 *            分享的内容存储类。
	 */
	public static void setShare(Context context, Share share) {
		/* 这里序列化分享实体类 */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream os;
		String objBase64 = null;
		try {
			// Uses Java serialization, so Share and every object it references must be
			// Serializable or writeObject throws. The exception is printed and nothing is stored,
			// leaving any earlier value in place.
			os = new ObjectOutputStream(baos);
			os.writeObject(share);
			// Base64 makes the binary serialized form storable as a String preference; getShare
			// reverses both steps.
			byte[] base64Bytes = Base64.encodeBase64(baos.toByteArray());
			objBase64 = new String(base64Bytes);
			/* 这里保持该实体类进SharedPreference */
			Editor authSharePreferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			authSharePreferenceEditor.putString("share", objBase64);
			// 提交编辑的数据
			authSharePreferenceEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Share getShare(Context context) {
		/* 这里读取存SharedPreference 的Share实体类 */
		SharedPreferences authSharePreference = PreferenceManager.getDefaultSharedPreferences(context);
		String productBase64 = authSharePreference.getString("share", "");
		/* 读取字节 */
		byte[] base64 = Base64.decodeBase64(productBase64.getBytes());

		/* 封装到字节流 */
		ByteArrayInputStream bais = new ByteArrayInputStream(base64);
		Share proBack = null;
		try {
			/* 再次封装 */
			ObjectInputStream ois;
			ois = new ObjectInputStream(bais);

			/* 读取对象 */
			proBack = (Share) ois.readObject();
		} catch (Exception e) {
			// Also catches a ClassCastException when the stored object is not a Share, so any read
			// failure returns null.
			e.printStackTrace();
		}

		return proBack;

	}

	public static boolean saveFonts(Context context, List<SettingFont> items) {
		SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sets.edit();
		// The same size-plus-index scheme as saveMenus applies, so entries past a new, smaller
		// size stay stored but loadFonts ignores them.
		editor.putInt("downloadFontSize", items.size());
		for (int i = 0; i < items.size(); i++) {
			SettingFont tmp = items.get(i);
			editor.remove("downloadFont_postscript_" + i);
			editor.remove("downloadFont_fullname_" + i);
			editor.remove("downloadFont_downurl_" + i);
			editor.remove("downloadFont_size_" + i);

			editor.putString("downloadFont_postscript_" + i, tmp.getPostscript());
			editor.putString("downloadFont_fullname_" + i, tmp.getFullname());
			editor.putString("downloadFont_downurl_" + i, tmp.getDownurl());
			// Stored with putInt and read back with getInt; changing either side to another type
			// would make the read throw ClassCastException.
			editor.putInt("downloadFont_size_" + i, tmp.getSize());
		}
		return editor.commit();
	}

	public static List<SettingFont> loadFonts(Context context) {
		List<SettingFont> list = new ArrayList<SettingFont>();
		SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved size the loop never runs and an empty list is returned.
		int count = sets.getInt("downloadFontSize", 0);
		for (int i = 0; i < count; i++) {
			SettingFont tmp = new SettingFont();
			tmp.setPostscript(sets.getString("downloadFont_postscript_" + i, ""));
			tmp.setFullname(sets.getString("downloadFont_fullname_" + i, ""));
			tmp.setDownurl(sets.getString("downloadFont_downurl_" + i, ""));
			// Missing fields come back as empty strings and a size of 0, so each index up to count
			// still yields a SettingFont.
			tmp.setSize(sets.getInt("downloadFont_size_" + i, 0));
			list.add(tmp);
		}
		return list;
	}

	public static boolean setCheckFontfileName(Context context, String checkFontfileName) {
		SharedPreferences sets = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sets.edit();
		editor.putString("checkFontfileName", checkFontfileName);
		// Returns the commit result; ReadFontUtils.getTypeface reads this key to choose the
		// reading font.
		return editor.commit();
	}

	public static String getCheckFontfileName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// default.ttf, returned when nothing has been chosen, is the name ReadFontUtils maps to
		// the system default typeface.
		return preferences.getString("checkFontfileName", "default.ttf");
	}

	// 是否自动登录（登录页写入）
	public static void setAutoLogin(Context context, boolean autoLogin) {
		// Written to the default preferences, not the named file the instance methods use, so
		// getInstance().getBoolean with the same key will not see it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoLogin", autoLogin).commit();
	}

	// 从哪个页面进入登录（"EBookUser"/"EBookCity"）
	public static void setLoginSource(Context context, String loginSource) {
		// Passing null clears the key, since putString with a null value acts as a remove.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("loginSource", loginSource).commit();
	}
}
