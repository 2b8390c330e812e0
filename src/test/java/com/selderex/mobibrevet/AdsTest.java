/*
 * Tests the ad splash end to end against a loopback HttpServer that serves files from stubs/ads,
 * or the text held in json in place of ads.json. Before each test, a default ResponseCache is
 * installed that records, by file name, each request that consults it. Each test starts the app
 * through AppDriver and follows MainActivity into AdsActivity with openAd. It then checks the
 * image shown and the tap and back behaviour, and returns the result with backToMain. The cache is
 * process-wide, so stopServer removes it after every test.
 */
package com.selderex.mobibrevet;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import com.selderex.mobibrevet.helper.AdsHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ad splash, against the stand-in ad server (stubs/ads) served here on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Set only by serve(), so it stays null in a test that runs with the server down, and
	 * stopServer checks for that.
	 */
	private HttpServer server;
	/** Requests made by this JVM (other builds on the machine may reach the server too), by file name. */
	private final Map<String, Integer> fetches = new ConcurrentHashMap<String, Integer>();
	/** When set, served as ads.json instead of the stand-in's file. */
	private volatile String json;

	@Before
	public void setUp() throws Exception {
		// This also clears AdsHelper's instance, so cached ads and the next display time of an
		// earlier test do not carry over.
		AppDriver.resetSingletons(); // a new user
		// The cache is consulted before a URL connection goes to the network, which lets every
		// request be counted without touching the server.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// substring(1) drops the leading slash, so "/ads.json" counts under "ads.json";
				// merge starts a name at 1 and adds 1 per request.
				fetches.merge(uri.getPath().substring(1), 1, Integer::sum);
				// Returning no cached response makes the request go on to the server.
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				// Storing nothing means each later request again passes through get and reaches
				// the server.
				return null;
			}
		});
	}

	/** Serves stubs/ads on the app's ad server address. */
	private void serve() throws Exception {
		// Backlog 0 asks for the system default; if the port is already taken, create throws and
		// the test fails.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", ex -> {
			String name = ex.getRequestURI().getPath().substring(1);
			Path file = Paths.get("stubs/ads", name);
			// The json override applies only to ads.json; every other name is read from stubs/ads,
			// and a missing file leaves body null.
			byte[] body = json != null && name.equals("ads.json") ? json.getBytes(UTF_8)
					: Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
			// Length -1 tells the server no body follows, as a 404 needs; a 200 announces the
			// exact byte count.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		// stop(0) frees the port at once, so the next test's serve() can bind it again.
		if (server != null) server.stop(0);
		// Uninstalls the counting cache so requests in later tests are not recorded into this
		// instance's map.
		ResponseCache.setDefault(null);
	}

	private int hits(String name) {
		return fetches.getOrDefault(name, 0);
	}

	/** Waits for the AsyncTasks' background threads, then runs what they posted. */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls at most 500 times at 20 ms, about 10 s, and stops early once no pool thread is
		// busy and nothing is queued.
		for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(20);
		// Only after the background work ends does idling the main looper run the results those
		// tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Follows MainActivity into the AdsActivity it opened for a result, as the phone would. */
	private ActivityController<AdsActivity> openAd(AppDriver app, Intent[] request) throws InterruptedException {
		// request is a one-slot array so the caller also gets the intent it needs later for
		// backToMain.
		request[0] = shadowOf(app.main).getNextStartedActivityForResult().intent;
		assertEquals(AdsActivity.class.getName(), request[0].getComponent().getClassName());
		// Clearing the queue keeps later getNextStartedActivity checks from seeing this start.
		shadowOf(app.main).clearNextStartedActivities();
		app.mainController.pause();
		ActivityController<AdsActivity> ad = Robolectric.buildActivity(AdsActivity.class, request[0]).setup();
		// Setup starts the image tasks; settle lets them finish before the test inspects the ad.
		settle();
		return ad;
	}

	private static String shownImage(Activity ad) {
		ImageView image = (ImageView) ad.findViewById(R.id.splash_image);
		// The shadow records the file the bitmap was decoded from, so tests match the shown ad by
		// its file name.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	/** Closes the ad and hands its result back to MainActivity, which resumes. */
	private static void backToMain(AppDriver app, Intent request, Activity ad) {
		assertTrue(ad.isFinishing());
		shadowOf(app.main).clearNextStartedActivities();
		// Delivers the ad's result code and intent to MainActivity as onActivityResult would.
		shadowOf(app.main).receiveResult(request, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
		app.mainController.resume();
		AppDriver.idle(300);
	}

	@Test
	public void adSplashShowsTheFetchedAdsForTheirDurationThenTheDashboard() throws Exception {
		serve();
		AppDriver app = new AppDriver();
		app.start();
		// A single start fetches the JSON and the first image once each, and stores both in the
		// files directory.
		assertEquals(1, hits("ads.json"));
		assertEquals(1, hits("ad1.png"));
		assertTrue(Arrays.asList(app.main.getFilesDir().list()).containsAll(Arrays.asList("ads.json", "ad1.png")));

		Intent[] request = new Intent[1];
		ActivityController<AdsActivity> ad = openAd(app, request);
		assertTrue(shownImage(ad.get()).endsWith("ad1.png"));
		assertEquals(1, hits("ad2.png")); // the next ad is prepared meanwhile
		AppDriver.tap(ad.get().findViewById(R.id.splash_image));
		assertEquals(Uri.parse("https://example.org/"), shadowOf(ad.get()).getNextStartedActivity().getData());
		// Pausing lets the test show that the ad's time keeps running while it is covered: 3500 ms
		// later it is not finishing, and at 5000 ms it is.
		ad.pause(); // the browser covers the ad
		AppDriver.idle(3500);
		assertFalse(ad.get().isFinishing());
		AppDriver.idle(1500); // 5 s in all
		// The result reports that the ad ended while not in the foreground.
		assertFalse(shadowOf(ad.get()).getResultIntent().getBooleanExtra("isInForeground", true));
		backToMain(app, request[0], ad.get());

		ad = openAd(app, request); // the prepared ad, 4 s, no link
		assertTrue(shownImage(ad.get()).endsWith("ad2.png"));
		AppDriver.tap(ad.get().findViewById(R.id.splash_image));
		// The second ad has no link, so a tap opens nothing.
		assertNull(shadowOf(ad.get()).getNextStartedActivity());
		ad.get().onBackPressed();
		// Back does not close the ad; it sends the phone home, and the ad still ends after its 4
		// s.
		assertTrue(shadowOf(ad.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		AppDriver.idle(4000);
		backToMain(app, request[0], ad.get());
		// MainActivity closes the splash with the fadeout animation, and with both ads shown no
		// further ad is opened.
		assertEquals(R.anim.fadeout, shadowOf(app.main).getPendingTransitionExitAnimationResourceId());
		assertNull(shadowOf(app.main).getNextStartedActivity()); // no ad left
		assertTrue(AppDriver.texts(app.main.getWindow().getDecorView()).contains("Tableau de bord"));
	}

	@Test
	public void cachedJsonIsReadUntilItExpiresByAgeOrDateOrIsRemoved() throws Exception {
		serve();
		new AppDriver().start(); // fetches
		AppDriver next = new AppDriver();
		// The second start falls within the 3600 s expiry, so neither file is requested again.
		next.start(); // within the expiry: from the cache
		assertEquals(1, hits("ads.json"));
		assertEquals(1, hits("ad1.png"));
		assertNotNull(AdsHelper.getInstance().getCurrentAdsImage());

		AdsHelper ads = AdsHelper.getInstance();
		File cached = new File(next.main.getFilesDir(), "ads.json");
		// Ageing the file by 3601 s, one second past cacheExpiration, forces the next call to
		// fetch, which takes the count to 2.
		cached.setLastModified(System.currentTimeMillis() - 3601 * 1000L); // cacheExpiration 3600 s
		ads.manageAdsSplashScreens(next.main);
		assertEquals(2, hits("ads.json"));
		// With the file deleted, the JSON is fetched again, taking the count to 3.
		assertTrue(cached.delete());
		ads.manageAdsSplashScreens(next.main);
		assertEquals(3, hits("ads.json"));

		json = "{\"cacheExpiration\": 3600, \"expirationDate\": \"2001-01-01T00:00:00Z\","
				+ " \"ads\": [{\"image-Android\": \"http://127.0.0.1:8765/ad1.png\"}]}";
		cached.delete();
		// The first call fetches because the file is gone, which makes 4. The second finds a young
		// file whose expirationDate has passed and fetches again, which makes 5.
		ads.manageAdsSplashScreens(next.main);
		ads.manageAdsSplashScreens(next.main); // expired by date although young
		assertEquals(5, hits("ads.json"));
	}

	@Test
	public void fetchKeepsOnlyTheAdsFilesAndTakesResourceIdImagesFromResources() throws Exception {
		serve();
		// The first ad names a drawable resource id as its image, and the second names a URL.
		json = "{\"cacheExpiration\": 60, \"ads\": [{\"image-Android\": \"" + R.drawable.splash + "\"},"
				+ " {\"image-Android\": \"http://127.0.0.1:8765/ad2.png\"}]}";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// One-byte files: stale.png is not listed in the JSON, and ad2.png is.
		for (String name : new String[] {"stale.png", "ad2.png"}) {
			FileOutputStream out = activity.openFileOutput(name, Activity.MODE_PRIVATE);
			out.write(1);
			out.close();
		}
		AdsHelper ads = AdsHelper.getInstance();
		ads.manageAdsSplashScreens(activity);
		List<String> files = Arrays.asList(activity.getFilesDir().list());
		assertTrue(files.containsAll(Arrays.asList("ads.json", "ad2.png")));
		assertFalse(files.contains("stale.png"));
		assertEquals(R.drawable.splash, shadowOf(ads.getCurrentAdsImage()).getCreatedFromResId());
		assertEquals(Constants.ADS_SPLASH_DURATION, ads.getCurrentAdsInfos().getDuration());
		// The fetches map holds only ads.json: the existing ad2.png was not downloaded again, and
		// the resource image needed no request.
		assertEquals(1, fetches.size()); // only the JSON was requested
	}

	@Test
	public void withoutServerOrAdsTheAppStartsOnTheDashboardAndReopensTheSplashWhenAnAdIsDue() throws Exception {
		AppDriver app = new AppDriver();
		// serve() has not run, so nothing listens on the ad address.
		app.start(); // server down
		assertNull(shadowOf(app.main).getNextStartedActivity());
		assertTrue(AppDriver.texts(app.main.getWindow().getDecorView()).contains("Tableau de bord"));

		// the next ad is due: the splash again, for a result it never sets
		app.mainController.pause();
		// A display time 1 ms in the past makes the resume reopen the splash for a result.
		AdsHelper.getInstance().setNextAdsDisplayTime(System.currentTimeMillis() - 1);
		app.mainController.resume();
		Intent request = shadowOf(app.main).getNextStartedActivityForResult().intent;
		assertEquals(SplashActivity.class.getName(), request.getComponent().getClassName());
		shadowOf(app.main).clearNextStartedActivities();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, request).setup().get();
		assertEquals(MainActivity.class.getName(), AppDriver.waitForStartedActivity(splash, 100).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		shadowOf(app.main).receiveResult(request, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());

		serve();
		// Drops whatever the server-down start recorded, so that only the next start's requests
		// count.
		fetches.clear();
		shadowOf(app.main).clearNextStartedActivities();
		// cacheExpiration 0 describes an ad list that expires at once.
		json = "{\"cacheExpiration\": 0, \"ads\": [{\"image-Android\": \"http://127.0.0.1:8765/ad1.png\"}]}";
		app = new AppDriver();
		app.start();
		assertEquals(1, hits("ads.json"));
		assertNull(shadowOf(app.main).getNextStartedActivity());
	}
}
