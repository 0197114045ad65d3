/*
 * Backs the saved-account list. Each UserBean becomes a row with an icon, either the phone number
 * or the user name, and the last login time formatted by SDKUtils. An edit flag, switched by
 * setEditing, shows or hides the delete icon on every row and refreshes the list. Taps on a row or
 * on its delete icon are passed by position to the one listener registered through
 * setClickListener; if no listener is set, taps do nothing.
 */
package com.sollarix.csdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollarix.csdk.bean.UserBean;
import com.sollarix.utils.ResourceHelper;
import com.sollarix.utils.SDKUtils;

import java.util.List;

/***
 * 主页用户列表adapter
 */
public class UserListAdapter extends BaseAdapter {

    private Context mContext;

    private List<UserBean> userBeanList;
    /**
     * getView reads this on every bind, so a change only becomes visible after
     * notifyDataSetChanged, which setEditing calls.
     */
    private boolean isEditing = false;
    /**
     * Stays null until setClickListener is called; both click handlers check for null before using
     * it.
     */
    private clickListener listener;

    public UserListAdapter(Context context,List<UserBean> userBeanList){
        this.mContext = context;
        this.userBeanList = userBeanList;
    }

    @Override
    public int getCount() {
        return userBeanList.size();
    }

    @Override
    public Object getItem(int position) {
        return userBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        UserHolder userHolder;

        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getIdByName(mContext,"layout","ffunc_item_user"),null );
            userHolder = new UserHolder();
            userHolder.listItem = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","ffunc_rl_item"));
            userHolder.userIcon = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","ffunc_iv_user_icon"));
            userHolder.userName = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","ffunc_tv_phone_num"));
            userHolder.lastTime = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","ffunc_tv_login_time"));
            userHolder.delUser = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","ffunc_iv_del_user"));
            convertView.setTag(userHolder);
        }else{
            userHolder = (UserHolder) convertView.getTag();
        }

        UserBean userBean = userBeanList.get(position);
        //登录图标
        if (!TextUtils.isEmpty(userBean.getPhoneNum())){
            //手机用户
            userHolder.userIcon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext,"drawable","ffunc_ic_phone")));
            // A row counts as a phone user when getPhoneNum is non-empty. For example, a stored
            // phone "86+5550100" shows 5550100 with the phone icon. An empty phone falls to the
            // else branch and shows the user name with the user icon.
            userHolder.userName.setText(userBean.getPhoneNum());
        } else{
            userHolder.userIcon.setBackground(mContext.getResources().getDrawable(ResourceHelper.getIdByName(mContext,"drawable","ffunc_ic_user")));
            userHolder.userName.setText(userBean.getUName());
        }
        //上次登录时间
        userHolder.lastTime.setText(SDKUtils.getLastTime(userBean.getLastLoginTime()));

        if (isEditing){
            userHolder.delUser.setVisibility(View.VISIBLE);
        }else{
            userHolder.delUser.setVisibility(View.GONE);
        }

        // Both listeners are set again on every bind. This makes a recycled row report the
        // position it now shows, captured as the final parameter, instead of the position it was
        // first inflated for.
        userHolder.delUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.del(position);
                }
            }
        });

        userHolder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.click(position);
                }
            }
        });

        return convertView;
    }

    class UserHolder{
        RelativeLayout listItem;//item
        ImageView userIcon;//头像
        TextView userName;//手机号或用户名
        TextView lastTime;//上次登录时间
        ImageView delUser;//删除用户

    }

    /**
     * Changes delete-icon visibility for all rows at once, because notifyDataSetChanged makes the
     * list re-run getView on its visible rows.
     */
    public void setEditing(boolean editing){
        isEditing = editing;
        notifyDataSetChanged();
    }

    /**
     * del is called when a row's delete icon is tapped and click when the row itself is tapped;
     * each receives the adapter position of that row.
     */
    public interface clickListener{
        void del(int position);
        void click(int position);
    }

    public void setClickListener(clickListener listener){
        this.listener = listener;

    }
}
