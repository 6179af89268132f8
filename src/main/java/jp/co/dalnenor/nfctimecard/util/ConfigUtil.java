package jp.co.dalnenor.nfctimecard.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.dalnenor.nfctimecard.model.ConfigModel;

/**
 * Keeps the settings and the last punch kind in SharedPreferences. A fresh install has mode 0,
 * radius 500 metres and kind 0.
 */
public class ConfigUtil {

	private static final String PREFERENCES_NAME = "config";

	/**
	 * 設定取得
	 * @param context Context
	 * @return 設定
	 */
	public static ConfigModel get(Context context) {
		SharedPreferences preferences = getPreferences(context);
		ConfigModel model = new ConfigModel();
		model.mode = preferences.getInt("mode", 0);
		model.radius = preferences.getInt("radius", 500);
		model.email = preferences.getString("email", null);
		model.accessKey = preferences.getString("accessKey", null);
		return model;
	}

	/**
	 * 設定更新
	 * @param context Context
	 * @param model 設定
	 */
	public static void update(Context context, ConfigModel model) {
		getPreferences(context).edit()
				.putInt("mode", model.mode)
				.putInt("radius", model.radius)
				.putString("email", model.email)
				.putString("accessKey", model.accessKey)
				.commit();
	}

	/**
	 * 種別取得
	 * @param context Context
	 * @return 最後に打刻した種別（未打刻は0）
	 */
	public static int getKind(Context context) {
		return getPreferences(context).getInt("kind", 0);
	}

	/**
	 * 種別退避
	 * @param context Context
	 * @param kind 種別
	 */
	public static void setKind(Context context, int kind) {
		getPreferences(context).edit().putInt("kind", kind).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
