/*
 * Runs the Code 106 scanner without a camera, either by handing Code106Activity a picture in its
 * intent data or by calling handleDecode with a ready zxing Result. Each test checks the resolved
 * action through the toast shown and the activity asked for. Native graphics mode renders the
 * picture's real pixels for the decoder.
 */
package com.ixravia.oneohsix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** J16: the Code 106 scanner reads a picture's code, resolves its link one step and runs the action; its help. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Code106Test {
	private final Host host = new Host();

	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	@Before
	public void setUp() {
		Host.server();
		Host.configure();
	}

	@Test
	public void aScannedLinkIsResolvedAClipPlaysAndItsActionRuns() {
		// the phone's media player: every clip is a second long
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player gets a 1000 ms clip and is collected on creation, so the test can check
		// that the scan started the first one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// the camera's picture: a QR code of http://127.0.0.1:8106/code106/tickets, which redirects
		Uri picture = Uri.fromFile(new File(Host.CONTENT, "code106/tickets.png").getAbsoluteFile());
		Code106Activity scanner = host.launch(Code106Activity.class, new Intent(Host.app(), Code106Activity.class).setData(picture));

		// The toast shows the action the link led to; that action then asks for
		// TicketRequestActivity and finishes the scanner.
		assertEquals("bet106tickets://", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(TicketRequestActivity.class.getName(), host.nextIntent().getComponent().getClassName());
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void aContentFoldersOwnLinksLeadToTheirActionsAndANameItLacksStaysAsScanned() throws IOException {
		Files.write(new File(content.newFolder("code106"), "links.json").toPath(), "{\"about\": \"bet106about://\"}".getBytes("UTF-8"));
		// The server now serves the temporary folder, whose links.json lists only the name about.
		StandInServer.start(content.getRoot());
		String link = "http://127.0.0.1:8106/code106/";
		String[][] scans = { { "about", "bet106about://" }, { "tickets", link + "tickets" } };
		for (String[] scan : scans) {
			host.launch(Code106Activity.class).handleDecode(new Result(link + scan[0], null, null, null), null);
			host.idle();
			assertEquals(scan[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theHelpControlOpensHelpAndATapClosesIt() {
		Action.startAction(host.launch(AboutActivity.class), "bet106scanner://");
		Code106Activity scanner = (Code106Activity) host.next();
		ArrayList<View> help = new ArrayList<View>();
		// The control is matched by content description, so it need not show a text label.
		scanner.getWindow().getDecorView().findViewsWithText(help, "Help", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		host.click(help.get(0));
		Code106HelpActivity helpScreen = (Code106HelpActivity) host.next();
		host.clickText(Host.app().getString(R.string.ok));
		assertTrue(helpScreen.isFinishing());
	}
}
