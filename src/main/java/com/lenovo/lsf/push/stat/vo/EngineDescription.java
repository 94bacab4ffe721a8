/*
 * Builds a JSON description of the device, the host app and the push engine, encrypts it with an
 * embedded RSA public key and keeps the result as an HTTP header string. getHttpHeader is the only
 * public entry point. On its first successful call it runs getEngineDescription, which fills a
 * private instance and serializes it through toJsonString. It then stores the encrypted text in a
 * static field that later calls return directly.
 */
package com.lenovo.lsf.push.stat.vo;

import android.content.Context;

import com.lenovo.lsf.util.DeviceUtils;
import com.lenovo.lsf.push.config.PushConfig;
import com.lenovo.lsf.push.log.LogUtils;
import com.lenovo.lsf.push.reg.AppUtils;
import com.lenovo.lsf.push.reg.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EngineDescription {

	private String devIdType; // 设备ID类型
	private String devId; // 设备ID
	private String pid;
	private String pkgName; // 终端app用的包名
	private String versionCode; // 终端app用的版本号
	private String versionName; // 终端app用的版本名
	private String engineVersionCode; // 推送引擎版本号
	private String engineVersionName; // 推送引擎版本名
	private String engineType; // Push引擎的类型：sdk,apk,sus

	/**
	 * Cached encrypted header. It stays null until an encryption succeeds, so a failed attempt is
	 * retried on the next getHttpHeader call.
	 */
	private static String header = null;

	private EngineDescription() {

	}

	/**
	 * 取得Push引擎相关信息(设备ID，PID，终端app信息，push引擎信息)，并将信息转为json字符串
	 * 
	 * @return json格式的Push引擎相关信息
	 */
	private static String getEngineDescription(Context context) {
		EngineDescription engineDescription = new EngineDescription();
		// Any failure stops the filling at that point. Fields not yet set stay null, and the
		// partial object is still serialized below.
		try {
			PushConfig pushConfig = PushConfig.getInstance(context);
			engineDescription.devIdType = DeviceUtils.getDeviceIdType(context);
			engineDescription.devId = DeviceUtils.getDeviceId(context);
			// Only the first entry of the PID info array is sent.
			engineDescription.pid = pushConfig.getPidInfo()[0];
			engineDescription.pkgName = context.getPackageName();
			int versionCode = AppUtils.getVersionCode(context,
					engineDescription.pkgName);
			engineDescription.versionCode = String.valueOf(versionCode);
			engineDescription.versionName = AppUtils.getVersionName(context,
					engineDescription.pkgName);
			engineDescription.engineVersionCode = "404031378";
			engineDescription.engineVersionName = "V4.4.3.1378si";
			engineDescription.engineType = getEngineType(context);
		} catch (Exception e) {
			LogUtils.logError(context, "EngineDescription",
					"getEngineDescription : " + e);
		}

		return engineDescription.toJsonString(context);
	}

	/**
	 * 获得当前环境推送引擎的类型:SUS,APK,SDK
	 * 
	 * @return push引擎类型：SUS,APK,SDK
	 */
	private static String getEngineType(Context context) {
		String ret;
		// The push-apk package check runs first, so it wins even when the SUS check would also be
		// true; when neither matches, the type defaults to push_sdk.
		if(AppUtils.isPushApkPackage(context.getPackageName())) {
			ret = "push_apk";
		} else if (AppUtils.isSusEngine()) {
			ret = "push_sus";
		} else {
			ret = "push_sdk";
		}
		return ret;
	}

	/**
	 * 取得http header
	 * 
	 * @return 加密后的http header
	 */
	public static String getHttpHeader(Context context) {
		if (header == null) {
			String rsaPubKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJLzBpCJiZF79j3xfX9W5OwU7CRUlhs_IjvBcDPHSxeJAQogKnPHfG4Pa7iNX8trRKitZKHHDwNW0b_pWyFqSvMCAwEAAQ";
			try {
				String engineDesc = EngineDescription
						.getEngineDescription(context);
				header = CryptoUtils.encrypt(rsaPubKey, engineDesc);
			} catch (Exception e) {
				LogUtils.logError(context, "EngineDescription",
						"getHttpHeader : " + e);
			}
		}

		return header;
	}

	private String toJsonString(Context context) {
		// Fields left null by a failed lookup are dropped from the object, because JSONObject.put
		// with a null value removes the key.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("devIdType", devIdType);
			jObj.put("devId", devId);
			jObj.put("pid", pid);
			jObj.put("versionCode", versionCode);
			jObj.put("versionName", versionName);
			jObj.put("pkgName", pkgName);
			jObj.put("engineVersionCode", engineVersionCode);
			jObj.put("engineVersionName", engineVersionName);
			jObj.put("engineType", engineType);
		} catch (JSONException e) {
			LogUtils.logError(context, "EngineDescription",
					"toJsonString : " + e);
		}
		return jObj.toString();
	}

}
