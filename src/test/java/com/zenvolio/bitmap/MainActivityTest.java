package com.zenvolio.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import datahost.DataServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private DataServer server;

	@Before
	public void startServer() throws Exception {
		// The path is relative to the working directory. The constructor also points the JVM's
		// HTTP proxy at this server, so the app's fixed URLs land here.
		server = new DataServer(new String(Files.readAllBytes(Paths.get("stubs/datahost/sample_osm.json")), "UTF-8"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void firstStartShowsEachNamedPointWithItsIcon() {
		MainActivity activity = start();
		List<String> shown = new ArrayList<String>();
		for (Marker marker : map(activity).getMarkers()) {
			assertEquals("Tap for more information", marker.getSnippet());
			// getResourceEntryName turns the icon's drawable id into a name such as pin_cafe, so
			// the expected list does not depend on generated id numbers.
			shown.add(marker.getTitle() + " " + activity.getResources().getResourceEntryName(marker.getIconResource()));
		}
		System.out.println("Markers on the map: " + shown);
		assertEquals("[Cafe Satoshi pin_cafe, Bar None pin_bar, Coin ATM Zürich pin_atm, Byte Shop pin_computer, "
				+ "Book Nook pin_default, Fiori pin_florist]", shown.toString());
		assertEquals("[/app_data/bitmap_osm.json]", server.requests.toString());
		assertTrue(new File(activity.getFilesDir(), "pins.dat").exists());
		assertTrue(new File(activity.getFilesDir(), "elements.dat").exists());
	}

	@Test
	public void iconFollowsAmenityThenShop() throws Exception {
		Method getIcon = MainActivity.class.getDeclaredMethod("getIcon", JSONObject.class);
		getIcon.setAccessible(true);
		// get() returns the activity without running onCreate, so nothing is downloaded; getIcon
		// only needs the resources.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
		// The cases show that amenity wins over shop ('restaurant' with shop 'gift' gives
		// pin_restaurant), that 'CAFE' still matches, and that an unknown tag or an empty tags
		// object falls back to pin_default.
		String[][] cases = { { "{'amenity':'biergarten'}", "pin_bar" }, { "{'shop':'alcohol'}", "pin_bar" },
				{ "{'amenity':'CAFE'}", "pin_cafe" }, { "{'amenity':'food_court'}", "pin_fastfood" },
				{ "{'amenity':'restaurant','shop':'gift'}", "pin_restaurant" }, { "{'amenity':'dentist'}", "pin_dentist" },
				{ "{'amenity':'veterinary'}", "pin_doctor" }, { "{'amenity':'pharmacy'}", "pin_pharmacy" },
				{ "{'shop':'hifi'}", "pin_computer" }, { "{'shop':'mobile_phone'}", "pin_phones" },
				{ "{'shop':'gift'}", "pin_gift" }, { "{'shop':'greengrocer'}", "pin_grocery" },
				{ "{'shop':'confectionery'}", "pin_confectionery" }, { "{'amenity':'coworking_space'}", "pin_office" },
				{ "{'amenity':'fuel'}", "pin_gas" }, { "{'amenity':'school'}", "pin_default" }, { "{}", "pin_default" } };
		for (String[] c : cases) {
			// getIcon takes the whole element, so each case's tags are wrapped as {'tags': ...}.
			int icon = (Integer) getIcon.invoke(activity, new JSONObject("{'tags':" + c[0] + "}"));
			assertEquals(c[0], c[1], activity.getResources().getResourceEntryName(icon));
		}
	}

	@Test
	public void useNewOffAsksOverpassForBitcoinNodes() {
		// This is written before start(), so onCreate already sees useNew turned off.
		prefs(RuntimeEnvironment.getApplication()).putBoolean("useNew", false).commit();
		MainActivity activity = start();
		// The one request goes to the interpreter, which answers only with sample nodes matching
		// the query's tag filter: five of the six, without Fiori.
		assertEquals("[/cgi/interpreter]", server.requests.toString());
		assertEquals(5, map(activity).getMarkers().size());
		assertFalse(titles(activity).contains("Fiori"));
	}

	@Test
	public void freshStartLoadsTheCacheAndStaleOrMissingCacheDownloads() {
		// The first start downloads and writes the cache, and the second start in this test reads
		// the cache back.
		List<String> downloaded = titles(start());
		MainActivity cached = start();
		// start() does not wait for the element details, and the info-window tap below needs them.
		waitFor(() -> cached.elementsLoaded);
		assertEquals(1, server.requests.size());
		assertEquals(downloaded, titles(cached));
		map(cached).clickInfoWindow(marker(cached, "Coin ATM Zürich"));
		assertEquals("Coin ATM Zürich", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// lastUpdate is in seconds. At 73 hours old it is past the default update_freq of 72 shown
		// in the settings test, so the cache counts as stale.
		long stale = System.currentTimeMillis() / 1000 - 73 * MainActivity.hourToSeconds;
		prefs(cached).putLong("lastUpdate", stale).commit();
		ConnectivityManager cm = (ConnectivityManager) cached.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The real network info is kept in network so it can be restored. With none active, the
		// stale cache is still shown and nothing is downloaded.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity offline = start();
		assertEquals(downloaded, titles(offline));
		shadowOf(offline).clickMenuItem(R.id.menu_refresh);
		idle();
		// A refresh while offline downloads nothing and leaves lastUpdate unchanged, yet it still
		// hides the loading panel.
		assertEquals(View.GONE, offline.loadingDetails.getVisibility());
		assertEquals(stale, PreferenceManager.getDefaultSharedPreferences(cached).getLong("lastUpdate", 0));
		shadowOf(cm).setActiveNetworkInfo(network);
		// Once online again, the stale cache triggers a download, which is request two.
		start();
		assertEquals(2, server.requests.size());

		// Without pins.dat a download happens even though lastUpdate was just renewed.
		new File(cached.getFilesDir(), "pins.dat").delete();
		start();
		assertEquals(3, server.requests.size());
	}

	@Test
	public void downloadErrorsShowAToastAndEndTheProgress() {
		// A body that is not JSON gives the JSON error toast. With the server stopped, the proxy
		// port refuses connections and gives the IO error toast. The progress dialog ends in both
		// cases.
		server.setData("<html>not the data</html>");
		MainActivity activity = start();
		assertEquals("JSON Data Error!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.pd.isShowing());

		server.stop();
		activity = start();
		assertEquals("IO Error!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.pd.isShowing());
	}

	@Test
	public void infoWindowTapShowsThePointsDetails() {
		MainActivity activity = start();
		map(activity).clickInfoWindow(marker(activity, "Cafe Satoshi"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cafe Satoshi", shadowOf(dialog).getTitle());
		// The details show five labelled lines in a fixed order. The message view uses
		// LinkMovementMethod so that links in it can be tapped.
		assertEquals("Address: 12 Main Street, London\nWebsite: http://cafe.example\nPhone: +44 20 0000 0000\n"
				+ "Note: Lightning too\nYelp: https://yelp.example/cafe-satoshi", shadowOf(dialog).getMessage().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getMovementMethod()
				instanceof LinkMovementMethod);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dismissal is only finished once the main looper has run, so isShowing is checked
		// after idle().
		idle();
		assertFalse(dialog.isShowing());

		map(activity).clickInfoWindow(marker(activity, "Bar None"));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bar None", shadowOf(dialog).getTitle());
		// A point with none of these fields gets N/A on every line.
		assertEquals("Address: N/A\nWebsite: N/A\nPhone: N/A\nNote: N/A\nYelp: N/A", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void infoWindowTapBeforeDetailsLoadShowsAToast() {
		MainActivity first = start();
		// Deleting only elements.dat means the next start still finds its markers in pins.dat but
		// fails to load the details, which the toast waited on below reports.
		new File(first.getFilesDir(), "elements.dat").delete();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		waitFor(() -> "Error loading point data!".equals(ShadowToast.getTextOfLatestToast()));
		map(activity).clickInfoWindow(marker(activity, "Byte Shop"));
		assertEquals("Marker details still loading. Try again in a few seconds.", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the progress dialog, which proves the tap opened no details
		// dialog.
		assertSame(activity.pd, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void navigateOpensTheMapsUrlOfThePoint() {
		MainActivity activity = start();
		map(activity).clickInfoWindow(marker(activity, "Coin ATM Zürich"));
		// The details dialog's neutral button starts navigation as an ACTION_VIEW intent whose
		// daddr carries the point's latitude and longitude.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://maps.google.com/maps?daddr=47.3769,8.5417", intent.getDataString());
	}

	@Test
	public void refreshReplacesTheMarkersAndStoresTheTime() {
		MainActivity activity = start();
		// start() has just stored a recent time. Zeroing it here makes the check at the end prove
		// that the refresh wrote a new one.
		prefs(activity).putLong("lastUpdate", 0).commit();
		// The refreshed data holds one node, so the result must be that node alone: the old
		// markers are removed, not kept.
		server.setData("{'elements':[{'type':'node','lat':1,'lon':2,'tags':{'name':'New Shop'}}]}");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> activity.loadingDetails.getVisibility() == View.GONE);
		assertEquals("[New Shop]", titles(activity).toString());
		long lastUpdate = PreferenceManager.getDefaultSharedPreferences(activity).getLong("lastUpdate", 0);
		// The stored time is in seconds and must lie within the last minute.
		assertTrue(System.currentTimeMillis() / 1000 - lastUpdate < 60);
	}

	@Test
	public void aboutShowsTheVersionAndTheMapLicence() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About BitMap", shadowOf(about).getTitle());
		// Only the start of the text is checked, so whatever follows the version does not affect
		// the test.
		assertTrue(((TextView) shadowOf(about).getView()).getText().toString().startsWith("BitMap version 1.0 "));
		about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(about.isShowing());
		assertEquals("Google Maps Licence", shadowOf(licence).getTitle());
		assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(activity),
				shadowOf(licence).getMessage().toString());
	}

	@Test
	public void settingsChosenThereDecideTheNextStart() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric records the started intent but does not launch it, so the test builds
		// SettingsActivity from that intent itself.
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference updateFreq = (ListPreference) settings.findPreference("update_freq");
		// The default update frequency is 72. It is changed to 1 and useNew is turned off for the
		// next start.
		assertEquals("72", updateFreq.getValue());
		updateFreq.setValue("1");
		((CheckBoxPreference) settings.findPreference("useNew")).setChecked(false);

		// Two hours old is past the new one-hour frequency, so the next start downloads. With
		// useNew off it asks the interpreter, after the app data file fetched by the first start.
		prefs(activity).putLong("lastUpdate", System.currentTimeMillis() / 1000 - 2 * MainActivity.hourToSeconds).commit();
		start();
		assertEquals("[/app_data/bitmap_osm.json, /cgi/interpreter]", server.requests.toString());
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Loading runs off the main thread and posts back to the main looper, so waitFor pumps it.
		// pd is checked for null first because it may not exist yet.
		waitFor(() -> activity.loadingDetails.getVisibility() == View.GONE && activity.pd != null && !activity.pd.isShowing());
		return activity;
	}

	private static GoogleMap map(MainActivity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<String> titles(MainActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map(activity).getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static Marker marker(MainActivity activity, String title) {
		// A title that is not shown gives index -1, and get throws, failing the test.
		return map(activity).getMarkers().get(titles(activity).indexOf(title));
	}

	private static SharedPreferences.Editor prefs(Context context) {
		// Callers must commit() the returned editor for the change to reach the activity.
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	private static void idle() {
		// Runs every task queued on the main looper so far, such as results posted by background
		// loading or a dialog's dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) {
		// The condition is tried up to 500 times, 20 ms apart, which is about ten seconds plus the
		// work done. The final assert fails the test if it never became true.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}
}
