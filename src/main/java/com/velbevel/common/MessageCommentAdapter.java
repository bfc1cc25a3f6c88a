/*
 * Binds a list of MessageComment entries to rows of the comment_item_1 layout for a ListView. Each
 * row shows the commenter's head image in a WebView, the nickname, a formatted time, the comment
 * text and the quoted text it answers. Rows are recycled, so getView rewrites every field each
 * time it runs.
 */
package com.velbevel.common;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.data.MessageComment;

import java.util.List;

public class MessageCommentAdapter extends ArrayAdapter<MessageComment> {

	private Activity m_activity = null;
	/**
	 * Count, item lookup and binding all read this list, so it must not be null, and changes to it
	 * appear only after the list redraws.
	 */
	private List<MessageComment> m_messageList = null;
  
	public MessageCommentAdapter(Activity activity, List<MessageComment> items) {
		super(activity, R.layout.comment_item_1, items);
		m_activity = activity;
		m_messageList = items;
	}
   
	@Override
	public int getCount() {
		return m_messageList.size();
	}
  
	@Override
	public MessageComment getItem(int position) {
		return m_messageList.get(position);
	}
  
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an item's id changes when items are inserted or
		// removed before it.
		return position;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rlMessage = convertView;
		MessageComment message = m_messageList.get(position);

		if (rlMessage == null) {
			LayoutInflater mInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when there is no convertView; a passed-in view is reused
			// as it is, which is why every view below is reset.
			rlMessage = mInflater.inflate(R.layout.comment_item_1, null);
		}

        WebView wvHead = (WebView)rlMessage.findViewById(R.id.wvHead);
        
        TextView tvNickName = (TextView)rlMessage.findViewById(R.id.tvNickName);
        TextView tvTime = (TextView)rlMessage.findViewById(R.id.tvTime);
        TextView tvText = (TextView)rlMessage.findViewById(R.id.tvText);
        TextView tvReplyText = (TextView)rlMessage.findViewById(R.id.tvReplyText);

        wvHead.setHorizontalScrollBarEnabled(false);
        wvHead.setVerticalScrollBarEnabled(false);
        wvHead.setFocusable(false);
        
        if(message.mid_image != null){
        	// The head URL is HTML-escaped before it replaces the image_url placeholder in
        	// HEAD_HTML, so a quote or ampersand can't break the img src attribute; for example,
        	// an & in the URL becomes &amp;.
        	String url = SysConstant.HEAD_HTML.replace(SysConstant.IMAGE_URL, TextUtils.htmlEncode(message.mid_image));
            wvHead.loadData(url, "text/html", "utf-8");
        } else {
            // a recycled row would keep the previous commenter's head
            wvHead.loadData("", "text/html", "utf-8");
        }
        
        tvNickName.setText(message.nick_name);
        // CommonUtil.getTime turns date_created into the displayed time string.
        tvTime.setText(CommonUtil.getTime(m_activity, message.date_created));
        tvText.setText(message.content);
        // The answered text is put in quotes after a fixed prefix, so a content_text of hi shows
        // as the prefix followed by "hi".
        tvReplyText.setText("对  \"" + message.content_text + "\"");

		return rlMessage;
	}
}
