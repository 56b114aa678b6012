/*
 * Shows the help screen of the settings and turns taps on its three entries into actions through
 * one listener wired up in onViewCreated: opening the help web page in a browser, starting the
 * intro screens again, or switching the demo thermostat on or off. The demo entry closes the
 * hosting activity first and then either ends a running virtual thermostat or connects a new one,
 * so the same entry both starts and stops the demo.
 */
package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.eco2.R;
import com.obronex.eco2.activities.intro.IntroActivity;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.VirtualThermostat;

/** Screen for the help menu in the Settings. */
public class HelpFragment extends Fragment
{
	public static HelpFragment newInstance()
	{
		return new HelpFragment();
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_settings_help, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		// All three entries share onOptionClicked, which tells them apart by view id.
		view.findViewById( R.id.help_topics ).setOnClickListener( onOptionClicked );
		view.findViewById( R.id.help_show_intro ).setOnClickListener( onOptionClicked );
		view.findViewById( R.id.help_demo ).setOnClickListener( onOptionClicked );
	}

	//-------------------------------------------------------------------------

	private final View.OnClickListener onOptionClicked = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			switch( view.getId() )
			{
				case R.id.help_topics:
					Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.settings_help_url ) ) );
					startActivity( browserIntent );
					break;

				case R.id.help_show_intro:
					startActivity( new Intent( getActivity(), IntroActivity.class ) );
					break;

				case R.id.help_demo:
					// The settings activity is closed in both demo branches, whether the demo is
					// being started or stopped.
					getActivity().finish();

					// A connected VirtualThermostat means the demo is running, so the tap ends it
					// with an expected disconnect; any other state, including no connection or a
					// connected real thermostat, connects a fresh VirtualThermostat.
					if( Eco2Model.isConnected() && Eco2Model.getThermostat() instanceof VirtualThermostat )
					{
						Eco2Model.expectedDisconnect();
					}
					else
					{
						Eco2Model.connect( new VirtualThermostat() );
					}
					break;

				default:
					// Do nothing
			}
		}
	};
}
