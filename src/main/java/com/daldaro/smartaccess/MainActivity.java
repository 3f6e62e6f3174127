/*
 * Serves as the single fragment host and navigation controller for the app, and owns the binding
 * to the SIP service. Fragments call replaceFragment to reset the back stack and swap in a new
 * base screen, or addFragment to push a screen over the current one. goToRoot picks the base
 * screen from stored state. The serviceConnected flag is set only by the connection callbacks and
 * guards unbinding in onDestroy.
 */
package com.daldaro.smartaccess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daldaro.smartaccess.fragments.TabsFragment;
import com.daldaro.smartaccess.fragments.onboarding.SignInFragment;
import com.daldaro.smartaccess.helper.Storage;
import com.daldaro.smartaccess.services.SASipService;
import com.daldaro.smartaccess.services.SmartAccessBeaconService;

/**
 * Hosts every screen: the tabs when an access token is stored, otherwise the sign-in screen.
 * Screens opened from the root are added over it, on the back stack.
 */
public class MainActivity extends AppCompatActivity implements FragmentHandler {

    /**
     * Stays false after bindService is called until the system actually reports the connection.
     */
    private boolean serviceConnected = false;

    private final ServiceConnection sipServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the existing fragments and back stack, so
        // placing the root again would discard that restored navigation.
        if (savedInstanceState == null) {
            goToRoot();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding a connection that is not registered throws IllegalArgumentException, hence the
        // check.
        if (serviceConnected) {
            unbindService(sipServiceConnection);
        }
        super.onDestroy();
    }

    public void startBeaconService() {
        startService(new Intent(this, SmartAccessBeaconService.class));
    }

    public void bindService() {
        bindService(new Intent(this, SASipService.class), sipServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    @Override
    public void replaceFragment(Fragment fragment, Bundle arguments) {
        // Emptying the stack first makes the new fragment the only screen, so Back leaves the
        // activity instead of returning to older screens.
        clearBackStack();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void addFragment(Fragment fragment, Bundle arguments, boolean isVisibleOnRoot) {
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        if (isVisibleOnRoot) {
            // The screen below stays alive under the new one, which covers it.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(null).commit();
        } else {
            // The previous screen's view is removed, but the back stack entry lets Back reverse
            // the replace and restore it.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void popBackstack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public int getStackSize() {
        // Counts only back stack entries, so it is 0 on the root screen, which replaceFragment
        // places without addToBackStack.
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void goToRoot() {
        // A missing token falls back to the default and is treated like an empty one, leading to
        // sign-in.
        replaceFragment(Storage.getString("access_token", "").isEmpty() ? new SignInFragment() : new TabsFragment(), null);
    }

    private void clearBackStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
