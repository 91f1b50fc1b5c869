/*
 * Supplies the items of the app-type spinner. The closed spinner uses the layout passed to
 * ArrayAdapter. Each drop-down row is inflated with the helper's inflater, so it follows the theme
 * the spinner sets through setDropDownViewTheme, and it gets an icon chosen by its position.
 */
package com.tordarel.simpleappmanager.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.simpleappmanager.R;

/*
    HeaderSpinerAdapter.java
    Inflates layout_spinner_selected_view.xml
    Loads spinner items in list mode contained in an array
*/
public class HeaderSpinerAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter{

    /**
     * These are the positions of the entries in the array passed to the constructor.
     * getDropDownView picks icons by these positions, so the array must list user, system and all
     * apps in this order.
     */
    public static final int INDEX_USER_APPS = 0;
    public static final int INDEX_SYSTEM_APPS = 1;
    public static final int INDEX_ALL_APPS = 2;
    private final ThemedSpinnerAdapter.Helper mDropDownHelper;

    public HeaderSpinerAdapter(Context context, String[] objects) {
        super(context, R.layout.layout_spinner_selected_view, objects);
        mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
            // This inflater uses the theme most recently passed to setDropDownViewTheme.
            view = inflater.inflate(R.layout.layout_app_type_spinner, parent, false);
        } else {
            view = convertView;
        }

        TextView textView = (TextView) view.findViewById(R.id.tvText);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        textView.setText(this.getItem(position));

        // Position 2, and any higher position, gets the all-apps icon.
        if(position == INDEX_USER_APPS)
            imgIcon.setImageResource(R.drawable.ic_account_circle_black_24dp);
        else if(position == INDEX_SYSTEM_APPS)
            imgIcon.setImageResource(R.drawable.ic_android_black_24dp);
        else
            imgIcon.setImageResource(R.drawable.ic_apps_black_24dp);

        return view;
    }

    @Override
    public Resources.Theme getDropDownViewTheme() {
        return mDropDownHelper.getDropDownViewTheme();
    }

    @Override
    public void setDropDownViewTheme(Resources.Theme theme) {
        // The theme is kept in the helper, so later getDropDownViewInflater calls inflate rows
        // with it.
        mDropDownHelper.setDropDownViewTheme(theme);
    }
}
