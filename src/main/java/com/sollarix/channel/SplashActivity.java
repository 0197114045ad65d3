/*
 * Shows a white splash screen, then either starts the game's launcher activity or first asks for
 * privacy-protocol consent. The consent dialog is skipped when ProtocolUrl is empty or "null", or
 * when the isAgreedPrivacy flag is already saved. Agreeing saves the flag and continues; refusing
 * ends the process.
 */
package com.sollarix.channel;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Process;

import com.sollarix.csdk.ui.ProtocolDialog;
import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKUtils;
import com.quicksdk.QuickSdkSplashActivity;

import java.util.Objects;

public class SplashActivity extends QuickSdkSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        String protocolUrl = SollaRix.getInstance().getChannelParams().optString("ProtocolUrl");
        // The saved flag makes consent a one-time step per install, for as long as the preference
        // survives.
        if(protocolUrl.isEmpty() || Objects.equals(protocolUrl,"null") || SDKUtils.getSP(this,"isAgreedPrivacy",false)){
            startMain();
        }else{
            privacyTips(protocolUrl);
        }
    }

    private void privacyTips(String url){
        // The dialog cannot be cancelled, so one of agree or denial must close it.
        ProtocolDialog dialog = new ProtocolDialog(this, url, new ProtocolDialog.ReadCallBack() {
            @Override
            public void agree() {
                SDKUtils.saveSP(SplashActivity.this,"isAgreedPrivacy",true);
                startMain();
            }

            @Override
            public void denial() {
                SplashActivity.this.finish();
                // Killing the process after finish() stops the app rather than returning to a
                // previous screen.
                Process.killProcess(Process.myPid());
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads the launcher_activity meta-data from this activity's manifest entry and starts that
     * class with no transition animation. Missing meta-data or an unknown class name ends in a
     * RuntimeException.
     */
    private void startMain(){
        try {
            ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String launcher = actInfo.metaData.getString("launcher_activity");

            Intent intent = new Intent(getApplicationContext(), Class.forName(launcher));
            startActivity(intent);
            overridePendingTransition(0,0);
            finish();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
