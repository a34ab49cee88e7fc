/*
 * Splash screen that prepares local magazine data before opening MainActivity. It first reads
 * stored versions from magazines.js, then fetches a fresh list over HTTP and overwrites that file.
 * Any magazine whose version rose has its local folder deleted. Each magazine's cover is then
 * downloaded if missing. completedCount and totalCount track covers, and when they meet, billing
 * setup starts and MainActivity opens after splashDelayMs. Separately, for one app name, a
 * HamiPass check posts device data and stores the outcome under "isHamiPass" in the "setting"
 * preferences, which SectionMain reads.
 */
package com.dorlavel.discovery;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dorlavel.discovery.HamiPass.HamiPassRecord;
import com.dorlavel.discovery.Object.Mag;
import com.dorlavel.mgz.live.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Splash extends Activity {
	/**
	 * Milliseconds between starting billing setup and disposing of it to open MainActivity.
	 */
	private static int splashDelayMs = 2000;
	ProgressBar progressBar;
	TextView loadingText;
	/**
	 * Counts covers found on disk or finished downloading; compared with totalCount to decide when
	 * loading is done.
	 */
	public int completedCount = 0;
	public int totalCount = 0;
	/**
	 * Becomes false when magazines.js existed before this launch; only then are stored versions
	 * compared and stale folders deleted.
	 */
	public boolean isFirstLaunch = true;
	String magazinesJson;
	BillingManager billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		loadingText = (TextView) findViewById(R.id.loading_txt);

		// HamiPass is only checked for this app name
		String appName = getString(R.string.app_name);
		if (appName.equals("CNN互動英語")) {

			// Authenticate HamiPass asynchronously
			new HamiPassAuthTask().execute();
		} else {
			// Clear the HamiPass flag otherwise
			clearHamiPassFlag();
		}

		// Not delayed by the HamiPass task, which runs in parallel and stores its result whenever
		// it finishes.
		loadLocalMagazines();
	}

	/**
	 * Versions must be recorded here, before MagazineListTask overwrites magazines.js, or the old
	 * versions would be lost. A null version is stored as 0, so any positive new version later
	 * counts as newer.
	 */
	private void loadLocalMagazines() {
		// Load locally stored magazines
		File localData = new File(getFilesDir() + "/magazines.js");
		if (localData.exists()) {
			isFirstLaunch = false;
			loadingText.setText("更新檢查中...");

			Gson json = new Gson();
			FileReader reader;
			try {
				reader = new FileReader(localData);
				BufferedReader bufferedReader = new BufferedReader(reader);
				Mag[] localMagazines = json.fromJson(bufferedReader, Mag[].class);

				bufferedReader.close();

				for (Mag item : localMagazines) {
					if (item.version != null)
						DiscoveryApplication.versionsByMagId.put(item.magID(), item.version);
					else
						DiscoveryApplication.versionsByMagId.put(item.magID(), 0);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Ensure the cover directory exists
		ensureCoverDir();

		// Start AsyncTask to fetch the list of magazines
		new MagazineListTask().execute();
	}

	private void openMainActivity() {
		// Clean up purchase helper and open main activity
		billing.helper = null;
		startActivity(new Intent(Splash.this, MainActivity.class));
		// Finishing removes the splash from the back stack, so Back from MainActivity does not
		// return here.
		finish();
	}

	/**
	 * Runs on the main thread once per cover. The float cast avoids integer division: 3 of 4 gives
	 * 0.75 * 100 = 75, whereas int division would show 0 until the end.
	 */
	private void updateProgress() {
		// Update the progress bar and loading text
		int progressPercentage = (int) ((float) completedCount / totalCount * 100);
		progressBar.setProgress(progressPercentage);
		loadingText.setText("載入進度 " + progressPercentage + "%");

		// Once every cover is handled, set up billing and proceed to main activity
		if (completedCount == totalCount) {
			billing = new BillingManager(this);
			billing.startSetup();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Disposal happens after the fixed delay whether or not setup or the inventory
					// query has finished.
					billing.helper.dispose();
					billing.helper = null;
					openMainActivity();
				}
			}, splashDelayMs);
		}
	}

	private void ensureCoverDir() {
		// Create the cover directory if it doesn't exist
		File coverDir = new File(getFilesDir() + "/cover");
		if (!coverDir.exists())
			coverDir.mkdir();
	}

	/**
	 * A cover already on disk counts as done at once, so only missing covers cost a network
	 * request.
	 */
	private void downloadCover(String productId, String coverUrl) {
		// Download the cover only if it doesn't already exist
		File cover = new File(getFilesDir() + "/cover/" + productId + ".jpg");
		if (!cover.exists())
			new CoverDownloadTask(productId, coverUrl).execute();
		else {
			completedCount++;
			updateProgress();
		}
	}

	/**
	 * Reads the file MagazineListTask just wrote, or the earlier copy if the fetch failed. If
	 * neither exists, FileReader throws FileNotFoundException, which the IOException handler
	 * reports.
	 */
	private void processMagazines() {
		// Read the magazines JSON from local storage
		File localData = new File(getFilesDir() + "/magazines.js");
		Gson json = new Gson();
		FileReader reader;
		try {
			reader = new FileReader(localData);
			BufferedReader bufferedReader = new BufferedReader(reader);
			Mag[] magazines = json.fromJson(bufferedReader, Mag[].class);
			bufferedReader.close();
			totalCount = magazines.length;

			// Process each magazine
			int index = 0;
			for (Mag magazine : magazines) {
				if (!isFirstLaunch) {
					Integer current = DiscoveryApplication.versionsByMagId.get(magazine.magID());
					if (current != null) {
						// Deletes only when a stored version exists and the new one is strictly
						// greater; with stored 3, a fetched 4 deletes mag<id> while another 3
						// keeps it.
						if (magazine.version != null && magazine.version > current) {
							File magDir = new File(getFilesDir() + "/mag" + magazine.magID());
							deleteMagazineFiles(magDir, magazine.magID());
						}
					}
				}
				// Keys run 0 to n-1 in list order, which BillingManager's inventory listener
				// relies on when it reads get(i) for every i below size().
				DiscoveryApplication.nameById.put(index, magazine.productId);
				downloadCover(magazine.productId, magazine.coverUrl);
				index++;
			}
		} catch (IOException e) {
			// No list was fetched and none is stored: there is nothing to show yet.
			loadingText.setText("請確認您的網路連線正常");
			e.printStackTrace();
		}
	}

	/**
	 * Depth-first, children before parent, because File.delete fails on a directory that is not
	 * empty; productId is used only in the log.
	 */
	private void deleteMagazineFiles(File file, String productId) {
		// Delete old magazine files
		if (file.exists()) {
			Log.d("資料更新", "刪除舊雜誌資料 ID = " + productId);
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					deleteMagazineFiles(f, productId);
				}
			}
			file.delete();
		}
	}

	private void clearHamiPassFlag() {
		// Clear the HamiPass flag in SharedPreferences
		SharedPreferences sharePref = getSharedPreferences("setting", MODE_PRIVATE);
		// Stored as "false", which SectionMain treats the same as any value other than "hamipass".
		sharePref.edit().putString("isHamiPass", "false").commit();
	}

	public void checkHamiPass() {
		// Send HamiPass records in a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				HamiPassRecord.send();
			}
		}).start();
	}

	// AsyncTask to fetch the list of magazines
	private class MagazineListTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL(getString(R.string.api_url));

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Read timeout 10 s, connect timeout 15 s; hitting either throws and is swallowed
				// below.
				conn.setReadTimeout(10000 /*milliseconds*/);
				conn.setConnectTimeout(15000 /*milliseconds*/);
				conn.setRequestMethod("GET"); // optional default is GET
				conn.setDoInput(true); // for Get request
				conn.connect();

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				// Only the first line is kept, so the server must return the whole JSON list on
				// one line.
				magazinesJson = reader.readLine();

				File magazine = new File(getFilesDir() + "/magazines.js");
				FileOutputStream fos = new FileOutputStream(magazine);
				fos.write(magazinesJson.getBytes());
				fos.close();

				reader.close();
				conn.disconnect();
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			processMagazines();
		}
	}

	// AsyncTask to download magazine cover
	private class CoverDownloadTask extends AsyncTask<String, String, String> {
		public String productID;
		public String coverUrl;

		public CoverDownloadTask(String productID, String coverUrl) {
			this.productID = productID;
			this.coverUrl = coverUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			File productCover = new File(getFilesDir() + "/cover/" + productID + ".jpg");

			try {
				URL url = new URL(coverUrl);

				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				OutputStream outputStream = new FileOutputStream(productCover);

				// Copies in 256-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[256];

				int length;

				while ((length = inputStream.read(buffer, 0, buffer.length)) >= 0) {

					outputStream.write(buffer, 0, length);
				}
				outputStream.close();
				inputStream.close();
			} catch (MalformedURLException e) {
				// URL parsing fails before the output file is opened, so no partial file exists to
				// remove.
				e.printStackTrace();
			} catch (IOException e) {
				// A partial cover would count as downloaded on the next start.
				productCover.delete();
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Counted whether or not the download succeeded, so completedCount still reaches
			// totalCount and the app moves on.
			completedCount++;
			updateProgress();
		}
	}

	// AsyncTask to authenticate HamiPass and parse the result
	private class HamiPassAuthTask extends AsyncTask<String, Void, String> {
		/**
		 * Holds the last line of the response; earlier lines are overwritten, so only that line is
		 * parsed.
		 */
		String responds = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String os = android.os.Build.VERSION.RELEASE;
			String device = android.os.Build.MODEL;
			String appID = "YOUR_HAMIPASS_APP_ID";

			try {
				/* 伺服器連線的URL */

				URL url = new URL(DiscoveryApplication.hamiPassUrl + "/AuthCS");

				String data = "serviceId=Z014&appId=" + appID + "&os=" + os + "&device=" + device;

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Writing the body makes HttpURLConnection send the request as a POST.
				conn.setDoOutput(true);

				OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
				out.write(data);
				out.flush();

				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				String line;
				while ((line = in.readLine()) != null) {
					// 取回回應字串
					Log.d("AuthCS", "responds = " + line);
					responds = line;
				}

				out.close();
				in.close();

			} catch (Exception e) {
				Log.d("AuthCS", "error");
				Log.d("Auth error", e + "");
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// doInBackground always returns null, so parsing relies on the responds field rather
			// than this argument.
			parseAuthResult(result);
		}

		// Parse the result of HamiPass authentication

		protected void parseAuthResult(String result) {
			super.onPostExecute(result);
			// Remains "" when the response has no result element, which SectionMain treats as not
			// HamiPass.
			String hamiPassState = "";

			try {
				if (responds != null) {
					// 轉成xml讓java好分析
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					// External entities resolve to empty content
					builder.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					Document doc = builder.parse(new InputSource(new StringReader(responds)));
					// Outcomes: "success" with a subNo ending in "*" gives "notHamiPass", any
					// other subNo gives "hamipass" and sends records, another result value gives
					// "notCHT", and a parse failure gives "error".
					if (doc.getElementsByTagName("result") != null && doc.getElementsByTagName("result").getLength() > 0) {
						String data = doc.getElementsByTagName("result").item(0).getTextContent();

						// 判斷result的文字是否為success
						if (data.equals("success")) {
							Log.d("分析完畢", "中華電信用戶");

							data = doc.getElementsByTagName("subNo").item(0).getTextContent();

							if (data.endsWith("*")) {
								Log.d("檢查資料", "並無申裝HamiPass");
								hamiPassState = "notHamiPass";
							} else {
								Log.d("檢查資料", "HamiPass用戶, 免費觀看前六期");
								hamiPassState = "hamipass";
								checkHamiPass();
							}

						} else {
							Log.d("分析完畢", "非中華電信用戶");
							hamiPassState = "notCHT";
						}
					}

				} else {
					// No response at all, including a failed connection, is recorded as "notCHT".
					hamiPassState = "notCHT";
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				hamiPassState = "error";
			} catch (SAXException e) {
				e.printStackTrace();
				hamiPassState = "error";
			} catch (IOException e) {
				e.printStackTrace();
				hamiPassState = "error";
			}
			// Written on the main thread after the task finishes; Splash does not wait for it, so
			// a screen opened earlier may read the previous value.
			SharedPreferences sharePref = getSharedPreferences("setting", MODE_PRIVATE);
			sharePref.edit().putString("isHamiPass", hamiPassState).commit();
		}
	}

}
