/*
 * Builds the advanced thermostat settings screen and binds each control directly to the Thermostat
 * object from Eco2Model. Two switches write forecast and display orientation as they change.
 * Reaction time and thermostat orientation each open a GenericOptionsFragment subscreen, whose
 * callback writes the choice and refreshes that row's summary. Mounting mode opens its own
 * subscreen. A scroll selector sets the frost temperature within the 4 to 10 range and then asks
 * the model to update all temperatures. All wiring happens in onViewCreated, and the subscreen
 * clicks use the activity field set there.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.model.thermostat.properties.Orientation;
import com.obronex.eco2.view.adapter.TemperatureAdapter;
import com.obronex.shared.view.ScrollSelectorView;

public class AdvancedSettingsFragment extends Fragment {

    /**
     * Bounds handed to TemperatureAdapter.update for the frost selector below.
     */
    private static final int FROST_RANGE_MIN = 4; //4c
    private static final int FROST_RANGE_MAX = 10; //10c

    private SettingsActivity activity;

    public AdvancedSettingsFragment() {
        /* required empty constructor */
    }

    /**
     * The activity for the subscreen calls is taken again when the view is created, so a fragment
     * the system recreates has it too.
     */
    public static AdvancedSettingsFragment newInstance(SettingsActivity activity) {
        AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_advanced, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (SettingsActivity) getActivity();

        // Fetched once and captured by every listener below, so each edit on this screen goes to
        // this same object.
        final Thermostat thermostat = Eco2Model.getThermostat();

        SwitchCompat adaptive = view.findViewById(R.id.advanced_adaptive_switch);
        // The initial state is set before the listener is attached, so restoring it does not write
        // back to the thermostat.
        adaptive.setChecked(thermostat.isForecast());
        adaptive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thermostat.setForecast(isChecked);
            }
        });

        SwitchCompat displayOrientation = view.findViewById(R.id.advanced_display_rotation_switch);
        // Checked means VERTICAL; unchecking writes HORIZONTAL.
        displayOrientation.setChecked(thermostat.getDisplayOrientation() == Orientation.VERTICAL);
        displayOrientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                thermostat.setDisplayOrientation(isChecked ? Orientation.VERTICAL : Orientation.HORIZONTAL);
            }
        });

        // Declared final outside the block so the nested option callback can refresh it.
        final TextView reactionTimeSummary;
        {
            View button = view.findViewById(R.id.advanced_reaction_time);
            reactionTimeSummary = button.findViewById(R.id.advanced_reaction_time_summary);
            setSummary(reactionTimeSummary, thermostat.isReactionTime(),
                    R.string.settings_advanced_reaction_time_moderate, R.string.settings_advanced_reaction_time_quick);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index into the options array below, ordered {quick, moderate}: true
                    // (moderate) maps to 1 and false (quick) to 0.
                    int selection = thermostat.isReactionTime() ? 1 : 0;
                    GenericOptionsFragment fragment = GenericOptionsFragment.newInstance(R.string.settings_advanced_reaction_time_description,
                            new int[]{R.string.settings_advanced_reaction_time_quick, R.string.settings_advanced_reaction_time_moderate},
                            selection,
                            new GenericOptionsFragment.OnOptionSelectedListener() {
                                @Override
                                public void onOptionSelected(int option) {
                                    // The option arrives as a string resource id, because
                                    // GenericOptionsFragment uses each option's string id as its
                                    // radio button id; an id matching neither case leaves the
                                    // setting unchanged and only refreshes the summary.
                                    switch (option) {
                                        case R.string.settings_advanced_reaction_time_moderate:
                                            // Moderate is stored as true and quick as false,
                                            // matching the on/off order passed to setSummary.
                                            thermostat.setReactionTime(true);
                                            break;
                                        case R.string.settings_advanced_reaction_time_quick:
                                            thermostat.setReactionTime(false);
                                            break;
                                    }
                                    setSummary(reactionTimeSummary, thermostat.isReactionTime(),
                                            R.string.settings_advanced_reaction_time_moderate,
                                            R.string.settings_advanced_reaction_time_quick);
                                }
                            });
                    activity.showSubscreen(fragment, R.string.settings_advanced_reaction_time);
                }
            });
        }

        final TextView thermostatOrientationSummary;
        {
            View button = view.findViewById(R.id.advanced_thermostat_orientation);
            thermostatOrientationSummary = button.findViewById(R.id.advanced_thermostat_orientation_summary);
            setSummary(thermostatOrientationSummary, thermostat.getThermostatOrientation() == Orientation.VERTICAL,
                    R.string.settings_advanced_thermostat_orientation_vertical,
                    R.string.settings_advanced_thermostat_orientation_horizontal);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The options are ordered {vertical, horizontal}, so VERTICAL maps to index 0
                    // and HORIZONTAL to 1.
                    int selection = thermostat.getThermostatOrientation() == Orientation.VERTICAL ? 0 : 1;
                    GenericOptionsFragment fragment = GenericOptionsFragment.newInstance(R.string.settings_advanced_thermostat_orientation_description,
                            new int[]{R.string.settings_advanced_thermostat_orientation_vertical, R.string.settings_advanced_thermostat_orientation_horizontal},
                            selection,
                            new GenericOptionsFragment.OnOptionSelectedListener() {
                                @Override
                                public void onOptionSelected(int option) {
                                    switch (option) {
                                        case R.string.settings_advanced_thermostat_orientation_horizontal:
                                            thermostat.setThermostatOrientation(Orientation.HORIZONTAL);
                                            break;
                                        case R.string.settings_advanced_thermostat_orientation_vertical:
                                            thermostat.setThermostatOrientation(Orientation.VERTICAL);
                                            break;
                                    }
                                    setSummary(thermostatOrientationSummary, thermostat.getThermostatOrientation() == Orientation.VERTICAL,
                                            R.string.settings_advanced_thermostat_orientation_vertical,
                                            R.string.settings_advanced_thermostat_orientation_horizontal);
                                }
                            });
                    activity.showSubscreen(fragment, R.string.settings_advanced_thermostat_orientation);
                }
            });
        }

        {
            View button = view.findViewById(R.id.advanced_thermostat_mounting_mode);
            TextView summary = button.findViewById(R.id.advanced_mounting_mode_summary);
            // The mounting summary is written from isMounted when the view is created; nothing in
            // this block updates it afterwards.
            setSummary(summary, thermostat.isMounted(),
                    R.string.settings_advanced_thermostat_mounting_mode_on,
                    R.string.settings_advanced_thermostat_mounting_mode_off);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MountingModeFragment fragment = MountingModeFragment.newInstance();
                    activity.showSubscreen(fragment, R.string.settings_advanced_thermostat_mounting_mode);
                }
            });
        }

        final TemperatureAdapter frostAdapter = new TemperatureAdapter();
        // The adapter is given the 4 to 10 range, and currentValueToIndex turns the thermostat's
        // current frost value into the selector position.
        frostAdapter.update(FROST_RANGE_MIN, FROST_RANGE_MAX);

        ScrollSelectorView frostSelector = view.findViewById(R.id.advanced_frost_value);
        frostSelector.setAdapter(frostAdapter);
        frostSelector.setSelection(frostAdapter.currentValueToIndex(thermostat.getFrost()));
        frostSelector.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void itemSelected(int itemIndex)
            {
                // The item is unboxed to double and narrowed to float for the thermostat; after it
                // is stored, the model recomputes all temperatures.
                double value = (double) frostAdapter.getItem(itemIndex);
                thermostat.setFrost((float) value);
                Eco2Model.updateAllTemperatures();
            }
        }, 500);
    }

    /**
     * Picks the on or off string resource; for example, on = true shows onStringId.
     */
    public void setSummary(TextView textView, boolean on, int onStringId, int offStringId) {
        textView.setText(on ? onStringId : offStringId);
    }

}
