/*
 * Lists the entries of a local file search or folder browse in a ListView and reports taps through
 * OnSearchListAdapterListener. Each SearchFileBean is either a file, shown with a checkbox, its
 * type, size and type icon, or a folder, shown with an arrow and its count of valid children.
 * getView recycles rows through a ViewHolder and attaches a new ItemClickListener holding that
 * row's position and bean. A file tap flips the bean's checked flag before reporting it, so the
 * checked state lives in the beans rather than in the views.
 */
package com.f.newfreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.f.newfreader.R;
import com.f.newfreader.entities.SearchFileBean;
import com.f.newfreader.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchListAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<SearchFileBean> list;

	private OnSearchListAdapterListener listener;
	
	public SearchListAdapter(Context context,List<SearchFileBean> list,OnSearchListAdapterListener listener){
		
		this.context = context;
		this.listener = listener;
		// A null list becomes an empty ArrayList, so getCount and getView never see null.
		if(list!=null){
			this.list = list;
		}else{
			this.list = new ArrayList<SearchFileBean>();
		}
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Swaps the backing list with the same null rule; it does not call notifyDataSetChanged, so
	 * the visible rows change only once the adapter is notified.
	 */
	public void updateList(List<SearchFileBean> list) {
		if(list!=null){
			this.list = list;
		}else{
			this.list = new ArrayList<SearchFileBean>();
		}
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.bookshelf_findlocalfile_ad_list, null);
			
			viewHolder.detail = (TextView)convertView.findViewById(R.id.bookshelf_localfile_ad_d);
			viewHolder.fileName = (TextView)convertView.findViewById(R.id.bookshelf_localfile_ad_filename);
			viewHolder.type = (ImageView)convertView.findViewById(R.id.bookshelf_localfile_ad_fileimage);
			viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.bookshelf_localfile_ad_check);
			viewHolder.jiantou = (ImageView)convertView.findViewById(R.id.bookshelf_localfile_ad_jian);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// Rows alternate shades: odd positions get the darker grey 204 and even ones 224, so
		// position 3 is darker and position 4 lighter.
		if(position%2==1){
			convertView.setBackgroundColor(Color.rgb(204, 204, 204));
		}else{
			convertView.setBackgroundColor(Color.rgb(224, 224, 224));
		}
		
		SearchFileBean serachFileBean = list.get(position);
		ItemClickListener clickListener = new ItemClickListener(position, serachFileBean);
		convertView.setOnClickListener(clickListener);
		
		if(serachFileBean.isFile()){
			//文件
			viewHolder.checkbox.setVisibility(View.VISIBLE);
			viewHolder.checkbox.setChecked(serachFileBean.isChecked());
			viewHolder.jiantou.setVisibility(View.GONE);
			viewHolder.fileName.setText(serachFileBean.getName());
			
			// The type loses its dots and is upper-cased, so ".epub" shows as EPUB; the size is
			// the file's length in bytes passed through FileUtil.toFileSize.
			viewHolder.detail.setText("类型:"+serachFileBean.getType().replace(".", "").toUpperCase()+"\t大小:"+FileUtil.toFileSize(serachFileBean.getFile().file.length()));
			
			if(".epub".equals(serachFileBean.getType())){
				viewHolder.type.setBackgroundResource(R.drawable.p_file_epub);	
			}else if(".txt".equals(serachFileBean.getType())){
				viewHolder.type.setBackgroundResource(R.drawable.p_file_txt);	
			}else if(".pdf".equals(serachFileBean.getType())){
				viewHolder.type.setBackgroundResource(R.drawable.p_file_pdf);	
			}
			
		}else{
			//文件夹
			viewHolder.checkbox.setVisibility(View.GONE);
			viewHolder.jiantou.setVisibility(View.VISIBLE);
			viewHolder.type.setBackgroundResource(R.drawable.p_file_folder);	
			
			viewHolder.detail.setText(serachFileBean.getGetValidChildNumbers()+"个文件");
			// The root path "/" and the external storage root get fixed labels instead of their
			// names; any other folder shows its own name.
			if("/".equals(serachFileBean.getPath())){
				viewHolder.fileName.setText("本机导入");
			}else if(Environment.getExternalStorageDirectory().getPath().equals(serachFileBean.getPath())){
				viewHolder.fileName.setText("SD卡");
			}else{
				viewHolder.fileName.setText(serachFileBean.getName());
			}
		}
		return convertView;
	}
	
	private class ItemClickListener implements View.OnClickListener{

		private int position;
		private SearchFileBean file;
		
		public ItemClickListener(int position,SearchFileBean file){
			this.position = position;
			this.file = file;
		}
		
		@Override
		public void onClick(View v) {
			Log.i("ItemClickListener", "onclick");
			if(file.isFile()){
				// The flag is flipped on the bean itself before the callback, so the listener
				// receives the new state and the next getView sets the checkbox to match.
				file.setChecked(!file.isChecked());
				listener.onItemFileClick(position, file,file.isChecked());
			}else{
				listener.onItemDirClick(position, file);
			}
		}
		
	}
	
	class ViewHolder{
		TextView fileName;
		TextView detail;
		CheckBox checkbox;
		ImageView type;
		ImageView jiantou;
	}
	
	public interface OnSearchListAdapterListener{
		public void onItemFileClick(int position, SearchFileBean file, boolean checked);
		
		public void onItemDirClick(int position, SearchFileBean file);
	}
}
