/*
 * Edits the auto-stop setting: the arrow buttons flip PrefConst.AUTOSTOP, and a 24-hour TimePicker
 * edits the stop duration, stored as one minute count in STOP_TIME_MINUTE. init reads both
 * preferences into the status text, the duration text and the picker. Done saves the picked time,
 * re-runs init and hides the picker with its Done and Cancel controls. Tapping layoutTimmer shows
 * those controls again.
 */
package tw.com.garrazo.youtube.player.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.manager.PrefManager;

public class StopSettingFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private TimePicker timePicker;
    private TextView tvStatus;
    private TextView tvTimmer;
    private Button btnLeft;
    private Button btnRight;
    private TextView tvCancel;
    private TextView tvDone;
    private LinearLayout layoutTimmer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_stopsetting, null);

        findViews();
        setListener();
        init();

        return rootView;
    }

    private void init() {
        boolean autoStop = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.AUTOSTOP, false);
        tvStatus.setText(autoStop ? R.string.setting_item_on : R.string.setting_item_off);

        timePicker.setIs24HourView(true);
        int totalMin = PrefManager.getInstance(getActivity()).getInt(PrefConst.STOP_TIME_MINUTE, 60);
        // Splits the stored minutes for the picker and the text: 75 gives 1 and 15, while 0 shows
        // the no-stop text and sets the picker to 0:00. Loading the picker here means pressing
        // Done without changes saves the same value.
        int h = totalMin/60;
        int m = totalMin%60;
        if (totalMin == 0) {
            tvTimmer.setText(R.string.none_stop);
        }
        else {
            tvTimmer.setText(getString(R.string.stop_time, h, m));
        }

        timePicker.setCurrentHour(h);
        timePicker.setCurrentMinute(m);
    }

    private void setListener() {
        btnRight.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        layoutTimmer.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    private void findViews() {
        timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
        btnLeft = (Button) rootView.findViewById(R.id.btnLeft);
        btnRight = (Button) rootView.findViewById(R.id.btnRight);
        tvCancel = (TextView) rootView.findViewById(R.id.tvCancel);
        tvDone = (TextView) rootView.findViewById(R.id.tvDone);
        tvTimmer = (TextView) rootView.findViewById(R.id.tvTimmer);
        layoutTimmer = (LinearLayout) rootView.findViewById(R.id.layoutTimmer);
    }

    @Override
    public void onClick(View v) {
        boolean autoStop;
        switch (v.getId()) {
            case R.id.btnLeft:
            case R.id.btnRight:
                // Either arrow flips the stored flag and closes the picker, dropping any time not
                // yet saved with Done.
                autoStop = PrefManager.getInstance(getActivity()).getBoolean(PrefConst.AUTOSTOP, false);
                autoStop = !autoStop;
                PrefManager.getInstance(getActivity()).put(PrefConst.AUTOSTOP, autoStop, true);
                tvStatus.setText(autoStop ? R.string.setting_item_on : R.string.setting_item_off);

                showControl(false);
                break;
            case R.id.layoutTimmer:
                showControl(true);
                break;
            case R.id.tvDone:
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                // Converts the picked time back to minutes, so 1:15 gives 75. Choosing 0:00 also
                // switches auto-stop off, so a zero duration is not left enabled from this screen.
                int totalMin = hour * 60 + minute;
                PrefManager.getInstance(getActivity()).put(PrefConst.STOP_TIME_MINUTE, totalMin, true);
                if (totalMin == 0) {
                    PrefManager.getInstance(getActivity()).put(PrefConst.AUTOSTOP, false, true);
                }
                init();
                // falls through to hide the picker controls
            case R.id.tvCancel:
                showControl(false);
                break;
        }
    }

    private void showControl(boolean show) {
        tvCancel.setVisibility((show) ? View.VISIBLE : View.GONE);
        tvDone.setVisibility((show) ? View.VISIBLE : View.GONE);
        timePicker.setVisibility((show) ? View.VISIBLE : View.GONE);
    }

}
