/*
 * Grid adapter for the photo picker: each cell shows a photo through the shared ImageLoader and a
 * tick image chosen by the photo's isChoose flag. Cells are reused through a ViewHolder kept in
 * each cell's tag.
 */
package com.drarivik.everydayhalf.fragment.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.entity.PhotoInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid cells of the photo picker: the photo with its chosen mark.
 */
public class PhotoAdapter extends BaseAdapter {

	private Activity m_activity = null;
	private List<PhotoInfo> m_list = null;
	private DisplayImageOptions options = null;

	public PhotoAdapter(Activity activity, List<PhotoInfo> list) {
		m_activity = activity;
		// Kept by reference, not copied, so after the caller changes the list or a photo's
		// selection it must call notifyDataSetChanged for the cells to redraw.
		m_list = list;
		// The same placeholder shows while loading, for an empty uri and on failure; thumbnails
		// are cached in memory as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_list_icon)
		.showImageForEmptyUri(R.drawable.bg_list_icon)
		.showImageOnFail(R.drawable.bg_list_icon)
		.cacheInMemory()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		return m_list.size();
	}

	@Override
	public Object getItem(int position) {
		return m_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = m_activity.getLayoutInflater().inflate(R.layout.item_selectphoto, parent, false);
			holder = new ViewHolder();
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.imageView);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.selectImage);
			convertView.setTag(holder);
		} else {
			// A recycled cell takes its holder from the tag, so findViewById runs once per
			// inflated cell.
			holder = (ViewHolder) convertView.getTag();
		}

		PhotoInfo info = m_list.get(position);
		// Set on every bind, since a recycled cell may still show the mark of the photo it held
		// before.
		holder.ivSelect.setImageResource(info.isChoose() ? R.drawable.gou_selected : R.drawable.gou_normal);
		// The stub image shows in the reused view while this photo loads.
		ImageLoader.getInstance().displayImage(info.getImagePath(), holder.ivPhoto, options);
		return convertView;
	}

	class ViewHolder {
		ImageView ivPhoto;
		ImageView ivSelect;
	}
}
