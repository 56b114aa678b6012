/*
 * Keeps a main menu list in step with thermostat state. The constructor registers this object with
 * Eco2Model as a thermostat update listener and runs a first refresh. On each update,
 * thermostatUpdated uses the connection state to decide whether alert numbers are wanted.
 * refreshMenu then asks for the alert count, notifies the adapter and updates the active house
 * title. Callers supply an item click listener and a house-changed Runnable, and houseSelected
 * runs that Runnable.
 */
package com.obronex.eco2.activities.main;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obronex.eco2.R;
import com.obronex.eco2.application.Eco2Model;

import java.util.ArrayList;
import java.util.List;

public class MainMenuController implements Eco2Model.ThermostatUpdateListener
{
    /**
     * Shared static instances: their mutable alertBubbleNumber and enabled fields are seen by
     * every controller and adapter that holds them.
     */
    public static final MainMenuItem MENU_ITEM_STATUS           = new MainMenuItem(R.drawable.ic_menu_status, R.string.mainmenu_status);
    public static final MainMenuItem MENU_ITEM_SCHEDULE         = new MainMenuItem(R.drawable.ic_menu_schedule, R.string.mainmenu_schedule);
    public static final MainMenuItem MENU_ITEM_SETTINGS         = new MainMenuItem(R.drawable.ic_menu_settings, R.string.mainmenu_settings);
    public static final MainMenuItem MENU_ITEM_ON_OFF_DEVICES   = new MainMenuItem(R.drawable.ic_menu_devices, R.string.mainmenu_on_off_devices);
    public static final MainMenuItem MENU_ITEM_NEWS             = new MainMenuItem(R.drawable.ic_menu_news, R.string.mainmenu_news);
    public static final MainMenuItem MENU_ITEM_HELP             = new MainMenuItem(R.drawable.ic_menu_news, R.string.mainmenu_help);

    private AdapterView.OnItemClickListener itemClickListener;
    private Runnable                        onHouseChangedListener;

    private final LinearLayout houseMenuContainer;
    private final int shortAnimationDuration;
    private final ListView listView;
    private final MenuContentAdapter menuContentAdapter;

    /**
     * Icon and text resources are fixed at construction; the alert count starts at 0 and the item
     * starts enabled.
     */
    public static class MainMenuItem
    {
        public final int iconRes;
        public final int textRes;
        public int alertBubbleNumber = 0;
        public boolean enabled = true;


        public MainMenuItem(int iconRes, int textRes)
        {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }
    }


    /**
     * A non-static inner class, so getView can call the outer getViewForMainMenuItem.
     */
    private class MenuContentAdapter extends BaseAdapter
    {
        private final List<MainMenuItem> menuItems;


        public MenuContentAdapter(List<MainMenuItem> menuItems)
        {
            this.menuItems = menuItems;
        }


        @Override
        public int getCount()
        {
            return menuItems.size();
        }


        @Override
        public MainMenuItem getItem(int i)
        {
            return menuItems.get(i);
        }


        /**
         * Every item reports id 0, which matches hasStableIds returning false.
         */
        @Override
        public long getItemId(int i)
        {
            return 0;
        }


        @Override
        public boolean hasStableIds()
        {
            return false;
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            return getViewForMainMenuItem(getItem(i), view, viewGroup);
        }
    }


    public MainMenuController(LinearLayout houseMenuContainer)
    {
        this.houseMenuContainer = houseMenuContainer;
        // Short animation duration from the platform's config_shortAnimTime, read through the
        // container's resources.
        this.shortAnimationDuration = houseMenuContainer.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The ListView uses the container's context; the adapter list comes from getAllMenuItems.
        listView = new ListView(houseMenuContainer.getContext(), null);
        menuContentAdapter = new MenuContentAdapter(getAllMenuItems());

        // Registered before the first refresh; refreshMenu(false) then fills the menu without
        // alert numbers.
        Eco2Model.addThermostatUpdateListener(this);
        refreshMenu(false);
    }


    private String TAG = "MainMenuController";

    private boolean showingHouses = false;


    private void houseSelected(int index)
    {
        updateActiveHouseTitle();

        // The house-changed Runnable is optional; if none is set, only the title is updated.
        if (onHouseChangedListener != null)
        {
            onHouseChangedListener.run();
        }
    }


    @Override
    public void thermostatUpdated()
    {
        // Alert numbers are requested only while Eco2Model reports a connection; otherwise the
        // menu refreshes without them.
        if (!Eco2Model.isConnected())
        {
            refreshMenu(false);
        }
        else
        {
            refreshMenu(true);
        }
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        this.itemClickListener = listener;
    }


    public void setOnHouseChangedListener(Runnable listener)
    {
        this.onHouseChangedListener = listener;
    }


    public void refreshMenu(boolean showAlertNumbers)
    {
        Eco2Model.getAlertCount();
        // notifyDataSetChanged makes the ListView ask the adapter again for its count and item
        // views.
        menuContentAdapter.notifyDataSetChanged();
        updateActiveHouseTitle();
    }


    private List<MainMenuItem> getAllMenuItems()
    {
        return new ArrayList<MainMenuItem>();
    }


    private View getViewForMainMenuItem(MainMenuItem menuItem, View convertView, ViewGroup parent)
    {
        return convertView;
    }


    private void updateHouseList()
    {

    }


    private void updateActiveHouseTitle()
    {

    }
}
