/*
 * Shows one switch for the thermostat's mounting state and changes that state only after the user
 * confirms in a MountingModeDialog. The thermostat is read once from Eco2Model when the view is
 * created; if there is none, the screen logs an error and backs out. Confirming flips the mounted
 * flag, disconnects on purpose and returns to the main screen. Cancelling resets the switch from
 * the model, because the tap has already toggled it.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.main.MainActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.Thermostat;
import com.obronex.eco2.util.EcoLog;
import com.obronex.eco2.view.overlays.AbstractOverlayDialog;
import com.obronex.eco2.view.overlays.MountingModeDialog;

/** Screen for Mounting Mode in the Settings. */
public class MountingModeFragment extends Fragment
{
	private static final String TAG = "MountingModeFragment";


	public static MountingModeFragment newInstance()
	{
		return new MountingModeFragment();
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_settings_mounting_mode, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		final Thermostat thermostat = Eco2Model.getThermostat();
		if( thermostat == null )
		{
			EcoLog.e( TAG, "onViewCreated: thermostat == null!" );
			getActivity().onBackPressed();
			return;
		}

		final SwitchCompat installSwitch = (SwitchCompat) view.findViewById( R.id.install_switch );
		// Checked only when connected and mounted, so a disconnected thermostat shows as not
		// mounted.
		installSwitch.setChecked( Eco2Model.isConnected() && Eco2Model.getThermostat().isMounted() );
		installSwitch.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// The dialog is given the thermostat's mounted state before the change, not the
				// state the toggled switch now shows.
				MountingModeDialog dialog = MountingModeDialog.newInstance( thermostat.isMounted() );
				dialog.setDismissListener( new MountingModeDialog.DismissListener()
				{
					@Override
					public void onDismiss( boolean changeMode )
					{
						if( changeMode )
						{
							// The flag is flipped on the thermostat captured when the view was
							// created, and only after the user confirmed.
							thermostat.setMounted( !thermostat.isMounted() );

							// Disconnect
							Eco2Model.expectedDisconnect();

							// Return to main screen
							Intent intent = MainActivity.getReturnToMainIntent( getActivity() );
							getActivity().startActivity( intent );
						}
						else
						{
							// Reset the switch
							installSwitch.setChecked( Eco2Model.isConnected() && Eco2Model.getThermostat().isMounted() );
						}
					}
				} );
				AbstractOverlayDialog.show( getActivity(), dialog );
			}
		} );
	}
}
