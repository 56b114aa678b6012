/*
 * Builds the root settings menu and routes each entry's tap through one listener. That listener
 * picks a subscreen fragment and title and hands both to SettingsActivity.showSubscreen, which
 * swaps the fragment in and records it on the back stack. Restrictions and advanced settings are
 * greyed out unless a thermostat is connected and not paused. The privacy policy entry is the
 * exception: it opens a web page in the browser and returns before showSubscreen is called.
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
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.model.thermostat.properties.Mode;
import com.obronex.eco2.util.TintHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The root screen of the settings */
public class SettingsFragment extends Fragment
{
	public static SettingsFragment newInstance( SettingsActivity activity )
	{
		// The activity is kept in a field, taken again when the view is created, and passed on to
		// subscreens, which call showSubscreen on it.
		SettingsFragment f = new SettingsFragment();
		f.activity = activity;
		return f;
	}


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.fragment_settings, container, false );
	}


	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		activity = (SettingsActivity) getActivity();

		boolean isConnected = Eco2Model.isConnected();
		// Read once here; the enabled state of the buttons is not refreshed if the connection or
		// mode changes while the menu is shown.
		boolean isPaused = Eco2Model.getThermostatMode() == Mode.PAUSE;

		view.findViewById( R.id.settings_thermostats ).setOnClickListener( subscreenClickListener );

		View restrictionsButton = view.findViewById( R.id.settings_restrictions );
		restrictionsButton.setOnClickListener( subscreenClickListener );
		TintHelper.setViewEnabled( restrictionsButton, isConnected && !isPaused );

		View advSetButton = view.findViewById( R.id.settings_advanced );
		advSetButton.setOnClickListener( subscreenClickListener );
		TintHelper.setViewEnabled( advSetButton, isConnected && !isPaused );

		view.findViewById( R.id.settings_system_information ).setOnClickListener( subscreenClickListener );
		view.findViewById( R.id.settings_eula ).setOnClickListener( subscreenClickListener );
		view.findViewById( R.id.settings_privacy_policy ).setOnClickListener( subscreenClickListener );
		view.findViewById( R.id.settings_help ).setOnClickListener( subscreenClickListener );
	}

	//-------------------------------------------------------------------------

	private SettingsActivity activity;

	private final View.OnClickListener subscreenClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View view )
		{
			Fragment fragment = null;
			int titleId = 0;

			// Only ids wired in onViewCreated reach this listener; the thermostats, restrictions
			// and advanced screens receive the activity, and the others are created without it.
			switch( view.getId() )
			{
				case R.id.settings_thermostats:
					fragment = ThermostatsFragment.newInstance( activity );
					titleId = R.string.menu_thermostats;
					break;

				case R.id.settings_restrictions:
					fragment = RestrictionsFragment.newInstance( activity );
					titleId = R.string.settings_menu_restrictions;
					break;

				case R.id.settings_advanced:
					fragment = AdvancedSettingsFragment.newInstance( activity );
					titleId = R.string.settings_menu_advanced;
					break;

				case R.id.settings_system_information:
					fragment = SystemInformationFragment.newInstance();
					titleId = R.string.settings_menu_system_information;
					break;

				case R.id.settings_eula: {
					fragment = EulaFragment.newInstance();
					titleId = R.string.settings_menu_eula;
					break;

				}
				case R.id.settings_privacy_policy:
				{
					// Languages the privacy policy is available in
					final String defaultLanguage = "en";
					List<String> supportedLanguages = Arrays.asList( "cs", "da", "nl", "en", "fr", "de", "it", "nb", "pl", "ru", "sv", "tr", "uk" );

					// getLanguage gives the lowercase language code, so a German locale yields
					// "de", which is in the list and is passed on; a language not listed, such as
					// "es", falls back to "en".
					String language = Locale.getDefault().getLanguage();
					if( !supportedLanguages.contains( language ) )
					{
						language = defaultLanguage;
					}

					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://terms.vendor.example/TermsAndConditions?culture=" + language + "&appId=YOUR_APP_ID" ) );
					startActivity( intent );
				}
				// Returns so that showSubscreen below is not reached with a null fragment and a
				// zero title.
				return;

				case R.id.settings_help:
					fragment = HelpFragment.newInstance();
					titleId = R.string.settings_menu_help;
					break;
			}

			// Every id except the privacy policy sets both a fragment and a title before this
			// call.
			activity.showSubscreen( fragment, titleId );
		}
	};
}
