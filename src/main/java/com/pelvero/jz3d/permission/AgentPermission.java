/*
 * Requests runtime permissions and reports the outcome to an IAction. start snapshots the list and
 * callback, then either reports at once, when nothing is missing or no activity can host a
 * request, or adds a RequestFragment on the UI thread that asks the system. The fragment removes
 * itself when the answer comes and passes a fresh check of every param to onResult. onResult
 * toasts the optional denials and, for necessary ones, shows a dialog that either asks again
 * through a new fragment or reports. deliver is the only place the callback is called, and it
 * derives the granted list from params.
 */
package com.pelvero.jz3d.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvero.jz3d.permission.api.IAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for a list of permissions and reports the granted and denied ones to the callback. The
 * activity hands its permission results to the channel SDK only, so the request is made from a
 * headless fragment that receives its own results.
 */
public class AgentPermission {
    /**
     * Serves as the fragment's request code, checked when the answer arrives, and as the
     * requestCode always passed to the callback.
     */
    public static final int REQUEST_CODE = 0x2001;
    private static final String FRAGMENT_TAG = "AgentPermission";

    private List<PermissionParam> mPermissionList;
    private IAction mCallback;

    /**
     * Replaces both the list and the callback, so the setters must be called after build, not
     * before.
     */
    public AgentPermission build() {
        mPermissionList = new ArrayList<>();
        mCallback = null;
        return this;
    }

    /**
     * The list is kept by reference and is read only when start runs.
     */
    public void setPermissionList(List<PermissionParam> permissionList) {
        mPermissionList = permissionList;
    }

    public void setRequestCallback(IAction callback) {
        mCallback = callback;
    }

    /**
     * Permissions already held are reported at once; the others are asked for when context is an
     * activity, on its UI thread.
     */
    public void start(final Context context) {
        // Captured here, so setters called while a request is in flight do not change it.
        final List<PermissionParam> params = mPermissionList;
        final IAction callback = mCallback;
        final List<PermissionParam> denied = new ArrayList<>();
        for (PermissionParam p : params) {
            if (context.checkSelfPermission(p.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        // With a context that is not an activity, the missing permissions are reported as denied
        // without asking.
        if (denied.isEmpty() || !(context instanceof Activity)) {
            deliver(callback, params, denied);
            return;
        }
        final Activity activity = (Activity) context;
        // The fragment transaction is posted to the UI thread, so start may be called from another
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request(activity, params, denied, callback);
            }
        });
    }

    /**
     * asked is what the system dialog shows; params stays whole so the answer can be checked
     * against the full list.
     */
    private static void request(Activity activity, List<PermissionParam> params, List<PermissionParam> asked, IAction callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.params = params;
        fragment.asked = asked;
        fragment.callback = callback;
        FragmentManager fm = activity.getFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        // Runs the add now, so the fragment's onCreate, which sends the request, does not wait for
        // a later pass of the main loop.
        fm.executePendingTransactions();
    }

    private static void deliver(IAction callback, List<PermissionParam> params, List<PermissionParam> denied) {
        if (callback == null) {
            return;
        }
        // removeAll matches by equals, which PermissionParam does not override, so matching is by
        // identity; this works because denied always holds objects taken from params. Example:
        // params [A, B, C] with denied [B] gives granted [A, C].
        List<PermissionParam> granted = new ArrayList<>(params);
        granted.removeAll(denied);
        callback.onAction(REQUEST_CODE, granted, denied);
    }

    /**
     * Called with the answer: shows the denied texts, and for a necessary permission that was
     * denied explains why it is needed and offers to ask again.
     */
    private static void onResult(final Activity activity, final List<PermissionParam> params,
                                 final List<PermissionParam> denied, final IAction callback) {
        // Necessary permissions go to the dialog instead, so their deniedText is never shown;
        // optional texts are joined with newlines into one toast.
        StringBuilder deniedText = new StringBuilder();
        final List<PermissionParam> necessary = new ArrayList<>();
        for (PermissionParam p : denied) {
            if (p.isNecessary()) {
                necessary.add(p);
            } else if (!TextUtils.isEmpty(p.getDeniedText())) {
                deniedText.append(deniedText.length() > 0 ? "\n" : "").append(p.getDeniedText());
            }
        }
        if (deniedText.length() > 0) {
            Toast.makeText(activity, deniedText.toString(), Toast.LENGTH_LONG).show();
        }
        // With no necessary denial, or with the activity finishing, the dialog is skipped and the
        // result delivered as it is.
        if (necessary.isEmpty() || activity.isFinishing()) {
            deliver(callback, params, denied);
            return;
        }
        StringBuilder necessaryText = new StringBuilder();
        for (PermissionParam p : necessary) {
            if (!TextUtils.isEmpty(p.getNecessaryText())) {
                necessaryText.append(necessaryText.length() > 0 ? "\n" : "").append(p.getNecessaryText());
            }
        }
        // The dialog cannot be cancelled, so one of its two buttons always runs. The positive one
        // asks again only for the necessary permissions, but the next answer rechecks every param.
        // The negative one reports the current denials.
        new AlertDialog.Builder(activity)
                .setMessage(necessaryText.toString())
                .setCancelable(false)
                .setPositiveButton("重新授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request(activity, params, necessary, callback);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliver(callback, params, denied);
                    }
                })
                .show();
    }

    /**
     * Headless fragment that makes one request and removes itself when the answer comes.
     */
    public static class RequestFragment extends Fragment {
        /**
         * Set by request before the fragment is added; a fragment rebuilt by the system has them
         * null.
         */
        List<PermissionParam> params;
        List<PermissionParam> asked;
        IAction callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A fragment rebuilt by the system has lost its request and removes itself.
            if (asked == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            String[] names = new String[asked.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = asked.get(i).getPermission();
            }
            // Asking through the fragment sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(names, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Activity activity = getActivity();
            // Removed before anything else, even for a foreign request code, so each fragment
            // answers at most one request.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (requestCode != REQUEST_CODE || asked == null) {
                return;
            }
            // permissions and grantResults are not read: every param, not only the asked ones, is
            // checked again, so a permission granted meanwhile counts as granted.
            List<PermissionParam> denied = new ArrayList<>();
            for (PermissionParam p : params) {
                if (activity.checkSelfPermission(p.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
            onResult(activity, params, denied, callback);
        }
    }
}
