/*
 * Bridges Lua scripts to a login/payment SDK and to Facebook event logging. SDKLogin sets up the
 * SDK on the UI thread with a callback object, then starts login. On success, userId and sign
 * become a JSON string that pushResultToLua delivers on the GL thread; on failure, the string
 * "quit" is delivered instead. switchAccount reuses the same login path.
 */
package org.cocos2dx.lua;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.facebook.appevents.AppEventsLogger;
import com.valvinex.ValvinexSdk;
import com.valvinex.listener.ISdkCB;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SDKTools {
	
	/**
	 * 初始化数据
	 */
	public static void initData(){
		Log.d("cmge", "init");
	}
	
	/**
	 * sdk登录
	 * @param funcId lua 回调函数 id
	 */
	public static void SDKLogin(final int funcId){
		//以UI线程登陆
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				Log.i("cmge", "login start");
				// The SDK is initialized again with a new callback on every login call, and init
				// must come before login() below.
				ValvinexSdk.getInstance().init(AppActivity.instance, new ISdkCB() {
					//登陆成功结果返给 lua
					@Override
					public void onLoginSuccess(long userId, String sign) {
						Log.i("cmge", sign);
						HashMap<String,String> map = new HashMap<String,String>();
						map.put("userId", String.valueOf(userId));
						map.put("sign", sign);
						// The Lua side receives a JSON object with two string fields, for example
						// {"userId":"42","sign":"..."}.
						pushResultToLua(funcId, getToLuaJson(map));
						
						facebookLogEvent("login");
					}

					@Override
					public void onLoginFailure() {
						Log.i("cmge", "onLoginFailure");
						pushResultToLua(funcId, "quit");
					}

					//计费回调
					@Override
					public void onPaySuccess(String sku,String orderId) {
						Log.i("cmge", "onPaySuccess " + sku + " " + orderId);
						
					}

					@Override
					public void onPayFailure(String sku) {
						
					}
				});
				
				ValvinexSdk.getInstance().login();
				
		    }
		});
	}
	
	/**
	 * 回调到 传递给 lua
	 * @param funcId lua 回调函数 id
	 * @param result 传给 lua 的结果
	 */
	public static void pushResultToLua(final int funcId,final String result){
		AppActivity.instance.runOnGLThread(new Runnable() {
		    @Override
		    public void run() {
		        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, result);
		        // The Lua function is released right after the call, so each funcId gets one
		        // result.
		        Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
		    }
		});
	}
	
	
	/**
	 * 切换账号
	 */
	public static void switchAccount(final int funcId){
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				// Runs the full init-and-login sequence again with the new callback id.
				SDKLogin(funcId);
		    }
		});
	}
	
	
	/**
	 * 注销 登陆
	 */
	public static void SDKLoginOut(){
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				ValvinexSdk.getInstance().logout();
		    }
		});
	}
	
	
	
	
	
	//-----------自定义函数------------
	
	
	/**
	 * 组装 Json 数据传递给 lua
	 * @param map 要组装的键值对
	 * @return Json 字符串
	 */
	public static String getToLuaJson(HashMap<String,String> map){
		JSONObject jb = new JSONObject();
		
		// HashMap order is unspecified, so the key order in the JSON can vary.
		for(String key:map.keySet()){
			jb.put(key, map.get(key));	
		}
		String st = jb.toJSONString();
		Log.d("toLuaJson", st);
		return st;
	}
	
	/**
	 * Facebook 购买记录
	 * @param intPrice 价格
	 * @param currencyStr 货币代码
	 */
	public static void facebookLogPurchase(String intPrice,String currencyStr){
		AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.instance);
		// A non-numeric price throws NumberFormatException, and an unknown ISO 4217 code throws
		// IllegalArgumentException.
		logger.logPurchase(new BigDecimal(intPrice), Currency.getInstance(currencyStr));
	}
	
	/**
	 *  Facebook 事件记录
	 */
	public static void facebookLogEvent(String param){
		AppEventsLogger logger = AppEventsLogger.newLogger(AppActivity.instance);
		logger.logEvent(param);
	}
	
}
