/*
 * Exercises DelegatingImageUpload and ScoreUpload against an HTTP server that LocalSite starts on
 * a free loopback port, with its files in a per-test temporary folder. Setup starts the server and
 * points the launch config at it, and teardown stops whichever server is current. Each upload
 * reports to a Result, whose latch lets the test block until one ending arrives. The tests then
 * compare what the server stored and serves with what was sent, or check how an upload fails.
 */
package net.dorneto.inceptus.frontend.launcher.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import assets.LaunchConfig;

import com.mashape.unirest.http.exceptions.UnirestException;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import libloader.ShippedGame;
import localsite.LocalSite;
import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.util.ChallengeScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The uploads of ChallengeGIFLayer against the local website stand-in. */
public class UploadTest {
	/**
	 * The rule gives each test a fresh folder and deletes it afterwards, so stored images and
	 * score ids never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The score test restarts the server on this same folder, so ids can keep rising across the
	 * restart.
	 */
	private File storage;
	/**
	 * Reassigned on restart, so stopSite always stops the server that is running at that point.
	 */
	private HttpServer site;

	/** Hears the one ending of an upload. */
	static class Result<T> implements ICallback<T> {
		/**
		 * A count of one means whichever of completed, failed or cancelled comes first releases
		 * await.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Written on the callback thread and read after await; the latch's countDown and await
		 * order those writes before the reads.
		 */
		T value;
		UnirestException failure;

		/**
		 * Progress is ignored because the tests only look at how an upload ends.
		 */
		@Override
		public void progress(double fraction, double total) {
		}

		@Override
		public void completed(T result) {
			value = result;
			done.countDown();
		}

		@Override
		public void failed(UnirestException e) {
			failure = e;
			done.countDown();
		}

		@Override
		public void cancelled() {
			// A cancelled upload leaves both value and failure null.
			done.countDown();
		}

		Result<T> await() throws InterruptedException {
			// Fails the test, instead of hanging, if no ending arrives within 20 seconds.
			assertTrue("upload ended", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void startSite() throws Exception {
		storage = tmp.newFolder("site");
		// Port 0 lets the system choose a free port, which the next line reads back.
		site = LocalSite.start(0, storage);
		useSite(site.getAddress().getPort());
	}

	@After
	public void stopSite() {
		site.stop(0);
	}

	/**
	 * Points the launch config's siteBase and leaderboards at a loopback port, as the -D overrides
	 * do.
	 */
	private void useSite(int port) throws Exception {
		String site = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
		ShippedGame.ownLaunchConfig("-DsiteBase=" + site + "/", "-Dleaderboards=" + site + "/leaderboards");
	}

	private static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[4096];
			// read on a non-empty buffer returns at least one byte or -1 at the end, so the loop
			// stops only at end of stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private File smallGif() throws Exception {
		File gif = tmp.newFile("timelapse.gif");
		// A 4 by 4 indexed image is enough to give a small but valid GIF.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		return gif;
	}

	@Test
	public void imageUploadIsStoredAndServed() throws Exception {
		File gif = smallGif();
		Result<ImageResponse> result = new Result<>();
		// The apostrophe and angle brackets let the page check below see that the brackets are
		// escaped and the apostrophe is not.
		DelegatingImageUpload upload = new DelegatingImageUpload(gif, "Ada's <Challenge>",
				"Coins: 3", result);
		upload.start();
		ImageResponse response = result.await().value;
		assertNull(result.failure);
		assertEquals(response, upload.get());

		byte[] sent = Files.readAllBytes(gif.toPath());
		assertArrayEquals(sent, fetch(response.url));
		// The first image the server stores is expected under images/1.gif in its folder.
		assertArrayEquals(sent, Files.readAllBytes(new File(storage, "images/1.gif").toPath()));
		String page = new String(fetch(response.page), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("Ada's &lt;Challenge&gt;") && page.contains("Coins: 3"));
	}

	@Test
	public void scoreIdsIncreaseAcrossRestartsAndScoresAreKept() throws Exception {
		ChallengeScore score = new ChallengeScore();
		score.board = "daily";
		score.artifacts = Arrays.asList("fire");
		// The same score object is uploaded twice, and each upload must get a new, larger id.
		long first = upload(score);
		long second = upload(score);
		assertTrue(second > first);

		// The server restarts on the same storage folder but gets a new port, so useSite has to
		// point the config at it again.
		site.stop(0);
		site = LocalSite.start(0, storage);
		useSite(site.getAddress().getPort());
		long third = upload(score);
		assertTrue(third > second);
		// The stored score file must hold exactly the score's JSON text.
		assertEquals(score.toJSON().repr(),
				FileUtil.readText(new File(storage, "scores/" + third + ".json")));
	}

	private long upload(ChallengeScore score) throws Exception {
		Result<Long> result = new Result<>();
		new ScoreUpload(score, result).start();
		assertNull(result.await().failure);
		return result.value;
	}

	@Test
	public void uploadedScoreIsOnItsBoardsLeaderboardPage() throws Exception {
		ChallengeScore score = new ChallengeScore();
		score.board = "daily";
		score.playerName = "Ada";
		// 61500 becomes "00:01:01.500" in the row below: one minute, one second and 500.
		score.duration = 61500;
		score.artifacts = Arrays.asList("fire");
		long id = upload(score);
		// The second upload on "classic" must not appear on the daily board or on the first id's
		// page.
		score.board = "classic";
		upload(score);

		// the addresses ModeMenuLayer and ChallengeGIFLayer open
		String board = new String(fetch(LaunchConfig.leaderboards() + "?board=daily&show_dev=true"),
				StandardCharsets.UTF_8);
		String one = new String(fetch(LaunchConfig.leaderboards() + "?id=" + id),
				StandardCharsets.UTF_8);
		String row = "<tr><td>" + id + "</td><td>Ada</td><td>daily</td><td>died</td><td>0</td><td>00:01:01.500</td>";
		assertTrue(board, board.contains(row) && !board.contains("<td>classic</td>"));
		assertTrue(one, one.contains(row) && !one.contains("<td>classic</td>"));
	}

	@Test
	public void tooLargeImageFailsWithoutBeingSent() throws Exception {
		File gif = tmp.newFile("huge.gif");
		try (RandomAccessFile f = new RandomAccessFile(gif, "rw")) {
			// Extends the file to one byte over the limit without writing any image data.
			f.setLength(DelegatingImageUpload.MAX_FILE_SIZE + 1);
		}
		Result<ImageResponse> result = new Result<>();
		DelegatingImageUpload upload = new DelegatingImageUpload(gif, "t", "d", result);
		upload.start();
		assertNotNull(result.await().failure);
		assertTrue(upload.isDone());
		// No image may reach the server's images folder, because the size check fails before
		// anything is sent.
		assertEquals(0, new File(storage, "images").list().length);
	}

	@Test
	public void unreachableSiteFailsTheUpload() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket at once yields a loopback port that nothing is
		// listening on.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = s.getLocalPort();
		}
		useSite(closedPort);
		Result<ImageResponse> result = new Result<>();
		new DelegatingImageUpload(smallGif(), "t", "d", result).start();
		assertNotNull(result.await().failure);
		assertNull(result.value);
	}
}
