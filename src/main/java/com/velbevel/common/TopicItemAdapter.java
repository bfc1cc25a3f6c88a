/*
 * Binds Theme objects to topics_item rows, and each row shows only the theme's name in
 * tvTopicName. A row view is reused when the list supplies one and inflated otherwise, and each
 * item's position doubles as its id.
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
import com.velbevel.data.Theme;

import java.util.List;

public class TopicItemAdapter extends ArrayAdapter<Theme> {

	private Activity m_activity = null;
	private List<Theme> m_messageList = null;
   
	public TopicItemAdapter(Activity activity, List<Theme> items) {
		super(activity, R.layout.topics_item, items);
		m_activity = activity;
		m_messageList = items;
	}
   
	@Override
	public int getCount() {
		return m_messageList.size();
	}
  
	@Override
	public Theme getItem(int position) {
		return m_messageList.get(position);
	}
  
	@Override
	public long getItemId(int position) {
		return position;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View topicView = convertView;
		Theme topicItem = m_messageList.get(position);

		if (topicView == null) {
			LayoutInflater mInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			topicView = mInflater.inflate(R.layout.topics_item, null);
		}

		TextView tvTopic = (TextView)topicView.findViewById(R.id.tvTopicName);
        // Set on every bind, because a recycled row still holds the name of the theme it showed
        // before.
        tvTopic.setText(topicItem.name);
        
		return topicView;
	}
}
