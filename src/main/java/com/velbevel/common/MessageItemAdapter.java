/*
 * Binds MessageItem posts to message_item rows and shows one row at a time expanded. Collapsed
 * rows show the head image, nickname, time, site, one line of text with link tags stripped, and an
 * attachment icon. The row whose position equals m_currentItem also shows the retweet and comment
 * counts, the quoted post with its picture, up to 15 lines of text and the follow button. When an
 * item has no counts, an UpdateStat thread fetches them and caches them on the item, so later
 * binds reuse them. The follow button flips is_attention on the item and starts an AddAttention or
 * CancelAttention thread.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevel.R;
import com.velbevel.data.MessageItem;
import com.velbevel.db.DBHelper;

import java.util.List;

public class MessageItemAdapter extends ArrayAdapter<MessageItem> {

	private Activity m_activity = null;
	private List<MessageItem> m_messageList = null;
	/**
	 * When false, the follow button is hidden on every row, whichever row is selected.
	 */
	private boolean m_showAttention = true;
	
  /**
   * Position of the expanded row. As an int field it starts at 0, so the first row is expanded
   * until setCurrentItem is called.
   */
  private int m_currentItem;
  
	public MessageItemAdapter(Activity activity, List<MessageItem> items, boolean showAttention) {
		super(activity, R.layout.message_item, items);
		m_activity = activity;
		m_messageList = items;
		m_showAttention = showAttention;
	}
   
	@Override
	public int getCount() {
		return m_messageList.size();
	}
  
	@Override
	public MessageItem getItem(int position) {
		return m_messageList.get(position);
	}
  
	@Override
	public long getItemId(int position) {
		return position;
	}
  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rlMessage = convertView;
		final MessageItem message = m_messageList.get(position);

		if (rlMessage == null) {
			LayoutInflater mInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rlMessage = mInflater.inflate(R.layout.message_item, null);
		}

        WebView wvHead = (WebView)rlMessage.findViewById(R.id.wvHead);
        ImageView ivImage = (ImageView)rlMessage.findViewById(R.id.ivImage);
        
        ImageView ivAttachment = (ImageView)rlMessage.findViewById(R.id.ivAttachment);
        
        TextView tvNickName = (TextView)rlMessage.findViewById(R.id.tvNickName);
        TextView tvTime = (TextView)rlMessage.findViewById(R.id.tvTime);
        TextView tvLocation = (TextView)rlMessage.findViewById(R.id.tvLocation);
        TextView tvRetweetCount = (TextView)rlMessage.findViewById(R.id.tvRetweetCount);
        TextView tvCommentCount = (TextView)rlMessage.findViewById(R.id.tvCommentCount);
        TextView tvText = (TextView)rlMessage.findViewById(R.id.tvText);

        Button btnAttention = (Button)rlMessage.findViewById(R.id.btnAttention);
        
        wvHead.setHorizontalScrollBarEnabled(false);
        wvHead.setVerticalScrollBarEnabled(false);
        wvHead.setFocusable(false);
        wvHead.clearHistory();
        
        // Resets the parts that only the expanded row shows, because a recycled view may come from
        // the row that was expanded.
        ivImage.setVisibility(View.GONE);
        
        tvRetweetCount.setVisibility(View.GONE);
        tvCommentCount.setVisibility(View.GONE);
        
        // Restores the empty count templates; without this, a recycled row would show the previous
        // post's counts until the new ones arrive.
        tvRetweetCount.setText(m_activity.getString(R.string.retweet_count));
        tvCommentCount.setText(m_activity.getString(R.string.comment_count));
        
        String url = SysConstant.HEAD_HTML.replace(SysConstant.IMAGE_URL, TextUtils.htmlEncode(message.mid_image));
        wvHead.loadData(url, "text/html", "utf-8");
        
        tvNickName.setText(message.nick_name);
        tvTime.setText(CommonUtil.getTime(m_activity, message.date_created));
        tvLocation.setText(message.site);
        
        // linkPattern removes opening and closing anchor tags but keeps their inner text: "<a
        // href=x>news</a> today" becomes "news today".
        tvText.setText(message.content.replaceAll(SysConstant.linkPattern, ""));

        if (message.attach_type == SysConstant.ATTACH_IMAGE) {
        	ivAttachment.setImageResource(R.drawable.attachment_photo);
    		ivAttachment.setVisibility(View.VISIBLE);
        } else if (message.attach_type == SysConstant.ATTACH_VIDEO) {
        	ivAttachment.setImageResource(R.drawable.attachment_video);
        	ivAttachment.setVisibility(View.VISIBLE);
        } else {
        	ivAttachment.setVisibility(View.GONE);
        }
        
        // the selected item is shown expanded with its stats and attachment
        if(position == m_currentItem){
        	tvRetweetCount.setVisibility(View.VISIBLE);
        	tvCommentCount.setVisibility(View.VISIBLE);
        	// A null topicStat means the counts were never loaded. UpdateStat fetches them off the
        	// UI thread, caches them on the item and fills these two views when it finishes.
        	if(message.topicStat == null){
        		new UpdateStat(m_activity, message, tvRetweetCount, tvCommentCount).start();
        	}else{
        		// Every "0" in the template string is replaced by the count; for example, a
        		// template "Retweet 0" with count_zt "12" gives "Retweet 12".
        		tvRetweetCount.setText(m_activity.getString(R.string.retweet_count).replace("0", message.topicStat.count_zt));
        		tvCommentCount.setText(m_activity.getString(R.string.comment_count).replace("0", message.topicStat.count_pl));
        	}
        	
        	if(CommonUtil.isHasImage(message)){
        		View rlReply = rlMessage.findViewById(R.id.rlReply);
        		rlReply.setVisibility(View.VISIBLE);
        		
        		TextView tvReplyText = (TextView)rlReply.findViewById(R.id.tvReply);
        		tvReplyText.setText(CommonUtil.getRetweetText(message.nick_name_ref, message.content_ref));
            	// Video rows load message.image as the picture and image rows load attach_small;
            	// other attachment types leave ivImage hidden.
            	if(message.attach_type == SysConstant.ATTACH_VIDEO){
            		ivImage.setVisibility(View.VISIBLE);
            		CommonUtil.loadImage(m_activity, ivImage, message.image, message.attach_type, message.topicid);
            	}else if(message.attach_type == SysConstant.ATTACH_IMAGE){
            		ivImage.setVisibility(View.VISIBLE);
            		CommonUtil.loadImage(m_activity, ivImage, message.attach_small, message.attach_type, message.topicid);
            	}
        	}
        	tvText.setMaxLines(15);
        	
        	TextView tvHide = (TextView)rlMessage.findViewById(R.id.tvHide);
        	tvHide.setVisibility(View.VISIBLE);
        	
        	btnAttention.setVisibility(View.VISIBLE);
        }else{
        	// Collapsed rows hide whatever the expanded branch showed the last time this view
        	// served the selected row.
        	rlMessage.findViewById(R.id.btnAttention).setVisibility(View.GONE);
        	rlMessage.findViewById(R.id.rlReply).setVisibility(View.GONE);
        	tvText.setMaxLines(1);
        	TextView tvHide = (TextView)rlMessage.findViewById(R.id.tvHide);
        	tvHide.setVisibility(View.GONE);
        }
        
        // An is_attention of -1 marks a post that gets no follow button.
        if (m_showAttention && message.is_attention!=-1) {

			// The local database is checked only when a user id is stored. A match is written back
			// as is_attention = 1, so the click handler below starts from the right state.
			if(PreManager.instance().getUserId(m_activity).length()>0&&DBHelper.getInstance(m_activity).isAttention(PreManager.instance().getUserId(m_activity), message.userid)){
				btnAttention.setBackgroundResource(R.drawable.btn_attention_added);
				btnAttention.setText(null);
				message.is_attention = 1;
			}else{
				btnAttention.setBackgroundResource(R.drawable.btn_attention_normal);
				btnAttention.setText(R.string.attention_add);
			}

			// The listener captures this row's message and is replaced on every bind, so a
			// recycled button always acts on the post it currently shows. The button is redrawn
			// and is_attention flipped before the background thread runs, so the UI does not wait
			// for the server. Nothing happens when the user is not logged in or when is_attention
			// is neither 0 nor 1.
			btnAttention.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (CommonUtil.isLogin(m_activity)) {
						if (message.is_attention == 0) {
							CommonUtil.showToast(m_activity, R.string.attentioned);
							v.setBackgroundResource(R.drawable.btn_attention_added);
							((Button)v).setText(null);
							message.is_attention = 1;
							new Thread(new AddAttention(m_activity, message.userid)).start();
						} else if (message.is_attention == 1) {
							CommonUtil.showToast(m_activity, R.string.attention_cancel);
							new Thread(new CancelAttention(m_activity, message.userid)).start();
							v.setBackgroundResource(R.drawable.btn_attention_normal);
							((Button)v).setText(R.string.attention_add);
							message.is_attention = 0;
						}
					}
				}
			});

		} else {
			btnAttention.setVisibility(View.GONE);
		}
        
		return rlMessage;
	}
	
	/**
	 * Only records the position. Rows change the next time the list calls getView, so the list
	 * must redraw before the new selection shows.
	 */
	public void setCurrentItem(int position){
		m_currentItem = position;
	}
	
}
