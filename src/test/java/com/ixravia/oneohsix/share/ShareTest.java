/*
 * Robolectric tests of the Share menu in the video player and the photo viewer. Each test opens
 * the share dialog, picks one choice and checks the intent that choice sends, including the text
 * built from the caption and link. The share helper launches the video player with fixed share
 * extras only when no activity is current. A test that launches the photo viewer first therefore
 * shares from the viewer. The Facebook tests count the library's recorded posts before and after
 * sharing, and one seeds a stored token in shared preferences to reach the error path.
 */
package com.ixravia.oneohsix.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Gallery;

import com.facebook.Facebook;
import com.ixravia.oneohsix.Host;
import com.ixravia.oneohsix.R;
import com.ixravia.oneohsix.SettingsActivity;
import com.ixravia.oneohsix.photos.PhotoFeedItem;
import com.ixravia.oneohsix.photos.ViewPhotoActivity;
import com.ixravia.oneohsix.twitter.TwitterActivity;
import com.ixravia.oneohsix.video.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J17 the share dialog from a video's and a photo's Share menu item, J18 Facebook sign-in and post. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The link and caption passed to the video player; the expected share texts are built from
	 * them.
	 */
	private static final String LINK = "http://127.0.0.1:8106/pages/video-1.html";
	private static final String CAPTION = "Live on the show";

	private final Host host = new Host();

	/** Picks a choice of the Share dialog, opening the video player with a share link when nothing is open. */
	private Dialog share(int choice) {
		// Only the first call in a test launches the player. Later calls reuse the current
		// activity.
		if (host.current == null) {
			Intent intent = new Intent(Host.app(), VideoPlayerActivity.class)
					.putExtra(VideoPlayerActivity.PARAM_VIDEO_URL, "http://127.0.0.1:8106/videos/clip.mp4")
					.putExtra(VideoPlayerActivity.PARAM_SHARE_URL, LINK)
					.putExtra(VideoPlayerActivity.PARAM_SHARE_CAPTION, CAPTION);
			host.launch(VideoPlayerActivity.class, intent);
		}
		host.clickMenu(R.id.menu_share);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must be the share dialog, and it must be showing, before a choice is
		// clicked.
		assertTrue(dialog instanceof ShareSelectionDialog && dialog.isShowing());
		host.click(dialog.findViewById(choice));
		return dialog;
	}

	@Test
	public void videoShareDialogSendsTheLinkThroughEachChoice() {
		// Choosing Twitter closes the dialog and opens TwitterActivity with the caption, the link
		// and a fixed hashtag, joined by spaces.
		assertFalse(share(R.id.share_twitter).isShowing());
		Intent twitter = host.nextIntent();
		assertEquals(TwitterActivity.class.getName(), twitter.getComponent().getClassName());
		assertEquals(CAPTION + " " + LINK + " #oneohsix", twitter.getStringExtra(TwitterActivity.EXTRA_TWITTER_MESSAGE));

		share(R.id.share_email);
		Intent email = host.nextIntent();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The email body contains the link and ends with the share_email_body string.
		assertTrue(body.contains(LINK) && body.endsWith(Host.app().getString(R.string.share_email_body)));

		share(R.id.share_more);
		// The "more" choice wraps a plain-text send in a chooser. Its text is the caption, a space
		// and the link, with no hashtag.
		Intent chooser = host.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(CAPTION + " " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));

		// Cancel closes the dialog and sends nothing.
		assertFalse(share(R.id.share_cancel).isShowing());
		assertNull(host.nextIntent());
	}

	@Test
	public void photoViewerSharesThePhotoShown() throws Exception {
		Host.server();
		// %d is filled with 1 and 2 to make two photo URLs.
		String photo = "http://127.0.0.1:8106/images/galleries/g2_photo_%d.png";
		ArrayList<PhotoFeedItem> photos = new ArrayList<PhotoFeedItem>();
		for (int i = 1; i <= 2; i++) {
			photos.add(new PhotoFeedItem(new JSONObject().put("iURL", String.format(photo, i))));
		}
		host.launch(ViewPhotoActivity.class, new Intent(Host.app(), ViewPhotoActivity.class).putExtra("extra_photo_list", photos));
		for (int i = 1; i <= 2; i++) {
			((Gallery) host.current.findViewById(R.id.photo_view_gallery)).setSelection(i - 1);
			share(R.id.share_more);
			Intent send = host.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(" " + String.format(photo, i), send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void facebookShareSignsInOnceAndPostsWithTheKeptSession() {
		// Posts recorded before this share, so only the new ones are checked, whatever earlier
		// tests posted.
		int posted = Facebook.getPosts().size();
		share(R.id.share_facebook);
		Intent intent = host.nextIntent();
		assertEquals(LINK, intent.getStringExtra(FacebookActivity.EXTRA_LINK));
		// The first launch signs in, posts and finishes, leaving a stored login.
		host.launch(FacebookActivity.class, intent);
		assertTrue(host.current.isFinishing());
		assertTrue(FacebookActivity.hasLogin(Host.app()));
		List<Facebook.Post> posts = Facebook.getPosts();
		assertEquals(posted + 1, posts.size());
		Facebook.Post post = posts.get(posted);
		assertEquals(LINK, post.link);
		assertEquals(CAPTION, post.text);

		// the next share goes out in the same session
		host.launch(FacebookActivity.class, intent);
		// The second launch posts with the same access token and shows no toast.
		assertEquals(post.accessToken, Facebook.getPosts().get(posted + 1).accessToken);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void facebookPostWithATokenTheServiceDidNotIssueShowsTheError() {
		// Seeds a token the service never issued under the preference file and key the Facebook
		// flow keeps its token under.
		Host.app().getSharedPreferences("FacebookPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("facebook_token", "token-from-elsewhere").commit();
		int posted = Facebook.getPosts().size();
		share(R.id.share_facebook);
		// next launches the pending activity: the post is refused, nothing is recorded, the
		// activity finishes and the error toast shows.
		host.next();
		assertTrue(host.current.isFinishing());
		assertEquals(posted, Facebook.getPosts().size());
		assertEquals(Host.app().getString(R.string.share_facebook_error), ShadowToast.getTextOfLatestToast());
	}
}
