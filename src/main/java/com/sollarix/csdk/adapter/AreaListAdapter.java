/*
 * Backs a list view of country dialing codes. Each entry is one string holding a country name and
 * a code joined by a plus sign. getView splits that string into a name label and a code label, and
 * reuses rows it has already inflated through a holder kept as the view's tag.
 */
package com.sollarix.csdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollarix.utils.ResourceHelper;

import java.util.List;

/***
 * 底部国家区号adapter
 */
public class AreaListAdapter extends BaseAdapter {
    /**
     * Used only to inflate rows and to resolve resource ids by name.
     */
    private Context mContext;

    private List<String> areaList;

    public AreaListAdapter(Context context, List<String> areaList){
        this.mContext = context;
        this.areaList = areaList;
    }

    @Override
    public int getCount() {
        return areaList.size();
    }

    @Override
    public String getItem(int position) {
        return areaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null){
            // The layout and view ids are looked up by name through ResourceHelper. The holder is
            // stored as the row's tag, so recycled rows skip these lookups.
            convertView = LayoutInflater.from(mContext).inflate(ResourceHelper.getIdByName(mContext,"layout","ffunc_item_area"),null );
            viewHolder = new ViewHolder();
            viewHolder.tvName = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","item_area_name"));
            viewHolder.tvCode = convertView.findViewById(ResourceHelper.getIdByName(mContext,"id","item_area_code"));
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String data = areaList.get(position);
        //国家-区号
        String[] split = data.split("\\+");

        // Each entry must contain a plus sign. For example, "Name+86" splits to ["Name", "86"],
        // which shows Name and +86. An entry without a plus gives a one-element array, and then
        // split[1] has no element.
        viewHolder.tvName.setText(split[0]);
        viewHolder.tvCode.setText("+"+split[1]);
        return convertView;
    }

    class ViewHolder{
        TextView tvName;
        TextView tvCode;
    }
}
