/*
 * Fills the system information screen. The app's current locale is always shown. A device block
 * with the thermostat's manufacturer, model, address and hardware, firmware and software revisions
 * is shown only when Eco2Model reports a connected, authorized BLEThermostat. In every other case,
 * such as no connection or a virtual thermostat, the block is hidden. All values are read once
 * when the view is created and are not refreshed while the screen is open.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.BLEThermostat;

/** Screen showing system and device information in the Settings. */
public class SystemInformationFragment extends Fragment
{
	public static SystemInformationFragment newInstance()
	{
		return new SystemInformationFragment();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_settings_system_information, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// Fill locale text field
		Configuration config = getResources().getConfiguration();
		// Locale.toString joins language and country with an underscore, for example "en_US".
		String locale = config.locale.toString();
		TextView localeText = (TextView) view.findViewById( R.id.info_locale );
		localeText.setText( locale );

		// Check if there is a real thermostat
		if( Eco2Model.isConnectedAndAuthorized() && Eco2Model.getThermostat() instanceof BLEThermostat )
		{
			// The cast holds because of the instanceof check above.
			BLEThermostat btt = (BLEThermostat) Eco2Model.getThermostat();

			// Show Device information
			view.findViewById( R.id.info_device ).setVisibility( View.VISIBLE );

			// Set Manufacturer
			TextView infoManufactor = (TextView) view.findViewById( R.id.info_manufactor );
			infoManufactor.setText( btt.getManufacturer() );

			// Set Model
			TextView infoModel = (TextView) view.findViewById( R.id.info_model );
			infoModel.setText( btt.getModelNumber() );

			// Set Serial Number
			TextView infoSerial = (TextView) view.findViewById( R.id.info_serial );
			infoSerial.setText( btt.getMacAddress() );

			// Set Hardware version number
			TextView infoHW = (TextView) view.findViewById( R.id.info_hardware );
			infoHW.setText( btt.getHardwareRevision() );

			// Set Firmware version Number
			TextView infoFW = (TextView) view.findViewById( R.id.info_firmware );
			infoFW.setText( btt.getFirmwareRevision() );

			// Set Software version number
			TextView infoSW = (TextView) view.findViewById( R.id.info_software );
			infoSW.setText( btt.getSoftwareRevision() );
		}
		else
		{
			// Hide Device information
			view.findViewById( R.id.info_device ).setVisibility( View.GONE );
		}

	}
}
