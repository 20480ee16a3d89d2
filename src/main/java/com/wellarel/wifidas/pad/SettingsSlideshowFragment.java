/*
 * Shows and edits the slideshow settings: a seek bar with plus and minus buttons for the delay
 * between slides, and a spinner of transition effects. onCreateView only looks up the widgets, and
 * onResume wires every listener, fills the spinner and loads the stored values from
 * SettingsManager, so the view must exist before onResume runs. Every change of bar progress,
 * whether from a drag, a tap or a held button, goes through slideshowDelayListener, which saves
 * the delay and updates the seconds label. Spinner picks are saved by effect id.
 */
package com.wellarel.wifidas.pad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fujitsu.wifihdd.R;
import com.wellarel.dialog.ConnectionAlertDialog;
import com.wellarel.manager.SettingsManager;
import com.wellarel.manager.SlideshowEffectManager;
import com.wellarel.slideshow.SlideshowEffect;
import com.wellarel.util.CompatibilityUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsSlideshowFragment extends WifiDasFragment {

    /* View has 2 initial types:
     *  1. No argument, it is called from FragmentManager.
     *  2. Parent view argument, it is called from code explicitly.
     */
    public SettingsSlideshowFragment() {
    	super();
    	WifiDasApp.v("Settings called");
    }

    public SettingsSlideshowFragment(View parentView) {
    	super(parentView);
    	WifiDasApp.v("Settings View called");
    }

    private View rootView;

    private SeekBar slideshowDelaySetting;
    private Spinner slideshowEffect;
    private TextView slideshowDelaySettingValue;
    private Button slideshowDelaySettingIncrease;
    private Button slideshowDelaySettingDecrease;
    private ArrayList<String> slideshowEffectNames;
    private ArrayList<SlideshowEffect> slideshowEffects;
    private ConnectionAlertDialog connectionAlertDialog;

    /**
     * Returns the effects' names in the same order as the given list, so a spinner position
     * indexes straight into slideshowEffects; an empty list yields an empty spinner.
     */
    private ArrayList<String> getSlideshowEffectDisplayNames(ArrayList<SlideshowEffect> slideshowEffects) {
        ArrayList<String> slideshowEffectNames = new ArrayList<String>();

        for (SlideshowEffect slideshowEffect: slideshowEffects) {
            slideshowEffectNames.add(slideshowEffect.getName());
        }

        return slideshowEffectNames;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	WifiDasApp.d("Create Settings View");

        rootView = inflater.inflate(R.layout.settings_slideshow, container, false);

        if (CompatibilityUtil.isTablet()) {
            // Only tablets get this wider padding; phones keep the layout's own padding.
            rootView.findViewById(R.id.settings_body).setPadding(40,30,40,30);
        }

        //Slide Show Setting
        slideshowDelaySetting = (SeekBar) rootView.findViewById(R.id.slideshow_delay_setting);
        slideshowDelaySettingValue = (TextView) rootView.findViewById(R.id.slideshow_delay_setting_value);
        slideshowEffect = (Spinner) rootView.findViewById(R.id.slideshow_effect_setting);
        slideshowDelaySettingIncrease = (Button) rootView.findViewById(R.id.slideshow_delay_setting_increase);
        slideshowDelaySettingDecrease = (Button) rootView.findViewById(R.id.slideshow_delay_setting_decrease);
        return rootView;
    }

    @Override
    public void onPause() {
        // Closes the alert dialog, if one is held, so it does not stay on screen once the fragment
        // pauses.
        if ( connectionAlertDialog != null) {
            connectionAlertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        final Context context = getContext();

        //Slide Show Setting
        slideshowDelaySetting.setMax(((Env.SliderMaxShowDelay - Env.SliderMinShowDelay) / 1000));
        slideshowDelaySetting.setOnSeekBarChangeListener(new slideshowDelayListener());
        // This listener ignores every selection, and it is replaced by
        // slideshowEffectItemSelectedListener once the adapter is set further down.
        slideshowEffect.setOnItemSelectedListener(new slideshowEffectListener());
        slideshowDelaySettingIncrease.setOnClickListener(new slideshowDelaySettingIncreaseListener());
        // A long press starts a repeating timer and the touch listener stops it on release or
        // cancel, so both must be set together on each button.
        slideshowDelaySettingIncrease.setOnLongClickListener(new slideshowDelaySettingIncreaseLongListener());
        slideshowDelaySettingIncrease.setOnTouchListener(new slideshowDelaySettingIncreaseTouchListener());
        slideshowDelaySettingDecrease.setOnClickListener(new slideshowDelaySettingDecreaseListener());
        slideshowDelaySettingDecrease.setOnLongClickListener(new slideshowDelaySettingDecreaseLongListener());
        slideshowDelaySettingDecrease.setOnTouchListener(new slideshowDelaySettingDecreaseTouchListener());

        // Effects are reloaded on each resume, and the display names keep their order, which
        // slideshowEffectItemSelectedListener relies on.
        slideshowEffects = SlideshowEffectManager.getSlideshowEffects(context);
        slideshowEffectNames = getSlideshowEffectDisplayNames(slideshowEffects);

        ArrayAdapter<String> adSlideshowEffect = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, slideshowEffectNames);
        slideshowEffect.setAdapter(adSlideshowEffect);
        adSlideshowEffect.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slideshowEffect.setOnItemSelectedListener(new slideshowEffectItemSelectedListener());

        // The stored delay is in milliseconds and is truncated to whole seconds. Division binds
        // before the minus, so subtracting the minimum in seconds gives bar progress: a stored
        // 5000 with a 2000 minimum gives progress 3.
        int currentShowDelay = (SettingsManager.getSlideShowDelayTime() / 1000);
        slideshowDelaySettingValue.setText(currentShowDelay + " " + getString(R.string.seconds_unit));
        slideshowDelaySetting.setProgress(currentShowDelay - (Env.SliderMinShowDelay) / 1000);

        String currentSlideShowEffect = SettingsManager.getSlideShowEffect();

        // Selects the first effect whose id matches the stored one; if none matches, setSelection
        // is never called and the spinner keeps its default item.
        int index = 0;

        for (SlideshowEffect effect : slideshowEffects) {
            if (effect.getId().equals(currentSlideShowEffect)) {
                slideshowEffect.setSelection(index);
                break;
            }

            index++;
        }
        super.onResume();
    }
    /**
     * Repeat timer for a held increase button; it is null when no repeat is running.
     */
    public Timer increaseTimer;
    public  boolean LongClicking;

    private class slideshowDelaySettingIncreaseTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // a press that is taken away (cancelled) ends the repeat like a release
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Cancelling and nulling the timer stops the repeat and lets the next long press
                // start a fresh one. Returning false leaves the event to the button's own click
                // and long-click handling.
                if (increaseTimer != null) {
                    increaseTimer.cancel();
                    increaseTimer = null;
                }
            }
            return false;
        }
    }

    private class slideshowDelaySettingIncreaseLongListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
           // A cancelled Timer cannot be reused, so each long press makes a new one. Its task runs
           // at once and then every 50 ms, adding one second per tick, and setProgress keeps the
           // value inside 0 to max.
           increaseTimer = new Timer();
           increaseTimer.schedule(new TimerTask() {
               @Override
               public void run() {
                   slideshowDelaySetting.setProgress(slideshowDelaySetting.getProgress() + 1);
               }
           },new Date(System.currentTimeMillis()),50);
           return false;
        }
    }

    private class slideshowDelaySettingIncreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // One tap moves the bar by one second, and the change reaches storage through
            // slideshowDelayListener.
            slideshowDelaySetting.setProgress(slideshowDelaySetting.getProgress() + 1);
        }
    }

    private class slideshowDelaySettingDecreaseTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same release handling as the increase button, here for decreaseTimer.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (decreaseTimer != null) {
                    decreaseTimer.cancel();
                    decreaseTimer = null;
                }
            }
            return false;
        }
    }

    public Timer decreaseTimer;
    private class slideshowDelaySettingDecreaseLongListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Mirrors the increase long press, taking one second off every 50 ms; the bar stops at
            // progress 0, which is the minimum delay.
            decreaseTimer = new Timer();
            decreaseTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    slideshowDelaySetting.setProgress(slideshowDelaySetting.getProgress() - 1);
                }
            },new Date(System.currentTimeMillis()),50);
            return false;
        }
    }

    private class slideshowDelaySettingDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            slideshowDelaySetting.setProgress(slideshowDelaySetting.getProgress() - 1);
        }
    }
    private class slideshowEffectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            return;
        }

        public void onNothingSelected(AdapterView<?> parent) {
            return;
        }
    }

    private class slideshowDelayListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Converts progress back to seconds and saves milliseconds: progress 3 with a 2000 ms
            // minimum gives 5 seconds, stored as 5000, and the label reads 5 followed by the
            // seconds unit.
            final int newProgress = progress + (Env.SliderMinShowDelay / 1000);
            SettingsManager.setSlideShowDelayTime(newProgress * 1000);
            slideshowDelaySettingValue.setText(newProgress + " " + getString(R.string.seconds_unit));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class slideshowEffectItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes slideshowEffects because the adapter's names were built from
            // that list in order; the chosen effect's id is saved as a string.
            SettingsManager.setSlideShowEffect(String.valueOf(slideshowEffects.get(position).getId()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
