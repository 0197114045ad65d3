/*
 * Backs a list view of permission entries held in a JSONArray. Each element is a JSON object whose
 * icon, name and desc fields fill one row. getView reuses rows through a static holder kept as the
 * view tag, and loads each icon bitmap from the app's assets under a fixed permissions folder. It
 * fills the two text views with optString values, which become empty strings when a key is absent.
 */
package com.sollarix.csdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermiListAdapter extends BaseAdapter {

    private Context mContext;
    private JSONArray permissionArray;

    public PermiListAdapter(Context context, JSONArray permissionArray) {
        this.mContext = context;
        this.permissionArray = permissionArray;
    }

    @Override
    public int getCount() {
        return permissionArray.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null when the index is out of range or the element at that index
        // is not a JSON object.
        return permissionArray.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PermiHolder permiHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getIdByName(mContext, "layout", "ffunc_item_permi"), null);
            permiHolder = new PermiHolder();
            permiHolder.permiIcon = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "ffunc_iv_permi"));
            permiHolder.permiName = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "ffunc_tv_permi_name"));
            permiHolder.permiDesc = convertView.findViewById(ResourceHelper.getIdByName(mContext, "id", "ffunc_tv_permi_desc"));
            convertView.setTag(permiHolder);
        } else {
            permiHolder = (PermiHolder) convertView.getTag();
        }

        // data is used below without a null check, so every element of the array has to be a JSON
        // object.
        JSONObject data = permissionArray.optJSONObject(position);
        // 权限图标
        String iconPath = "sollarix/permissions/" + data.optString("icon");
        InputStream is = null;
        // A failure to open or decode leaves the row without an icon.
        try {
            is = mContext.getAssets().open(iconPath);
            // decodeStream returns null for bytes it cannot decode. setImageBitmap(null) then
            // clears the icon without throwing.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            permiHolder.permiIcon.setImageBitmap(bitmap);
        } catch (Exception e) {
            // The drawable must be cleared here because a recycled row would otherwise keep the
            // icon of the row it showed before.
            permiHolder.permiIcon.setImageDrawable(null);
        }  finally {
            if (is != null) {
                try {
                    // The stream is closed in finally whether decoding succeeded or failed. An
                    // error on close is ignored because the row has already been filled.
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        // 名称
        permiHolder.permiName.setText(data.optString("name"));
        // 描述
        permiHolder.permiDesc.setText(data.optString("desc"));

        return convertView;
    }

    static class PermiHolder {
        ImageView permiIcon;//权限图标
        TextView permiName;//权限名称
        TextView permiDesc;//权限描述
    }
}
