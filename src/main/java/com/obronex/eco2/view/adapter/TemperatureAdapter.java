/*
 * Backs a spinner of temperatures in half-degree steps between a minimum and maximum, with an
 * empty entry at each end. update builds the list, currentValueToIndex maps a temperature to a
 * position, and getView draws each entry, reusing views through a tag-held holder and applying an
 * optional text colour.
 */
package com.obronex.eco2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obronex.eco2.R;
import com.obronex.eco2.base.Eco2Application;
import com.obronex.shared.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class TemperatureAdapter extends BaseAdapter {

	/**
	 * Empty until update is called, so getCount is zero before then.
	 */
	List<Double> list = new ArrayList<>();
	/**
	 * -1 means no colour was set; getView then leaves the layout's own colour.
	 */
	private int textColorResid = -1;
	private final LayoutInflater inflater;

	public TemperatureAdapter() {
		inflater = (LayoutInflater) Eco2Application.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * For min 20.0 and max 22.0 the list becomes [null, 20.0, 20.5, 21.0, 21.5, 22.0, null], size
	 * 7. If min is above max, only the two nulls remain.
	 */
	public void update(final double minTemperature, final double maxTemperature) {
		final List<Double> newList = new ArrayList<>();
		newList.add(null);
		for (double i = minTemperature; i <= maxTemperature; i += 0.5) {
			newList.add(i);
		}
		newList.add(null);
		list = newList;
		notifyDataSetChanged();
	}

	/**
	 * Scans only the inner entries and returns one less than the first position whose value is at
	 * least the temperature. With the list above, 21.0 first matches at index 3 and returns 2;
	 * anything at or below 20.0 returns 0.
	 */
	public int currentValueToIndex(final double temperature) {
		for (int i = 1, last = getCount() - 1; i < last; i++) {
			final Double object = list.get(i);
			if (object != null && object >= temperature) {
				return i - 1;
			}
		}
		// No inner value reaches the temperature, so the last position is returned: 6 in the
		// example, or -1 if update has never run and the list is empty.
		return getCount() - 1;
	}

    public void setTextColorResId(int textColorResid) {
        this.textColorResid = textColorResid;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(final int position) {
		if (position < list.size()) {
			return list.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// The holder is stored as the view's tag, so a recycled view skips the findViewById
		// lookup.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.temperature_spinner_item, parent, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.tv = (TextView) convertView.findViewById(android.R.id.text1);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Positions past the end of the list keep whatever text the recycled view held.
		if (position < this.list.size()) {
			final Double object = this.list.get(position);
			if (object == null) {
				holder.tv.setText("");
			} else {
				ViewUtil.setTemperatureText(holder.tv, object);
			}
		}

        // Applied on every bind once set, so recycled views all get the same colour.
        if (textColorResid != -1) {
            holder.tv.setTextColor(ResourcesCompat.getColor(Eco2Application.getAppContext().getResources(), textColorResid, null));
        }

		return convertView;
	}

	class ViewHolder {

		TextView tv;
	}
}
