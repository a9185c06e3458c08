/*
 * Presents a menu screen whose rows each open another screen of the app. onCreate inflates the
 * layout, binds the rows, then fills in the user's email, shows or hides the account rows by login
 * state, and wires each row's click to a start method that launches one activity by explicit
 * Intent. The provider logo is redrawn each time the screen comes back to the front, while the
 * login-dependent rows are set only once, at creation.
 */
package com.norsavio.aerovisionrentacar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

public class NavigationActivity extends AppActivity
{
    /**
     * lblSeeReservations is relabelled to a login prompt when nobody is logged in; the layout
     * fields are the tappable menu rows, each wired in setDataToView.
     */
    private TextView lblEmail, lblSeeReservations;
    private LinearLayout layoutLoggedUser, layoutEditProfile, layoutChangePassword, layoutSeeReservation, layoutSearchLocation, layoutBookCar, layoutOffer, layoutChat, layoutLogout;
    private Button btnEditProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, or every lookup returns null.
        setContentView(R.layout.activity_navigation);

        // Set up the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Makes the toolbar the action bar so the items from onCreateOptionsMenu appear on it.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
            }
        });

        CommonFunctions.showAppVersion(this);

        // Views must be bound before setDataToView, which dereferences every field found here.
        findViewsById();

        // Runs only on creation, so a login or logout done in another screen shows up here only
        // once this activity is created again.
        setDataToView();
    }

    @Override
    public void onResume() {
        // onResume runs on every return to the foreground, including after onRestart, so
        // showProviderLogo is called again each time another screen closes back to this one.
        super.onResume();

        CommonFunctions.showProviderLogo(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        CommonFunctions.showProviderLogo(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The clear item in this menu closes the screen; see onOptionsItemSelected.
        inflater.inflate(R.menu.top_navigation_clear_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_navigation_clear)
        {
            // finish only schedules the close, so control still reaches super, whose result is
            // returned for every item, this one included.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void findViewsById()
    {
        lblEmail = findViewById(R.id.lblEmail);
        lblSeeReservations = findViewById(R.id.lblSeeReservations);
        layoutLoggedUser = findViewById(R.id.layoutLoggedUser);
        layoutEditProfile = findViewById(R.id.layoutEditProfile);
        layoutChangePassword = findViewById(R.id.layoutChangePassword);
        layoutSeeReservation = findViewById(R.id.layoutSeeReservation);
        layoutSearchLocation = findViewById(R.id.layoutSearchLocation);
        layoutBookCar = findViewById(R.id.layoutBookCar);
        layoutOffer = findViewById(R.id.layoutOffer);
        layoutChat = findViewById(R.id.layoutChat);
        layoutLogout = findViewById(R.id.layoutLogout);
    }

    private void setDataToView()
    {
        // The email label is filled before the login check, so it is set in both branches.
        lblEmail.setText(CommonFunctions.getUserEmail(this));

        // When logged out, the account rows are GONE rather than INVISIBLE, so they take no space
        // and cannot be tapped even though listeners are still attached below.
        if (CommonFunctions.isLogged(this))
        {
            layoutEditProfile.setVisibility(View.VISIBLE);
            layoutChangePassword.setVisibility(View.VISIBLE);
            layoutLoggedUser.setVisibility(View.VISIBLE);
            layoutLogout.setVisibility(View.VISIBLE);
        }
        else
        {
            // The reservations row stays visible when logged out and is relabelled, because its
            // click handler sends such users to login.
            lblSeeReservations.setText(getString(R.string.nav_login));

            layoutEditProfile.setVisibility(View.GONE);
            layoutChangePassword.setVisibility(View.GONE);
            layoutLoggedUser.setVisibility(View.GONE);
            layoutLogout.setVisibility(View.GONE);
        }

        layoutEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdateProfileActivity();
            }
        });

        layoutChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChangePasswordActivity();
            }
        });

        layoutSeeReservation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Login state is checked again at click time, not taken from the branch above, so
                // a user who logged in elsewhere and came back goes straight to the dashboard.
                if (CommonFunctions.isLogged(NavigationActivity.this))
                {
                    startDashboardActivity();
                }
                else
                {
                    startLoginActivity();
                }
            }
        });

        layoutSearchLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationActivity();
            }
        });

        layoutBookCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchFormActivity();
            }
        });

        layoutOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOffersActivity();
            }
        });

        layoutChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startChatWebViewActivity();
            }
        });

        layoutLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished here, so it stays beneath the logout activity.
                startLogoutActivity();
            }
        });
    }

    /**
     * Each start method launches one activity by explicit Intent with no extras and leaves this
     * screen on the back stack.
     */
    public void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void startUpdateProfileActivity() {
        startActivity(new Intent(this, UpdateProfileActivity.class));
    }

    public void startChangePasswordActivity() {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void startDashboardActivity() {
        startActivity(new Intent(this, DashboardActivity.class));
    }

    public void startLocationActivity() {
        startActivity(new Intent(this, LocationActivity.class));
    }

    public void startSearchFormActivity() {
        startActivity(new Intent(this, SearchFormActivity.class));
    }

    public void startOffersActivity() {
        startActivity(new Intent(this, OffersActivity.class));
    }

    public void startChatActivity() {
        startActivity(new Intent(this, ChatActivity.class));
    }

    public void startChatWebViewActivity() {
        startActivity(new Intent(this, ChatWebViewActivity.class));
    }

    public void startLogoutActivity() {
        startActivity(new Intent(this, LogoutActivity.class));
    }
}
