/*
 * Shows places from a downloaded JSON list of map elements as clustered pins on a Google map, with
 * a details dialog per pin. onCreate wires the map and cluster manager, then a background thread
 * either downloads fresh data through updateLocations or restores it from private files through
 * loadLocations and loadElements. The download reduces the raw elements array into compact pinData
 * entries, setupPinsV2 turns those into cluster items, and saveLocations writes both arrays to
 * disk. The fields pinData, elements, elementsLoaded and pd are shared between background threads
 * and UI-thread runnables. The details dialog depends on pinData and elements coming from the same
 * download, because each pin stores its index into elements.
 */
package com.zenvolio.bitmap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.maps.android.clustering.ClusterManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	/**
	 * Full raw element array from the last download or from elements.dat; the details dialog
	 * indexes it with each pin's stored jsonID.
	 */
	JSONArray elements;
	/**
	 * One compact object per shown pin holding lat, lon, name, jsonID and icon; a pin's position
	 * in this array becomes its Location id.
	 */
	JSONArray pinData = new JSONArray();
	/**
	 * Progress dialog of the current download or load; each show replaces this reference, and the
	 * matching completion or error runnable dismisses it.
	 */
	ProgressDialog pd;
	JSONObject jsonObj;
	ClusterManager<Location> clusterManager;
	ProgressBar loadingDetails;
	Boolean loaded;
	/**
	 * Gates the details dialog; set on the UI thread after a download, or from loadElements on the
	 * background thread after a cache load.
	 */
	Boolean elementsLoaded = false;
	
	/**
	 * Converts the update_freq preference, counted in hours, into seconds so it can be compared
	 * with epoch-second timestamps.
	 */
	static int hourToSeconds = 3600;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Start Ads
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// The cluster manager and its renderer both draw on this map; every listener below routes
		// through the same manager.
		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();

		clusterManager = new ClusterManager<Location>(this, map);
		clusterManager.setRenderer(new ClusterRenderer(this, map, clusterManager));

		
		// Builds the details dialog for a single pin when its info window is tapped.
		clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<Location> () {
			@Override
			public void onClusterItemInfoWindowClick(Location item)
			{
				Log.i("BitMap", "clusterInfoWind");
				
				// Before elements is filled, jsonID cannot be resolved, so the dialog is refused
				// rather than built from missing data.
				if (!elementsLoaded) {
					Toast.makeText(MainActivity.this,
							"Marker details still loading. Try again in a few seconds.", Toast.LENGTH_LONG)
							.show();
				}
				else {
					// setupPinsV2 sets each Location id to the pin's index in pinData, so it can
					// be used here to find that entry again.
					final int markerID = item.getId();
	
					// Each field keeps "N/A" when its tag is absent, because the matching
					// getString throws and its catch leaves the default.
					String name = "";
					String address = "N/A";
					String website = "N/A";
					String phone = "N/A";
					String note = "N/A";
					String yelp = "N/A";
					
					JSONObject element = new JSONObject();
					
					try {
						// Two-step lookup: pin 3 with jsonID 17 reads pinData[3] for its name and
						// elements[17] for the full tags.
						element = elements.getJSONObject(pinData.getJSONObject(markerID).getInt("jsonID"));
						name = pinData.getJSONObject(markerID).getString("name");
					}
					catch (JSONException e1) {   // Something bad has happend
						e1.printStackTrace();
						Toast.makeText(getBaseContext(),
								"Error getting location information!",
								Toast.LENGTH_LONG).show();
						return;
					}
	
					// Each tag sits in its own try so that one missing tag does not blank out the
					// others.
					try {
						JSONObject tags = element.getJSONObject("tags");
	
						
						try {
							// All three address tags must exist; for example "12", "Main St" and
							// "Town" give "12 Main St, Town", while any missing part leaves "N/A".
							address = TextUtils.htmlEncode(tags.getString("addr:housenumber") + " "
									+ tags.getString("addr:street") + ", "
									+ tags.getString("addr:city"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	
						try {
							website = tags.getString("website");
							if (!website.equals("N/A")) {
								if (!(website.startsWith("http://") || website
										.startsWith("https://"))) {
									website = "http://" + website;
								}
								// Encoding happens before the anchor is built, so quotes and angle
								// brackets are escaped in both the href and the visible text.
								website = TextUtils.htmlEncode(website);
								website = "<a href='" + website + "'>" + website
										+ "</a>";
							} else {
								website = "N/A";
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	
						try {
							phone = TextUtils.htmlEncode(tags.getString("phone"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	
						try {
							note = TextUtils.htmlEncode(tags.getString("note"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						try {
							yelp = tags.getString("yelp");
							// Same treatment as the website tag, except the value is only changed
							// when it is not the literal "N/A".
							if (!yelp.equals("N/A")) {
								if (!(yelp.startsWith("http://") || yelp
										.startsWith("https://"))) {
									yelp = "http://" + yelp;
								}
								yelp = TextUtils.htmlEncode(yelp);
								yelp = "<a href='" + yelp + "'>" + yelp
										+ "</a>";
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
	
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
							MainActivity.this);
					// Html.fromHtml renders the <br /> separators and the website and Yelp
					// anchors.
					dialogBuilder
							.setTitle(name)
							.setMessage(
									Html.fromHtml("Address: "
											+ address
											+ "<br />Website: "
											+ website
											+ "<br />Phone: "
											+ phone
											+ "<br />Note: "
											+ note
											+ "<br />Yelp: "
											+ yelp
									)
							)
							.setNegativeButton("Close",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									})
							.setNeutralButton("Navigate",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											try {
												// Navigation uses the coordinates stored in pinData,
												// not those in the raw element, and hands a
												// directions URI to whichever app handles
												// ACTION_VIEW.
												JSONObject dat = pinData.getJSONObject(markerID);
												double lat = dat.getDouble("lat");
												double lon = dat.getDouble("lon");
												
												Intent navIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("http://maps.google.com/maps?daddr="
																+ lat + "," + lon));
												startActivity(navIntent);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
										}
									});
					AlertDialog alertDialog = dialogBuilder.show();
					// The message view exists only after show(); without this movement method the
					// anchors render but cannot be tapped.
					TextView textView = alertDialog
							.findViewById(android.R.id.message);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					
				}
			}
			
		});
		
		// The cluster manager re-clusters on camera changes and handles marker clicks.
		map.setOnCameraChangeListener(clusterManager);
		map.setOnMarkerClickListener(clusterManager);

		map.setMyLocationEnabled(true);
		UiSettings ui = map.getUiSettings();
		ui.setMyLocationButtonEnabled(true);
		ui.setRotateGesturesEnabled(false);

		// Info window taps go to the cluster manager, which forwards them to the item listener set
		// above.
		map.setOnInfoWindowClickListener(clusterManager);
		
		loadingDetails = findViewById(R.id.loadingDetails);
		// Stays visible until pin details are available; the download, loadElements and offline
		// paths each hide it.
		loadingDetails.setVisibility(View.VISIBLE);
		
		//Thread to check if it's time to download point data
		new Thread (new Runnable () {

			@Override
			public void run()
			{
				// Get settings from storage
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    	// Stored as a string preference in hours, default "72"; a non-numeric value makes
		    	// Integer.valueOf throw on this thread.
		    	int updateFreq = Integer.valueOf(prefs.getString("update_freq", "72"));
		    	Long lastUpdate = prefs.getLong("lastUpdate", 0);
		    	Long tsLong = System.currentTimeMillis()/1000;
		    	
		    	// Do we need to update? If so, and online, get new points
		    	if (tsLong > lastUpdate + (hourToSeconds*updateFreq) && updateLocations()) {
		    		// With the default 72 hours the interval is 259200 s, so a lastUpdate of 1000
		    		// is due once now exceeds 260200; the time is stored as soon as the download
		    		// thread starts, before its outcome is known.
		    		prefs.edit().putLong("lastUpdate", tsLong).commit();
		    		
		    	}
		    	// Otherwise, try to load from local storage
		    	else if (!loadLocations()) {
		    		// Reached when no update is due or the device is offline; if the cache cannot
		    		// be read, a download is tried again, and when offline that only hides the
		    		// indicator.
		    		updateLocations();
		    	}
			}
			
		}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	/**
	 * Rebuilds every cluster item from pinData and is only called through runOnUiThread, because
	 * it changes map state.
	 */
	@SuppressWarnings("deprecation")
	private void setupPinsV2() {
		// Clearing first keeps a repeated load from stacking duplicate items on top of the old
		// ones.
		clusterManager.clearItems();
		Log.d("BitMap", "Hello, this is setupPinsV2!");

		Log.d("BitMap", String.valueOf(pinData.length()));

		Collection<Location> locations = new ArrayList<Location>();
		
		for (int i = 0; i < pinData.length(); i++) {
			try {
				
				int icon;
				try {
					icon = pinData.getJSONObject(i).getInt("icon");
					Log.d("setuppins2", String.valueOf(icon));
				}
				catch (JSONException e1) {
					// Entries saved without an icon field fall back to the default pin instead of
					// being dropped.
					icon = R.drawable.pin_default;
					e1.printStackTrace();
				}
				
				String name = pinData.getJSONObject(i).getString("name");
				
				Double lat = pinData.getJSONObject(i).getDouble("lat");
				Double lon = pinData.getJSONObject(i).getDouble("lon");

				// The loop index is passed as the id, so an entry skipped by an exception leaves a
				// gap but later ids still match their pinData positions.
				locations.add(new Location(lat, lon, icon, name, i));
				
			} catch (JSONException e) {
				Log.d("BitMap", "Something fked up!");
				e.printStackTrace();
			}
		}
		// Items are added in one batch after the loop instead of one call per pin.
		clusterManager.addItems(locations);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_refresh:
			// updateLocations appends to pinData, so it is emptied first; without this a refresh
			// would duplicate every pin.
			pinData = new JSONArray();
			loadingDetails.setVisibility(View.VISIBLE);
			
			// The timestamp is stored only when online, because only then does updateLocations
			// return true.
			if (updateLocations()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    	Long tsLong = System.currentTimeMillis()/1000;
	    		prefs.edit().putLong("lastUpdate", tsLong).commit();
			}
			return true;

		case R.id.menu_about:
			
			String versionName;
			try {
				// Shown in the About text; if the package lookup fails, "<?>" is shown instead.
				versionName = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "<?>";
				e.printStackTrace();
			}	
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// A custom TextView is used as the dialog view so its text can be selected and its
			// links tapped.
			TextView textView = new TextView(dialogBuilder.getContext());
			textView.setTextIsSelectable(true);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(Html
					.fromHtml(
							"BitMap version "+versionName+" created by Example Dev.<br /><br />"
							+ "BitMap is inspired by, but not affiliated with, CoinMap.org<br /><br />"
							+ "Donations are greatly appreciated:<br />"
							+ "<a href='bitcoin:1ExampleDonationAddressPlaceholder'>1ExampleDonationAddressPlaceholder</a>"
							+ "<br /><br />"
							+ "Some map icons use resources from the <a href='http://map-icons.example'>Map Icons Collection</a>"));

			dialogBuilder
					.setTitle("About BitMap")
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setNeutralButton("Map Licence",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									// The About dialog closes before the licence dialog opens, so
									// only one is on screen.
									dialog.cancel();
									
									AlertDialog.Builder licenceBuilder = new AlertDialog.Builder(
											MainActivity.this);
									licenceBuilder
											.setTitle("Google Maps Licence")
											.setMessage(GooglePlayServicesUtil
													.getOpenSourceSoftwareLicenseInfo(MainActivity.this))
											.setNegativeButton("Close",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													});
									licenceBuilder.show();
								}
							}).setView(textView).setCancelable(true);
			dialogBuilder.show();
			
			return true;
		case R.id.menu_settings:
			// Opens the preferences screen; the update_freq and useNew values read elsewhere in
			// this class come from the default shared preferences.
			final Intent setViewIntent = new Intent(this, SettingsActivity.class);
			startActivity(setViewIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns true only when a network is connected and the download thread has started; the
	 * outcome arrives later through UI-thread runnables. Returns false after hiding the indicator
	 * when offline.
	 */
	private Boolean updateLocations() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			
			Log.d("BitMap", "ni is connected");
			
			new Thread(new Runnable () {

				@Override
				public void run() {
					// Dialogs must be created on the UI thread, so the progress dialog is posted
					// there while the download continues here.
					runOnUiThread(new Runnable () {

						@Override
						public void run() {
							pd = ProgressDialog.show(MainActivity.this, "Loading...",
									"Loading map points from the internet. Please wait.");
													
						}
						
					});
					
					Log.d("BitMap", "thread run");
					
					// The entire json response
					String jsonString;

					try {
						URL url;
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
						// The useNew preference picks between the two data sources, defaulting to
						// the first.
						boolean useNew = prefs.getBoolean("useNew", true);

						if (useNew) {
							url = new URL("http://data-host.example/app_data/bitmap_osm.json");
						} else {
							url = new URL(
									"http://overpass.osm.rambler.ru/cgi/interpreter?data=[out:json];%28node[%22payment:bitcoin%22=yes];%3E;%29;out;");
						}

						HttpURLConnection con = (HttpURLConnection) url
								.openConnection();

						// Each wait is capped at 15 seconds; a timeout surfaces as an IOException
						// and the "IO Error!" toast.
						con.setReadTimeout(15000); // milliseconds
						con.setConnectTimeout(15000); // milliseconds
						con.setRequestMethod("GET");
						con.setDoInput(true);

						// Start the query
						con.connect();

						// Stream info
						Log.d("BitMap:Search", Integer.toString(con.getResponseCode()));
						InputStreamReader is = new InputStreamReader(con
								.getInputStream());

						BufferedReader reader = new BufferedReader(is);
						StringBuilder builder = new StringBuilder();

						//Build the string!
						String read = reader.readLine();
						// readLine drops line breaks, which is harmless here because the lines are
						// joined and parsed as JSON.
						while (read != null) {
							builder.append(read);
							read = reader.readLine();
						}

						con.disconnect();

						jsonString = new String(builder.toString());

						if (jsonString != null && jsonString != "") {
							Log.d("BitMap:Search", "Success");
						} else {
							Log.d("BitMap:Search", "Failed");
							runOnUiThread(new Runnable () {

								@Override
								public void run() {
									pd.dismiss();
								}
							});
							return;        //Need to go
						}

						// The response must be an object with an "elements" array; otherwise
						// JSONException leads to the "JSON Data Error!" toast.
						jsonObj = new JSONObject(jsonString);
						elements = jsonObj.getJSONArray("elements");
						
						// Reduce each element to the data needed for a pin
						for (int i = 0; i < elements.length(); i++) {
							JSONObject element = null;
							JSONObject eldata = new JSONObject();
							
							double lat = 0;
							double lon = 0;
							
							Boolean addToMap = true; // Whether this point should be added to the map
							int icon = 0;
							String name = "";
							
							boolean error = false;
							try {
								element = elements.getJSONObject(i);
							} catch (JSONException e) {
								error = true;
							}
							if (error) {
								Log.e("BitMap:setupPins","el");
								addToMap = false;
							}

							// Get latt/long coords
							try {
								lat = element.getDouble("lat");
								lon = element.getDouble("lon");
							}
							catch (JSONException e) {
								Log.e("BitMap:setupPins","lat/long");
								addToMap = false;
							}

							// The icon is computed before filtering, so it is worked out even for
							// elements that are later dropped.
							icon = getIcon(element);
							
							// Skip points that round to (-34, 18)
							if (Math.round(lat) == -34 && Math.round(lon) == 18) {
								addToMap = false;
							}
							
							// Only add ones with full names
							if (addToMap) {
								try {
									name = element.getJSONObject("tags").getString("name");
								} catch (JSONException e) {
									addToMap = false;
									Log.d("BitMap:setupPins","no name found or error");
								}
							}
							
							if (addToMap) {
								eldata.put("lat", lat);
								eldata.put("lon", lon);
								eldata.put("name", name);
								// The element's position in elements is stored so the details
								// dialog can find its tags again; this is why elements is saved
								// together with pinData.
								eldata.put("jsonID", i);
								eldata.put("icon", icon);
								
								// Appends to whatever pinData already holds; the refresh menu
								// empties it beforehand, and at startup it starts empty.
								pinData.put(eldata);
							}
						}
						
						// Pins are built, both files saved and the dialog closed before
						// elementsLoaded is set, so details unlock only once everything is ready.
						runOnUiThread(new Runnable () {

							@Override
							public void run() {
								setupPinsV2();
								saveLocations();
								pd.dismiss();
								loadingDetails.setVisibility(View.GONE);
								elementsLoaded=true;
							}
							
						});
						
					} catch (MalformedURLException e1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								pd.dismiss();
								loadingDetails.setVisibility(View.GONE);
								Toast.makeText(getBaseContext(),
										"Malformed data URL!",
										Toast.LENGTH_LONG).show();
							}
							
						});
						e1.printStackTrace();
					} catch (IOException e1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								pd.dismiss();
								loadingDetails.setVisibility(View.GONE);
								Toast.makeText(getBaseContext(), "IO Error!",
										Toast.LENGTH_LONG).show();
							}
							
						});
						e1.printStackTrace();
					} catch (JSONException e1) {
						runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								pd.dismiss();
								loadingDetails.setVisibility(View.GONE);
								Toast.makeText(getBaseContext(),
										"JSON Data Error!", Toast.LENGTH_LONG)
										.show();
							}
							
						});
						e1.printStackTrace();
					} catch (OutOfMemoryError oom) {
						runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								pd.dismiss();
								loadingDetails.setVisibility(View.GONE);
							}
							
						});
						oom.printStackTrace();
					}
				}
			
			}).start();
			return true;
		}
		
		// Offline: nothing will be downloaded, so end the progress here
		runOnUiThread(new Runnable () {

			@Override
			public void run() {
				loadingDetails.setVisibility(View.GONE);
			}
			
		});
		return false;
	}

	/**
	 * Overwrites pins.dat with pinData and elements.dat with elements in app-private storage; any
	 * failure is only logged. getBytes uses the default charset, which the readers below also use
	 * for decoding.
	 */
	private void saveLocations() {
		String filename = "pins.dat";
		String filename2 = "elements.dat";
		
		String data = pinData.toString();
		String data2 = elements.toString();
		try {
			FileOutputStream outputStream = openFileOutput(filename,
					Context.MODE_PRIVATE);
			outputStream.write(data.getBytes());
			outputStream.close();
			
			outputStream = openFileOutput(filename2,
					Context.MODE_PRIVATE);
			outputStream.write(data2.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the onCreate background thread; returning true stops onCreate from falling back to a
	 * download. Pins are posted to the UI thread, then elements are loaded on this thread.
	 */
	private Boolean loadLocations() {
		
		runOnUiThread(new Runnable () {

			@Override
			public void run()
			{
				pd = ProgressDialog.show(MainActivity.this, "Loading...",
						"Loading map points from device. Please wait.");
						
			}
			
		});
		
		Log.d("BitMap", "LoadLocations");
		String filename = "pins.dat";
		String jsonData;

		FileInputStream inputStream;

		StringBuffer fileContent = new StringBuffer("");

		int d;

		try {
			inputStream = openFileInput(filename);
			InputStreamReader reader = new InputStreamReader(inputStream);
			// Reads one character at a time into the buffer until the stream reports -1.
			while ((d = reader.read()) != -1) {
				if (d != -1) {
					fileContent.append((char) d);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			runOnUiThread(new Runnable () {

				@Override
				public void run() {	
					Toast.makeText(getBaseContext(),
							"Error loading data! Try re-downloading location information.",
							Toast.LENGTH_LONG).show();

					pd.dismiss();
				}
				
			});

			return false;
		}
		Log.d("BitMap", "no error opening file");
		jsonData = new String(fileContent);
		
		if (jsonData == null || jsonData == "") {
			return false;
		}
		
		try {
			//Rebuild the json from a string
			pinData = new JSONArray(jsonData);
			
			runOnUiThread(new Runnable () {

				@Override
				public void run() {
					setupPinsV2();
					pd.dismiss();
							
				}
				
			});
			
			// Details become available only if elements.dat also parses, since jsonID values point
			// into it.
			elementsLoaded = loadElements();
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable () {

				@Override
				public void run() {
					pd.dismiss();
				}
				
			});
			return false;
		}



	}
	
	/**
	 * Restores elements from elements.dat and returns true on success. The indicator is hidden
	 * only on success, and a read failure shows its own toast.
	 */
	private Boolean loadElements() {
		String filename = "elements.dat";
		String jsonData;

		FileInputStream inputStream;

		StringBuffer fileContent = new StringBuffer("");

		int d;

		try {
			inputStream = openFileInput(filename);
			InputStreamReader reader = new InputStreamReader(inputStream);
			while ((d = reader.read()) != -1) {
				if (d != -1) {
					fileContent.append((char) d);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			runOnUiThread(new Runnable () {

				@Override
				public void run() {	
					Toast.makeText(getBaseContext(),
							"Error loading point data!",
							Toast.LENGTH_LONG).show();
				}
				
			});

			return false;
		}
		Log.d("BitMap", "no error opening file");
		jsonData = new String(fileContent);
		
		if (jsonData == null || jsonData == "") {
			return false;
		}
		
		try {
			//Rebuild the json from a string
			elements = new JSONArray(jsonData);
			
			runOnUiThread(new Runnable () {

				@Override
				public void run() {	
					loadingDetails.setVisibility(View.GONE);
				}
				
			});
			return true;
		} catch (JSONException e) {
			e.printStackTrace();

			return false;
		}



	}
	
	/**
	 * Maps the lowercased amenity and shop tags to a pin drawable, and the first branch that
	 * matches wins. For example, amenity "Cafe" with shop "gift" gives pin_cafe, because the cafe
	 * branch comes before the gift branch.
	 */
	private int getIcon(JSONObject node) {
		int icon;
		
		String amenity = "";
		String shop = "";
		
		try	{
			// A missing tags object or tag leaves the empty string, which matches no branch, so
			// the element gets the default pin.
			amenity = node.getJSONObject("tags").getString("amenity").toLowerCase();
		} catch (JSONException e) {}
		try {
			shop = node.getJSONObject("tags").getString("shop").toLowerCase();
		} catch (JSONException e) {}
		
		if (amenity.equals("bar") || amenity.equals("pub") || amenity.equals("biergarten") || shop.equals("alcohol")) {
			// Pub e.g.
			icon = R.drawable.pin_bar;
		}
		else if (amenity.equals("cafe")) {
			icon = R.drawable.pin_cafe;
		}
		else if (amenity.equals("fast_food") || amenity.equals("food_court")) {
			icon = R.drawable.pin_fastfood;
		}
		else if (amenity.equals("restaurant")) {
			icon = R.drawable.pin_restaurant;
		}
		else if (amenity.equals("atm")) {
			icon = R.drawable.pin_atm;
		}
		else if (amenity.equals("dentist")) {
			icon = R.drawable.pin_dentist;
		}
		else if (amenity.equals("doctors") || amenity.equals("hospital") || amenity.equals("clinic") || amenity.equals("veterinary")) {
			icon = R.drawable.pin_doctor;
		}
		else if (amenity.equals("pharmacy")) {
			icon = R.drawable.pin_pharmacy;
		}
		else if (shop.equals("computer") || shop.equals("hifi")) {
			icon = R.drawable.pin_computer;
		}
		else if (shop.equals("mobile_phone")) {
			icon = R.drawable.pin_phones;
		}
		else if (shop.equals("gift")) {
			icon = R.drawable.pin_gift;
		}
		else if (shop.equals("supermarket") || shop.equals("convenience") || shop.equals("greengrocer")) {
			icon = R.drawable.pin_grocery;
		}
		else if (shop.equals("confectionery")) {
			icon = R.drawable.pin_confectionery;
		}
		else if (amenity.equals("coworking_space")) {
			icon = R.drawable.pin_office;
		}
		else if (amenity.equals("fuel")) {
			icon = R.drawable.pin_gas;
		}
		else if (shop.equals("florist")) {
			icon = R.drawable.pin_florist;
		}
		else { // Everything else
			icon = R.drawable.pin_default;
		}
		
		return icon;
		
	}
}
