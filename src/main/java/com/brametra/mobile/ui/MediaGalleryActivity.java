/*
 * Lists local images or videos from MediaStore in a grid and hands a chosen path back to the
 * caller as the activity result. Intent extras set the media type, request code and mode. In
 * browse mode (select_type 1) tapping a cell returns its path, a menu entry reloads, and a leading
 * camera cell starts photo capture. In select mode, check boxes collect up to select_max paths,
 * and the done button returns them as a list. Loading runs on a background thread that posts the
 * items or an empty signal to handler, which fills MediaAdapter on the main thread.
 */
package com.brametra.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cy_life.mobile.woxi.R;
import com.brametra.mobile.AppRuntime;
import com.brametra.mobile.view.ActionPopup;
import com.brametra.sdk.api.AppConfig;
import com.brametra.sdk.helper.ThreadUtil;
import com.brametra.sdk.helper.TitleBar;

import org.app.base.log.LogManager;
import app.image.LocalImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片库-本地图片列表页
 */
@SuppressLint("InflateParams")
public class MediaGalleryActivity extends Activity {

	private final String logTag = "MediaGalleryActivity";
	private Context context;

	private GridView gridView;
	private MediaAdapter adapter;
	/**
	 * In select mode this starts as a copy of the paths passed in; after the first load it is the
	 * same list object the adapter edits, unless it was empty.
	 */
	private List<String> selectedPaths; // 选择的图片路径
	private TextView tipText;
	private File cameraFile;

	private TextView saveText;
	private LocalImageLoader imageLoader;
	private RelativeLayout progressLayout; // 进度条layout
	private RelativeLayout emptyLayout; // 图片列表为空的提示layout
	private String mediaType = ""; // image-图片；video-视频
	/**
	 * isBrowseMode tests this, and it also decides whether the camera cell is added.
	 */
	private int selectType = 1; // 1-浏览模式；其他-选择图片模式
	/**
	 * Sent back as the result code for picked images and the done button; videos use 2 and a new
	 * photo uses 1 instead.
	 */
	private int requestCode = 1;

	/** 本地图片选择最大张数 */
	private int maxSelect = 1;
	/**
	 * 0 means no toast has been shown yet, which turns throttling off.
	 */
	private long lastToastTime; // 上次提示框提示的时间点

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what 0 carries a non-empty item list; what 3 means nothing was found or the type
			// matched neither branch, and it only shows the empty notice, leaving any earlier
			// items in the grid.
			if (msg.what == 0) {
				ArrayList<MediaItem> items = (ArrayList<MediaItem>) msg.obj;
				// Checked paths are handed over before the items, so the redraw that setItems
				// triggers already shows the marks.
				adapter.setCheckedPaths(selectedPaths);
				adapter.setItems(items);
				if (emptyLayout != null) {
					emptyLayout.setVisibility(View.GONE);
				}
			}
			if (msg.what == 3) {
				if (emptyLayout != null) {
					emptyLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	@SuppressLint("CutPasteId")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_media_gallery);
		TitleBar.prepareWindow(this);
		this.context = this;
		this.imageLoader = new LocalImageLoader();
		// Must run before the title, mode and tip setup below, since they all read the fields it
		// sets.
		parseIntent();
		// 标题栏
		TextView titleTextView = (TextView) findViewById(R.id.sub_title_bar_title);
		if (mediaType.equals("image")) {
			titleTextView.setText("本地图库");
		} else if (mediaType.equals("video")) {
			titleTextView.setText("选择视频");
		}
		RelativeLayout back_logo = (RelativeLayout) findViewById(R.id.sub_title_bar_logo);
		// 返回-点击事件
		back_logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (isBrowseMode()) {
			// 浏览图片或视频的模式-显示刷新按钮
			RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.sub_title_bar_button_layout7);
			rlLayout.setVisibility(View.VISIBLE);
			// 提供刷新下拉框
			ActionPopup.attach(context, rlLayout, R.array.items_gallery_refresh, R.array.icons_gallery_refresh,
					popupListener, this);
		} else {
			// 在图片列表选择推文图片的模式-显示完成按钮
			RelativeLayout txtLayout = (RelativeLayout) findViewById(R.id.sub_title_bar_txt);
			txtLayout.setVisibility(View.VISIBLE);
			txtLayout.setOnClickListener(confirmListener);
			saveText = (TextView) findViewById(R.id.txt_save);
			// adapter is still null at this point, so the count shown comes from selectedPaths.
			updateCountText();
		}

		// 加载adapter
		adapter = new MediaAdapter(getApplicationContext());
		gridView = (GridView) findViewById(R.id.my_media_gridview);
		gridView.setAdapter(adapter);
		// GridView单击事件处理
		if (isBrowseMode()) {
			gridView.setOnItemClickListener(itemClickListener);
		} else {
			gridView.setOnItemClickListener(null);
		}
		// 进度条layout
		progressLayout = (RelativeLayout) findViewById(com.baidu.duer.sdk.R.id.progress);
		// The empty click listener makes the progress layout take taps, so they don't reach the
		// views beneath it.
		progressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// 图片为空提示layout
		emptyLayout = (RelativeLayout) findViewById(R.id.layout_not_found_media);
		emptyLayout.setVisibility(View.GONE);
		tipText = (TextView) findViewById(R.id.txt_tip);
		if (mediaType.equals("image")) {
			tipText.setText("本地还没有照片！");
		} else if (mediaType.equals("video")) {
			tipText.setText("本地还没有视频文件！");
		}
		// 是否显示-添加照片
		boolean addFlag = selectType == 1;
		loadMedia(mediaType, addFlag);
	}

	/** 页面单击事件 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (adapter != null) {
				// Reads the adapter's list, so the result holds whatever is checked at tap time.
				// The cast holds because both lists this field can refer to are ArrayLists.
				selectedPaths = adapter.getCheckedPaths();
				Intent intent = new Intent();
				intent.putStringArrayListExtra("paths", (ArrayList<String>) selectedPaths);
				setResult(requestCode, intent);
				finish();
				LogManager.info(logTag,
						"onClick() 选择图片=" + (selectedPaths == null ? 0 : selectedPaths.size()) + ", request_code="
								+ requestCode);
			}
		}
	};

	private ActionPopup.ItemSelectListener popupListener = new ActionPopup.ItemSelectListener() {

		@Override
		public void onItemSelected(android.widget.PopupWindow popup, int index, View v) {
			// Index 0 is the only handled entry: it clears the loader and reloads with the same
			// type and camera flag as onCreate.
			switch (index) {
			case 0:
				imageLoader.clearAll();
				// 是否显示-添加照片
				boolean addFlag = selectType == 1;
				loadMedia(mediaType, addFlag);
				break;

			default:
				break;
			}
		}
	};

	/** 解析Intent数据 */
	private void parseIntent() {
		Intent intent = getIntent();
		requestCode = intent.getIntExtra("request_code", 1);
		// A missing type becomes the empty string. That matches neither branch in onCreate or
		// loadMedia, so no title or tip is set and the empty notice is shown.
		String t = intent.getStringExtra("type");
		if (t != null) {
			mediaType = t;
		} else {
			mediaType = "";
		}
		Bundle bundle = intent.getExtras();
		// select_type defaults to 1, so without it the page opens in browse mode.
		selectType = bundle.getInt("select_type", 1);
		if (!isBrowseMode()) {
			this.selectedPaths = new ArrayList<String>();
			List<String> oldPaths = intent.getStringArrayListExtra("paths");
			if (oldPaths != null && oldPaths.size() > 0) {
				// 已选择的图片路径
				this.selectedPaths.addAll(oldPaths);
			}
			// The limit is read only in select mode and defaults to 3; in browse mode maxSelect
			// stays 1.
			maxSelect = intent.getIntExtra("select_max", 3);
		}
	}

	/** 更新已选择图片的个数 */
	private void updateCountText() {
		int size = 0;
		if (adapter != null) {
			List<String> sList = adapter.getCheckedPaths();
			if (sList != null) {
				size = sList.size();
			}
		}
		// An empty adapter list falls back to selectedPaths. For example, with 2 paths passed in
		// and maxSelect 3, the button shows 2/3 before the first load.
		if (size == 0) {
			size = selectedPaths.size();
		}
		saveText.setText("完成（" + size + "/" + maxSelect + "）");
	}

	/**
	 * 加载图片库
	 */
	private void loadMedia(final String type, final boolean add) {
		// Each call starts its own thread, and each result replaces the grid contents when handler
		// processes it.
		new Thread() {
			@Override
			public void run() {
				ThreadUtil.setBackgroundThreadPriority();
				ArrayList<MediaItem> items = null;
				if (type.equals("image")) {
					// 异步加载图片列表
					items = getLocalImages(add);

				} else if (type.equals("video")) {
					items = getLocalVideos();
				}
				// A list holding only the camera cell counts as non-empty, so browse mode with no
				// photos still shows the grid rather than the empty notice.
				if (items != null && items.size() > 0) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = items;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/** 获取本地保存的图片物理路径 
	 * @param add 是否在列表前添加拍照项 */
	private ArrayList<MediaItem> getLocalImages(boolean add) {
		MediaItem item;
		ArrayList<MediaItem> paths = new ArrayList<MediaItem>();
		Cursor cursor = null;
		try {
			// Adding the camera cell first puts it at position 0, ahead of the MediaStore rows.
			if (add) {
				// 加一个使用照相机事件
				addCameraItem(paths);
			}
			ContentResolver cr = getContentResolver();
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
			// 加载本地图片
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			int count = cursor.getCount();
			LogManager.debug(logTag, "getLocalImages() 本地图片个数=" + count);
			if (cursor != null && count > 0 && cursor.moveToFirst()) {
				String id;
				String path;
				do {
					// Column indexes are looked up on every row; both the id and the DATA path are
					// kept as strings.
					id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
					path = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
					item = new MediaItem();
					item.id = id;
					item.path = path;
					// Type 0 marks an image for the thumbnail loader and for openMedia.
					item.mediaType = 0;
					paths.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Failures are logged and not rethrown; whatever was collected before the failure,
			// possibly just the camera cell, is still returned.
			e.printStackTrace();
			LogManager.errorWithException(logTag, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return paths;
	}

	/** 添加一个点击打开摄像头拍照事件 */
	private void addCameraItem(ArrayList<MediaItem> paths) {
		String id = "";
		String path = "camera";
		MediaItem item = new MediaItem();
		item.id = id;
		item.path = path;
		item.mediaType = 0;
		paths.add(item);
	}

	/** 获取本地视频路径 */
	private ArrayList<MediaItem> getLocalVideos() {
		MediaItem item;
		ArrayList<MediaItem> paths = new ArrayList<MediaItem>();
		Cursor cursor = null;
		try {
			ContentResolver cr = getContentResolver();
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
			// 加载本地视频
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			int count = cursor.getCount();
			LogManager.debug(logTag, "getVideoThumbnail() 本地视频个数=" + count);
			if (cursor != null && count > 0 && cursor.moveToFirst()) {
				String id;
				String path;
				do {
					id = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
					path = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
					item = new MediaItem();
					item.id = id;
					item.path = path;
					item.mediaType = 1;
					paths.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogManager.errorWithException(logTag, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return paths;
	}

	/** GridView动作处理 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
			// Position i indexes items directly, so in image browse mode the camera cell at 0
			// shifts every image by one.
			MediaItem item = adapter.getItemAt(i);
			if (item != null) {
				openMedia(item);
			}
		}
	};

	/** 打开点击项 */
	private void openMedia(MediaItem item) {
		Intent intent;
		// A video returns its path with result code 2 and an image with requestCode; the camera
		// cell starts capture instead of returning.
		if (item.mediaType == 1) {
			intent = new Intent();
			intent.putExtra("path", item.path);
			setResult(2, intent);
			finish();
		} else {
			if (!item.path.equals("camera")) {
				intent = new Intent();
				intent.putExtra("path", item.path);
				setResult(requestCode, intent);
				finish();
			} else {
				// 加一个使用照相机事件
				try {
					intent = new Intent("android.media.action.IMAGE_CAPTURE");
					// The photo goes to a fixed _temp.jpg in the external cache folder, so each
					// capture overwrites the previous one.
					cameraFile = new File(getCacheDirPath() + "/_temp.jpg");
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					// onActivityResult matches request code 1 to return the photo.
					startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.errorWithException(logTag, e);
				}
			}
		}
	}

	private String getCacheDirPath() {
		// When storage is not mounted, getExternalRoot gives an empty string, so the path starts
		// directly with /Android/data/.
		return getExternalRoot() + "/Android/data/" + AppConfig.package_name + "/files/cache";
	}

	private String getExternalRoot() {
		File root = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory();
		}
		return root != null ? root.toString() : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request 1 is handled here. On RESULT_OK it returns the same cache path that
		// openMedia wrote, with result code 1, and closes the page. On any other result it returns
		// without calling super. Other request codes go to super.
		switch (requestCode) {
		case 1:
			// 拍照响应
			if (resultCode == Activity.RESULT_OK) {
				// 拍摄的文件直接返回上一个页面
				Intent result = new Intent();
				result.putExtra("path", getCacheDirPath() + "/_temp.jpg");
				setResult(1, result);
				finish();
				break;
			}
			return;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * 是否是浏览模式
	 * 
	 * @return true-浏览模式；false-选择图片模式
	 */
	private boolean isBrowseMode() {
		// 1 means browse; every other value means select mode.
		return selectType == 1;
	}

	/**
	 * 显示文字提示
	 * 
	 * @param msg 提示内容
	 */
	private void showToast(String msg) {
		if (TextUtils.isEmpty(msg)) {
			LogManager.error(logTag, "showToast() 输入的消息内容为空");
			return;
		}
		if (isToastThrottled()) {
			// 节流
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		// 记录上次提示的时间
		lastToastTime = System.currentTimeMillis();
	}

	/**
	 * 是否进行Toast提示节流
	 * 
	 * @return true-节流，立即返回；false-可提示；
	 */
	private boolean isToastThrottled() {
		// 节流时间隔
		final int time = 2; // 2秒
		// The long difference is cast to int before dividing, so the gap is whole seconds rounded
		// down: 1,900 ms gives 1 and throttles, while 2,000 ms gives 2 and allows the toast.
		int gap = (int) (System.currentTimeMillis() - lastToastTime) / 1000; // s
		return (lastToastTime != 0 && gap < time) ? true : false;
	}

	/**
	 * One grid cell: either a MediaStore row or the camera placeholder.
	 */
	private class MediaItem {
		public String id;
		public String path;
		/** 0-图片（默认）；1-视频 */
		public int mediaType;

		@Override
		public String toString() {
			return "id=" + id + ", data=" + path + ", type=" + mediaType;
		}
	}

	/**
	 * Holds the grid items and the checked paths; getView binds each cell's thumbnail, check box
	 * and listeners to the item at its current position.
	 */
	public class MediaAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<MediaItem> items;
		private List<String> checkedPaths = new ArrayList<String>();
		private int thumbSize;

		public MediaAdapter(Context context) {
			super();
			this.context = context;
			this.items = new ArrayList<MediaItem>();
			DisplayMetrics metrics = new DisplayMetrics();
			metrics = MediaGalleryActivity.this.getResources().getDisplayMetrics();
			// A third of the screen width after removing 3 dp; for example, 1080 px wide with 3 dp
			// as 9 px gives 357.
			thumbSize = ((metrics.widthPixels) - AppRuntime.dpToPx(context, 3.0F)) / 3;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		public MediaItem getItemAt(int i) {
			// Throws for an out-of-range position rather than returning null.
			return items.get(i);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}

		public void setItems(ArrayList<MediaItem> items) {
			// Clears and then copies, so the caller's list object is not kept.
			this.items.clear();
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}

		public List<String> getCheckedPaths() {
			return checkedPaths;
		}

		public void setCheckedPaths(List<String> checkedPaths) {
			// A null or empty list is ignored and the current one kept. A non-empty list is
			// adopted as the same object, so later checks also change the caller's list.
			if (checkedPaths != null && checkedPaths.size() != 0) {
				this.checkedPaths = checkedPaths;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MediaItem item;
			ViewHolder holder = null;
			// New views get a ViewHolder stored as their tag and recycled views reuse it, which is
			// why the listeners below are set again on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(MediaGalleryActivity.this.context).inflate(
						R.layout.my_media_gallery_item, null);
				holder = new ViewHolder();
				holder.thumbView = (ImageView) convertView.findViewById(R.id.my_media_thumbnails);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select_img);
				holder.maskView = convertView.findViewById(R.id.v_mask);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			item = items.get(position);
			if (isBrowseMode()) {
				// 隐藏-单选框
				holder.checkBox.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				final CheckBox checkBox = holder.checkBox;
				// A mask tap doesn't toggle the box, so the box is flipped here before
				// toggleSelection reads its new state.
				holder.maskView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogManager.debug(logTag, "---蒙版单击事件……");
						checkBox.setChecked(!checkBox.isChecked());
						toggleSelection(item, checkBox);
					}
				});
				// A CheckBox has already flipped itself when its click listener runs, so
				// toggleSelection sees the new state.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						LogManager.debug(logTag, "---选择框单击事件……");
						toggleSelection(item, checkBox);
					}
				});

				// Boxes are set from checkedPaths only when that list has entries.
				if (checkedPaths != null && checkedPaths.size() > 0) {
					if (checkedPaths.contains(item.path)) {
						// 已选择
						checkBox.setChecked(true);
					} else {
						// 未选择
						checkBox.setChecked(false);
					}
				}
			}

			// The camera marker, a blank path or a missing loader gets a fixed image; any other
			// path goes to the loader with the item's type, 0 for an image or 1 for a video.
			String path = item.path.trim();
			// 缩略图
			if (TextUtils.isEmpty(path) || imageLoader == null) {
				holder.thumbView.setImageResource(com.brametra.sdk.R.color.theme_dark_gray);
			} else {
				if (path.equals("camera")) {
					holder.thumbView.setImageResource(R.drawable.open_camera_icon);
				} else {
					imageLoader.display(path, holder.thumbView, item.mediaType);
				}
			}
			return convertView;
		}

		/**
		 * 选择图片
		 * 
		 * @param item 点击的媒体项
		 */
		private void toggleSelection(MediaItem item, CheckBox checkBox) {
			// Runs from click listeners and locks on the current list object.
			synchronized (checkedPaths) {
				// The box already shows the new state, so checked means add. With maxSelect 3 and
				// 3 paths held, a fourth tick is undone and a toast is shown, and the count text
				// stays as it was.
				if (checkBox.isChecked()) {
					// 已经选择-去添加
					if (checkedPaths.size() >= maxSelect) {
						// 超过限定最大图片数
						checkBox.setChecked(!checkBox.isChecked());
						showToast("最多只能选择" + maxSelect + "张图片！");
						return;
					}
					// 添加
					checkedPaths.add(item.path);
				} else {
					// 去移除
					checkedPaths.remove(item.path);
				}
				// Refreshes the done button's count after each add or remove; a remove drops one
				// matching path.
				updateCountText();
			}
		}

		private class ViewHolder {
			/** 缩略图Image */
			private ImageView thumbView;
			/** 选择框 */
			private CheckBox checkBox;
			/** 蒙版 */
			private View maskView;
		}
	}
}
