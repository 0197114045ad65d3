/*
 * Robolectric tests of three dialogs on a bare activity with no SDK run: the protocol tip, the
 * permission tip and the anti-addiction tip. Each test shows a dialog, checks what it displays and
 * clicks a button found by resource id name.
 */
package com.sollarix.csdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screens that no login, float or pay run opens, with the resources they look up by name. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private View view(BaseDialog dialog, String id) {
        return dialog.findViewById(ResourceHelper.getIdByName(activity, "id", id));
    }

    @Test
    public void protocolTipLinksItsThreeDocumentsAndPassesTheChoiceOn() throws Exception {
        // A one-element array lets the anonymous callback record the choice.
        boolean[] agreed = {false};
        ProtoTipDialog dialog = new ProtoTipDialog(activity, new ProtoTipDialog.ReadCallBack() {
            public void agree() { agreed[0] = true; }
            public void denial() { }
        });
        dialog.show();
        Spanned text = (Spanned) ((TextView) view(dialog, "tv_msg")).getText();
        StringBuilder links = new StringBuilder();
        // Joins the text under each ClickableSpan in the order getSpans returns them, giving the
        // three document titles.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            links.append(text, text.getSpanStart(span), text.getSpanEnd(span));
        }
        assertEquals("《用户协议》《隐私政策》《SDK共享清单》", links.toString());
        view(dialog, "btn_agree").performClick();
        assertTrue(agreed[0]);
    }

    @Test
    public void permissionTipListsEachPermissionWithItsIconAndAntiTipsOpenTheRules() throws Exception {
        PermiTipDialog permissions = new PermiTipDialog(activity, new JSONArray(
                "[{\"icon\":\"camera.png\",\"name\":\"相机\",\"desc\":\"拍照上传头像\"},"
                        + "{\"icon\":\"microphone.png\",\"name\":\"麦克风\",\"desc\":\"游戏内语音\"}]"), null);
        permissions.show();
        ListView list = (ListView) view(permissions, "lv_permissions");
        // The two JSON entries give two rows; row 1 is the microphone entry.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("麦克风", ((TextView) row.findViewById(ResourceHelper.getIdByName(activity, "id", "ffunc_tv_permi_name"))).getText().toString());
        // The icon is loaded from the file name given in the entry, so a drawable must be set.
        assertNotNull(((ImageView) row.findViewById(ResourceHelper.getIdByName(activity, "id", "ffunc_iv_permi"))).getDrawable());
        view(permissions, "tv_done").performClick();
        assertFalse(permissions.isShowing());

        AntiTipsDialog anti = new AntiTipsDialog(activity, "未成年人单笔充值不得超过50元", "知道了", null);
        anti.show();
        // The read link opens WebActivity from the dialog's activity.
        view(anti, "tv_read_anti").performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
