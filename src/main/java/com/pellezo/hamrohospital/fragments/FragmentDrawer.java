package com.pellezo.hamrohospital.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellezo.hamrohospital.R;
import com.pellezo.hamrohospital.activity.Constants;

/**
 * Navigation drawer of MainActivity. Its buttons call MainActivity.navButtonClick through
 * android:onClick in fragment_navigation_drawer. Login shows when signed out, profile when signed
 * in.
 */
public class FragmentDrawer extends Fragment {
    private View layout, btnLogin, btnProfile;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        btnLogin = layout.findViewById(R.id.nav_login);
        btnProfile = layout.findViewById(R.id.nav_profile);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a sign-in started from the drawer shows profile on return.
        if (Constants.isLogged) {
            btnLogin.setVisibility(View.GONE);
            btnProfile.setVisibility(View.VISIBLE);
        } else {
            btnLogin.setVisibility(View.VISIBLE);
            btnProfile.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the drawer to the toolbar with a toggle, so the toolbar's home button opens and closes
     * it. fragmentId is the id of this fragment in the activity's layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }
}
