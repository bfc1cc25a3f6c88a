/*
 * Fills rows of the comment_item layout from a list of comment items, showing each one's nickname,
 * formatted time and text. Rows are read straight from the list given at construction, so changes
 * to that list show on the next redraw.
 */
package com.velbevel.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.data.CommentItem;

import java.util.List;

public class CommentItemAdapter extends ArrayAdapter<CommentItem> {
	private Activity activity;
	/**
	 * getCount, getItem and getView all read this reference rather than the adapter's own storage.
	 */
	private List<CommentItem> messageList;
	public CommentItemAdapter(Activity activity,
			List<CommentItem> objects) {
		super(activity, R.layout.comment_item, objects);
		this.activity = activity;
		this.messageList = objects;
	}
	
	@Override
	public int getCount() {
		return messageList.size();
	}
	
	@Override
	public CommentItem getItem(int position) {
		return messageList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so it changes when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rlMessage = convertView;
		CommentItem commentItem = this.messageList.get(position);
		// A recycled row is reused and only its texts are replaced; a new one is inflated only
		// when none is offered.
		if (rlMessage == null) {
			LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rlMessage = inflator.inflate(R.layout.comment_item, null);
		}
		TextView tvName = (TextView)rlMessage.findViewById(R.id.tvNickName);
		TextView tvTime = (TextView)rlMessage.findViewById(R.id.tvTime);
		TextView tvText = (TextView)rlMessage.findViewById(R.id.tvText);
		tvName.setText(commentItem.nick_name);
		// The raw time goes through CommonUtil.getTime with the activity before it is shown.
		tvTime.setText(CommonUtil.getTime(activity,commentItem.time));
		tvText.setText(commentItem.content);
		return rlMessage;
	}

}
