/*
 * Supplies list rows for content entries stored as string maps, plus a scroll listener and an
 * item-click listener that the owning list installs next to it. Each row shows a title,
 * description, rating and price label. The thumbnail starts as a placeholder and is replaced by a
 * downloaded image only after scrolling stops. The entry whose "content_id" equals the id given to
 * the constructor counts as the current content: it is labelled "Installed", it opens its
 * introduction with the buy flag set, and its buy button shows a completion toast instead of
 * opening the store detail.
 */
package com.meldalio.mv.a119;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class OtherContentsAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = null;
	private Context context = null;
	private String thisContentId = "";
	private int locale = 0;
	
	/**
	 * Rows are read by position from this list, and the scroll listener indexes it with
	 * firstVisibleItem+i.
	 */
	private ArrayList<HashMap<String, String>> listData = null;
	
	public OtherContentsAdapter(Context context, String thisContentId, int locale, ArrayList<HashMap<String, String>> listData) {
		this.context = context;
		this.thisContentId = thisContentId;
		this.locale = locale;
		this.listData = listData;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return listData.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row still holds the texts and listeners of an earlier position, so every
		// field below is rewritten on each bind.
		if (view == null)	view = inflater.inflate(R.layout.contents_other_list, parent, false);
		
		final HashMap<String, String> data = listData.get(position);
		
		ImageView contentsImage = (ImageView) view.findViewById(R.id.contents_image);
		// This resets to the placeholder on every bind, because a recycled row may still show
		// another entry's thumbnail.
		contentsImage.setImageResource(R.drawable.default_thumb);
		
		TextView contentsName = (TextView) view.findViewById(R.id.contents_title);
		contentsName.setText(data.get("content_nm"));
		
		TextView contentsExplanation = (TextView) view.findViewById(R.id.contents_explanation);
		contentsExplanation.setText(data.get("desc"));
		
		RatingBar contentsRating = (RatingBar) view.findViewById(R.id.contents_rating);
		// The same rating string drives the stars through Util.toFloat and is also shown as text;
		// for example "4.5" displays "4.5 Ratings".
		contentsRating.setRating(Util.toFloat(data.get("rating")));
		
		TextView contentsRate = (TextView) view.findViewById(R.id.contents_rate);
		contentsRate.setText(data.get("rating")+" Ratings");
		
		TextView contentsAmt = (TextView) view.findViewById(R.id.contents_amt);
		// This check comes before the price check, so the current content reads "Installed" even
		// when it is paid.
		if (data.get("content_id").equals(thisContentId))	contentsAmt.setText("Installed");
		else {
			String price = data.get("price");
			// This is an exact string match: "0.00" prints "Free", while "0" or "0.0" would print
			// "$0" and "$0.0".
			if (price.equals("0.00"))	contentsAmt.setText("Free");
			else											contentsAmt.setText("$"+price);
		}
		
		ImageButton contentsIntroButton = (ImageButton) view.findViewById(R.id.contents_intro);
		contentsIntroButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View introClick) {
				boolean buyFlag = false;
				// The final data captured at bind time ties each listener to the entry this row
				// was bound for.
				if (data.get("content_id").equals(thisContentId))	buyFlag = true;
				
				context.startActivity(new Intent(context, ContentsIntroduction.class)
					.putExtra("buy", buyFlag)
					.putExtra("menu", false)
					.putExtra("comicId", data.get("comic_id"))
					.putExtra("contentId", data.get("content_id")) );
			}
		});
		// Non-focusable buttons let the row itself still receive item clicks through
		// otherItemClickListener.
		contentsIntroButton.setFocusable(false);
		
		ImageButton contentsBuyButton = (ImageButton) view.findViewById(R.id.contents_buy);
		contentsBuyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buyClick) {
				if (data.get("content_id").equals(thisContentId))	Util.centerShowToast(context, R.string.buy_complete, Toast.LENGTH_SHORT);
				else																						Util.contentDetail(context, data.get("package_nm"));
			}
		});
		contentsBuyButton.setFocusable(false);
		
		return view;
	}
	
	// Thumbnails of the visible rows are loaded only while the list is idle
	public AbsListView.OnScrollListener otherScrollListener =	new AbsListView.OnScrollListener() {
		
		// These hold the last position reported while loading is paused, and that position is
		// replayed when the list goes idle.
		private int tmpFirstVisibleItem = 0;
		private int tmpVisibleItemCount = 0;
		private int tmpTotalItemCount = 0;
		private boolean loadImageFlag = true;
		
		// While the flag is true, each visible child i gets its thumbnail requested for entry
		// firstVisibleItem+i through a new CMSInterface. Otherwise only the position is stored.
		// The flag starts true, so the first layout pass loads images before any scrolling
		// happens.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (visibleItemCount != 0 && loadImageFlag) {
				for (int i=0; i<visibleItemCount; i++) {
					HashMap<String, String> data = listData.get(firstVisibleItem+i);
					ImageView contentsImage = (ImageView)view.getChildAt(i).findViewById(R.id.contents_image);
					new CMSInterface(context).getImage(String.valueOf(locale), data.get("comic_id"), data.get("content_id"), "2", "0", data.get("phone_thumb"), contentsImage);
				}
			} else {
				tmpFirstVisibleItem = firstVisibleItem;
				tmpVisibleItemCount = visibleItemCount;
				tmpTotalItemCount = totalItemCount;
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// On idle, the flag is raised only for the replayed call and then lowered again. Later
			// onScroll calls therefore just record positions until the next idle state, and any
			// other state also stops loading.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				loadImageFlag = true;
				onScroll(view, tmpFirstVisibleItem, tmpVisibleItemCount, tmpTotalItemCount);
				loadImageFlag = false;
			} else	loadImageFlag = false;
		}
	};
	
	/**
	 * Opens the same introduction screen as the row's intro button, with the buy flag marking the
	 * current content.
	 */
	public AdapterView.OnItemClickListener otherItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			HashMap<String, String> data = listData.get(position);
			boolean buyFlag = false;
			if (data.get("content_id").equals(thisContentId))	buyFlag = true;
			
			context.startActivity(new Intent(context, ContentsIntroduction.class)
				.putExtra("buy", buyFlag)
				.putExtra("menu", false)
				.putExtra("comicId", data.get("comic_id"))
				.putExtra("contentId", data.get("content_id")) );
		}
	};
}
