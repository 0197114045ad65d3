/*
 * Connects the game engine's calls to Android services: camera, voice, local notices, sensors,
 * clipboard, device queries and a pluggable user system for login, payment and channel values. The
 * constructor binds the camera, voice and notice singletons to the activity and starts the user
 * system SDK, and most methods then hand off to those singletons or to UtilsHelper. The activity
 * must forward its onActivityResult, onSaveInstanceState, onRestoreInstanceState and onDestroy
 * callbacks here so the managers see them. Dialogs and the splash screen are posted to the UI
 * thread, and asynchronous outcomes go back to the engine through UnityMessageSender.sendToSdk.
 * getExtraKey prefers the user system's value and otherwise builds its own, including JSON for the
 * display cutout and the status bar.
 */
package com.pelvero.jz3d.sdk.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.pelvero.jz3d.GYBaseActivity;
import com.pelvero.jz3d.UnityMessageSender;
import com.pelvero.jz3d.camera.CameraManager;
import com.pelvero.jz3d.notice.NoticeUtil;
import com.pelvero.jz3d.sensor.SensorHelper;
import com.pelvero.jz3d.usersystem.IUserSystem;
import com.pelvero.jz3d.usersystem.UserSystemBase;
import com.pelvero.jz3d.utils.DeviceUtil;
import com.pelvero.jz3d.utils.UtilsHelper;
import com.pelvero.jz3d.voice.VoiceManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkApiBase implements ISdkApi {
	private static final String LOG_TAG = "SdkApiBase";
	/**
	 * The single activity every method works through; it is set once in the constructor and never
	 * replaced.
	 */
	protected GYBaseActivity mainActivity;
	/**
	 * Links the startActivityForResult call in goToCleanDisk to the check in onActivityResult;
	 * every result also reaches CameraManager, so this value is best kept apart from any codes the
	 * camera flow uses.
	 */
	protected static final int GO_TO_CLEAN_REQUEST_CODE = 42;
	// usersystem
	protected UserSystemBase usersystem;

	/**
	 * The order matters: the three managers get the activity first, and usersystem must be
	 * assigned before initSDK is called on it. A null userSystem fails at that call.
	 */
	public SdkApiBase(GYBaseActivity activity, UserSystemBase userSystem) {
		this.mainActivity = activity;
		// 给相机管理器设置Activity
		CameraManager.getInstance().init(this.mainActivity);
		// 初始化Voice
		VoiceManager.getInstance().init(this.mainActivity);
		// 初始化通知中心
		NoticeUtil.getInstance().init(this.mainActivity);
		// usersystem
		this.usersystem = userSystem;
		// SDK初始化
		this.usersystem.initSDK(this.mainActivity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CameraManager sees every result before the clean-disk check, so camera and album picks
		// keep working whatever code this class adds.
		CameraManager.getInstance().onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so the engine gets OnCleanDiskCallback however the settings
        // screen was left.
        if (requestCode == GO_TO_CLEAN_REQUEST_CODE) {
            UnityMessageSender.sendToSdk("OnCleanDiskCallback");
        }
	}

	public void onDestroy() {
		// Only the speech recognizer is released here; playback and recording stop only through
		// their own calls.
		VoiceManager.getInstance().destroyRecognizer();
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraManager.getInstance().onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		CameraManager.getInstance().onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void captureScreen(String imagename, int x, int y) {
	}

	@Override
	public String getDefaultLanguage() {
		return mainActivity.getDefaultLanguage();
	}

	@Override
	public void onGameLaunched() {
		mainActivity.onGameLaunched();
	}

	@Override
	public void showSplash() {
		// showSplash touches views, so it is posted to the UI thread and this method can be called
		// from any thread.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.showSplash();
			}
		});
	}

	@Override
	public void restartGame() {
		// A restart only brings the splash screen back; the activity is neither recreated nor
		// relaunched.
		showSplash();
	}

	@Override
	public void onLaunchError() {
		Log.e(LOG_TAG, "onLaunchError()");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The single button asks the engine for a quick fix by sending QuickFixClient; the
				// two nulls leave out a second button.
				DialogInterface.OnClickListener clickQuickFixListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UnityMessageSender.sendToSdk("QuickFixClient");
					}
				};
				mainActivity.showAlertDialog("啊哦", "客户端文件损坏，快速修复之后再重新启动。", clickQuickFixListener, "快速修复", null, null);
			}
		});
	}

	@Override
	public void onLaunchFail() {
		Log.e(LOG_TAG, "onLaunchFail()");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shown once a quick fix has not helped; its only button calls quitGame(true),
				// which finishes the activity.
				DialogInterface.OnClickListener clickExitListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						quitGame(true);
					}
				};
				mainActivity.showAlertDialog("啊哦", "客户端文件损坏，快速修复也没用了。", clickExitListener, "退出游戏", null, null);
			}
		});
	}

	@Override
	public void onRestartError() {
		Log.e(LOG_TAG, "onRestartError()");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The button relaunches the app through relaunchGame instead of trying another
				// in-process restart.
				DialogInterface.OnClickListener clickRelaunchListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						relaunchGame();
					}
				};
				mainActivity.showAlertDialog("啊哦", "重启有报错。", clickRelaunchListener, "强制重启", null, null);
			}
		});
	}

	@Override
	public void relaunchGame() {
		// The value 500 goes straight to the activity's relaunchApp.
		mainActivity.relaunchApp(500);
	}

	@Override
	public void openCamera(String path, int showW, int showH) {
		CameraManager.getInstance().openCamera(path, showW, showH);
	}

	@Override
	public void openAlbum(String path, int showW, int showH) {
		CameraManager.getInstance().openAlbum(path, showW, showH);
	}

	@Override
	public void openURL(String url) {
		UtilsHelper.openURL(url);
	}

	@Override
	public String getObbPath(String mainObbFileName) {
		// Stays null if anything below throws, so callers must expect null.
		String path = null;
		try {
			File f = mainActivity.getObbDir();
			String obbFileName = mainObbFileName;
			// With no name given, the expansion file name comes from the installed package, e.g.
			// versionCode 7 and package p.q give main.7.p.q.obb inside getObbDir().
			if (null == obbFileName || obbFileName.equals("")) {
				String bundleName = mainActivity.getPackageName();
				PackageInfo pi = mainActivity.getPackageManager().getPackageInfo(bundleName, 0);
				obbFileName = String.format("main.%d.%s.obb", pi.versionCode, bundleName);
			}
			path = f.getPath() + '/' + obbFileName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	// Clipboard
	@Override
	public void copyToClipboard(String str) {
		UtilsHelper.setClipboardStr(str);
	}

	@Override
	public String getClipboardString() {
		return UtilsHelper.getClipboardStr();
	}

	// device
	@Override
	public String getDeviceUID() {
		return UtilsHelper.getUid();
	}

	@Override
	public float getBatteryLevel() {
		return UtilsHelper.getBatteryLevel();
	}

	@Override
	public int getBatteryState() {
		return UtilsHelper.getBatteryState();
	}

	@Override
	public int getNetworkType() {
		return UtilsHelper.getNetworkType(mainActivity);
	}

	@Override
	public int getNetworkStatus() {
		return UtilsHelper.getNetworkStatus();
	}

	@Override
	public int getScreenOri() {
		return UtilsHelper.getScreenOri();
	}

	@Override
	public void setScreenBrightness(float percent) {
		UtilsHelper.setScreenBrightness(percent);
	}

	@Override
	public float getScreenBrightness() {
		return UtilsHelper.getScreenBrightness();
	}

	@Override
	public int getSIMOperator() {
		return UtilsHelper.getSIMOperator();
	}

	@Override
	public String getOSVersion() {
		return UtilsHelper.getOSVersion();
	}

	@Override
	public String getDeviceIMEI() {
		return DeviceUtil.getIMEI(mainActivity);
	}

	@Override
	public String getDeviceId() {
		return DeviceUtil.getDeviceId(mainActivity);
	}

	@Override
	public String getPackageName() {
		return UtilsHelper.getBundleId();
	}

	@Override
	public String getVersionCode() {
		return UtilsHelper.getAppVersionCode();
	}

	@Override
	public String getVersionName() {
		return UtilsHelper.getAppVersionName();
	}

	@Override
	public String getMacAddress() {
		return UtilsHelper.getMacAddress(mainActivity);
	}

	@Override
	public void openSensor(int sensorType) {
		SensorHelper.getInstance().openSensor(sensorType);
	}

	@Override
	public void closeSensor(int sensorType) {
		SensorHelper.getInstance().closeSensor(sensorType);
	}

	@Override
	public long getFreeDiskSpace(String path) {
		long space = -1;
		try {
			// Available space is always measured on the data partition.
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			// getAvailableBytes needs API 18, so older devices keep the -1 sentinel, as they do
			// when StatFs throws.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				space = stat.getAvailableBytes();
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, e.toString());
		}
		return space;
	}

	@Override
	public void goToCleanDisk() {
		// 打开系统存储空间设置界面，返回后回调 OnCleanDiskCallback
		Intent cleanDiskIntent =  new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
		// Started for a result so that returning from the settings screen reaches
		// onActivityResult, which then sends OnCleanDiskCallback.
		mainActivity.startActivityForResult(cleanDiskIntent, GO_TO_CLEAN_REQUEST_CODE);
	}

	// voice
	@Override
	public void startPlayRecord(String filePath) {
		VoiceManager.getInstance().startPlay(filePath);
	}

	@Override
	public void stopPlayRecord() {
		VoiceManager.getInstance().stopPlay();
	}

	@Override
	public void startRecord(String filePath, boolean use_3d) {
		VoiceManager.getInstance().startRecord(filePath, use_3d);
	}

	@Override
	public void stopRecord() {
		VoiceManager.getInstance().stopRecord();
	}

	@Override
	public void clearNotice(int clearId) {
		NoticeUtil.getInstance().ClearNotice(clearId);
	}

	@Override
	public void saveNotDisturbTime(String startDate, String endDate) {
		NoticeUtil.getInstance().SaveNotDisturbTime(startDate, endDate);
	}

	@Override
	public void sendNormalNotice(String title, String content, long interval, int id) {
		Log.e("有收到普通的通知信息吗===", "sendNormalNotice");
		System.out.println(interval);
		NoticeUtil.getInstance().SendNormalNotice(title, content, interval, id);

	}

	@Override
	public void sendActNotice(String startTime, String endTime, String content, int id) {
		NoticeUtil.getInstance().ParseStringSetNotice(startTime, endTime, content, id);

	}

	// usersystem
	@Override
	public void login() {
		usersystem.login();
	}

	@Override
	public void logout() {
		usersystem.logout();
	}

	@Override
	public void extraAPI(int apiType, String params) {
		usersystem.extraAPI(apiType, params);
	}

	@Override
	public void purchase(String param) {
		usersystem.purchase(param);
	}

	@Override
	public String getChannel() {
		return usersystem.getChannel();
	}

	@Override
	public String getExtraKey(int keyType) {
		// A user system value always wins; the local fallbacks below run only when it returns the
		// empty string, and key types not handled below stay empty.
		String result = usersystem.getChannelVar(keyType);
		if (result.equals("")) {
			if (keyType == IUserSystem.EXTRA_KEY_SCREEN_INCH) {
				// 屏幕尺寸（英寸）
				result = String.format("%f", DeviceUtil.getScreenInches(mainActivity));
			} else if (keyType == IUserSystem.EXTRA_KEY_SDK_VERSION) {
				// SDK版本
				result = usersystem.getSDKVersion();
			} else if (keyType == IUserSystem.EXTRA_KEY_SDK_UI_OPEN) {
				// 关闭SDK界面
				if (usersystem.closeSDKUI()) {
					// If closeSDKUI returns false the result stays "", so callers get either
					// "true" or "".
					result = "true";
				}
			} else if (keyType == IUserSystem.GAME_DEVICE_MODEL) {
				// 设备型号
				result = UtilsHelper.getDeviceModel();
			} else if (keyType == IUserSystem.EXTRA_KEY_CUTOUT) {
				// 刘海屏信息
				JSONObject cutoutInfo = new JSONObject();
				// From API 28 the safe insets come from the decor view's root insets; before the
				// view is attached these are null and the result is just {}.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    View displayView = mainActivity.getWindow().getDecorView();
                    if (null != displayView) {
                        WindowInsets windowInsets = displayView.getRootWindowInsets();
                        if (null != windowInsets) {
                            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                            if (null != displayCutout) {
                                try {
                                    cutoutInfo.put("left", displayCutout.getSafeInsetLeft());
                                    cutoutInfo.put("right", displayCutout.getSafeInsetRight());
                                    cutoutInfo.put("top", displayCutout.getSafeInsetTop());
                                    cutoutInfo.put("bottom", displayCutout.getSafeInsetBottom());
                                    // The bounding rectangles go in as a list, next to the four
                                    // numeric insets.
                                    cutoutInfo.put("rect", displayCutout.getBoundingRects());
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                        }
                    }
                } else {
                    // Before API 28, vendor detectors are tried in a fixed order and the first
                    // match supplies the size; if none matches, the result stays {}.
                    int[] notchSize = new int[2];
                    boolean hasNotch = false;

                    Log.e(LOG_TAG, "[Notch] start");
                    if (UtilsHelper.hasNotchAtHuawei(mainActivity)) {
                        hasNotch = true;
                        Log.e(LOG_TAG, "[Notch] huawei");
                        notchSize = UtilsHelper.getNotchSizeAtHuawei(mainActivity);
                    } else if (UtilsHelper.hasNotchAtOPPO(mainActivity)) {
                        hasNotch = true;
                        Log.e(LOG_TAG, "[Notch] oppo");
                        notchSize = UtilsHelper.getOppoNotchSize(mainActivity);
                    } else if (UtilsHelper.hasNotchAtVivo(mainActivity)) {
                        hasNotch = true;
                        Log.e(LOG_TAG, "[Notch] vivo");
                        notchSize = UtilsHelper.getVivoNotchSize(mainActivity);
                    } else if (UtilsHelper.hasNotchAtXiaoMi(mainActivity)) {
                        hasNotch = true;
                        Log.e(LOG_TAG, "[Notch] xiaomi");
                        notchSize = UtilsHelper.getXiaomiNotchSize(mainActivity);
                    } else if (UtilsHelper.hasNotchAtLenovo(mainActivity)) {
                        hasNotch = true;
                        Log.e(LOG_TAG, "[Notch] Lenovo");
                        notchSize = UtilsHelper.getLenovoNotchSize(mainActivity);
                    }

                    if (hasNotch) {
                        Log.e(LOG_TAG, "[Notch] FindNotch");
                        // The default is always overwritten by the chain below, where any
                        // orientation not listed, landscape left included, maps to left.
                        String notchSide = "bottom";
                        int orientation = UtilsHelper.getScreenOri();
                        if (orientation == UtilsHelper.ScreenOrientation.DEVICE_ORIENTATION_LANDSCAPE_RIGHT.ordinal()) {
                            notchSide = "right";
                        } else if (orientation == UtilsHelper.ScreenOrientation.DEVICE_ORIENTATION_PORTRAIT.ordinal()) {
                            notchSide = "top";
                        } else if (orientation == UtilsHelper.ScreenOrientation.DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN.ordinal()) {
                            notchSide = "bottom";
                        } else {
                            notchSide = "left";
                        }

                        try {
                            // Only element 1 of the vendor size is stored, under the side chosen
                            // above, e.g. portrait with {100, 80} gives {"top":80}.
                            cutoutInfo.put(notchSide, notchSize[1]);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }
                }

                Log.e(LOG_TAG, "[Notch] return");
                result = cutoutInfo.toString();
            } else if (keyType == IUserSystem.EXTRA_KEY_STATUS_BAR) {
                // 状态栏信息
                JSONObject statusBarInfo = new JSONObject();
                // The status bar height is reported only from API 28; earlier versions get {}.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                	Context context = mainActivity.getApplicationContext();
                    int height = 0;
                    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    // If the framework has no status_bar_height resource, getIdentifier returns 0
                    // and the height stays 0, giving {"height":0}.
                    if (resourceId > 0) {
                        height = context.getResources().getDimensionPixelSize(resourceId);
                    }

                    try {
                        statusBarInfo.put("height", height);
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }

                result = statusBarInfo.toString();
            }
		}
		return result;
	}

	@Override
	public void quitGame(boolean stop) {
		// true closes the activity directly; false leaves the exit, and any confirmation, to the
		// user system.
		if (stop) {
			mainActivity.finish();
		} else {
			this.usersystem.exitGame();
		}
	}

	@Override
	public boolean isInited() {
		return this.usersystem.isInited();
	}

	@Override
	public void logToNative(String msg, int level) {
		// Error, assert and exception levels log as errors, warning and log levels log as debug,
		// and any other level is dropped without a message.
		switch (level) {
		case IUserSystem.LogTypeError:
		case IUserSystem.LogTypeAssert:
		case IUserSystem.LogTypeException:
			Log.e("Unity", msg);
			break;
		case IUserSystem.LogTypeWarning:
		case IUserSystem.LogTypeLog:
			Log.d("Unity", msg);
			break;
		}
	}

	/**
	 * 获取构建时间
	 */
	@Override
	public String getBuildTime() {
		// The value is a fixed literal, not read from the build or the clock.
		return "20200413203621";
	}

	private boolean mIsClosing = false;
}
