/*
 * Declares the calls the game makes into the Android side. These cover launch and restart control,
 * camera and album, URLs and OBB paths, clipboard, device and network facts, sensors, disk space,
 * voice recording, local notices and the channel's user system.
 */
package com.pelvero.jz3d.sdk.api;

/**
 * What the game calls on the native side through GYBaseActivity.sdkApi.
 */
public interface ISdkApi {
	void captureScreen(String imagename, int x, int y);

	String getDefaultLanguage();

	void onGameLaunched();

	void showSplash();

	void restartGame();

	void onLaunchError();

	void onLaunchFail();

	void onRestartError();

	void relaunchGame();

	// camera
	void openCamera(String path, int showW, int showH);

	/**
	 * Takes the same arguments as openCamera: a target path and a showW by showH size.
	 */
	void openAlbum(String path, int showW, int showH);

	void openURL(String url);

	String getObbPath(String mainObbFileName);

	// Clipboard
	void copyToClipboard(String str);

	String getClipboardString();

	// device
	String getDeviceUID();

	float getBatteryLevel();

	int getBatteryState();

	int getNetworkType();

	int getNetworkStatus();

	int getScreenOri();

	void setScreenBrightness(float percent);

	float getScreenBrightness();

	int getSIMOperator();

	String getOSVersion();

	String getDeviceIMEI();

	String getDeviceId();

	String getPackageName();

	String getVersionCode();

	String getVersionName();

	String getMacAddress();

	// sensor
	void openSensor(int sensorType);

	/**
	 * Pairs with openSensor, taking the same sensorType value.
	 */
	void closeSensor(int sensorType);

	// disk
	long getFreeDiskSpace(String path);

	void goToCleanDisk();

	// voice
	void startPlayRecord(String filePath);

	void stopPlayRecord();

	void startRecord(String filePath, boolean use_3d);

	void stopRecord();

	// notice
	void clearNotice(int clearId);

	void saveNotDisturbTime(String startDate, String endDate);

	void sendNormalNotice(String title, String content, long interval, int id);

	void sendActNotice(String startTime, String endTime, String content, int id);

	// usersystem
	void login();

	void logout();

	/**
	 * apiType selects the operation and params carries its arguments as one string; the interface
	 * fixes neither set.
	 */
	void extraAPI(int apiType, String params);

	void purchase(String param);

	String getChannel();

	/**
	 * keyType selects which value is returned; the interface leaves the set of keys to the
	 * implementation.
	 */
	String getExtraKey(int keyType);

	void quitGame(boolean stop);

	boolean isInited();

	void logToNative(String msg, int level);

	String getBuildTime();
}
