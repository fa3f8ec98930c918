/*
 * Lists the device's image folders from the media store, one row per folder showing its first
 * image, its name and how many images it holds. loadFolders groups every image row by bucket id
 * into m_listFolder, FolderAdapter draws rows from that list, and a row tap hands the tapped
 * folder's list to the host. The host is cast to OnPageLodingClickListener in onAttach, so an
 * activity without that interface fails there with a ClassCastException.
 */
package com.drarivik.everydayhalf.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.entity.PhotoInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's image folders, each with its first image as cover, its name and its count. A tap
 * hands that folder's photos to the host, which must implement OnPageLodingClickListener.
 */
public class PhotoFolderFragment extends Fragment {

	private OnPageLodingClickListener m_listener = null;
	/**
	 * The photos of each folder, in the order the folders were found. A folder's first photo is its
	 * cover.
	 */
	private List<ArrayList<PhotoInfo>> m_listFolder = new ArrayList<ArrayList<PhotoInfo>>();
	private DisplayImageOptions options = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_listener = (OnPageLodingClickListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photofolder, container, false);
		// The same placeholder shows while loading, for an empty uri and on failure; RGB_565 keeps
		// cached thumbnails at 2 bytes a pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.bg_list_icon)
		.showImageForEmptyUri(R.drawable.bg_list_icon)
		.showImageOnFail(R.drawable.bg_list_icon)
		.cacheInMemory()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// Reloaded each time the screen is shown, since PhotoFragment clears the list it was given.
		loadFolders();

		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Hands over the same list object m_listFolder holds, not a copy, so changes the
				// receiver makes show up here too.
				m_listener.onPageLodingClickListener(m_listFolder.get(position));
			}
		});
		return view;
	}

	private void loadFolders() {
		// Cleared first so a second call does not append every folder again.
		m_listFolder.clear();
		// Finds a bucket's list by its id, so each image joins the list of its own folder.
		Map<Integer, ArrayList<PhotoInfo>> mapPhoto = new HashMap<Integer, ArrayList<PhotoInfo>>();

		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		// With no cursor the folder list stays empty and no rows are shown.
		if (cursor == null)
			return;

		while (cursor.moveToNext()) {
			int galleryId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
			PhotoInfo photo = new PhotoInfo();
			photo.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
			// Kept as a uri: the image loader and the upload both take "file://" paths.
			photo.setImagePath("file://" + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
			photo.setGalleryId(galleryId);
			photo.setGalleryName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

			ArrayList<PhotoInfo> photos = mapPhoto.get(galleryId);
			if (photos == null) {
				photos = new ArrayList<PhotoInfo>();
				mapPhoto.put(galleryId, photos);
				// A list is added to m_listFolder when its first image appears, so folders keep
				// first-seen order; rows in buckets A, B, A give [A with 2 images, B with 1].
				m_listFolder.add(photos);
			}
			photos.add(photo);
		}
		cursor.close();
	}

	private class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_listFolder.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listFolder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photofolder_list_item, parent, false);
				holder = new ViewHolder();
				holder.ivCover = (ImageView) convertView.findViewById(R.id.imageView);
				holder.tvName = (TextView) convertView.findViewById(R.id.info);
				holder.tvNum = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			List<PhotoInfo> photos = m_listFolder.get(position);
			// Each folder list is created together with its first photo, so after loading index 0
			// exists and serves as the cover.
			PhotoInfo cover = photos.get(0);
			holder.tvName.setText(cover.getGalleryName());
			// The count is followed by the "张" suffix, e.g. "12张".
			holder.tvNum.setText(photos.size() + "张");
			ImageLoader.getInstance().displayImage(cover.getImagePath(), holder.ivCover, options);
			return convertView;
		}
	}

	class ViewHolder {
		ImageView ivCover;
		TextView tvName;
		TextView tvNum;
	}

	/**
	 * Host callback that receives the tapped folder's photo list.
	 */
	public interface OnPageLodingClickListener {
		public void onPageLodingClickListener(List<PhotoInfo> list);
	}
}
