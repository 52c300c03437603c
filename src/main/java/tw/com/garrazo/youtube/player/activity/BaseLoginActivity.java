/*
 * Signs a Google account in and stores the result in preferences. gotAccount(boolean, boolean)
 * resolves the saved account name, or shows the picker. The private gotAccount asks AccountManager
 * for a "youtube" token on a worker thread and posts the answer back through handler. If a consent
 * screen comes back instead, its result returns through onActivityResult, which retries.
 * loginByWeb takes the other path through LoginActivity. Both paths end in onLogin, and 401 or 403
 * failures retry with the cached authToken invalidated.
 */
package tw.com.garrazo.youtube.player.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import org.apache.http.client.HttpResponseException;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.LogUtil;

/**
 * Google-account sign-in shared by the hosts of the settings list (SettingActivity on a pad,
 * MainActivity on a phone): via AccountManager or a web login screen. A successful sign-in ends in
 * onLogin.
 */
public abstract class BaseLoginActivity extends ActionBarActivity {

	Handler handler;
	/**
	 * Token from the latest successful request; gotAccount(true, ...) invalidates this value
	 * before asking again.
	 */
	String authToken;

	/**
	 * Request codes that let onActivityResult tell the consent screen's result apart from the web
	 * login's.
	 */
	private static final int REQUEST_AUTHENTICATE = 0;
	private static final int REQUEST_AUTHENTICATE_WEB = 1;

	/**
	 * The Handler binds to the thread that constructs the activity (the main thread), so work
	 * posted from the token thread runs on the UI thread.
	 */
	public BaseLoginActivity() {
		super();
		handler = new Handler();
	}

	/**
	 * Runs on the UI thread once a device token or a web login has been stored.
	 */
	protected abstract void onLogin();

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d("MainActivity", "onActivityResult requestCode > "
				+ requestCode);
		LogUtil.d("MainActivity", "onActivityResult resultCode > "
				+ resultCode);
		switch (requestCode) {
		case REQUEST_AUTHENTICATE:
			if (resultCode == RESULT_OK) {
				LogUtil
						.d("RESULT_OK");
				// Consent was granted: the account name was saved before the token request, so the
				// same account is tried again without invalidation.
				gotAccount(false, true);
			} else {
				LogUtil
						.d("!RESULT_OK");
				// Consent refused or cancelled: the user picks an account again.
				showAccountDialog();
			}
			break;
		case REQUEST_AUTHENTICATE_WEB:
			LogUtil.d("case REQUEST_AUTHENTICATE");
			if (resultCode == RESULT_OK) {
				LogUtil
						.d("RESULT_OK");

				PrefManager.getInstance(this).put(PrefConst.IS_LOGIN, true, true);
				// A web login has no device account, so the stored account is cleared. isLogin is
				// also written to the default shared preferences.
				PrefManager.getInstance(this).put(PrefConst.ACCOUNT, null, true);
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				settings.edit().putBoolean(PrefConst.IS_LOGIN, true).commit();

				onLogin();
			} else {
				// A cancelled web login changes no stored state.
				LogUtil
						.d("!RESULT_OK");

			}
			break;
		}
	}

	/**
	 * Shows the account picker when told not to reuse, or when no account name is saved. A saved
	 * name not found among device Google accounts ends silently.
	 */
	public void gotAccount(boolean tokenExpired, boolean useExistingAccount) {
		LogUtil.d("gotAccount1");
		String accountName = PrefManager.getInstance(this).getString(
				PrefConst.ACCOUNT_NAME, null);
		LogUtil.d("gotAccount1 useExistingAccount > "
				+ useExistingAccount);
		LogUtil.d("gotAccount1 accountName > "
				+ accountName);
		// useExistingAccount false always opens the picker, so tokenExpired matters only when a
		// saved name is reused.
		if (!useExistingAccount || accountName == null) {
			showAccountDialog();
			return;
		}
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");

		int size = accounts.length;

		// Only an exact name match continues; with no match there is no callback, dialog or
		// onLogin.
		for (int i = 0; i < size; i++) {
			Account account = accounts[i];
			LogUtil.d("gotAccount1 account name > " + account.name);
			if (accountName.equals(account.name)) {
				if (tokenExpired)
					manager.invalidateAuthToken("com.google", authToken);
				gotAccount(manager, account);
				return;
			}
		}
	}

	private void gotAccount(final AccountManager manager,
			final Account account) {
		LogUtil.d("gotAccount2, account.name = " + account.name);

		// Saved before the token request so that a retry after the consent screen finds this
		// account.
		PrefManager.getInstance(this).put(PrefConst.ACCOUNT_NAME, account.name, true);
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// getResult() blocks until the token request finishes, which is why this runs
					// on its own thread.
					final Bundle bundle = manager.getAuthToken(account,
							"youtube", null, BaseLoginActivity.this, null, null)
							.getResult();
					// Result handling is posted back to the UI thread after 50 ms, because it may
					// start an activity or touch the fragment.
					handler.postDelayed(new Runnable() {
						public void run() {
							try {
								// The bundle holds either a consent intent (user approval still
								// needed) or the token itself; with neither, nothing happens.
								if (bundle.containsKey(AccountManager.KEY_INTENT)) {
									Intent intent = (Intent) bundle
											.getParcelable(AccountManager.KEY_INTENT);
									int flags = intent.getFlags();
									// With NEW_TASK set, startActivityForResult would not deliver
									// a real result. Clearing it lets the consent screen report to
									// REQUEST_AUTHENTICATE, which retries on RESULT_OK.
									flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
									intent.setFlags(flags);
									startActivityForResult(intent, REQUEST_AUTHENTICATE);
								} else if (bundle
										.containsKey(AccountManager.KEY_AUTHTOKEN)) {
									authToken = bundle
											.getString(AccountManager.KEY_AUTHTOKEN);
									LogUtil.d("new authToken received");

									// These preferences mark a device-account login; the web path
									// instead stores a null account.
									PrefManager.getInstance(BaseLoginActivity.this)
											.put(PrefConst.IS_LOGIN, true, true);
									PrefManager.getInstance(BaseLoginActivity.this)
											.put(PrefConst.ACCOUNT, account.name, true);
									PrefManager.getInstance(BaseLoginActivity.this)
											.put(PrefConst.AUTHTOKEN, authToken, true);
									PrefManager.getInstance(BaseLoginActivity.this)
											.put(PrefConst.LOGIN_MODE,
													Const.LOGIN_MODE_DEVICE, true);

									onLogin();
								}
							} catch (Exception e) {
								// Errors while handling the result go through the same 401/403
								// retry as request errors.
								e.printStackTrace();
								handleException(e);
							}
						}
					}, 50);
				} catch (Exception e) {
					// Reached on the worker thread when getResult fails, for example on an HTTP
					// error or a cancelled request.
					e.printStackTrace();
					handleException(e);
				}
			}
		});
		t.start();
	}

	/**
	 * Only HTTP 401 or 403 triggers a retry, with the cached token invalidated; other failures are
	 * only printed.
	 */
	private void handleException(Exception e) {
		if (e instanceof HttpResponseException) {
			int statusCode = ((HttpResponseException) e).getStatusCode();
			// On 401 or 403 the cached token is invalidated and the saved account is tried again.
			if (statusCode == 401 || statusCode == 403) {
				gotAccount(true, true);
			}
		}
	}

	/**
	 * A chosen row goes straight to the token request, which also saves its name as the account to
	 * reuse.
	 */
	private void showAccountDialog() {
		LogUtil.d("showAccountDialog");
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getText(
				R.string.select_youtube_account));

		final AccountManager manager = AccountManager.get(this);
		final Account[] accounts = manager.getAccountsByType("com.google");
		final int size = accounts.length;

		String[] names = new String[size];

		for (int i = 0; i < size; i++) {
			names[i] = accounts[i].name;
			LogUtil.d("showAccountDialog acount name > "
					+ accounts[i].name);
		}
		// names and accounts share indexes, so which selects the matching Account. With no
		// accounts the list is empty, and cancelling does nothing.
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotAccount(manager, accounts[which]);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * The result arrives in onActivityResult under REQUEST_AUTHENTICATE_WEB.
	 */
	public void loginByWeb() {
		LogUtil.d("loginByWeb");
		Intent intent = new Intent(BaseLoginActivity.this,
				LoginActivity.class);
		startActivityForResult(intent, REQUEST_AUTHENTICATE_WEB);
	}
}
