package com.tordarel.simpleappmanager.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordarel.simpleappmanager.R;
import com.tordarel.simpleappmanager.entities.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/*
    ApplicationAdapter.java
    Used by a ListView to display app info
*/
public class ApplicationAdapter extends ArrayAdapter<App> implements CompoundButton.OnCheckedChangeListener {
    /**
     * data is the list the view currently shows. It starts as the same object as allApps and is
     * later switched to userApp or systemApp, or to a new list of search results. Sorting changes
     * whichever list it points at.
     */
    private Context context;
    private List<App> data;
    /**
     * searchList is a copy of the active list, used as the source when filter() rebuilds data.
     * Every method that switches data to another category refills it.
     */
    private List<App> searchList;
    private List<App> allApps;
    private List<App> userApp;
    private List<App> systemApp;
    private AppSelectionChangedListener appChangedListener;

    /**
     * Last checked total sent to the listener. It lets onCheckedChanged skip callbacks when the
     * total has not changed.
     */
    private int numOfCheckedItems = 0;

    /**
     * Each flag holds the direction of the next sort: false means ascending next, and the flag
     * flips after every call.
     */
    private boolean azSort = false;
    private boolean smallestSort = false;
    private boolean oldestSort = false;

    public interface AppSelectionChangedListener{
        void onAppSelectionChanged(int selectedCount);
    }

    // Cached values
    static class AppHolder {
        ImageView image;
        TextView title;
        TextView installedDate;
        TextView size;
        CheckBox chbRemove;
    }

    /**
     * Positions in the getters index into data, so they follow the current filter and sort order,
     * not allApps.
     */
    public String getName(int position)
    {
        return data.get(position).getAppName();
    }

    public File getFile(int position)
    {
        return new File(data.get(position).getPublicSourceDir());
    }

    public int getUserAppCount(){
        return userApp.size();
    }

    public int getSystemAppCount(){
        return systemApp.size();
    }

    public int getAllAppCount(){
        return allApps.size();
    }

    public void setListener(AppSelectionChangedListener listener){
        this.appChangedListener = listener;
    }

    /**
    *   Constructor
    * @param context application context
    * @param objects holds all installed apps in the system
     */
    public ApplicationAdapter (Context context, List<App> objects)
    {
        super(context, 0, objects);

        this.context = context;
        this.data = objects;

        // Create a new list from original data
        // A list of filtered items
        searchList = new ArrayList<>();
        searchList.addAll(data);

        allApps = data; // reference

        // App filters
        userApp = new ArrayList<>();
        systemApp = new ArrayList<>();

        // An app counts as a user app only if neither flag is set, so updated system apps go to
        // systemApp.
        int flags = ApplicationInfo.FLAG_SYSTEM |
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        for (App app : data)
        {
            if((app.getFlag() & flags) == 0)
            {
                userApp.add(app);
            }
            else
            {
                systemApp.add(app);
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public App getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is sorted, filtered or
        // switched.
        return position;
    }

    public String getPackage(int position)
    {
        return data.get(position).getPackageName();
    }

    public void deleteApp(App app)
    {
        // data may be the same object as allApps, userApp or systemApp. Removing from the same
        // list twice leaves it unchanged. searchList loses it too, so a later search cannot
        // bring it back.
        data.remove(app);
        searchList.remove(app);
        allApps.remove(app);
        userApp.remove(app);
        systemApp.remove(app);
        notifyDataSetChanged();
    }

    /**
     *
     * @param position position of the item on List
     * @param convertView convert view
     * @param parent parent view
     * @return a view object of individual element
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppHolder holder = null;
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.layout_app_main_activity, parent, false);

            holder = new AppHolder();
            holder.image = (ImageView) row.findViewById(R.id.imageView);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.installedDate = (TextView) row.findViewById(R.id.installDate);
            holder.size = (TextView) row.findViewById(R.id.tvSize);
            holder.chbRemove = (CheckBox) row.findViewById(R.id.chbRemove);
            holder.chbRemove.setOnCheckedChangeListener(this);
            row.setTag(holder);
        }
        else{
            holder = (AppHolder) row.getTag();
        }

        // The tag must be set before setChecked below. On a recycled row, setChecked fires
        // onCheckedChanged, which reads this tag. With the new position already set, the callback
        // writes the item's own state back to it instead of touching the row's previous item.
        holder.chbRemove.setTag(position);
        App app = data.get(position);

        holder.title.setText(app.getAppName());
        holder.image.setImageDrawable(app.getDrawable());
        holder.installedDate.setText(app.getInstalledDate());
        holder.chbRemove.setChecked(app.isChecked());
        holder.size.setText(app.getSize());

        return row;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is a position in data, which may be a filtered list.
        int position = (int) buttonView.getTag();
        data.get(position).setChecked(isChecked);

        // Counts across allApps, so checked items hidden by the current filter still count toward
        // the total.
        int count = 0;
        for(int i = 0; i < allApps.size(); i++){
           if(allApps.get(i).isChecked()){
               count++;
           }
        }

        if(numOfCheckedItems != count){
            numOfCheckedItems = count;
            if(appChangedListener != null){
                appChangedListener.onAppSelectionChanged(count);
            }
        }
    }

    /**
     * toggleSelection
     * Toggle checkbox value at position
     */
    public void toggleSelection(int position) {
        boolean status = data.get(position).isChecked();
        data.get(position).setChecked(!status);
        this.notifyDataSetChanged();
    }

    /**
     * clearAll
     * Clear all checkboxes
     */
    public void clearAll(){
        // Only items in the current list are cleared. Items outside the active filter keep their
        // checked state and still appear in getCheckedCount.
        for(App item : data) {
            item.setChecked(false);
        }

        this.notifyDataSetChanged();
    }

    public void filterByUserApps()
    {
        // data now refers to userApp itself, so later sorts reorder userApp.
        data = userApp;
        searchList.clear();
        searchList.addAll(data);
        this.notifyDataSetChanged();
    }

    public void filterBySystemApps()
    {
        data = systemApp;
        searchList.clear();
        searchList.addAll(data);
        this.notifyDataSetChanged();
    }

    public void filterByAllApps(){
        data = allApps;
        searchList.clear();
        searchList.addAll(data);
        this.notifyDataSetChanged();
    }

    public int getCheckedCount(){
        int count = 0;
        for(App app : allApps)
        {
            if(app.isChecked())
                count++;
        }

        return count;
    }

    public List<App> getCheckedApps(){
        List<App> checkedApps = new ArrayList<>();
        for(App app : allApps)
        {
            if(app.isChecked())
                checkedApps.add(app);
        }

        return checkedApps;
    }

    public File getApkFile(int position)
    {
        return new File(data.get(position).getPublicSourceDir());
    }

    public void filter(String charText) {
        // Both the query and the names are lowercased with the default locale, so matching ignores
        // case. An empty query restores the whole snapshot. The results go to a new list, so the
        // shared allApps, userApp and systemApp lists keep every app.
        charText = charText.toLowerCase(Locale.getDefault());
        data = new ArrayList<>();
        if (charText.length() == 0) {
            data.addAll(searchList);
        } else
        {
            for (App item : searchList)
            {
                if (item.getAppName().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    data.add(item);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * sortByName
     * Binary switch to enable ascending and descending order
     */
    public void sortByName() {
        if(!azSort){
            // The first call sorts A to Z, the next Z to A, and so on.
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return app1.getAppName().toLowerCase().compareTo(app2.getAppName().toLowerCase());
                }
            });
        }
        else{
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return app2.getAppName().toLowerCase().compareTo(app1.getAppName().toLowerCase());
                }
            });
        }

        azSort = !azSort;
        notifyDataSetChanged();
    }

    /**
     * sortBySize
     * Binary switch to enable ascending and descending order
     */
    public void sortBySize() {
        if(!smallestSort){
            // The first call sorts smallest first, the next largest first.
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return (int) app1.sizeInKB - (int) app2.sizeInKB;
                }
            });
        }
        else{
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return (int) app2.sizeInKB - (int) app1.sizeInKB;
                }
            });
        }

        smallestSort = !smallestSort;
        notifyDataSetChanged();
    }

    /**
     * sortByInstalledDate
     * Binary switch to enable ascending and descending order
     */
    public void sortByInstalledDate()
    {
        if(!oldestSort){
            // The first call sorts oldest install first, the next newest first.
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return Long.compare(app1.firstInstalled, app2.firstInstalled);
                }
            });
        }
        else{
            Collections.sort(data, new Comparator<App>() {
                @Override
                public int compare(App app1, App app2) {
                    return Long.compare(app2.firstInstalled, app1.firstInstalled);
                }
            });
        }

        oldestSort = !oldestSort;
        notifyDataSetChanged();
    }

}
