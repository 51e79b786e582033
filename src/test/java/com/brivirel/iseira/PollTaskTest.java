/*
 * Tests the notification poller against a local HTTP server on a free port. Its /poll handler
 * answers each request with the next queued string, or an empty body once the queue is empty, and
 * counts every request. Services are built and started by hand, and the tests wait with await,
 * since polls arrive on other threads. They read the service's static notifier and each PollTask's
 * pollTimer directly to see which poller is live.
 */
package com.brivirel.iseira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivirel.iseiraclient.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class PollTaskTest extends AppTest {

	private HttpServer server;
	/**
	 * These collections are concurrent because the server's handler thread takes answers and
	 * counts polls while the test thread adds and reads them.
	 */
	private final Queue<String> answers = new ConcurrentLinkedQueue<>();
	private final AtomicInteger polls = new AtomicInteger();
	private NotificationManager nm;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which pollUrl reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/poll", exchange -> {
			String answer = answers.poll();
			byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body, for an empty answer; otherwise the
			// exact byte length is sent.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			// The count rises only after the body is written and closed, so a count of n means n
			// complete answers went out.
			polls.incrementAndGet();
		});
		server.start();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String pollUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/poll";
	}

	private Intent intent() {
		// An npolltime of 1 makes the poller ask every second, so the waits stay short.
		return new Intent(app, SeiraNotificationService.class).putExtra("pollurl", pollUrl())
				.putExtra("npolltime", 1);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 50 ms apart (about 5 seconds), then asserts once more, so a
		// timeout fails with the condition still false.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private Notification shown() {
		return shadowOf(nm).getNotification(326940);
	}

	@Test
	public void answersBecomeTheNotificationEachReplacingTheLast() throws Exception {
		// The surrounding spaces and newline are expected to be trimmed from the notification
		// text.
		answers.add("  Hello \n");
		iSeiraClientMainActivity activity = launch("a b/c").get();
		// Uses the extras the main screen asked for at launch, with only the poll URL redirected
		// to the local server.
		Intent intent = shadowOf(activity).getNextStartedService().putExtra("pollurl", pollUrl());
		Robolectric.buildService(SeiraNotificationService.class, intent).create().startCommand(0, 1);
		await(() -> shown() != null);

		Notification n = shown();
		assertEquals("iSeira", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.CATEGORY_MESSAGE, n.category);
		assertEquals("3000", n.getChannelId());
		assertEquals(iSeiraClientMainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The start toast is checked only after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Notifications started", ShadowToast.getTextOfLatestToast());

		// the main screen asks for 60 s; a new start (which stops that poller) polls every second
		answers.add("World");
		Robolectric.buildService(SeiraNotificationService.class, intent()).create().startCommand(0, 2);
		await(() -> "World".equals(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		// A single notification shows that the second answer replaced the first under the same id
		// rather than adding another.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void blankAnswerOrNoServerPostsNothing() throws Exception {
		// A blank answer comes first, then empty bodies once the queue is empty. Two polls pass
		// and no notification is posted.
		answers.add(" \n ");
		Robolectric.buildService(SeiraNotificationService.class, intent()).create().startCommand(0, 1);
		await(() -> polls.get() >= 2);
		assertEquals(0, shadowOf(nm).size());

		// With the server stopped, no request gets through. After 1.5 s of one-second polls the
		// count is unchanged and nothing is posted.
		server.stop(0);
		int before = polls.get();
		Robolectric.buildService(SeiraNotificationService.class, intent()).create().startCommand(0, 2);
		Thread.sleep(1500);
		assertEquals(before, polls.get());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void failedStartStopsTheServiceAndANewStartReplacesThePoller() {
		SeiraNotificationService service =
				Robolectric.buildService(SeiraNotificationService.class).create().get();
		// A null intent cannot start a poller, so the service is expected to stop itself with that
		// start id.
		service.onStartCommand(null, 0, 7);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(7, shadowOf(service).getStopSelfId());

		service.onStartCommand(intent(), 0, 8);
		PollTask first = SeiraNotificationService.notifier;
		// start on a poller that is already running returns false.
		assertFalse(first.start(intent()));
		service.onStartCommand(intent(), 0, 9);
		// A new start command stops the old poller, which drops its timer, and puts a new PollTask
		// in notifier. The stop id stays 7, so successful starts do not call stopSelf.
		assertNull(first.pollTimer);
		assertNotSame(first, SeiraNotificationService.notifier);
		assertEquals(7, shadowOf(service).getStopSelfId());
	}

	@Test
	public void stopNotificationsStopsThePollerAndCancelsAll() {
		Robolectric.buildService(SeiraNotificationService.class, intent()).create().startCommand(0, 1);
		PollTask poller = SeiraNotificationService.notifier;
		// Posted under an id the poller does not use. A count of zero therefore shows that
		// everything was cancelled, not just one notification.
		nm.notify(1, new Notification.Builder(app, "3000").build());
		SeiraNotificationService.stopNotifications(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(poller.pollTimer);
		assertNull(SeiraNotificationService.notifier);
		assertEquals(0, shadowOf(nm).size());
		assertEquals("Notifications stopped", ShadowToast.getTextOfLatestToast());
	}
}
