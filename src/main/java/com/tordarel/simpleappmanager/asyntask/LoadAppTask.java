/*
 * Loads the installed-app list off the main thread while a loading view takes the list view's
 * place, then shows the list again. doInBackground builds the adapter, stores it on the fragment
 * and sets the fragment as its listener. onPostExecute attaches that adapter and asks the fragment
 * to set up its header filter.
 */
package com.tordarel.simpleappmanager.asyntask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.tordarel.simpleappmanager.adapters.ApplicationAdapter;
import com.tordarel.simpleappmanager.fragments.MainFragment;
import com.tordarel.simpleappmanager.helpers.AppManager;

public class LoadAppTask extends AsyncTask<Void, Void, Void> {
    private ListView listView;
    private View loadingView;
    private MainFragment fragment;
    private ApplicationAdapter adapter;

    public LoadAppTask(MainFragment fragment, View loadingView, ListView listView, ApplicationAdapter adapter) {
        this.loadingView = loadingView;
        this.listView = listView;
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This replaces the adapter passed to the constructor, and the list is given
        // fragment.adapter.
        adapter = new ApplicationAdapter(fragment.getContext(), AppManager.getAppList(fragment.getContext()));
        fragment.adapter = adapter;
        fragment.adapter.setListener(fragment);
        return null;
    }

    @Override
    protected void onPreExecute() {
        loadingView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(Void unused) {
        loadingView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(fragment.adapter);
        fragment.initDropdownFilterOnHeader();
    }
}
