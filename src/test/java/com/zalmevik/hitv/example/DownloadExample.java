/*
 * A runnable walkthrough of the hitv download API under Robolectric. It serves 900000 random bytes
 * from a local Range-aware server and starts a three-part task. It pauses the task near 30%
 * progress, shows that the size holds still, resumes, and checks the saved file against the served
 * bytes. The service comes from HiCommonService.getInstance with a storage report that never runs
 * short, and progress is polled rather than pushed.
 */
package com.zalmevik.hitv.example;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.remoteservice.service.RemoteService;
import com.zalmevik.hitv.util.DownloadThreadPool;
import com.zalmevik.hitv.util.HiCommonService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A caller of the hitv library: it downloads a file in three parts from a local server, pauses,
 * resumes, and checks the bytes. Android (Robolectric) is its host:
 * {@code mvn -q test -Dtest=DownloadExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

	/** The device's storage as the library asks about it: here, room enough. */
	static class Storage extends EnvironmentService {
		/**
		 * 1 TiB each, so no storage check refuses the download.
		 */
		@Override public long getAvailableStorageSizeForAppDownload() { return 1L << 40; }
		@Override public long getAppDownloadDirMaxSize() { return 1L << 40; }
	}

	@Test
	public void run() throws Exception {
		// Seed 7 gives the same content on every run.
		byte[] file = new byte[900_000];
		new Random(7).nextBytes(file);
		HttpServer server = serve(file);
		try {
			Context context = RuntimeEnvironment.getApplication();
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The pool is set up before the service is fetched.
			DownloadThreadPool.initDownloadThreadPool(3, 1);
			DownloadService downloads = HiCommonService.getInstance(context, new RemoteService(), new Storage()).getDownloadService();

			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			// Three parts, each asking for a 300000-byte range of the file.
			DownloadTask task = new DownloadTask(42, "Game", file.length, "1.0", "com.example.game", "icon.png", null,
					url, "Example", dir.getPath(), "game.apk", 3, "user", 1L, 0, DownloadTask.NEWDOWNLOAD, 0, 0, null, 0, "", "");
			System.out.println("start: code " + downloads.doDownloadTask(task) + ", parts " + task.getParts().size());

			// Waits at most 15 s; on a time-out it still returns and only prints the progress
			// reached.
			waitFor(task, 30);
			downloads.pauseDownloadTask(task);
			Thread.sleep(500); // each part stops at its next read
			System.out.println("paused at " + task.getProgress() + "%, " + task.getDownloadSize() + " bytes");
			Thread.sleep(500);
			// An unchanged size shows that the parts really stopped.
			System.out.println("still " + task.getDownloadSize() + " bytes after 0.5 s");

			System.out.println("resume: code " + downloads.resumeDownloadTask(task));
			waitFor(task, 100);
			while (task.getState() != DownloadContext.FINISHED) Thread.sleep(20);
			byte[] saved = Files.readAllBytes(task.getSaveFile().toPath());
			assertArrayEquals(file, saved);
			System.out.println("finished: " + saved.length + " bytes in " + task.getSaveFile() + ", equal to the served file");
		} finally {
			// Stops the server even when the assertion fails.
			server.stop(0);
		}
	}

	private static void waitFor(DownloadTask task, int percent) throws InterruptedException {
		// 300 tries of 50 ms, so at most 15 s.
		for (int i = 0; i < 300 && task.getProgress() < percent; i++) Thread.sleep(50);
		System.out.println("progress " + task.getProgress() + "%");
	}

	/** Serves the file with Range (206 and the asked bytes), 20 KB every 20 ms, on 4 daemon threads; it stops itself after a minute. */
	private static HttpServer serve(byte[] file) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
		server.createContext("/", x -> {
			String range = x.getRequestHeaders().getFirst("Range"); // bytes=FROM-TO
			int from = 0, to = file.length - 1;
			if (range != null) {
				String[] r = range.substring("bytes=".length()).split("-");
				from = Integer.parseInt(r[0]);
				to = Integer.parseInt(r[1]);
				// The form "bytes FROM-TO/SIZE" that a 206 answer carries.
				x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
			}
			System.out.println("server: GET " + (range == null ? "whole file" : range));
			x.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			try (OutputStream out = x.getResponseBody()) {
				// Sends 20000-byte chunks with a 20 ms pause after each, so a 300000-byte part
				// takes 15 chunks, about 0.3 s.
				for (int at = from; at <= to; at += 20_000) {
					out.write(file, at, Math.min(20_000, to + 1 - at));
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the client stopped reading (pause)
			}
		});
		server.start();
		// Stops the server after a minute, so its threads never outlive the run.
		Thread stop = new Thread(() -> { try { Thread.sleep(60_000); } catch (InterruptedException e) { } server.stop(0); });
		stop.setDaemon(true);
		stop.start();
		return server;
	}
}
