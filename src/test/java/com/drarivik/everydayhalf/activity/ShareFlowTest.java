/*
 * Runs the product-sharing flow end to end with a fake media-store provider that lists seven
 * generated PNGs. The album picker groups them by folder and caps selection at five. ShareActivity
 * uploads each returned path in turn to the StubServer, and the product form then posts its text
 * plus the uploaded names. Each picture is one solid colour, so reading a single pixel tells which
 * file reached a screen or the server. setUp must run before any activity is built, since the
 * picker queries the files and provider it creates.
 */
package com.drarivik.everydayhalf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivik.everydayhalf.R;
import com.drarivik.everydayhalf.Waits;
import com.drarivik.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Share a product: pick photos from the media store, upload them, post the product form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFlowTest {

	/**
	 * One colour per file, in file order: index i is both p<i>.png and the colour a view of that
	 * file shows at pixel (0, 0).
	 */
	private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE};
	private StubServer server;
	/** Pictures on disk: six in Camera, one in Screenshots. */
	private final List<File> files = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		// Reset before each test so counts such as uploads.size() start from zero.
		server.reset();
		for (int i = 0; i < COLORS.length; i++) {
			// Indices 0 to 5 go to Camera and 6 to Screenshots, giving the 6-and-1 split the
			// folder list asserts.
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), (i < 6 ? "Camera" : "Screenshots") + "/p" + i + ".png");
			file.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(COLORS[i]);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so decoding the file later gives back exactly COLORS[i].
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			files.add(file);
		}
		// The device's media store, with a row for each picture.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// Every query returns all seven rows whatever the uri, projection, selection or
				// order, so any filtering or grouping the picker shows is its own.
				MatrixCursor rows = new MatrixCursor(new String[] {"_id", "_data", "bucket_id", "bucket_display_name"});
				for (File file : files) {
					String bucket = file.getParentFile().getName();
					// Ids start at 1. bucket_id is the folder name's hashCode, so all files in one
					// folder share one id and one bucket name.
					rows.addRow(new Object[] {files.indexOf(file) + 1, file.getPath(), bucket.hashCode(), bucket});
				}
				return rows;
			}

			@Override public boolean onCreate() { return true; }
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int shown(ImageView view) {
		// Reads the top-left pixel of a bitmap-backed drawable, or returns 0 when the view shows
		// nothing or a non-bitmap drawable. 0 is transparent black, which no COLORS entry equals.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
	}

	/** The page a pager shows. */
	private static ImageView page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A ViewPager lays pages side by side and scrolls to the current one, so the child
			// whose left edge equals scrollX is the page in view; null if none lines up.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageView) pager.getChildAt(i);
			}
		}
		return null;
	}

	/** A share screen to which the picker returned the first count photos of its first folder. */
	private static ShareActivity shareChosen(int count) {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		share.findViewById(R.id.btn_photo).performClick();
		// The photo button starts the picker for a result. Its intent is used both to build
		// PhotoAlbumActivity and to deliver the result back.
		Intent pick = shadowOf(share).getNextStartedActivity();
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, pick).setup().get();
		ListView folders = (ListView) album.findViewById(R.id.listView);
		// Opens the first folder, which holds the Camera files p0 to p5, as the listing test
		// shows; idling lets the grid fill.
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
		for (int i = 0; i < count; i++) {
			// Clicking position i with a null view selects photo i; a count above 5 would hit the
			// picker's limit.
			grid.performItemClick(null, i, i);
		}
		album.findViewById(R.id.btn_photo_select).performClick();
		// The picker's result code and intent are handed to the share screen by hand, since the
		// two controllers are separate; this is what starts the uploads.
		shadowOf(share).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		return share;
	}

	@Test
	public void pickerListsFoldersOpensOneAndReturnsAtMostFiveChosenPaths() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_right).performClick();
		// Starting from MainActivity's title_right checks that the share button really opens
		// ShareActivity.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		share.findViewById(R.id.btn_photo).performClick();
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class,
				shadowOf(share).peekNextStartedActivityForResult().intent).setup().get();
		ListView folders = (ListView) album.findViewById(R.id.listView);
		// Two rows, one per distinct bucket, each with the number of files in it.
		assertEquals(2, folders.getChildCount());
		View camera = folders.getChildAt(0);
		assertEquals("Camera", text(camera, R.id.info));
		assertEquals("6张", text(camera, R.id.num));
		assertEquals("Screenshots", text(folders.getChildAt(1), R.id.info));
		assertEquals("1张", text(folders.getChildAt(1), R.id.num));
		ImageView cover = (ImageView) camera.findViewById(R.id.imageView);
		// The cover may load asynchronously, so the test polls until it shows p0's colour, the
		// first Camera file.
		Waits.until(() -> shown(cover) == COLORS[0]);

		folders.performItemClick(camera, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) album.findViewById(R.id.photo_gridview);
		assertEquals(6, grid.getAdapter().getCount());
		TextView ok = (TextView) album.findViewById(R.id.btn_photo_select);
		// Six clicks against a limit of five: the sixth is refused with the limit toast and the OK
		// button's counter stays at 5.
		for (int i = 0; i < 6; i++) {
			grid.performItemClick(null, i, i);
		}
		assertEquals("最多选择5张图片！", ShadowToast.getTextOfLatestToast());
		assertEquals("确定(5)", ok.getText().toString());
		// Clicking 0 deselects p0 and frees a slot, then clicking 5 takes it, so the count stays 5
		// and the selection becomes p1 to p5.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 5, 5);
		assertEquals("确定(5)", ok.getText().toString());
		View cell = grid.getAdapter().getView(0, null, grid);
		// A fresh cell for position 0 shows the unchecked drawable, confirming p0 was really
		// deselected.
		assertEquals(R.drawable.gou_normal, shadowOf(((ImageView) cell.findViewById(R.id.selectImage)).getDrawable()).getCreatedFromResId());

		ok.performClick();
		assertTrue(album.isFinishing());
		StringBuilder chosen = new StringBuilder();
		for (int i = 1; i < 6; i++) {
			chosen.append("file://").append(files.get(i).getPath()).append("##");
		}
		assertEquals(chosen.toString(), shadowOf(album).getResultIntent().getStringExtra("path"));
	}

	@Test
	public void twoChosenPicturesAreUploadedInTurnThenTheProductFormOpens() throws Exception {
		ShareActivity share = shareChosen(2);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The message is set before the first upload finishes, counting 0 of 2.
		assertEquals("正在上传图片，已完成0张，共2张", shadowOf(dialog).getMessage().toString());
		// The next activity starts only after both uploads. By then the dialog is dismissed and
		// its message is the one set after the first of two uploads, 1 of 2.
		Waits.until(() -> shadowOf(share).peekNextStartedActivity() != null);
		assertEquals("正在上传图片，已完成1张，共2张", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		List<byte[]> stored = new ArrayList<byte[]>(server.uploads.values());
		assertEquals(2, stored.size());
		// The test expects the server's uploads to iterate in upload order: first p0's red, then
		// p1's green. The loose above-200 check, rather than exact equality, still passes if the
		// picture was re-encoded lossily before upload.
		assertTrue(Color.red(BitmapFactory.decodeByteArray(stored.get(0), 0, stored.get(0).length).getPixel(0, 0)) > 200);
		assertTrue(Color.green(BitmapFactory.decodeByteArray(stored.get(1), 0, stored.get(1).length).getPixel(0, 0)) > 200);

		UploadInfoActivity form = Robolectric.buildActivity(UploadInfoActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
		assertEquals(form.getString(R.string.title_uploadinfo), text(form.getWindow().getDecorView(), R.id.title_mid));
		GridView grid = (GridView) form.findViewById(R.id.upload_gridview);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// One cell per uploaded picture; cell 1 must end up showing p1's green.
		assertEquals(2, grid.getChildCount());
		Waits.until(() -> shown((ImageView) grid.getChildAt(1)) == COLORS[1]);
	}

	@Test
	public void aFailedUploadShowsTheErrorAndStopsTheChain() throws Exception {
		// Overwriting p0 with text makes the first upload fail before anything is stored on the
		// server.
		Files.write(files.get(0).toPath(), "not a picture".getBytes());
		ShareActivity share = shareChosen(2);
		Waits.until(() -> "图片上传失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// drainTasks lets queued work run, so a second upload would have landed before these
		// checks if one had been started.
		Waits.drainTasks();
		assertTrue(server.uploads.isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(share).getNextStartedActivity());
	}

	@Test
	public void productFormNeedsADescriptionPostsItWithTheUploadedNamesAndPreviewsAnImage() throws Exception {
		ShareActivity share = shareChosen(2);
		Waits.until(() -> shadowOf(share).peekNextStartedActivity() != null);
		UploadInfoActivity form = Robolectric.buildActivity(UploadInfoActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) form.findViewById(R.id.upload_gridview);
		// Clicking cell 1 opens the preview on that picture: the pager holds both and starts at
		// index 1.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) preview.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		Waits.until(() -> shown(page(pager)) == COLORS[1]);

		View send = form.findViewById(R.id.title_right);
		// With an empty description, send only shows the upload_empty toast, and after idling the
		// form is still open.
		send.performClick();
		assertEquals(form.getString(R.string.upload_empty), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(form.isFinishing());

		((EditText) form.findViewById(R.id.edit_content)).setText("Kettle, 49 yuan, shop.example/k");
		((EditText) form.findViewById(R.id.edit_qq)).setText("qq 12345");
		send.performClick();
		Waits.until(form::isFinishing);
		assertEquals(form.getString(R.string.upload_upload_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.news.size());
		Map<String, String> news = server.news.get(0);
		assertEquals("Kettle, 49 yuan, shop.example/k", news.get("content"));
		assertEquals("qq 12345", news.get("contact"));
		// picture must be the server's upload names joined with | in the same order, so the form
		// posts exactly the names the uploads produced.
		assertEquals(String.join("|", server.uploads.keySet()), news.get("picture"));
	}
}
