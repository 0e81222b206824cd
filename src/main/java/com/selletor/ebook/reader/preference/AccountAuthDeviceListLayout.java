/*
 * Shows an account's registered devices in a ListView, each row giving the device model and its
 * start-of-use date, and lets the caller remove rows one by one. setDeviceList builds the adapter
 * over the response's own device list; removeListItem changes that list and updateList redraws it,
 * switching to a no-devices message when it empties. The message and progress views are looked up
 * in onFinishInflate, so the layout must be inflated from XML before they are used.
 */
package com.selletor.ebook.reader.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.util.DateUtils;
import com.selletor.ebook.reader.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AccountAuthDeviceListLayout extends LinearLayout {

	protected class RegisteredDeviceListAdapter extends BaseAdapter {

		private final ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> mDevices;
		private final String mTextStartingDate;
		private final LayoutInflater mInflater;

		/**
		 * Keeps the caller's list rather than a copy, so removals also change the response data.
		 */
		public RegisteredDeviceListAdapter(Context context,
				ArrayList<AccountAuthConnection.ListDevicesResponseData.RegisteredDevice> devices) {
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mDevices = devices;
			// 「利用開始日」
			this.mTextStartingDate = getResources().getString(
					R.string.signin_text_listitem_starting_date);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public AccountAuthConnection.ListDevicesResponseData.RegisteredDevice getItem(int position) {
			return mDevices.get(position);
		}

		/**
		 * Removes only the first device with a matching id; an unknown id leaves the list
		 * unchanged. Rows are not redrawn until updateList is called.
		 */
		public void removeItem(String deviceid) {
			for (int i = 0; i < mDevices.size(); i++) {
				if (mDevices.get(i).mDeviceId.equals(deviceid)) {
					removeItem(i);
					break;
				}
			}
		}

		public void removeItem(int position) {
			mDevices.remove(position);
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the ListView passes one back, so every field is set again each
			// time.
			if (convertView == null) {
				convertView = this.mInflater.inflate(
						R.layout.accountauth_list_device_listitem, null);
			}
			AccountAuthConnection.ListDevicesResponseData.RegisteredDevice paramObj = mDevices.get(position);

			TextView tv = (TextView) convertView
					.findViewById(R.id.list_device_text_upper);
			if (tv != null) {
				tv.setText(paramObj.mDeviceModel);
			}

			tv = (TextView) convertView.findViewById(R.id.list_device_text_lower);
			if (tv != null) {
				// The creation time is parsed with the full date format and printed as
				// year/month/day after the label; a value that does not parse shows "error".
				SimpleDateFormat sdfIn = DateUtils.getSimpleDataFormatFull();
				SimpleDateFormat sdfOut = new SimpleDateFormat("yyy/MM/dd");
				try {
					tv.setText(this.mTextStartingDate +
							sdfOut.format(sdfIn.parse(paramObj.mCreatedTime)));
				} catch (ParseException e) {
					tv.setText("error");
				}
			}
			return convertView;
		}
	}

	private RegisteredDeviceListAdapter mAdapter;

	private TextView mTextView;

	private ProgressBar mProgress;

	public AccountAuthDeviceListLayout(Context context) {
		super(context);
	}

	public AccountAuthDeviceListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		mTextView = (TextView) findViewById(R.id.unregist_device_text);
		mProgress = (ProgressBar) findViewById(R.id.unregist_device_progress);
	}

	/**
	 * The adapter is created only for a non-empty list, so removeListItem, countListItem and
	 * updateList need an earlier call that had at least one device.
	 */
	public void setDeviceList(AccountAuthConnection.ListDevicesResponseData resData) {
		ListView lv = (ListView) findViewById(R.id.unregist_device_list);
		if (resData.mRegisteredDevices.size() > 0) {
			this.mAdapter = new RegisteredDeviceListAdapter(getContext(), resData.mRegisteredDevices);
			lv.setAdapter(mAdapter);
			mTextView.setText(R.string.signin_msg_ask_unregist_device);
		} else {
			lv.setVisibility(View.INVISIBLE);
			mTextView.setText(R.string.signin_msg_no_registered_device);
		}
	}

	public void setProgressVisibility(int visibility) {
		mProgress.setVisibility(visibility);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		ListView lv = (ListView) findViewById(R.id.unregist_device_list);
		lv.setOnItemClickListener(listener);
	}

	public void removeListItem(String devId) {
		mAdapter.removeItem(devId);
	}

	public int countListItem() {
		return mAdapter.getCount();
	}

	/**
	 * For example, removing the only device gives a count of 0, which hides the list and shows the
	 * no-device message.
	 */
	public void updateList() {
		mAdapter.notifyDataSetChanged();
		if (mAdapter.getCount() <= 0) {
			ListView lv = (ListView) findViewById(R.id.unregist_device_list);
			lv.setVisibility(View.INVISIBLE);
			mTextView.setText(R.string.signin_msg_no_registered_device);
		}
	}

}
