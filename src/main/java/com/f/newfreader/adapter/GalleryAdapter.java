/*
 * Shows related books in a RecyclerView, each item being a cover image and a book name from the
 * bookdetailitem layout. onCreateViewHolder inflates the layout and caches its two views in
 * ViewHolder, and onBindViewHolder loads the cover through BitmapUtils and sets the name. Clicks
 * reach the listener given to setOnItemClickLitener only for items bound after it is set.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.entities.Relative;
import com.f.newfreader.utils.BitmapHelp;
import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{
    
    /**
     * Items bound before this call get no click handler until they are bound again.
     */
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
    {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }
    
    private LayoutInflater mInflater;
    private List<Relative> mDatas;
    private OnItemClickLitener mOnItemClickLitener;
    private BitmapUtils bitmapUtils;
    
    public GalleryAdapter(Context context, List<Relative> datas)
    {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
        bitmapUtils = BitmapHelp.getBitmapUtils(context);
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        
        ImageView mImg;
        TextView mTxt;
        
        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }
    
    @Override
    public int getItemCount()
    {
        return mDatas.size();
    }
    
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position)
    {
        // The whole list is read by position, so getItemCount and the data must stay in step.
        Relative c = mDatas.get(position);
        
        bitmapUtils.display(viewHolder.mImg,
                c.getBookCoverPath());
        viewHolder.mTxt.setText(c.getBookName());
        
        // With no listener set, no click handler is attached; a recycled view can keep a handler
        // attached in an earlier bind.
        if (mOnItemClickLitener != null)
        {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is the one captured at bind time, so it can be stale if items
                    // move without a rebind.
                    mOnItemClickLitener.onItemClick(viewHolder.itemView,
                            position);
                }
            });
            
        }
    }
    
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.bookdetailitem, parent,
                false);
        ViewHolder viewHolder = new ViewHolder(view);
        
        // The views are looked up once here and reused on every later bind of this holder.
        viewHolder.mImg = (ImageView) view.findViewById(R.id.cover);
        viewHolder.mTxt = (TextView) view.findViewById(R.id.bookname);
        return viewHolder;
    }
    
    public static interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }
}
