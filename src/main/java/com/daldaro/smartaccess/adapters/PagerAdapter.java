/*
 * Builds the pages and bottom tab views of the main pager, choosing between a five-tab tenant
 * layout and a two-tab visitor layout. The page count is fixed when the adapter is made, while
 * each page and tab view checks the role again on every call, so the role must stay the same for
 * the adapter's life. Tenant pages are set up from the shared app config: the home page gets the
 * doors and project name, and the my-keys page gets a call-host flag read from the config's
 * features.
 */
package com.daldaro.smartaccess.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldaro.smartaccess.AppConfigHolder;
import com.daldaro.smartaccess.R;
import com.daldaro.smartaccess.SmartAccessApplication;
import com.daldaro.smartaccess.fragments.DigitalDirectoryFragment;
import com.daldaro.smartaccess.fragments.WelcomeFragment;
import com.daldaro.smartaccess.fragments.guest_keys.GuestKeysFragment;
import com.daldaro.smartaccess.fragments.more.MoreFragment;
import com.daldaro.smartaccess.fragments.my_keys.MyKeysFragment;
import com.daldaro.smartaccess.helper.Utils;

import model.app_config.AppConfig;
import model.app_config.Feature;
import model.app_config.Tab;

/**
 * Concrete implementation of our FragmentStatePagerAdapter
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Tab counts that must match the lengths of the tenant and visitor title and icon arrays
     * below.
     */
    private static final int tenantTabs = 5;
    private static final int visitorTabs = 2;
    private boolean isDigDirectoryEnabled = false;
    private String[] entranceDoor = null;
    private int number;

    /**
     * Only the current page is resumed; the other loaded pages stay started.
     */
    public PagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        number = Utils.isTenant() ? tenantTabs : visitorTabs;
    }

    /**
     * Method to get the number of pages in the ViewPager
     *
     * @return - int
     */
    @Override
    public int getCount() {
        return number;
    }

    /**
     * Titles and icons are parallel arrays: index 2 of each is "My keys" with the key icon for
     * tenants, index 0 for visitors.
     */
    private String[] tabTitles = new String[]{"Home", "Guest keys", "My keys", "Directory", "More"};
    private String[] tabTitlesVisitor = new String[]{"My keys", "More"};
    private int[] imageResId = {
            R.drawable.icons_8_home_96_6,
            R.drawable.icons_8_lease_96_3,
            R.drawable.icons_8_key_96_7,
            R.drawable.icons_8_spiral_bound_booklet_96_8,
            R.drawable.icons_8_menu_96_4
    };
    private int[] imageResIdVisitors = {
            R.drawable.icons_8_key_96_7,
            R.drawable.icons_8_menu_96_4
    };

    /**
     * Method to retrieve a fragment using the index of the fragment in the ViewPager
     *
     * @param i - int
     * @return Fragment
     */
    @Override
    public Fragment getItem(int i) {
        if (Utils.isTenant()) {
            // Read for each new page, so a page made later picks up the config held at that
            // moment.
            AppConfig appConfig = AppConfigHolder.getInstance().getAppConfig();
            switch (i) {
                case 0:
                    WelcomeFragment welcomeFragment = new WelcomeFragment();
                    welcomeFragment.setListOfMyDoors(appConfig.getDoors());
                    welcomeFragment.setBuildingName(appConfig.getProjectName());
                    return welcomeFragment;
                case 1:
                    return new GuestKeysFragment();
                case 2:
                    MyKeysFragment myKeysFragment = new MyKeysFragment();
                    boolean isCallingHost = false;
                    // Scans every tab for a feature named "access_codes"; the break leaves only
                    // the feature loop, so a later tab with that feature overrides an earlier one,
                    // and with none the flag stays false.
                    for (Tab tab : appConfig.getTabs()) {
                        for (Feature feature : tab.getFeatures()) {
                            if (feature.getName().equals("access_codes")) {
                                isCallingHost = feature.getParameters().getCallHost();
                                break;
                            }
                        }
                    }
                    myKeysFragment.setCallingHost(isCallingHost);
                    return myKeysFragment;
                case 3:
                    DigitalDirectoryFragment digitalDirectoryFragment = new DigitalDirectoryFragment();
                    return digitalDirectoryFragment;
                case 4:
                    MoreFragment fragment = new MoreFragment();
                    return fragment;
            }
        } else {
            // Visitor pages get no config: the my-keys page here is made without setting the
            // call-host flag.
            switch (i) {
                case 0:
                    return new MyKeysFragment();
                case 1:
                    return new MoreFragment();
            }
        }
        // Any index without a case, such as 5 for a tenant, gets an empty fragment.
        return new Fragment();
    }


    /**
     * Method to add custom tab view in bottom navigation bar
     *
     * @param position - int
     * @return View
     */
    public View getTabView(int position) {
        // Inflated with no parent, so the layout's root layout params are not applied until the
        // tab bar adds the view.
        View view = LayoutInflater.from(SmartAccessApplication.getAppContext()).inflate(
                R.layout.custom_tab, null);
        TextView titleTextView = view.findViewById(R.id.title);
        // The position must be within the role's array, 0 to 4 for tenants or 0 to 1 for visitors,
        // or the lookup throws.
        titleTextView.setText(Utils.isTenant() ? tabTitles[position] : tabTitlesVisitor[position]);
        ImageView titleImageView = view.findViewById(R.id.imgView);
        titleImageView.setImageResource(Utils.isTenant() ? imageResId[position] :
                imageResIdVisitors[position]);
        return view;
    }

    public void setDigitalDirectoryStatus(boolean isDigDirectoryEnabled) {
        this.isDigDirectoryEnabled = isDigDirectoryEnabled;
    }
}
