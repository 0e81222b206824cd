package com.selletor.ebook.reader.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletor.ebook.reader.R;
import com.selletor.ebook.reader.news.RSSTextView.RssItem;

import java.util.ArrayList;

/**
 * News and PV item列表表示用のAdapter
 * 
 */
class NewsPvListAdapter extends BaseAdapter {
	//コンテキストインスタンス
	private Context mContext;
	//News or PV List
	private ArrayList<RssItem> mRssItem;
	//レイアウトInflater
	private LayoutInflater mInflater;
	//レイアウトリソースID
	private int mLayoutResourceId;
	//アイコン
	private ImageView mIcon;
	//タイトル
	private TextView mTitle;
	//説明文
	private TextView mDescription;
	//右矢印
	private ImageView mRightArrow;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param resource
	 *            list item表示用のレイアウトリソース
	 * @param rssList
	 *            News and PV item一覧
	 */
	NewsPvListAdapter(Context context, int resource, ArrayList<RssItem> rssList){
		super();
		mContext = context;
		// Kept by reference, so later changes to the caller's list show on the next redraw.
		mRssItem = rssList;
		mLayoutResourceId = resource;
		
		mInflater = (LayoutInflater) context.getSystemService
        (Context.LAYOUT_INFLATER_SERVICE);

	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// A fresh row is inflated only when there is no view to recycle.
			view = mInflater.inflate(mLayoutResourceId, null);
		}

		RssItem item = mRssItem.get(position);
		
		// A null item leaves a recycled row showing the previous row's text.
		if (item != null) {
			// These are looked up on every bind, so the fields hold only the last bound row.
			mIcon = (ImageView) view.findViewById(R.id.news_pv_list_item_Icon);
			mTitle = (TextView)view.findViewById(R.id.news_pv_title);
			mDescription = (TextView)view.findViewById(R.id.news_pv_list_item_description);
			mRightArrow = (ImageView)view.findViewById(R.id.news_pv_list_right_arrow_img);

			// The icon is hidden on every bound row.
			mIcon.setVisibility(View.GONE);
			mTitle.setText(item.getTitle());
			mDescription.setText(item.getDescription());
		}
		return view;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return mRssItem == null ? 0 : mRssItem.size();
	}

	@Override
	public Object getItem(int position) {
		return mRssItem == null ? null : mRssItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs shift when the list changes.
		return position;
	}
	
	/**
	 * News and PV item一覧設定
	 * @param rssList
	 *            News and PV item一覧
	 */
	void setNewsRssList(ArrayList<RssItem> rssList){
		mRssItem = rssList;
	}
	
	/**
	 * News and PV item一覧取得
	 * 
	 * @return News and PV item一覧
	 */
	ArrayList<RssItem> getNewsRssList(){
		return mRssItem;
	}
}
