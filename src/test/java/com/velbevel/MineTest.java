/*
 * Covers the signed-in user's own screens: each test first seeds comments or favourites with
 * JsonHelper, then logs in, opens a screen from the main menu and waits for its list to fill
 * before checking rows. The lists fill after the screen opens, so the checks poll with waitFor
 * instead of asserting at once. home() is the shared path to HomeActivity for user 13800000001;
 * the favourites test logs in itself and takes the favourite menu item instead.
 */
package com.velbevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevel.activity.CommentActivity;
import com.velbevel.activity.FavoriteActivity;
import com.velbevel.activity.MessageCommentActivity;
import com.velbevel.data.CommentItem;
import com.velbevel.home.HomeActivity;
import com.velbevel.net.JsonHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The user's own home, comments and favourites. */
public class MineTest extends AppHarness {

	/**
	 * Logs in, taps the my-home menu item and returns the HomeActivity that the tap starts.
	 */
	private HomeActivity home() throws Exception {
		ActivityMain main = login("13800000001");
		shadowOf(main).clickMenuItem(R.id.ic_my_home);
		return next(HomeActivity.class);
	}

	@Test
	public void homeShowsOwnPostsAndTheNewCommentCount() throws Exception {
		// Two other accounts comment on posts 24 and 21, so the home screen's new-comment label
		// ends in (2).
		JsonHelper.instance().sendComment("13800000002", "123456", "x", "2", "24", "第一");
		JsonHelper.instance().sendComment("xiaoli@example.com", "123456", "x", "3", "21", "第二");
		HomeActivity home = home();
		ListView list = home.getListView();
		// All eight rows carrying userid 1 shows the home list holds only the logged-in user's own
		// posts.
		waitFor(() -> items(list) == 8);
		for (int i = 0; i < 8; i++) {
			assertEquals("1", item(list, i).userid);
		}
		waitFor(() -> ((TextView) home.findViewById(R.id.tvMsg)).getText().toString().endsWith("(2)"));
	}

	@Test
	public void myCommentsOpenTheCommentScreen() throws Exception {
		JsonHelper.instance().sendComment("13800000002", "123456", "x", "2", "24", "说得好");
		HomeActivity home = home();
		click(home, R.id.llMsg);
		MessageCommentActivity mine = next(MessageCommentActivity.class);
		ListView list = mine.getListView();
		waitFor(() -> items(list) == 1);
		// The single row is the comment sent above, and tapping it opens that post's comment
		// screen.
		list.performItemClick(row(list, 0), 0, 0);
		CommentActivity comment = next(CommentActivity.class);
		ListView comments = comment.getListView();
		waitFor(() -> items(comments) == 1);
		// Position 0 holds the post shown above the comments, so the one comment is read at
		// position 1.
		CommentItem first = (CommentItem) comments.getItemAtPosition(1);
		assertEquals("说得好", first.content);
		assertEquals("小红", first.nick_name);
	}

	@Test
	public void favouritesListWithTheMenuOfAPlainPost() throws Exception {
		// Favourites 23 and then 25 for user 1; the list shows 25 first, the one added last.
		JsonHelper.instance().addFavorite("13800000001", "123456", "x", "23", "1");
		JsonHelper.instance().addFavorite("13800000001", "123456", "x", "25", "1");
		ActivityMain main = login("13800000001");
		shadowOf(main).clickMenuItem(R.id.ic_my_favorite);
		FavoriteActivity favorite = next(FavoriteActivity.class);
		ListView list = favorite.getListView();
		waitFor(() -> items(list) == 2);
		assertEquals("25", item(list, 0).topicid);
		View row = row(list, 1);
		// The first tap expands the row and the second opens its menu, the same double tap
		// PostTest relies on.
		list.performItemClick(row, 1, 1);
		list.performItemClick(row, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		// A plain post's menu has exactly the entries of favorite_menu, and entry 2, the comment
		// entry, leads to CommentActivity.
		String[] plain = app.getResources().getStringArray(R.array.favorite_menu);
		assertEquals(plain.length, items.length);
		assertEquals(app.getString(R.string.menu_comment), items[2].toString());
		shadowOf(dialog).clickOnItem(2);
		next(CommentActivity.class);
	}
}
