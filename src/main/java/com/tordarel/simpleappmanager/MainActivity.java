/*
 * onCreate wires the screen once. It sets the toolbar as the action bar and hides its title. It
 * keeps the toolbar, spinner and floating button in fields, and binds a two-page ViewPager to the
 * tab strip. Pages reach those views only through the getters, which return null until onCreate
 * has run. The system's permission callback is the only other entry point, and it just relays the
 * answer.
 */
package com.tordarel.simpleappmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import com.tordarel.simpleappmanager.fragments.BackupFragment;
import com.tordarel.simpleappmanager.fragments.MainFragment;

/**
 * Hosts the installed-apps screen and the backups screen as tabs. The toolbar with its filter
 * spinner and the uninstall button belong to the activity; MainFragment drives them.
 */
public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Spinner spinner;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar on the next line returns the action bar set up here, so this call
        // has to come first.
        setSupportActionBar(toolbar);
        // The spinner stands in the title's place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        spinner = (Spinner) findViewById(R.id.spinner);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // FragmentPagerAdapter asks getItem only for a page it has not created yet, so making a
        // new fragment on each call does not stack duplicates.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // With getCount at 2, any position other than 0 is 1, the backups page.
                return position == 0 ? new MainFragment() : new BackupFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same order as getItem, so tab 0 reads the apps string and tab
                // 1 the backups string.
                return getString(position == 0 ? R.string.tab_apps : R.string.tab_backups);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * MainFragment asks for storage access through this activity and waits for the answer as an
     * ACTION_PERMISSION broadcast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes go only to the superclass. For this one the grant array is passed on
        // as it came, for example a single PERMISSION_DENIED entry for a refused request.
        if (requestCode == MainFragment.STORAGE_PERMISSION_CODE) {
            Intent intent = new Intent(MainFragment.ACTION_PERMISSION);
            intent.putExtra(MainFragment.EXTRA_GRANT_RESULT, grantResults);
            sendBroadcast(intent);
        }
    }

    public Spinner getSpiner() {
        return spinner;
    }

    public Toolbar getToolBar() {
        return toolbar;
    }

    public FloatingActionButton getFloatingButton() {
        return fab;
    }
}
