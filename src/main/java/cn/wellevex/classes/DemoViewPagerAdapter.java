/*
 * Feeds a ViewPager2 with demo pages built from a JSON array of objects holding name, imageurl and
 * url. The reported item count is huge, so paging runs on almost without end, and onBindViewHolder
 * maps each position back into the array with a modulo. Each bound page shows a title prefixed
 * with the entry count and the entry's number, loads its image through Glide with the launcher
 * icon as placeholder, and opens WebActivity with the entry's url when tapped.
 */
package cn.wellevex.classes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import cn.wellevex.camera3d.R;
import cn.wellevex.camera3d.WebActivity;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoViewPagerAdapter extends RecyclerView.Adapter<DemoViewPagerAdapter.ViewHolder> {

    String tag = "DemoViewPagerAdapter";
    Context mContext;
    LayoutInflater mInflater;
    /**
     * Every entry needs string fields name, imageurl and url. A missing field throws during
     * binding, so that page keeps whatever the recycled holder last showed, and the error is
     * logged.
     */
    JSONArray arrayData;
    ViewPager2 viewpaper2;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_demo;
        TextView txt_title;
        RelativeLayout layout_demo;

        ViewHolder(View itemView) {
            super(itemView);
            img_demo = (ImageView) itemView.findViewById(R.id.img_demo);
            txt_title = (TextView) itemView.findViewById(R.id.txt_title);
            layout_demo = (RelativeLayout) itemView.findViewById(R.id.layout_demo);
        }

    }

    public DemoViewPagerAdapter(Context context, JSONArray jsonArray,ViewPager2 viewPager2) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        arrayData = jsonArray;
        viewpaper2=viewPager2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.layout_main_demo, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        try {
            // Wraps the pager position onto the data, e.g. with 3 entries position 7 becomes 7 % 3
            // = 1, the second entry. An empty array makes this a modulo by zero, which throws
            // ArithmeticException and is logged.
            position = position % arrayData.length();
            JSONObject objData = arrayData.getJSONObject(position);
            String demo_name = objData.getString("name");
            String demo_image = objData.getString("imageurl");
            String demo_url = objData.getString("url");
            // The prefix shows the total first and the 1-based index second, so with 3 entries the
            // second one reads "(3/2) " before its name.
            demo_name = "(" + arrayData.length() + "/" + (position + 1) + ") " + demo_name;
            viewHolder.txt_title.setText(demo_name);
            // A new listener is set on every bind, replacing the one from the recycled holder's
            // previous position, so a tap always opens the entry shown.
            viewHolder.layout_demo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(mContext, WebActivity.class);
                        intent.putExtra("url", demo_url);
                        mContext.startActivity(intent);
                    } catch (Exception ex) {
                        Logs.addLog(tag, ex);
                    }
                }
            });
            // Glide loads the image tied to mContext's lifecycle and shows the launcher icon until
            // the download finishes.
            Glide.with(mContext)
                    .load(demo_image)
                    .placeholder(R.mipmap.ic_launcher)
                    .into(viewHolder.img_demo);
        } catch (Exception e) {
            Logs.addLog(tag, e);
        }
    }

    // Practically endless paging; positions wrap around the data in onBindViewHolder
    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

}
