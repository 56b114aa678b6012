/*
 * Lets the user set a PIN, a child lock and a minimum and maximum temperature for the current
 * thermostat. The PIN and child-lock switches write to the thermostat at once, but turning the PIN
 * on is routed to ChangePinFragment through the hosting SettingsActivity. On resume the PIN switch
 * is synced from the thermostat with its listener detached. The temperature limits are kept in
 * fields, kept consistent with each other by updateMinMaxRanges whenever either selector changes,
 * and written to the thermostat only in onPause, followed by a refresh of all temperatures.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.util.TintHelper;
import com.obronex.eco2.view.adapter.TemperatureAdapter;
import com.obronex.shared.view.ScrollSelectorView;

/**
 * The "Restrictions" menu in the settings.
 */
public class RestrictionsFragment extends Fragment
{
	private static final String TAG = "RestrictionsFragment";

	/**
	 * Outer bounds for both selectors: the minimum can go no lower than 5 and the maximum no
	 * higher than 28.
	 */
	private static final int HARD_MIN_TEMPERATURE = 5;
	private static final int HARD_MAX_TEMPERATURE = 28;


	/**
	 * showSubscreen is called on the activity, which is taken again when the view is created, so
	 * a fragment the system recreates has it too.
	 */
	public static RestrictionsFragment newInstance( SettingsActivity activity )
	{
		RestrictionsFragment fragment = new RestrictionsFragment();
		fragment.activity = activity;
		return fragment;
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_settings_restrictions, container, false );
	}


    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
		activity = (SettingsActivity) getActivity();

        // Change pin
		final View changePin = view.findViewById( R.id.restrict_change_pin );
        changePin.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
				ChangePinFragment fragment = ChangePinFragment.newInstance();
				activity.showSubscreen( fragment, R.string.settings_restrictions_change_pin );
            }
        } );

        // Use PIN
		final Thermostat thermostat = Eco2Model.getThermostat();

		usePinSwitch = view.findViewById( R.id.restrict_use_pin_switch );
		boolean isPinSet = thermostat.isPinSet();
		usePinSwitch.setChecked( isPinSet );
		// Change PIN is only usable while a PIN is set.
		TintHelper.setViewEnabled( changePin, isPinSet );
		pinSwitchCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				TintHelper.setViewEnabled( changePin, isChecked );
				if( !isChecked )
				{
					// Switching off clears the PIN on the thermostat at once, with no confirmation
					// step.
					thermostat.setPinSet( isChecked );
				}
				else
				{
					// Do it through the ChangePinFragment
					buttonView.setOnCheckedChangeListener( null );
					buttonView.setChecked( false );

					ChangePinFragment fragment = ChangePinFragment.newInstance();
					activity.showSubscreen( fragment, R.string.settings_restrictions_change_pin );
				}
			}
		};
		usePinSwitch.setOnCheckedChangeListener( pinSwitchCheckedChangeListener );

        // Child lock
        SwitchCompat childLockSwitch = view.findViewById( R.id.restrict_child_lock_switch );
        // The listener is attached before the initial setChecked below, so for a locked thermostat
        // that call fires it once and writes setChildLock(true), the value the thermostat already
        // holds.
        childLockSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged( CompoundButton view, boolean isChecked )
            {
                thermostat.setChildLock( isChecked );
            }
        });
        childLockSwitch.setChecked( thermostat.isChildLock() );

		// Initialize selectors. Most stuff is handled by TemperatureAdapter
		minAdapter = new TemperatureAdapter();
		maxAdapter = new TemperatureAdapter();

		minSelector = view.findViewById( R.id.restrict_min_value );
		maxSelector = view.findViewById( R.id.restrict_max_value );

		// Working copies of the limits; the thermostat itself is only updated in onPause.
		minTemperature = thermostat.getMin();
		maxTemperature = thermostat.getMax();

		minSelector.setAdapter( minAdapter );
		maxSelector.setAdapter( maxAdapter );

		// Sets both ranges and selections from the loaded values before any selection listener is
		// attached.
		updateMinMaxRanges();

		minSelector.setOnSelectionListener( new ScrollSelectorView.OnSelectionListener()
		{
			@Override
			public void itemSelected( int newPosition )
			{
				// Adapter items are Doubles and are narrowed to float to fit the field. With min
				// 10 and max 22, choosing a min of 15 moves the max selector's range from 10..28
				// to 15..28.
				minTemperature = ( (Double) minAdapter.getItem( newPosition ) ).floatValue();
				updateMinMaxRanges();
			}
		}, 500 );

		maxSelector.setOnSelectionListener( new ScrollSelectorView.OnSelectionListener()
		{
			@Override
			public void itemSelected( int newPosition )
			{
				maxTemperature = ( (Double) maxAdapter.getItem( newPosition ) ).floatValue();
				updateMinMaxRanges();
			}
		}, 500 );
    }


	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		// onViewStateRestored follows this call, so with the listener detached a restored switch
		// state cannot clear the PIN or open ChangePinFragment; onResume attaches it again.
		usePinSwitch.setOnCheckedChangeListener( null );
	}


	@Override
	public void onResume()
	{
		super.onResume();

		usePinSwitch.setOnCheckedChangeListener( null );
		// After returning from ChangePinFragment, a PIN set there shows as checked without the
		// listener firing.
		usePinSwitch.setChecked( Eco2Model.getThermostat().isPinSet() );
		usePinSwitch.setOnCheckedChangeListener( pinSwitchCheckedChangeListener );
	}


	@Override
	public void onPause()
	{
		EcoLog.v( TAG, "onPause() called" );
		super.onPause();

		Thermostat thermostat = Eco2Model.getThermostat();
		// Limits are written on every pause, including when ChangePinFragment replaces this
		// screen, and updateAllTemperatures then refreshes the model's temperatures.
		thermostat.setMin( minTemperature );
		thermostat.setMax( maxTemperature );
		Eco2Model.updateAllTemperatures();
	}

	//-------------------------------------------------------------------------

	private SettingsActivity activity;

	private TemperatureAdapter minAdapter;
	private TemperatureAdapter maxAdapter;

	private ScrollSelectorView minSelector;
	private ScrollSelectorView maxSelector;

	private float minTemperature;
	private float maxTemperature;

	private SwitchCompat usePinSwitch;
	private CompoundButton.OnCheckedChangeListener pinSwitchCheckedChangeListener;

	//-------------------------------------------------------------------------

	/** Updates the selectors' ranges from the current min and max temperatures,
	 *  bounded by HARD_MIN_TEMPERATURE and HARD_MAX_TEMPERATURE.
	 */
	private void updateMinMaxRanges()
	{
		// The min may never be higher than the max or HARD_MAX_TEMPERATURE.
		double minHigh = Math.min( maxTemperature, HARD_MAX_TEMPERATURE );

		EcoLog.v( TAG, "updateMinMaxRanges: minTemperature = " + minTemperature + ", maxTemperature = " + maxTemperature + ". minHigh = " + minHigh );
		// The min range ends at the current max and the max range starts at the current min, so
		// neither selector can pass the other; for example, min 10 and max 22 give a min range of
		// 5..22 and a max range of 10..28.
		minAdapter.update( HARD_MIN_TEMPERATURE, minHigh );
		maxAdapter.update( minTemperature, HARD_MAX_TEMPERATURE );

		// Select the correct value in both selectors.
		setSelectedValue( minSelector, minTemperature, minAdapter );
		setSelectedValue( maxSelector, maxTemperature, maxAdapter );
	}


	private void setSelectedValue( ScrollSelectorView selector, double selectedValue, TemperatureAdapter adapter )
	{
		// The adapter maps the value to its index in the range it was just given.
		selector.setSelection( adapter.currentValueToIndex( selectedValue ) );
	}
}
