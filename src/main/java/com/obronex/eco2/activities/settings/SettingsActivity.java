package com.obronex.eco2.activities.settings;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;
import com.obronex.eco2.base.Eco2Activity;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.eco2.model.thermostat.BLEThermostat;
import com.obronex.eco2.util.InsetHelper;
import com.obronex.eco2.view.overlays.OverlayDialog;

public class SettingsActivity extends Eco2Activity implements Eco2Model.ThermostatUpdateListener
{
	/**
	 * Set the {@value #EXTRA_INITIAL_SCREEN} in the intent used to launch the activity,
	 * to make the activity open with the specified screen active.
	 */

	public static final String EXTRA_INITIAL_SCREEN = "EXTRA_INITIAL_SCREEN";

	// Possible values for EXTRA_INITIAL_SCREEN
	public static final int SCREEN_MOUNTING_MODE = 1;

	//-------------------------------------------------------------------------


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// super.onBackPressed finishes the activity when the back stack is empty, and then there
		// is no title to restore.
		if( isFinishing() )
		{
			return;
		}

		// Update toolbar title
		Fragment fragment = getFragmentManager().findFragmentById( R.id.fragment_container );
		if( fragment != null )
		{
			// Every fragment is added with its title as its tag, so the tag restores the toolbar
			// title after a pop.
			toolbarTitle.setText( fragment.getTag() );
		}
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		InsetHelper.applyWindowInsets( getWindow(), R.color.background_color );

		Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		toolbarTitle = (TextView) toolbar.findViewById( R.id.toolbar_title );
		View backButton = toolbar.findViewById( R.id.toolbar_back );
		backButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				onBackPressed();
			}
		} );
		getSupportActionBar().setDisplayShowTitleEnabled( false );
		toolbar.setNavigationIcon( null );

		// A recreated activity gets its screens back from the framework; only the title is set.
		if( savedInstanceState == null )
		{
			showInitialFragment();
		}
		else
		{
			toolbarTitle.setText( getFragmentManager().findFragmentById( R.id.fragment_container ).getTag() );
		}
		enableDisconnectListener();
	}


	@Override
	protected void onDestroy()
	{
		disableDisconnectListener();
		super.onDestroy();
	}


	/**
	 * Registers a BroadcastReceiver for disconnect events.
	 */
	public void enableDisconnectListener()
	{
		// The action string must match the one the disconnect broadcast is sent with, or this
		// receiver never fires.
		LocalBroadcastManager.getInstance( Eco2Application.getAppContext() ).registerReceiver( disconnectReceiver, new IntentFilter( BLEThermostat.BROADCAST_DISCONNECT_INTENT ) );
	}


	/**
	 * Unregisters the BroadcastReceiver for disconnect events.
	 */
	public void disableDisconnectListener()
	{
		LocalBroadcastManager.getInstance( Eco2Application.getAppContext() ).unregisterReceiver( disconnectReceiver );
	}


	private void showInitialFragment()
	{
		Fragment fragment;
		String title;

		// If EXTRA_INITIAL_SCREEN is set, jump directly to the corresponding screen.
		switch( getIntent().getIntExtra( EXTRA_INITIAL_SCREEN, 0 ) )
		{
			case SCREEN_MOUNTING_MODE:
				fragment = MountingModeFragment.newInstance();
				title = getString( R.string.settings_advanced_thermostat_mounting_mode );
				break;

			case 0:
			default:
				fragment = SettingsFragment.newInstance( this );
				title = getString( R.string.settings );
				break;
		}

		toolbarTitle.setText( title );
		// The first screen is added without a back-stack entry, so back from it finishes the
		// activity.
		getFragmentManager().beginTransaction().add( R.id.fragment_container, fragment, title ).commit();
	}


	/** Replaces the current fragment and adds the transaction to the backstack. */
	void showSubscreen( Fragment fragment, int titleStringId )
	{
		String title = getString( titleStringId );
		toolbarTitle.setText( title );
		// When popping, the returning fragment has no enter animation (0) and the leaving one
		// slides out to the right.
		getFragmentManager()
			.beginTransaction()
			.setCustomAnimations(
				R.animator.slide_in_left, R.animator.slide_out_left,
				0, R.animator.slide_out_right )
			.replace( R.id.fragment_container, fragment, title )
			.addToBackStack( title )
			.commit();
	}


	@Override
	public void thermostatUpdated()
	{
		// Acts only when no thermostat is found while Eco2Model.shouldBeConnected() holds.
		if( !Eco2Model.isThermostatFound() && Eco2Model.shouldBeConnected() )
		{
			//dismiss an overlay that is probably shown due to unexpected disconnect and close this activity
			Fragment f = getFragmentManager().findFragmentByTag( "dialog" );
			// Dismissed before finishing so an overlay tagged "dialog" is not left on the closing
			// activity.
			if( f != null && f instanceof OverlayDialog )
			{
				( (OverlayDialog) f ).dismiss();
			}
			//close the activity
			finish();
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// Thermostat updates reach this activity only between onResume and onPause.
		Eco2Model.addThermostatUpdateListener( this );
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		Eco2Model.removeThermostatUpdateListener( this );
	}

	//-------------------------------------------------------------------------

	private TextView toolbarTitle;

	private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			//If connection was lost, immediately exit this settings activity
			if( Eco2Model.shouldBeConnected() )
			{
				finish();
			}
		}
	};
}
