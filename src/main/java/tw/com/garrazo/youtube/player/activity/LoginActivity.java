/*
 * Signs the user in through a web consent page and stores the resulting tokens. onCreate builds
 * the authorization URL from the query fields and loads it in a WebView. When the page title
 * reports success, the text after the first '=' becomes the code, and getToken exchanges it on a
 * background thread for tokens at the token endpoint. It then trades the refresh token for a fresh
 * access token and saves the results through PrefManager. A denial title or a failed exchange ends
 * the activity with RESULT_CANCELED.
 */
package tw.com.garrazo.youtube.player.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONObject;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;

public class LoginActivity extends Activity {

	/**
	 * Both endpoints take their host from the ytplayer.oauth.address system property, falling back
	 * to the Google accounts host, so setting that property moves the authorization and token
	 * requests together.
	 */
	String oAuthUrl = System.getProperty("ytplayer.oauth.address", "https://accounts.google.com") + "/o/oauth2/auth";
	String clientId = "client_id=YOUR_CLIENT_ID";
	/**
	 * With this out-of-band redirect the code is read from the page title in onReceivedTitle, not
	 * from a redirect URL.
	 */
	String redirectUri = "redirect_uri=urn:ietf:wg:oauth:2.0:oob";
	String scope = "scope=https://gdata.youtube.com";
	String responseType = "response_type=code";
	String accessType = "access_type=offline";

	WebView webview;
	ProgressBar loadingProgress;
	URI uri;

	String authorizationCode;
	String authToken;
	/**
	 * Absolute expiry time in epoch milliseconds, derived from the server's duration in seconds.
	 */
	long expiresIn;
	String refreshToken;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SysManager.isPad(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.login);
		webview = (WebView) findViewById(R.id.webview);
		loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);
		loadingProgress.setMax(100);
		try {
			uri = new URI(oAuthUrl + "?" + clientId + "&" + redirectUri + "&" + scope + "&" + responseType + "&" + accessType);

			webview.getSettings().setJavaScriptEnabled(true);
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					// Titles are matched by substring. For a title like "Success code=abc",
					// everything after the first '=' becomes the code, here "abc"; any other title
					// is ignored.
					if(title.contains("Success")) {
						authorizationCode = title.substring(title.indexOf("=")+1, title.length());
						webview.setVisibility(View.GONE);
						getToken();
					} else if(title.contains("Denied")) {
						webview.setVisibility(View.GONE);
						setResult(RESULT_CANCELED);
						finish();
					}
				}

				@Override
				public void onProgressChanged(WebView view, int progress) {
					// Window progress runs from 0 to 10000, so the WebView's 0–100 value is
					// scaled, and 45 becomes 4500. The bar hides at 100 and reappears when a new
					// load reports progress above 0.
					setProgress(progress * 100);
					loadingProgress.setProgress(progress);
					if(progress == 100)
						loadingProgress.setVisibility(View.GONE);
					else if(progress > 0)
						loadingProgress.setVisibility(View.VISIBLE);
				}
			});
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		webview.loadUrl(uri.toString());
	}

	private void getToken() {
		// Network calls may not run on the main thread, so the whole exchange runs on a new
		// thread, which also calls setResult and finish.
		new Thread( new Runnable() {

			@Override
			public void run() {
				String path = System.getProperty("ytplayer.oauth.address", "https://accounts.google.com") + "/o/oauth2/token";
				LogUtil.d("path = " + path);
				try {
					URL url = new URL(path);
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
					httpUrlConnection.setRequestMethod("POST");
					httpUrlConnection.setDoOutput(true);
					OutputStreamWriter osw = new OutputStreamWriter(httpUrlConnection.getOutputStream());
					// Form-encoded POST body that trades the one-time authorization code for
					// tokens.
					osw.write("code=" + authorizationCode + "&");
					osw.write("client_id=YOUR_CLIENT_ID&");
					osw.write("client_secret=YOUR_CLIENT_SECRET&");
					osw.write("redirect_uri=urn:ietf:wg:oauth:2.0:oob&");
					osw.write("grant_type=authorization_code");
					osw.close();

					int code = httpUrlConnection.getResponseCode();
					LogUtil.d("code = " + code);
					if (code == 200) {

						InputStream is = httpUrlConnection.getInputStream();
						// total counts the bytes read, so the JSON string is built from exactly
						// that many bytes of the collected array.
						int total = 0;
						byte[] buffer = new byte[65536];
						int actual = 0;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while (true) {
							actual = is.read(buffer);
							if (actual == -1)
								break;
							total += actual;
							baos.write(buffer, 0, actual);
						} // while
						is.close();
						buffer = baos.toByteArray();
						baos.close();

						// An empty body skips parsing, so no token is saved and the thread falls
						// through to the cancelled ending.
						if (total > 0) {
							String json = new String(buffer, 0, total, "UTF-8");
							JSONObject jObject = new JSONObject(json);
							if (jObject.has("access_token"))
								authToken = jObject.getString("access_token");
							// expires_in is in seconds; for 3600 this adds 3,600,000 ms to the
							// current time.
							if (jObject.has("expires_in"))
								expiresIn = Long.parseLong(jObject
										.getString("expires_in"))
										* 1000
										+ System.currentTimeMillis();
							if (jObject.has("refresh_token"))
								refreshToken = jObject
										.getString("refresh_token");
							// The flow continues only with a refresh token. It saves that token,
							// then redeems it straight away for a fresh access token. Only the
							// second response is persisted and ends the activity with RESULT_OK.
							// Otherwise nothing else is stored and the sign-in ends as cancelled.
							if (refreshToken != null) {
								PrefManager.getInstance(LoginActivity.this).put(PrefConst.REFRESH_TOKEN, refreshToken, true);
								url = new URL(path);
								HttpURLConnection refreshConnection = (HttpURLConnection) url.openConnection();
								refreshConnection.setRequestMethod("POST");
								refreshConnection.setDoOutput(true);
								osw = new OutputStreamWriter(refreshConnection.getOutputStream());
								osw.write("client_id=YOUR_CLIENT_ID&");
								osw.write("client_secret=YOUR_CLIENT_SECRET&");
								osw.write("refresh_token=" + refreshToken + "&");
								osw.write("grant_type=refresh_token");
								osw.close();

								code = refreshConnection.getResponseCode();
								LogUtil.d("refresh_token code = " + code);
								// A non-200 refresh reply also ends as cancelled, but the refresh
								// token written above stays saved.
								if (code == 200) {
									// Read response stream
									is = refreshConnection.getInputStream();
									total = 0;
									buffer = new byte[65536];
									actual = 0;
									baos = new ByteArrayOutputStream();
									while (true) {
										actual = is.read(buffer);
										if (actual == -1)
											break;
										total += actual;
										baos.write(buffer, 0, actual);
									} // while
									is.close();
									buffer = baos.toByteArray();
									baos.close();
									if (total > 0) {
										json = new String(buffer, 0, total,"UTF-8");
										jObject = new JSONObject(json);
										if (jObject.has("access_token"))
											authToken = jObject.getString("access_token");
										if (jObject.has("expires_in"))
											expiresIn = Long.parseLong(jObject.getString("expires_in")) * 1000 + System.currentTimeMillis();
										
										PrefManager.getInstance(LoginActivity.this).put(PrefConst.AUTHTOKEN, authToken, true);
										PrefManager.getInstance(LoginActivity.this).putLong(PrefConst.EXPIRES_IN, expiresIn, true);
										PrefManager.getInstance(LoginActivity.this).put(PrefConst.LOGIN_MODE, Const.LOGIN_MODE_WEB, true);
										setResult(RESULT_OK);
										finish();
									}
								}
								refreshConnection.disconnect();
							}
						}
					}
					httpUrlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed exchange ends the sign-in as a denial does.
				if (!isFinishing()) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		}).start();
	}
	
	/**
	 * Reads the stream into a 256 KiB buffer until end of stream or the first read error, then
	 * decodes the collected bytes with the platform default charset.
	 */
	String getErrorString(InputStream is) {
		byte[] buffer = new byte[256 * 1024];
		int count = 0;
		int total = 0;
		while (count != -1) {
			try {
				count = is.read(buffer, total, buffer.length - total);
				if (count != -1)
					total += count;
			} catch (Exception e) {
				break;
			}
		}
		return new String(buffer, 0, total);
	}
}
