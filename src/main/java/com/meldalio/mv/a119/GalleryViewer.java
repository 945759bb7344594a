/*
 * Shows one story's gallery images in a Gallery, taking the asset paths from ContentsParser for
 * the "storyIndex" extra and opening at the "imageIndex" extra. The first tap on an item shows an
 * enlarged copy with its page number in an overlay. A second tap on the same item returns that
 * index as the result and closes the screen. The click and touch listeners share nowImageIndex: a
 * drag resets it, so the next tap counts as a first tap again.
 */
package com.meldalio.mv.a119;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * 갤러리 보기 화면
 */
public class GalleryViewer extends Activity {

	/**
	 * Overlay holding page_image and the page number; hidden on every touch-down and shown after a
	 * first tap.
	 */
	private FrameLayout page_layout = null;
	private ImageView page_image = null;
	private TextView page = null;

	/** 갤러리 화면용 Gallery 객체 */
	private Gallery gallery = null;

	/** 선택된 마지막 갤러리 이미지 */
	private int nowImageIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewer);

		Intent intent = getIntent();

		// 갤러리 이미지 파일 정보를 가져오기 위한 ContentsParser 클래스.
		ContentsParser contentsParser = new ContentsParser(this, "content.pkg");
		String[] arImage = contentsParser.galleryImageParser(Util.toInt(intent.getStringExtra("storyIndex")));

		page_layout = (FrameLayout) findViewById(R.id.page_layout);
		page_image = (ImageView) findViewById(R.id.page_image);
		page = (TextView) findViewById(R.id.page);

		final ImageAdapter imageAdapter = new ImageAdapter(this, arImage);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(imageAdapter);
		gallery.setSelection(Integer.parseInt(intent.getStringExtra("imageIndex")));

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tap item 3 and nowImageIndex becomes 3 and the overlay opens; tap item
				// 3 again and "3" is returned with RESULT_OK.
				if (nowImageIndex == position) {
					Intent intent = new Intent();
					intent.putExtra("imageIndex", String.valueOf(position));
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				else {
					nowImageIndex = position;
					Bitmap bitmap = imageAdapter.getBitmap(position);
					// Integer math scales to 150 percent, so a 200x300 image becomes 300x450.
					Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 150 / 100, bitmap.getHeight() * 150 / 100, false);
					
					bitmap.recycle();

					// The frame is 20 px larger than the scaled size in each dimension, for
					// example 320x470; the extra area takes the gray background.
					page_image.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth() * 150 / 100 + 20, bitmap.getHeight() * 150 / 100
							+ 20));
					page_image.setBackgroundColor(Color.GRAY);
					page_image.setImageBitmap(scaleBitmap);

					// Page numbers shown to the user start at 1.
					page.setText(String.valueOf(position + 1));

					page_layout.setVisibility(View.VISIBLE);
				}
			}
		});

		gallery.setOnTouchListener(new View.OnTouchListener() {
			private int nowX = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					nowX = (int) event.getX();
					page_layout.setVisibility(View.INVISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					// Horizontal movement of more than 5 px from the touch-down point clears the
					// selection, so a tap after a drag opens the overlay instead of returning a
					// result.
					if (Math.abs(nowX - (int) event.getX()) > 5) {
						nowImageIndex = -1;
						nowX = 0;
					}
				}
				// Returning false lets the Gallery still scroll and deliver item clicks.
				return false;
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		private Context context = null;
		private String[] arImage = null;

		public ImageAdapter(Context context, String[] arImageInfo) {
			this.context = context;
			this.arImage = arImageInfo;
		}

		@Override
		public int getCount() {
			return arImage.length;
		}

		@Override
		public Object getItem(int position) {
			return arImage[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;

			// A recycled convertView is reused, and only a new view is inflated.
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.gallery_list, parent, false);
			}
			else {
				v = convertView;
			}

			InputStream is = null;

			// If the asset cannot be opened or decoded, the view keeps whatever image it already
			// held.
			try {
				is = context.getAssets().open(arImage[position]);

				Bitmap bitmap = BitmapFactory.decodeStream(is);
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				iv.setImageBitmap(bitmap);

				TextView gallery_page = (TextView) v.findViewById(R.id.gallery_page);
				gallery_page.setText(String.valueOf(position + 1));

			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}

			return v;
		}

		/**
		 * Decodes a new full-size bitmap from the asset on each call, separate from the one in the
		 * list, and returns null if that fails.
		 */
		public Bitmap getBitmap(int position) {
			InputStream is = null;
			Bitmap bitmap = null;

			try {
				is = context.getAssets().open(arImage[position]);
				bitmap = BitmapFactory.decodeStream(is);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					is.close();
				}
				catch (Exception e) {
				}
			}

			return bitmap;
		}
	}
}
