/*
 * Builds the settings screen. On view creation it reads the stored preferences and login state
 * into labels and icons, then sends every click through one onClick switch. Simple toggles (HD,
 * shuffle, sort, repeat, privacy) write to PrefManager and refresh their own label in place.
 * Region, home page and stop timer go through the host's SettingFragmentControl on tablets. On
 * phones they open a separate activity instead, and a RESULT_OK from it makes this fragment
 * re-read that preference. findViews fills the view fields once, and every init and switch method
 * uses them, so those methods must run after it.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import tw.com.garrazo.youtube.player.Const;
import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.HomeSettingActivity;
import tw.com.garrazo.youtube.player.activity.MainActivity;
import tw.com.garrazo.youtube.player.activity.RegionSettingActivity;
import tw.com.garrazo.youtube.player.activity.SettingActivity;
import tw.com.garrazo.youtube.player.activity.StopSettingActivity;
import tw.com.garrazo.youtube.player.db.DBManager;
import tw.com.garrazo.youtube.player.db.KeywordDbAdapter;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.util.PackageUtil;

public class SettingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Each one
     * selects the single label to refresh, so they must stay distinct from each other.
     */
    public final static int REGION_RESULT_CODE = 1001;
    public final static int HOMESETTING_RESULT_CODE = 1002;
    public final static int AUTOSTOP_RESULT_CODE = 1003;

    private View rootView;
    private LinearLayout layoutAccountYoutube;
    private LinearLayout layoutRegion;
    private LinearLayout layoutHomePage;
    private LinearLayout layoutStopCounter;
    private LinearLayout layoutPrivacyMode;
    private LinearLayout layoutMoreApp;
    private LinearLayout layoutRate;
    private LinearLayout layoutContact;
    private Button btnHDLeft;
    private Button btnHDRight;
    private Button btnRandomLeft;
    private Button btnRandomRight;
    private Button btnRepeatLeft;
    private Button btnRepeatRight;
    private Button btnSortLeft;
    private Button btnSortRight;

    private TextView tvYoutubeLogin;
    private TextView tvRegion;
    private TextView tvHomeSetting;
    private TextView tvHDStatus;
    private TextView tvRandomStatus;
    private TextView tvSortStatus;
    private ImageView ivRepeatStatus;
    private TextView tvAutoStop;
    private TextView tvPrivacyMode;

    /**
     * Host handler used only on tablets for the region, home page and stop timer clicks. It must
     * be set through setCallback before those clicks, because onClick calls it without a null
     * check.
     */
    private SettingActivity.SettingFragmentControl settingFragmentControl;

    public void setCallback(SettingActivity.SettingFragmentControl settingFragmentControl) {
        this.settingFragmentControl = settingFragmentControl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each branch only refreshes one label from what the child activity saved. Any result
        // other than RESULT_OK leaves the current text alone, so a cancelled screen changes
        // nothing here.
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.d("onActivityResult");
        if (requestCode == REGION_RESULT_CODE)
        {
            LogUtil.d("REGION_RESULT_CODE");
            if (resultCode == Activity.RESULT_OK)
            {
                LogUtil.d("RESULT_OK");
                initRegion();
            }
            else
            {
                LogUtil.d("! RESULT_OK");
            }
        }
        else if (requestCode == HOMESETTING_RESULT_CODE)
        {
            LogUtil.d("REGION_RESULT_CODE");
            if (resultCode == Activity.RESULT_OK)
            {
                LogUtil.d("RESULT_OK");
                initHomeSetting();
            }
            else
            {
                LogUtil.d("! RESULT_OK");
            }
        }
        else if (requestCode == AUTOSTOP_RESULT_CODE)
        {
            LogUtil.d("REGION_RESULT_CODE");
            if (resultCode == Activity.RESULT_OK)
            {
                LogUtil.d("RESULT_OK");
                initAutoStop();
            }
            else
            {
                LogUtil.d("! RESULT_OK");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root is kept in a field because findViews looks up every view from it.
        rootView = inflater.inflate(R.layout.fragment_setting, null);

        // findViews must run first: init and the initX methods write to the view fields it fills,
        // and setListener attaches this fragment to them.
        findViews();
        init();
        initRegion();
        initHomeSetting();
        initAutoStop();
        initPrivacyMode();
        setListener();

        // Ads load only on phones and only when Const.ADMODE is on. The listener hides the ad view
        // when loading fails and shows it once an ad arrives, so a failed request takes up no
        // space.
        if (!SysManager.isPad(getActivity()) && Const.ADMODE) {
            adView = (AdView) rootView.findViewById(R.id.ad);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        return rootView;
    }

    private void initRegion() {
        // Falls back to the device country when no region was saved, so a first run shows the
        // system region if that code is in the list.
        Locale local = Locale.getDefault();
        LogUtil.d("local.getCountry() >> " + local.getCountry());
        String saveRegion = PrefManager.getInstance(getActivity()).getString(PrefConst.LOCALE, local.getCountry());
        int position = -1;

        // localeValues and locales are read as parallel arrays: the index of the saved code in the
        // first picks the display name in the second. With no match, position stays -1 and the
        // label keeps its layout text. If a code appears twice, the later index wins because the
        // loop does not stop at a match.
        String[] regionCodes = getResources().getStringArray(R.array.localeValues);
        for (int i = 0 ; i < regionCodes.length ; i++) {
            if (regionCodes[i].equals(saveRegion)) {
                position = i;
            }
        }

        if (position != -1) {
            String[] regions = getResources().getStringArray(R.array.locales);
            tvRegion.setText(regions[position]);
        }
    }

    private void initHomeSetting() {
        // -1 means nothing has been saved yet, and the layout text is kept. Any other stored value
        // is used directly as an index into homeSetting, so it has to be within that array's
        // range.
        int savePos = PrefManager.getInstance(getActivity()).getInt(PrefConst.HOMESETTING, -1);

        if (savePos != -1) {
            String[] homePages = getResources().getStringArray(R.array.homeSetting);
            tvHomeSetting.setText(homePages[savePos]);
        }
    }

    private void initAutoStop() {
        // Shows off when auto-stop is disabled. Otherwise it formats the stored minutes as hours
        // and minutes: 90 gives 90/60 = 1 and 90%60 = 30, and 0 shows the no-stop text. With no
        // stored value, the default of 60 reads as 1 and 0.
        boolean autoStop = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.AUTOSTOP, false);
        if (autoStop) {
            int totalMin = PrefManager.getInstance(getActivity()).getInt(PrefConst.STOP_TIME_MINUTE, 60);
            if (totalMin == 0) {
                tvAutoStop.setText(R.string.none_stop);
            }
            else {
                tvAutoStop.setText(getString(R.string.stop_time, totalMin/60, totalMin%60));
            }
        }
        else {
            tvAutoStop.setText(R.string.setting_item_off);
        }
    }

    private void initPrivacyMode() {
        boolean privacyMode = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.PRIVACY_MODE, false);
        tvPrivacyMode.setText(privacyMode ? R.string.setting_item_on : R.string.setting_item_off);
    }

    private void setListener() {
        // Every clickable row and arrow button goes to the single onClick switch below, keyed by
        // view id.
        layoutAccountYoutube.setOnClickListener(this);
        layoutRegion.setOnClickListener(this);
        layoutHomePage.setOnClickListener(this);
        layoutStopCounter.setOnClickListener(this);
        layoutPrivacyMode.setOnClickListener(this);
        layoutMoreApp.setOnClickListener(this);
        layoutRate.setOnClickListener(this);
        layoutContact.setOnClickListener(this);

        btnHDLeft.setOnClickListener(this);
        btnHDRight.setOnClickListener(this);
        btnRandomLeft.setOnClickListener(this);
        btnRandomRight.setOnClickListener(this);
        btnRepeatLeft.setOnClickListener(this);
        btnRepeatRight.setOnClickListener(this);
        btnSortLeft.setOnClickListener(this);
        btnSortRight.setOnClickListener(this);
    }

    private void init() {
        // Fills the labels that have no request code of their own and are changed only from this
        // screen. The login label names the action the row will perform: logout when signed in,
        // login otherwise.
        boolean isLogin = SysManager.isLogin(getActivity());
        tvYoutubeLogin.setText(isLogin ? R.string.setting_item_account_logout : R.string.setting_item_account_login);

        boolean isHD = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_HD_FIRST, false);
        tvHDStatus.setText(isHD ? R.string.setting_item_on : R.string.setting_item_off);

        boolean isRandom = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_SHUFFLE, false);
        tvRandomStatus.setText(isRandom ? R.string.setting_item_on : R.string.setting_item_off);

        // The stored sort value indexes setting_sort_status directly; switchSort only ever stores
        // 0 or 1.
        int sorting = PrefManager.getInstance(getActivity()).getInt(PrefConst.SORTING, 0);
        String[] sortingTexts = getActivity().getResources().getStringArray(R.array.setting_sort_status);
        tvSortStatus.setText(sortingTexts[sorting]);

        int repeatMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.REPEAT_MODE, 0);
        LogUtil.d("repeatMode >> " + repeatMode);
        // Repeat modes 0, 1 and 2 map to the no-repeat, repeat-one and repeat-all icons. Any other
        // stored value leaves the layout's icon in place.
        switch (repeatMode) {
            case 0:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_no_normal);
                break;
            case 1:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_1_normal);
                break;
            case 2:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_all_normal);
                break;
            default:
                break;
        }
    }

    private void findViews() {
        layoutAccountYoutube = (LinearLayout) rootView.findViewById(R.id.layoutAccountYoutube);
        layoutRegion = (LinearLayout) rootView.findViewById(R.id.layoutRegion);
        layoutHomePage = (LinearLayout) rootView.findViewById(R.id.layoutHomePage);
        layoutStopCounter = (LinearLayout) rootView.findViewById(R.id.layoutStopCounter);
        layoutPrivacyMode = (LinearLayout) rootView.findViewById(R.id.layoutPrivacyMode);
        layoutMoreApp = (LinearLayout) rootView.findViewById(R.id.layoutMoreApp);
        layoutRate = (LinearLayout) rootView.findViewById(R.id.layoutRate);
        layoutContact = (LinearLayout) rootView.findViewById(R.id.layoutContact);
        btnHDLeft = (Button) rootView.findViewById(R.id.btnHDLeft);
        btnHDRight = (Button) rootView.findViewById(R.id.btnHDRight);
        btnRandomLeft = (Button) rootView.findViewById(R.id.btnRandomLeft);
        btnRandomRight = (Button) rootView.findViewById(R.id.btnRandomRight);
        btnRepeatLeft = (Button) rootView.findViewById(R.id.btnRepeatLeft);
        btnRepeatRight = (Button) rootView.findViewById(R.id.btnRepeatRight);
        btnSortLeft = (Button) rootView.findViewById(R.id.btnSortLeft);
        btnSortRight = (Button) rootView.findViewById(R.id.btnSortRight);

        tvYoutubeLogin = (TextView) rootView.findViewById(R.id.tvYoutubeLogin);
        tvRegion = (TextView) rootView.findViewById(R.id.tvRegion);
        tvHomeSetting = (TextView) rootView.findViewById(R.id.tvHomeSetting);
        tvHDStatus = (TextView) rootView.findViewById(R.id.tvHDStatus);
        tvRandomStatus = (TextView) rootView.findViewById(R.id.tvRandomStatus);
        tvSortStatus = (TextView) rootView.findViewById(R.id.tvSortStatus);
        tvAutoStop = (TextView) rootView.findViewById(R.id.tvAutoStop);
        tvPrivacyMode = (TextView) rootView.findViewById(R.id.tvPrivacyMode);

        ivRepeatStatus = (ImageView) rootView.findViewById(R.id.ivRepeatStatus);
    }

    private void switchHD() {
        // Reads the stored flag, writes its inverse through PrefManager and shows the new state.
        // Both HD buttons call this, so either one simply flips the value.
        boolean isHD = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_HD_FIRST, false);
        if (isHD) {
            PrefManager.getInstance(getActivity()).put(PrefConst.IS_HD_FIRST, false, true);
            isHD = false;
        }
        else {
            PrefManager.getInstance(getActivity()).put(PrefConst.IS_HD_FIRST, true, true);
            isHD = true;
        }

        tvHDStatus.setText(isHD ? R.string.setting_item_on : R.string.setting_item_off);
    }

    private void switchRandom() {
        // Same flip as switchHD, applied to the shuffle flag shared by both shuffle buttons.
        boolean isRandom = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.IS_SHUFFLE, false);
        if (isRandom) {
            PrefManager.getInstance(getActivity()).put(PrefConst.IS_SHUFFLE, false, true);
            isRandom = false;
        }
        else {
            PrefManager.getInstance(getActivity()).put(PrefConst.IS_SHUFFLE, true, true);
            isRandom = true;
        }

        tvRandomStatus.setText(isRandom ? R.string.setting_item_on : R.string.setting_item_off);
    }

    private void switchSort(boolean plus) {
        // Steps the sort index through two values with wraparound: from 1, plus gives 2, which
        // wraps to 0; from 0, minus gives -1, which wraps to 1. The later %2 folds an out-of-range
        // stored value back into 0..1; minus from a stored 5 gives 4, and %2 turns that into 0.
        int sorting = PrefManager.getInstance(getActivity()).getInt(PrefConst.SORTING, 0);
        if (plus) {
            if (++sorting >= 2) sorting = 0;
        } else {
            if (--sorting < 0) sorting = 1;
        }

        sorting = sorting%2;
        PrefManager.getInstance(getActivity()).put(PrefConst.SORTING, sorting, true);

        String[] sortingTexts = getActivity().getResources().getStringArray(R.array.setting_sort_status);
        tvSortStatus.setText(sortingTexts[sorting]);
    }

    private void switchRepeat(boolean plus) {
        // Cycles three repeat modes with wraparound: from 2, plus gives 3, which wraps to 0; from
        // 0, minus gives -1, which wraps to 2. The %3 keeps a too-large stored value inside 0..2;
        // minus from 7 gives 6, and %3 turns that into 0.
        int repeatMode = PrefManager.getInstance(getActivity()).getInt(PrefConst.REPEAT_MODE, 0);
        if (plus) {
            if (++repeatMode >= 3) repeatMode = 0;
        } else {
            if (--repeatMode < 0) repeatMode = 2;
        }

        repeatMode = repeatMode%3;
        PrefManager.getInstance(getActivity()).put(PrefConst.REPEAT_MODE, repeatMode, true);
        LogUtil.d("repeatMode >> " + repeatMode);
        ivRepeatStatus.setImageBitmap(null);

        switch (repeatMode) {
            case 0:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_no_normal);
                break;
            case 1:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_1_normal);
                break;
            case 2:
                ivRepeatStatus.setImageResource(R.drawable.list_icon_repeat_all_normal);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutAccountYoutube:
                LogUtil.d("click login youtube");
                // Tablets cast the host to SettingActivity and phones cast it to MainActivity, so
                // each host must be of that type. Signing out on a tablet resets the label and
                // broadcasts the login action with false to receivers registered for that
                // category. On a phone it calls the host's onLogout directly. Signing in uses a
                // device Google account when checkGoogleAccount finds one and falls back to web
                // login otherwise.
                if (SysManager.isPad(getActivity())) {
                    if (SysManager.isLogin(getActivity())) {
                        SysManager.logoutYouTube(getActivity());
                        tvYoutubeLogin.setText(R.string.setting_item_account_login);
                        Intent i = new Intent();
                        i.addCategory(Const.BROADCAST_CATEGORY_YTP);
                        i.setAction(Const.BROADCAST_ACTION_LOGIN);
                        i.putExtra(Const.BROADCAST_ACTION_LOGIN, false);
                        getActivity().sendBroadcast(i);
                    }
                    else if (PackageUtil.checkGoogleAccount(getActivity())) {
                        LogUtil.d("GMS exist");
                        ((SettingActivity) getActivity()).gotAccount(true, false);
                    }
                    else {
                        LogUtil.d("GMS not exist");
                        ((SettingActivity) getActivity()).loginByWeb();
                    }
                }
                else {
                    if (SysManager.isLogin(getActivity())) {
                        SysManager.logoutYouTube(getActivity());
                        tvYoutubeLogin.setText(R.string.setting_item_account_login);
                        ((MainActivity) getActivity()).onLogout();
                    }
                    else if (PackageUtil.checkGoogleAccount(getActivity())) {
                        LogUtil.d("GMS exist");
                        ((MainActivity) getActivity()).gotAccount(true, false);
                    }
                    else {
                        LogUtil.d("GMS not exist");
                        ((MainActivity) getActivity()).loginByWeb();
                    }
                }
                break;
            case R.id.layoutRegion:
                LogUtil.d("click region");
                // Tablets show the region choice through the host callback. Phones open
                // RegionSettingActivity for a result, and onActivityResult refreshes the label on
                // RESULT_OK.
                if (SysManager.isPad(getActivity())) {
                    settingFragmentControl.onRegion();
                } else {
                    Intent intent = new Intent(getActivity(), RegionSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(intent, REGION_RESULT_CODE);
                }
                break;
            case R.id.layoutHomePage:
                LogUtil.d("click homepage");
                // Same tablet and phone split as the region row, using HOMESETTING_RESULT_CODE so
                // the home page label is refreshed.
                if (SysManager.isPad(getActivity())) {
                    settingFragmentControl.onHomepage();
                } else {
                    Intent intent = new Intent(getActivity(), HomeSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(intent, HOMESETTING_RESULT_CODE);
                }
                break;
            case R.id.btnHDLeft:
                switchHD();
                break;
            case R.id.btnHDRight:
                switchHD();
                break;
            case R.id.btnRandomLeft:
                switchRandom();
                break;
            case R.id.btnRandomRight:
                switchRandom();
                break;
            case R.id.btnRepeatLeft:
                switchRepeat(false);
                break;
            case R.id.btnRepeatRight:
                switchRepeat(true);
                break;
            case R.id.btnSortLeft:
                switchSort(false);
                break;
            case R.id.btnSortRight:
                switchSort(true);
                break;
            case R.id.layoutStopCounter:
                LogUtil.d("click counter");
                // Same split again for the stop timer, with AUTOSTOP_RESULT_CODE refreshing the
                // auto-stop label.
                if (SysManager.isPad(getActivity())) {
                    settingFragmentControl.onStopTimmer();
                } else {
                    Intent intent = new Intent(getActivity(), StopSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivityForResult(intent, AUTOSTOP_RESULT_CODE);
                }
                break;
            case R.id.layoutPrivacyMode:
                // Turning privacy mode off takes effect at once. Turning it on first asks for
                // confirmation. Only if confirmed does it store the flag, clear play history and
                // remove every saved keyword before refreshing the label. Dismissing the dialog
                // stores nothing, so the mode stays off.
                boolean privacyMode = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.PRIVACY_MODE, false);
                LogUtil.d("privacy mode > " + privacyMode);
                if (privacyMode) {
                    PrefManager.getInstance(getActivity()).put(PrefConst.PRIVACY_MODE, false, true);
                    initPrivacyMode();
                }
                else {
                    DialogManager.confirmDialog(getActivity(),
                            getString(R.string.dlg_msg_prompt_privacy_on),
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PrefManager.getInstance(getActivity()).put(PrefConst.PRIVACY_MODE, true, true);

                                    DBManager.getInstance(getActivity()).clearPlayHistory();
                                    // The keyword adapter is opened only for this removal and
                                    // closed straight after it.
                                    KeywordDbAdapter keywordDbAdapter = new KeywordDbAdapter(getActivity());
                                    keywordDbAdapter.open();
                                    keywordDbAdapter.removeAllKeywordEntries();
                                    keywordDbAdapter.close();

                                    initPrivacyMode();
                                }
                            }).show();
                }
                break;
            case R.id.layoutMoreApp:
                LogUtil.d("click more app");
                SysManager.moreGarrazoApp(getActivity());
                break;
            case R.id.layoutRate:
                LogUtil.d("click rate app");
                SysManager.rateThisApp(getActivity());
                break;
            case R.id.layoutContact:
                LogUtil.d("click contact us");
                SysManager.contactGarrazo(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Called by the host once sign-in succeeds; apart from init, this is the only place the
     * account row switches to the logout text.
     */
    public void onLogin() {
        tvYoutubeLogin.setText(R.string.setting_item_account_logout);
    }
}
