/*
 * Drives a post row of user 1's yard list and the screens its menu opens. expand() logs in, takes
 * the first tab, waits for twenty rows and taps one to expand it, keeping the list in a field.
 * menu() must follow expand() on the same row: it taps it again and clicks an entry of the newest
 * dialog. Which entry does what depends on the row, as in row 2's menu where 0 collapses, 1
 * retweets, 2 comments, 3 favourites and 4 shares, while row 0's menu puts viewing the photo at 1.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevel.activity.CommentActivity;
import com.velbevel.activity.ImageActivity;
import com.velbevel.activity.RetweetActivity;
import com.velbevel.db.DBHelper;
import com.velbevel.home.HomeActivity;
import com.velbevel.net.JsonHelper;
import com.velbevel.stubs.Device;
import com.velbevel.stubs.StubServer;
import com.velbevel.yard.YardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A post row of a list, and the screens its menu opens. */
public class PostTest extends AppHarness {

	/**
	 * Set by expand() and read by menu(); it stays null until expand() has run.
	 */
	private ListView list;

	/** The yard of user 1, with the row at the position expanded. */
	private View expand(int position) throws Exception {
		YardActivity yard = (YardActivity) tab(login("13800000001"), 0);
		list = yard.getListView();
		// The rows arrive after the screen opens, so the tap waits until all twenty are in the
		// list.
		waitFor(() -> items(list) == 20);
		View row = row(list, position);
		list.performItemClick(row, position, position);
		return row;
	}

	/** Taps the expanded row again and chooses an entry of its menu. */
	private void menu(View row, int position, int entry) {
		list.performItemClick(row, position, position);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(entry);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void expandsWithCountsAndFollowsTheAuthor() throws Exception {
		// The comment lands on post 23, shown by row 2, so its comment count reads 评论(1) while its
		// retweet count stays at 0.
		assertTrue(JsonHelper.instance().sendComment("13800000002", "123456", "x", "2", "23", "好"));
		View row = expand(2);
		waitFor(() -> text(row, R.id.tvCommentCount).equals("评论(1)"));
		assertEquals("转播(0)", text(row, R.id.tvRetweetCount));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvHide).getVisibility());
		View follow = row.findViewById(R.id.btnAttention);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		// Following writes both the local table, read by isAttention for user 1 and author 3, and
		// the server's follows as "1:3"; the second click removes both.
		waitFor(() -> DBHelper.getInstance(app).isAttention("1", "3"));
		assertTrue(server.follows.contains("1:3"));
		follow.performClick();
		waitFor(() -> !DBHelper.getInstance(app).isAttention("1", "3"));
		assertFalse(server.follows.contains("1:3"));
		// Entry 0 collapses the expanded row, which hides tvHide again.
		menu(row, 2, 0);
		assertEquals(View.GONE, row.findViewById(R.id.tvHide).getVisibility());
	}

	@Test
	public void retweetsWithAddedText() throws Exception {
		menu(expand(2), 2, 1);
		RetweetActivity retweet = next(RetweetActivity.class);
		// The retweet screen quotes the original text; the new post keeps only the added text and
		// points back to post 23 through fwId.
		assertEquals("第23条晒客 #摄影#", text(retweet.getWindow().getDecorView(), R.id.tvText));
		type(retweet, R.id.etRetweet, "转一下");
		click(retweet, R.id.btnRetweet);
		next(HomeActivity.class);
		StubServer.Topic topic = server.topics.get(server.topics.size() - 1);
		assertEquals("转一下", topic.content);
		assertEquals(23, topic.fwId);
		assertEquals(1, topic.userId);
	}

	@Test
	public void commentsPageAndSendAReplyAfterConfirmingBack() throws Exception {
		// Twenty-one comments make two pages: twenty arrive at once and the last one needs a
		// next-page load through the footer.
		for (int i = 0; i < 21; i++) {
			JsonHelper.instance().sendComment("13800000002", "123456", "x", "2", "23", "评论" + i);
		}
		menu(expand(2), 2, 2);
		CommentActivity comment = next(CommentActivity.class);
		ListView comments = comment.getListView();
		waitFor(() -> items(comments) == 20);
		// With the server down the next-page load fails and logs under the CommentActivity tag;
		// the finally block brings the server back even if the wait times out.
		server.down = true;
		try {
			row(comments, 21);
			comments.setSelection(21);
			// the footer stays on screen and the screen keeps trying, so it is never idle here
			assertTrue(Device.waitFor(() -> !ShadowLog.getLogsForTag("CommentActivity").isEmpty(), 10000));
		} finally {
			server.down = false;
		}
		// Scrolling to the top and back to the end asks for the page again, now answered, after
		// which the footer is removed and all 21 comments show.
		comments.setSelection(0);
		row(comments, 0);
		comments.setSelection(21);
		waitFor(() -> comments.getFooterViewsCount() == 0);
		assertEquals(21, items(comments));
		type(comment, R.id.etReply, "回复小明:说得好");
		// Back with unsent reply text asks the lose_data_msg question and leaves the screen open,
		// so the reply can still be sent.
		comment.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.lose_data_msg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(comment.isFinishing());
		click(comment, R.id.btnComment);
		waitForToast(R.string.comment_success);
		assertEquals("回复小明:说得好", server.comments.get(server.comments.size() - 1).content);
	}

	@Test
	public void viewsThePhotoOfAPost() throws Exception {
		// Row 0 carries a photo, so its entry 1 opens ImageActivity; the progress bar hides once
		// the image has loaded.
		menu(expand(0), 0, 1);
		ImageActivity image = next(ImageActivity.class);
		waitFor(() -> image.findViewById(R.id.pbImage).getVisibility() == View.GONE);
		assertTrue(((ImageView) image.findViewById(R.id.ivImage)).getDrawable() != null);
	}

	@Test
	public void favouritesAndSharesFromTheMenu() throws Exception {
		View row = expand(2);
		menu(row, 2, 3);
		waitForToast(R.string.favorite_success);
		// Each favourites entry is a {user, topic} pair; choosing favourite again for post 23 only
		// brings the favorite_exist toast.
		assertTrue(server.favorites.stream().anyMatch(f -> f[0] == 1 && f[1] == 23));
		menu(row, 2, 3);
		waitForToast(R.string.favorite_exist);
		menu(row, 2, 4);
		// Sharing starts an ACTION_VIEW intent whose sms_body holds the author's nickname and the
		// post text.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("小明分享：第23条晒客 #摄影#", sms.getStringExtra("sms_body"));
	}

	@Test
	public void commentScreenShowsWhatARetweetQuotesAndItsMenuFavourites() throws Exception {
		// User 2's message quotes post 23 and becomes row 0, whose comment screen shows the quote
		// in rlReply.
		assertTrue(JsonHelper.instance().sendMessage("13800000002", "123456", "2", "x", "23", "", "转了", 0, "", "23",
				"0", "0"));
		menu(expand(0), 0, 2);
		CommentActivity comment = next(CommentActivity.class);
		View quote = comment.getListView().findViewById(R.id.rlReply);
		assertEquals(View.VISIBLE, quote.getVisibility());
		assertEquals("小李:第23条晒客 #摄影#", text(quote, R.id.tvReply));
		assertEquals(View.VISIBLE, comment.getListView().findViewById(R.id.tvHide).getVisibility());
		// Tapping the post shown above the comments opens a menu whose entry 0 favourites that
		// post, topic 26.
		comment.getListView().findViewById(R.id.messageInfo).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitForToast(R.string.favorite_success);
		assertTrue(server.favorites.stream().anyMatch(f -> f[0] == 1 && f[1] == 26));
	}
}
