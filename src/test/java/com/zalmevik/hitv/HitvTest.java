/*
 * Robolectric tests drive the hitv download service end to end against a local HTTP server. They
 * check the saved file's bytes, the rows of the library's appstoredownload.db, the finish
 * broadcast and the in-memory task state; further tests cover package-manager intents, the image
 * cache, logging, multipart upload, the pooled HTTP client, environment queries and byte helpers.
 * Before each test, setUp clears HiCommonService's static instance by reflection and builds a
 * fresh service, so no task state carries over between tests; calling it again mid-test acts as an
 * app restart over the same database. Served shapes each answer with cuts, one-time refusals, held
 * bytes and a late last byte, steering the download threads into the cases under test. The await,
 * idle and db helpers poll until the asynchronous work settles.
 */
package com.zalmevik.hitv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmevik.hitv.appmanage.service.impl.AppServiceImpl;
import com.zalmevik.hitv.cache.ImageCache;
import com.zalmevik.hitv.cache.ImageCacheFilter;
import com.zalmevik.hitv.database.service.DbService;
import com.zalmevik.hitv.download.bean.DownloadContext;
import com.zalmevik.hitv.download.bean.DownloadTask;
import com.zalmevik.hitv.download.bean.Part;
import com.zalmevik.hitv.download.service.DownloadService;
import com.zalmevik.hitv.download.service.impl.DownloadThread;
import com.zalmevik.hitv.environment.EnvironmentService;
import com.zalmevik.hitv.http.HttpClientPool;
import com.zalmevik.hitv.http.HttpFileUploader;
import com.zalmevik.hitv.http.HttpRequestRetryHandlerImpl;
import com.zalmevik.hitv.logging.HiLog;
import com.zalmevik.hitv.remoteservice.service.RemoteService;
import com.zalmevik.hitv.util.DownloadThreadPool;
import com.zalmevik.hitv.util.HiCommonService;
import com.zalmevik.hitv.util.HiCommonServiceUtil;
import com.zalmevik.hitv.util.ImageSaveTask;
import com.zalmevik.hitv.util.Md5;
import com.zalmevik.hitv.util.Struct;
import com.zalmevik.hitv.util.U8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The jobs of the hitv library, through its own classes. */
@RunWith(RobolectricTestRunner.class)
public class HitvTest {
	/**
	 * Holds each test's download directory and files; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The context for the service and the database path, and the place where broadcasts and
	 * started activities are recorded.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the tests that need a server; tearDown closes it when it is non-null.
	 */
	private Served server;
	private DownloadService downloads;

	/** Room enough everywhere; downloads go to a save path ("SD card" mode). */
	static class Storage extends EnvironmentService {
		/**
		 * 1L << 40 bytes (1 TiB), so no storage check refuses a test download.
		 */
		@Override public long getAvailableStorageSizeForAppDownload() { return 1L << 40; }
		@Override public long getAppDownloadDirMaxSize() { return 1L << 40; }
	}

	/**
	 * A local file server honouring Range (8 daemon threads, stops itself after a minute). It sends
	 * the last byte of each answer 150 ms after the rest; it can ignore Range, cut the first answer
	 * that crosses cutAt (then answer 408 to the request resuming there), and hold each answer
	 * after holds[i] of its bytes until gates[i] opens (20 s at most).
	 */
	static class Served {
		/**
		 * Random bytes seeded with the size, so a given size always yields the same content; every
		 * "/" path serves them.
		 */
		final byte[] data;
		final HttpServer http;
		final Thread stopper;
		/**
		 * Counts every request that reaches handle, including 404 and 408 answers, but not
		 * requests to contexts that tests add themselves.
		 */
		final AtomicInteger requests = new AtomicInteger();
		volatile boolean ignoreRange;
		/**
		 * Byte offsets in the file, -1 when off. When handle cuts, it clears cutAt and sets busyAt
		 * to the same offset, so the request that resumes at the cut is refused once.
		 */
		volatile int cutAt = -1, busyAt = -1;
		/**
		 * Offsets counted from the start of each answer, paired by index with gates.
		 */
		volatile int[] holds = {};
		volatile CountDownLatch[] gates = {};

		Served(int size) throws IOException {
			data = new byte[size];
			new Random(size).nextBytes(data);
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// Daemon threads keep a server that is left running from holding the JVM open; eight
			// threads let parallel parts and retries be answered at once.
			http.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
			http.createContext("/", this::handle);
			http.start();
			// close interrupts this sleep; the catch swallows the interrupt and the server stops
			// at once rather than after the minute.
			stopper = new Thread(() -> { try { Thread.sleep(60_000); } catch (InterruptedException e) { } http.stop(0); });
			stopper.setDaemon(true);
			stopper.start();
		}

		/**
		 * gates is written before holds, so a handler that sees the new holds also sees their
		 * latches. Each call makes fresh, closed latches, because opened ones stay open.
		 */
		void hold(int... at) {
			gates = Arrays.stream(at).mapToObj(i -> new CountDownLatch(1)).toArray(CountDownLatch[]::new);
			holds = at;
		}

		/**
		 * An opened latch stays open, so later answers pass hold i without pausing.
		 */
		void open(int i) { gates[i].countDown(); }

		/**
		 * Opens every gate first, so no handler thread stays parked for up to 20 s after the test.
		 */
		void close() {
			for (CountDownLatch g : gates) g.countDown();
			stopper.interrupt();
		}

		String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }

		void handle(HttpExchange x) throws IOException {
			requests.incrementAndGet();
			// Any path containing "missing" gets a 404 with no body and still counts as a request.
			if (x.getRequestURI().getPath().contains("missing")) { x.sendResponseHeaders(404, -1); x.close(); return; }
			String range = ignoreRange ? null : x.getRequestHeaders().getFirst("Range");
			int at = 0, end = data.length;
			if (range != null) {
				// Expects "bytes=A-B" with both ends; substring(6) drops "bytes=", and end is
				// exclusive. Example: "bytes=100000-199999" gives at 100000 and end 200000, which
				// is 100000 bytes.
				String[] r = range.substring(6).split("-");
				at = Integer.parseInt(r[0]);
				end = Integer.parseInt(r[1]) + 1;
			}
			// Checked before any header is sent, so the refused request gets a bare 408.
			if (at == busyAt) { busyAt = -1; x.sendResponseHeaders(408, -1); x.close(); return; }
			x.sendResponseHeaders(range == null ? 200 : 206, end - at);
			OutputStream o = x.getResponseBody();
			// Read once into a local variable, so the check and the cut use the same value. Only
			// an answer with at < cut < end is cut. Example: cutAt 50000 and the range 0-99999
			// send 50000 bytes, throw, and set busyAt to 50000, so "bytes=50000-99999" is refused
			// next.
			int cut = cutAt;
			if (cut > at && cut < end) {
				cutAt = -1;
				busyAt = cut;
				o.write(data, at, cut - at);
				o.flush();
				throw new IOException("cut");
			}
			// from keeps the answer's start while at moves past each hold. Example: hold(256000,
			// 512000) on a 1048576-byte answer sends 256000 bytes, waits for gate 0, sends up to
			// byte 512000, waits for gate 1, then sends the rest.
			int from = at;
			try {
				for (int i = 0; i < holds.length; i++) {
					// An answer no longer than this hold is not paused here or at any later hold.
					if (end - from <= holds[i]) break;
					o.write(data, at, from + holds[i] - at);
					o.flush();
					at = from + holds[i];
					// The wait ends after 20 s even if the gate stays closed; its result is not
					// checked.
					gates[i].await(20, TimeUnit.SECONDS);
				}
				// Sends all but the last byte, which goes out 150 ms later, so a client that stops
				// one byte short of its part is caught.
				o.write(data, at, end - 1 - at);
				o.flush();
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// An interrupted wait aborts the exchange as an I/O failure.
				throw new IOException(e);
			}
			o.write(data, end - 1, 1);
			x.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton makes getInstance below build a new service; a second call within
		// a test stands for a restarted app.
		Field f = HiCommonService.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// With storage removed, doDownloadTask refuses the task with 1, as
		// badTasksAreRefusedAndAMissingFileFails shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The pool is set up before the service is fetched.
		DownloadThreadPool.initDownloadThreadPool(5, 2);
		downloads = HiCommonService.getInstance(app, new RemoteService(), new Storage()).getDownloadService();
	}

	@After
	public void tearDown() {
		if (server != null) server.close();
		// Drops the slowed log stream of partsEndingTogetherAnnounceTheFinishOnce so it does not
		// reach later tests.
		ShadowLog.stream = null;
	}

	/**
	 * The task's size is the served file's length, and its file lands in tmp/dl as app<appId>.apk;
	 * threads sets the number of parts.
	 */
	private DownloadTask task(long appId, String url, int threads) throws IOException {
		return new DownloadTask(appId, "App" + appId, server.data.length, "1.0", "pkg.app" + appId, "icon", null,
				url, "dev", tmp.getRoot().getPath() + "/dl", "app" + appId + ".apk", threads, "user", 1L, 0, 0, 0,
				0, null, 0, "genre", "s1");
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails the test after 10 s.
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
		}
	}

	/** Waits until no download thread, nor its progress monitor, runs. */
	private static void idle() throws Exception {
		// The prefix match on the class name also catches classes nested in DownloadThread, whose
		// names start with it.
		await("threads end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(e -> e.getClassName().startsWith(DownloadThread.class.getName())));
	}

	/** The rows of a query on the library's database, as "a,b;c,d". */
	private String db(String sql, Object... args) {
		// rawQuery takes its arguments as strings.
		String[] a = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
		StringBuilder sb = new StringBuilder();
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath("appstoredownload.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY); Cursor c = d.rawQuery(sql, a)) {
			while (c.moveToNext()) {
				// A "," goes between columns and a ";" before the first column of each later row,
				// so no rows give "". Example: the rows (6, 0) and (2, 5) give "6,0;2,5".
				for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : sb.length() > 0 ? ";" : "").append(c.getString(i));
			}
		}
		return sb.toString();
	}

	private long[] savedSizes(DownloadTask t) {
		// Returns DOWNLOADSIZE for each stored part in file order. With no rows, the empty string
		// fails to parse, so call it only while the task has part rows.
		return Arrays.stream(db("select DOWNLOADSIZE from DownloadingThread where TASKID=? order by STARTPOS", t.getTaskId())
				.split(";")).mapToLong(Long::parseLong).toArray();
	}

	private long[] partSizes(DownloadTask t) {
		// The in-memory counterpart of savedSizes, in the task's part order.
		return t.getParts().stream().mapToLong(Part::getCurrentLength).toArray();
	}

	private void assertSavedFile(DownloadTask t) throws Exception {
		// "6," is status 6 with an empty error code. idle follows, so no thread is still writing
		// when the state, rows and file are checked.
		await("finished", () -> db("select DOWNLOADSTATUS, ERRORCODE from DownloadTask where TASKID=?", t.getTaskId()).equals("6,"));
		idle();
		assertSame(DownloadContext.FINISHED, t.getState());
		assertEquals("", db("select * from DownloadingThread where TASKID=?", t.getTaskId()));
		assertArrayEquals(server.data, Files.readAllBytes(t.getSaveFile().toPath()));
	}

	// three parts over Range (each answer's last byte comes late: a part must not stop one short)
	@Test
	public void threePartDownloadEqualsTheServedFileAndIsDeleted() throws Exception {
		// 300000 bytes over 3 parts means three Range requests of 100000 bytes each, so the
		// request count below is exactly 3.
		server = new Served(300_000);
		DownloadTask t = task(1, server.url("/app.apk"), 3);
		assertEquals(0, downloads.doDownloadTask(t));
		assertSavedFile(t);
		assertEquals(3, server.requests.get());
		assertEquals(100, t.getProgress(), 0);
		// The broadcast may arrive after the database row, so it is polled for.
		await("broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent done = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(DownloadContext.DOWNLOADFINISHEDBROADCAST, done.getAction());
		assertEquals("pkg.app1", done.getStringExtra("AppPackName"));
		// A second task for the same app, made after the first finished, is refused with -2.
		assertEquals(-2, downloads.doDownloadTask(task(1, server.url("/app.apk"), 3)));

		// The file's removal is polled for, while the rows and the context entry must already be
		// gone.
		downloads.deleteDownloadTask(t);
		await("file deleted", () -> !t.getSaveFile().exists());
		assertEquals("", db("select * from DownloadTask"));
		assertNull(HiCommonServiceUtil.getDownloadConatext().getDownloadTaskByTaskId(t.getTaskId()));
	}

	// pause, restart (restore at start) and resume; a resumed part keeps saving its progress
	@Test
	public void pausedDownloadResumesAfterARestart() throws Exception {
		// 3 MiB is 3145728 bytes, split into three parts of 1048576; each answer pauses 256000
		// bytes in.
		server = new Served(3 * 1024 * 1024);
		server.hold(256_000, 512_000);
		DownloadTask t = task(2, server.url("/app.apk"), 3);
		assertEquals(0, downloads.doDownloadTask(t));
		// 200 KiB is the save unit for files up to 10 MiB (see
		// environmentReportsStorageNetworkAndUnits), so each part stores a size before it reaches
		// the 256000-byte hold.
		await("progress saved", () -> Arrays.stream(savedSizes(t)).allMatch(n -> n >= 200 * 1024));
		// Status 0 while downloading; it becomes 1 once the task is restored as paused below.
		assertEquals("0", db("select DOWNLOADSTATUS from DownloadTask"));
		downloads.pauseDownloadTask(t);
		// Lets the held answers go on, so each thread reaches its next read and sees the pause;
		// idle then waits for them all to stop.
		server.open(0);
		idle();
		long[] saved = savedSizes(t);
		// After the pause, every part's stored size must equal its in-memory length.
		assertArrayEquals(partSizes(t), saved);
		// About 3 × 256000 of 3145728 bytes, near 24.4%, plus whatever was read before the pause
		// took hold.
		assertEquals(25, t.getProgress(), 1);

		// A fresh service over the same database and the same partly saved file.
		setUp(); // the app starts again
		downloads.initDownloadTask();
		assertEquals("1", db("select DOWNLOADSTATUS from DownloadTask"));
		DownloadTask r = HiCommonServiceUtil.getDownloadConatext().getDownloadTaskByTaskId(t.getTaskId());
		assertSame(DownloadContext.PAUSE, r.getState());
		assertArrayEquals(saved, partSizes(r));
		// New latches are needed because the old ones were opened; each resumed answer starts at
		// its stored offset and pauses 256000 bytes in.
		server.hold(256_000, 512_000);
		downloads.startAllDownloadTask();
		await("resumed parts save", () -> { long[] s = savedSizes(r); for (int i = 0; i < 3; i++) if (s[i] <= saved[i]) return false; return true; });
		// Lets each resumed answer run to 512000 bytes, where it pauses again.
		server.open(0); // 512 000 bytes in: a save is due again
		// The stored sizes must add the resumed bytes, up to the second hold, onto the sizes
		// restored at start.
		await("resumed parts save again",
				() -> { long[] s = savedSizes(r); for (int i = 0; i < 3; i++) if (s[i] < saved[i] + 512_000) return false; return true; });
		server.open(1);
		assertSavedFile(r);
		// Three requests before the restart and three after.
		assertEquals(6, server.requests.get());
	}

	// a transfer cut midway, then refused once (408), is taken up again by the retries, and its saved progress counts all attempts; then it is cancelled
	@Test
	public void cutTransferIsRetriedThenCancelled() throws Exception {
		server = new Served(300_000);
		// Part 0 asks for 0-99999 and is cut at 50000; its resume at 50000 gets a 408, and a third
		// request finishes the part. Parts 1 and 2 are held at 60000, but part 0's last answer is
		// only 50000 bytes long and is not held. That makes five requests.
		server.cutAt = 50_000;
		server.hold(60_000);
		DownloadTask t = task(3, server.url("/app.apk"), 3);
		assertEquals(0, downloads.doDownloadTask(t));
		Part first = t.getParts().get(0);
		// The stored size must reach the full part length across all three attempts.
		await("first part saved whole", () -> savedSizes(t)[0] == first.getLength());
		// Parts 1 and 2 are still held, so the task is still downloading.
		assertSame(DownloadContext.DOWNLOADING, t.getState());
		assertEquals(5, server.requests.get());
		byte[] file = Files.readAllBytes(t.getSaveFile().toPath());
		assertArrayEquals(Arrays.copyOf(server.data, (int) first.getLength()), Arrays.copyOf(file, (int) first.getLength()));

		downloads.cancelDownloadTask(t);
		// Releases the held answers so their threads can end.
		server.open(0);
		// Checked at once: the rows are gone when cancelDownloadTask returns, while the file's
		// removal is polled for.
		assertEquals("", db("select * from DownloadTask") + db("select * from DownloadingThread"));
		await("file deleted", () -> !t.getSaveFile().exists());
		assertTrue(HiCommonServiceUtil.getDownloadConatext().getAllTasks().isEmpty());
		idle();
	}

	// three parts ending together announce the finish once (logcat is slow on each part's last line before the
	// finish check, and on the finish's first line, once between its check and its set)
	@Test
	public void partsEndingTogetherAnnounceTheFinishOnce() throws Exception {
		server = new Served(250_000);
		// Every line containing either text sleeps 150 ms before being dropped. This widens the
		// gap between a part's finish check and the finish being set, so two parts could both see
		// the task as unfinished; exactly one broadcast must still follow.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override public void println(String line) {
				if (line.contains("download finish!") || line.contains("process finished")) try { Thread.sleep(150); } catch (InterruptedException e) { }
			}
		};
		DownloadTask t = task(10, server.url("/app.apk"), 3);
		assertEquals(0, downloads.doDownloadTask(t));
		assertSavedFile(t);
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	// reads of the store from another thread while a download writes to it all succeed
	@Test
	public void storeReadsDuringADownloadSucceed() throws Exception {
		server = new Served(3 * 1024 * 1024);
		DownloadTask t = task(20, server.url("/app.apk"), 5);
		assertEquals(0, downloads.doDownloadTask(t));
		DbService store = HiCommonServiceUtil.getDbService();
		// Reads in a tight loop on the test thread while up to five parts write. Any exception
		// fails the test, and the task must stay the only row.
		while (t.getState() != DownloadContext.FINISHED) {
			assertEquals(1, store.getDownloadTasks().size());
			store.getPartsByTaskId(t.getTaskId());
			store.getFinishedDownloadTaskByPackNameAndAppVersion("pkg.app20", "1.0");
			store.getFinishedDownloadTaskByPackNameAndApkVersion("pkg.app20", "1");
			store.getInstalledFinishedDownloadTaskByPackNameAndApkVersion("pkg.app20", "1");
			store.getNotifyTasks();
		}
		assertSavedFile(t);
		assertEquals(t.getTaskId(), store.getFinishedDownloadTaskByPackNameAndAppVersion("pkg.app20", "1.0").getTaskId());
	}

	// a server that answers 200 with the whole file (one part)
	@Test
	public void serverIgnoringRangeStillYieldsTheFile() throws Exception {
		server = new Served(100_000);
		// Every answer is a 200 with the whole file; with one part, that is still a full download.
		server.ignoreRange = true;
		DownloadTask t = task(4, server.url("/app.apk"), 1);
		assertEquals(0, downloads.doDownloadTask(t));
		assertSavedFile(t);
	}

	// refused tasks, and a missing file failing the task in its row
	@Test
	public void badTasksAreRefusedAndAMissingFileFails() throws Exception {
		server = new Served(1000);
		DownloadTask noName = task(5, server.url("/app.apk"), 1);
		noName.setAppName("");
		// An empty app name is refused with 10, and an unusable URL with 17, which also marks the
		// task FAILED.
		assertEquals(10, downloads.doDownloadTask(noName));
		DownloadTask badUrl = task(5, "nonsense", 1);
		assertEquals(17, downloads.doDownloadTask(badUrl));
		assertSame(DownloadContext.FAILED, badUrl.getState());
		// Removed external storage refuses the task with 1; storage is mounted again before the
		// next task.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(1, downloads.doDownloadTask(task(5, server.url("/app.apk"), 1)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		DownloadTask t = task(6, server.url("/missing.apk"), 1);
		// The server answers 404. The task is still accepted with 0, then fails with error code 5,
		// stored as status 2.
		assertEquals(0, downloads.doDownloadTask(t));
		await("failed", () -> t.getState() == DownloadContext.FAILED);
		assertEquals(5, (int) t.getErrorCode());
		await("failure stored", () -> db("select DOWNLOADSTATUS, ERRORCODE from DownloadTask").equals("2,5"));
		// Only one request is made, so the 404 is not retried.
		assertEquals(1, server.requests.get());
	}

	@Test
	public void contextListsTasksByStateAndProgress() {
		// A context built directly, with no service or database behind it.
		DownloadContext ctx = new DownloadContext();
		long id = 0;
		for (String v : new String[] {"1.9", "1.10", "2.0"}) {
			// Versions 1.9, 1.10 and 2.0 of app 7 get ids 1 to 3. Only 2.0 has 1 in the sixteenth
			// argument, the position DownloadExample fills with DownloadTask.NEWDOWNLOAD.
			DownloadTask t = new DownloadTask(7, "A", 4096, v, "pkg.a", "i", null, "http://h/a", "d", "/s", v, 1, "u",
					1L, 0, v.equals("2.0") ? 1 : 0, 0, 100 - id, null, 0, "g", "s");
			t.setTaskId(++id);
			ctx.addDownloadTask(t);
		}
		ctx.getDownloadTaskByTaskId(1).setState(DownloadContext.DOWNLOADING);
		ctx.getDownloadTaskByTaskId(2).setState(DownloadContext.DOWNLOADING);
		ctx.getDownloadTaskByTaskId(3).setState(DownloadContext.FAILED);
		// Progress is computed from the parts, so adding this part to task 1 moves its progress to
		// 25.
		ctx.getDownloadTaskByTaskId(1).getParts().add(new Part(0, 4096, 1023, 1, 1));
		assertEquals(25, ctx.getDownloadTaskByTaskId(1).getProgress(), 0);
		// Tasks 1 and 2 are downloading and task 3 failed; only task 3 counts as an unfinished
		// upgrade.
		assertEquals(2, ctx.getDownloadingTasks().size());
		assertEquals(1, ctx.getPauseAndFailedTasks().size());
		assertEquals(1, ctx.getUnfinishedUpgradeTasks().size());
		// Of the two downloading tasks, task 2 is the one reported first.
		assertEquals(2, ctx.getFirstDownloadingTask().getDownloadingTask().getTaskId());
		assertEquals("2.0", ctx.getLatestDownloadTaskByAppId(7).getAppVersion());
		assertSame(ctx.getDownloadTaskByTaskId(2), ctx.getDownloadTaskByAppPackNameAndAppVer("pkg.a", "1.10"));
		// Entries are split by "#" and fields by ","; each answer echoes its entry with a status
		// added. Example: 1 for app 7 at 1.9, which has a task, and 0 for app 8, which has none.
		assertEquals("b1,7,1.9,1#b2,8,1.0,0", ctx.queryAppInstallingStatusBatch("b1,7,1.9#b2,8,1.0"));
	}

	// install a downloaded APK, run and uninstall the package
	@Test
	public void installRunAndUninstallThroughPackageManager() throws Exception {
		AppServiceImpl apps = new AppServiceImpl();
		File apk = tmp.newFile("game.apk");
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		// A missing file gives 2; an existing one gives 0 and starts an ACTION_VIEW intent with
		// the APK type.
		assertEquals(2, apps.installOrUpdateApkByApkPath(app, tmp.getRoot() + "/none.apk"));
		assertEquals(0, apps.installOrUpdateApkByApkPath(app, apk.getPath()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());

		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.game";
		// The shadow package manager now lists the package, as the system would after the user
		// agrees to install.
		shadowOf(app.getPackageManager()).installPackage(p); // what the system installer does
		ComponentName main = new ComponentName(p.packageName, "com.example.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Gives the package a launcher activity, which runApk starts below.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		assertEquals("com.example.game", apps.getPackageInfoByPackageName(app, "com.example.game").packageName);
		assertEquals(0, apps.runApk(app, "com.example.game"));
		assertEquals("com.example.game.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Activity caller = Robolectric.setupActivity(Activity.class); // ACTION_DELETE starts from an activity
		assertEquals(0, apps.uninstallApkByPackName(caller, "com.example.game"));
		Intent delete = shadowOf(caller).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.game", delete.getDataString());
		shadowOf(app.getPackageManager()).deletePackage("com.example.game");
		assertNull(apps.getPackageInfoByPackageName(app, "com.example.game"));
		// Once the package is gone, runApk returns 1.
		assertEquals(1, apps.runApk(app, "com.example.game"));
	}

	@Test
	public void imageCacheKeepsTheRecentAndImagesSaveToDisk() throws Exception {
		// The cache holds two entries. Reading a marks it as recent, so caching c evicts b.
		ImageCache cache = ImageCache.getInstance(2);
		Bitmap a = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), b = a.copy(a.getConfig(), false), c = a.copy(a.getConfig(), false);
		cache.cacheImage(a, "a");
		cache.cacheImage(b, "b");
		assertSame(a, cache.getImage("a"));
		cache.cacheImage(c, "c");
		assertNull(cache.getImage("b"));
		assertSame(c, cache.getImage("c"));
		cache.clearCache();
		assertNull(cache.getImage("a"));

		File dir = tmp.newFolder("images");
		String path = dir + "/one.png";
		// With checkStatus true, the pooled save writes one.png; with false, the direct run writes
		// nothing. That leaves only one.png and old.png in the folder below.
		DownloadThreadPool.addTinyTask(new ImageSaveTask(a, path) {
			@Override public boolean checkStatus() { return true; }
		});
		new ImageSaveTask(a, dir + "/full.png") {
			@Override public boolean checkStatus() { return false; }
		}.run();
		await("image saved", () -> new File(path).length() > 0);
		Files.write(new File(dir, "old.png").toPath(), new byte[10]);
		// A modification time of 1000 ms after the epoch makes old.png the oldest file, so it
		// comes first in the filter's map.
		new File(dir, "old.png").setLastModified(1000);
		ImageCacheFilter filter = new ImageCacheFilter();
		assertEquals(2, dir.listFiles(filter).length);
		// getImageCacheSize sums the lengths of the accepted files.
		assertEquals(new File(path).length() + 10, filter.getImageCacheSize());
		assertEquals("old.png", filter.getTm().firstEntry().getValue().getName());
	}

	@Test
	public void hiLogWritesToLogcatWithTheCaller() {
		// The message gets a "[method:line] " prefix; with no tag given, the caller's class name,
		// HitvTest, becomes the tag.
		HiLog.i("HitvTag", "hello");
		HiLog.w("no tag");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("HitvTag").get(0);
		assertEquals(android.util.Log.INFO, item.type);
		assertTrue(item.msg, item.msg.matches("\\[hiLogWritesToLogcatWithTheCaller:\\d+\\] hello"));
		assertTrue(ShadowLog.getLogsForTag("HitvTest").get(0).msg.matches("\\[hiLogWritesToLogcatWithTheCaller:\\d+\\] no tag"));
	}

	@Test
	public void uploadReachesTheServerAsMultipart() throws Exception {
		// The ten served bytes go unused; the server only hosts /upload.
		server = new Served(10);
		String[] got = new String[2];
		server.http.createContext("/upload", x -> {
			got[0] = x.getRequestHeaders().getFirst("Content-Type");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			x.getRequestBody().transferTo(body);
			got[1] = body.toString(StandardCharsets.ISO_8859_1);
			byte[] ok = "stored".getBytes();
			// A query string makes the answer a 500, for which uploadFile returns null.
			x.sendResponseHeaders(x.getRequestURI().getQuery() == null ? 200 : 500, ok.length);
			x.getResponseBody().write(ok);
			x.close();
		});
		File photo = tmp.newFile("photo.png");
		Files.write(photo.toPath(), new byte[] {'P', 'N', 'G', 0, (byte) 0xff});
		assertEquals("stored", HttpFileUploader.uploadFile(photo, server.url("/upload")));
		String boundary = got[0].replace("multipart/form-data;boundary=", "");
		// One part named img, carrying the file's name and raw bytes, closed by the final
		// boundary.
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"img\"; filename=\"photo.png\"\r\n"
				+ "Content-Type: application/octet-stream; charset=utf-8\r\n\r\nPNG\0\u00ff\r\n--" + boundary + "--\r\n", got[1]);
		assertNull(HttpFileUploader.uploadFile(photo, server.url("/upload?fail")));
	}

	// the pooled Apache client retries a connection dropped without an answer
	@Test
	public void pooledClientRetriesADroppedRequest() throws Exception {
		server = new Served(10);
		AtomicInteger calls = new AtomicInteger();
		server.http.createContext("/flaky", x -> {
			// Throwing drops the connection with no answer, so the client's retry gets "ok" on the
			// second call.
			if (calls.incrementAndGet() == 1) throw new IOException("drop");
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		assertEquals("ok", EntityUtils.toString(HttpClientPool.getHttpClient().execute(new HttpGet(server.url("/flaky"))).getEntity()));
		assertEquals(2, calls.get());
		HttpRequestRetryHandlerImpl retry = new HttpRequestRetryHandlerImpl();
		// Retries are allowed up to the third execution but not the fourth, and not for an
		// unreachable network or a failed TLS handshake.
		assertTrue(retry.retryRequest(new IOException("reset"), 3, null));
		assertFalse(retry.retryRequest(new IOException("reset"), 4, null));
		assertFalse(retry.retryRequest(new IOException("Network is unreachable"), 1, null));
		assertFalse(retry.retryRequest(new SSLHandshakeException("bad"), 1, null));
		HttpClientPool.shutdown();
	}

	@Test
	public void environmentReportsStorageNetworkAndUnits() {
		// The save unit is 200 KiB up to 10 MiB, 500 KiB just past it, and 1536 KiB at 61 MiB.
		assertEquals(200 * 1024, EnvironmentService.getDownloadSaveUnitSize(10 * 1024 * 1024));
		assertEquals(500 * 1024, EnvironmentService.getDownloadSaveUnitSize(10 * 1024 * 1024 + 1));
		assertEquals(1536 * 1024, EnvironmentService.getDownloadSaveUnitSize(61L * 1024 * 1024));
		// 100 blocks, 50 free, 40 available; with 4096-byte blocks, the available size is 40 ×
		// 4096 = 163840 bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
		assertEquals(40L * 4096, EnvironmentService.getAvailableExternalMemorySize());
		// A read-only card counts as unavailable and reports a total size of 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(EnvironmentService.externalMemoryAvailable());
		assertEquals(0, EnvironmentService.getTotalExternalMemorySize());
		assertTrue(EnvironmentService.isNetworkConnected(app));
		// Robolectric reports a connected network by default; a null active network reads as not
		// connected.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(EnvironmentService.isNetworkConnected(app));
		// The SDK level the tests run under, as a string.
		assertEquals("35", EnvironmentService.getSdkVersion());
	}

	@Test
	public void binaryHelpers() throws Exception {
		byte[] text = "The quick brown fox".getBytes();
		byte[] md5 = MessageDigest.getInstance("MD5").digest(text);
		assertArrayEquals(md5, Md5.digest(text));
		Md5 m = new Md5();
		// Appends one byte, then nine, then the rest; the incremental digest must equal both the
		// one-shot and the JDK results.
		m.append(text[0]);
		m.append(Arrays.copyOfRange(text, 1, 10));
		m.append(text, 10, text.length - 10);
		assertArrayEquals(md5, m.finish());
		// U8 keeps the low eight bits: 300 − 256 = 44, and −1 becomes 255; htonl of 128 is the
		// single byte 0x80.
		assertEquals(44, new U8(300).getValue());
		assertEquals(255, new U8(-1).getValue());
		assertArrayEquals(new byte[] {(byte) 0x80}, new U8(128).htonl());
		U8[] u = new U8[3];
		// arraySwitch fills u from the bytes and arrayCopy writes them back; 200 reads back as
		// unsigned.
		Struct.arraySwitch(new byte[] {1, (byte) 200, 3}, u);
		byte[] back = new byte[3];
		Struct.arrayCopy(u, back);
		assertArrayEquals(new byte[] {1, (byte) 200, 3}, back);
		assertEquals(200, u[1].getValue());
	}
}
