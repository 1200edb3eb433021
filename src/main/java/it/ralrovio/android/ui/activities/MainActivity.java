/*
 * MainActivity is the home screen: it hosts a MainFragment in the content frame and a left
 * SlidingMenu that holds navigation, login, registration and profile controls. onCreate sets up
 * the rate prompt, action bar, fragment and an empty sliding menu, and each onResume inflates a
 * fresh menu view through createMenuView, which binds the menu fields and shows either the
 * logged-in or logged-out panel. Login, register and forgot-password dialogs call DataLoader;
 * their success handlers store the returned session data in SessionVariables via persistLoginData
 * and then swap panels. The shared state is the SessionVariables singleton plus the
 * session-verified flag on the application singleton.
 */
package it.ralrovio.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.AppRateTheme;
import fr.nicolaspomepuy.discreetapprate.RetryPolicy;

import it.ralrovio.android.RalroVioApplication;
import it.ralrovio.android.R;
import it.ralrovio.android.SessionVariables;
import it.ralrovio.android.comunication.DataLoader;
import it.ralrovio.android.comunication.RalrovioResponseHandler;
import it.ralrovio.android.comunication.DialogProgressListener;
import it.ralrovio.android.comunication.response.LoginRegister;
import it.ralrovio.android.database.DatabaseHelper;
import it.ralrovio.android.ui.UIUtils;
import it.ralrovio.android.ui.fragments.MainFragment;
import it.ralrovio.android.utils.AnalyticsUtils;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

/**
 * The Main Activity is just a container
 *
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created once in onCreate; its content view is replaced on every onResume, so it must exist
     * before the first resume.
     */
    private SlidingMenu menu;
    /**
     * Either the instance found under the "main" tag or a new one; the same tag is used in the
     * replace call so later lookups find it.
     */
    private MainFragment mainFragment;

    // side menu variables
    private ViewGroup loginButtonsLayout;
    /**
     * These view fields point into the most recent menu view from createMenuView and are
     * reassigned on each resume. The panel-switching methods read them, so they only work after
     * createMenuView has run.
     */
    private TextView userNameText;
    private TextView emailText;
    /**
     * Shown to a logged-in user; its click opens the profile. It and loginButtonsLayout are made
     * to swap with each other rather than both being shown.
     */
    private ViewGroup welcomeBackLayout;
    /**
     * Used only by logout, which clears the locally stored favorites.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Filled by loadProfileImage with the server thumbnail or the default user icon.
     */
    private ImageView profileImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply the R.id.content_frame container that the fragment transaction
        // below targets.
        setContentView(R.layout.activity_generic_container);
        // ask the user to rate the app
        AppRate appRate = AppRate.with(this)
                .initialLaunchCount(5)
                .fromTop(true)
                .theme(AppRateTheme.DARK)
                .text(R.string.If_you_like_this_app_rate_it)
                .retryPolicy(RetryPolicy.EXPONENTIAL);
        // The builder above only configures the prompt (five initial launches, shown from the top,
        // dark theme, exponential retry); checkAndShow decides whether it appears on this launch.
        appRate.checkAndShow();

        //action bar customization
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Home-as-up with the drawer icon turns the action bar home button into the menu toggle
        // handled in onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        getSupportActionBar().setTitle(R.string.News);

        // Kept for the life of the activity so logout can clear local favorites without building a
        // new helper each time.
        databaseHelper = new DatabaseHelper(this);
        //restore fragment
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("main");
        // If not retained (or first time running), we need to create it.
        if (mainFragment == null) {
            // After a configuration change the fragment manager can still hold the old fragment
            // under "main", so a new one is only built when the lookup returns null.
            mainFragment = new MainFragment();
        }
        //always replace to avoid multiple instances
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add removes whatever is in content_frame, so a recreated activity
        // never stacks two fragments there.
        transaction.replace(R.id.content_frame, mainFragment, "main");
        transaction.commit();

        // configure the SlidingMenu
        menu = new SlidingMenu(this, SlidingMenu.SLIDING_WINDOW);
        // SLIDING_WINDOW attaches the menu to the whole window, and LEFT with TOUCHMODE_FULLSCREEN
        // lets the user drag it open from anywhere on the screen.
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade of 0 and a behind scroll scale of 0 keep the menu fully opaque and fixed in place
        // while the content slides over it.
        menu.setFadeDegree(0.0f);
        menu.setBehindScrollScale(0.00f);

    }

    @Override
    protected void onResume() {
        super.onResume();
        //rebuild the side menu view on each resume
        View menuView = createMenuView();
        // The menu content is rebuilt here, not in onCreate, so a login, logout or profile change
        // made in another activity shows the next time this screen resumes.
        menu.setMenu(menuView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button shows the drawer icon, so pressing it opens the sliding menu
                // with animation and reports the event as consumed.
                menu.showMenu(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns a stored thumbnail file name into a URL with DataLoader.getProfileThumbUrl and lets
     * ImageLoader fetch and display it asynchronously. It is called on menu creation, after login
     * and after session verification.
     */
    private void loadProfileImage(String filename) {
        if (profileImageView != null && !TextUtils.isEmpty(filename)) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            String thumbUrl = DataLoader.getProfileThumbUrl(filename);
            imageLoader.displayImage(thumbUrl, profileImageView);
        } else {
            // An empty or null file name shows the default ic_user drawable, so a user without a
            // photo, or with a thumbnail removed by persistLoginData, gets the placeholder.
            profileImageView.setImageResource(R.drawable.ic_user);
        }
    }


    /**
     * Inflates the menu layout, binds the panel fields, wires every menu button and then picks the
     * panel for the current session. It returns the view for SlidingMenu.setMenu.
     */
    private View createMenuView() {
        // menu
        View menuView = getLayoutInflater().inflate(R.layout.fragment_menu, (ViewGroup) findViewById
                (android.R.id.content), false);
        // These lookups must run before any call to onUserAuthenticated, onUserLoggedOut or
        // loadProfileImage, because those methods use the fields without checking them.
        loginButtonsLayout = (ViewGroup) menuView.findViewById(R.id.login_button_layout);
        welcomeBackLayout = (ViewGroup) menuView.findViewById(R.id.welcome_back_layout);
        userNameText = (TextView) menuView.findViewById(R.id.tvUsername);
        emailText = (TextView) menuView.findViewById(R.id.tvEmail);
        profileImageView = (ImageView) menuView.findViewById(R.id.menu_photo_imageview);

        // This snapshot is also used later in this method to fill the logged-in panel and to
        // verify the session.
        SessionVariables variables = SessionVariables.singleton(this);
        loadProfileImage(variables.getThumb_filename());

        //menu buttons
        ViewGroup menuNewButton = (ViewGroup) menuView.findViewById(R.id.menu_new_combination_button_layout);
        // Creating a combination requires a login; logged-out users get a message instead of the
        // editor. The favorites and profile entries below are gated the same way.
        menuNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_new", null);
                if (SessionVariables.singleton(MainActivity.this).isUserLogged()) {
                    startActivity(new Intent(MainActivity.this, CombinationEditActivity.class));
                } else {
                    UIUtils.showDefaultMessage(MainActivity.this, getString(R.string.not_logged_in_combination_message));
                }
            }
        });
        // Search, film development, the three timers, the dilution calculator and info need no
        // login; each logs an analytics event and then starts its activity.
        ViewGroup menuSearchButton = (ViewGroup) menuView.findViewById(R.id.menu_search_button_layout);
        menuSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_search", null);
                startActivity(new Intent(MainActivity.this, CombinationsListActivity.class));
            }
        });

        // Each button records a distinct analytics label of the form menu_<name> before it
        // navigates, so the events can be told apart.
        ViewGroup filmDevButton = (ViewGroup) menuView.findViewById(R.id.menu_filmdev_button_layout);
        filmDevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_filmdev", null);
                startActivity(new Intent(MainActivity.this, FilmDevSearchActivity.class));
            }
        });

        ViewGroup timerButton = (ViewGroup) menuView.findViewById(R.id.menu_timer_button_layout);
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_timer", null);
                startActivity(new Intent(MainActivity.this, TimerLauncherActivity.class));
            }
        });

        ViewGroup timerE6Button = (ViewGroup) menuView.findViewById(R.id.menu_timer_e6_button_layout);
        timerE6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_timer_e6", null);
                startActivity(new Intent(MainActivity.this, TimerLauncherE6Activity.class));
            }
        });

        ViewGroup timerC41Button = (ViewGroup) menuView.findViewById(R.id.menu_timer_c41_button_layout);
        timerC41Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_timer_c41", null);
                startActivity(new Intent(MainActivity.this, TimerLauncherC41Activity.class));
            }
        });

        // Favorites are stored per user, which is why this entry checks the login state the same
        // way the new-combination entry does.
        ViewGroup favoritesButton = (ViewGroup) menuView.findViewById(R.id.menu_favorites_button_layout);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_favorites", null);
                if (SessionVariables.singleton(MainActivity.this).isUserLogged()) {
                    startActivity(new Intent(MainActivity.this, FavoritesCombinationsListActivity.class));
                } else {
                    UIUtils.showDefaultMessage(MainActivity.this, getString(R.string.not_logged_in_favorites_message));
                }
            }
        });

        ViewGroup dilutionCalculatorButton = (ViewGroup) menuView.findViewById(R.id.menu_dilution_calculator_button_layout);
        dilutionCalculatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_dilution_calculator", null);
                startActivity(new Intent(MainActivity.this, DilutionCalculatorActivity.class));
            }
        });

        ViewGroup infoButton = (ViewGroup) menuView.findViewById(R.id.menu_info_button_layout);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "menu_info", null);
                startActivity(new Intent(MainActivity.this, InfoActivity.class));
            }
        });

        //if the welcome back layout is clicked
        welcomeBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "main_profile", null);
                // The login state is read again at click time instead of using the snapshot above,
                // because the user may have logged in or out after the menu was built.
                if (SessionVariables.singleton(MainActivity.this).isUserLogged()) {
                    Intent intent = new Intent(MainActivity.this, ProfileDetailActivity.class);
                    // The profile screen receives the user id of the logged-in user as an extra
                    // under this key.
                    intent.putExtra("it.ralrovio.android.USER_ID", SessionVariables.singleton(MainActivity.this).getUserId());
                    startActivity(intent);
                } else {
                    UIUtils.showDefaultMessage(MainActivity.this, getString(R.string.not_logged_in_edit_profile_message));
                }

            }
        });
        //if logout button is clicked
        Button button = (Button) menuView.findViewById(R.id.logoutButton);
        // Logout sends the server request with a silent handler and clears local state straight
        // away without waiting for the reply, so the UI changes even if the request fails.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "main_logout", null);
                SessionVariables variables = SessionVariables.singleton(MainActivity.this);
                DataLoader.getInstance(MainActivity.this).logout(variables.getUserId(), variables
                        .getCookie(), RalrovioResponseHandler.<LoginRegister>createEmptySilentHandler(MainActivity
                        .this));
                // logout clears the session fields and favorites and animates back to the login
                // buttons.
                logout();
                PrettyToast.showInfo(getApplicationContext(), getString(R.string.logged_out));
            }
        });
        // if login button is clicked
        button = (Button) menuView.findViewById(R.id.loginButton);
        // Login and register open dialogs; each dialog updates the menu panel itself on success.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "main_login", null);
                openLoginDialog();
            }
        });
        // if register button is clicked
        button = (Button) menuView.findViewById(R.id.registerButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(MainActivity.this, "ui_action", "button_press",
                        "main_register", null);
                openRegisterDialog();
            }
        });

        //check if the user is already authenticated
        if (SessionVariables.singleton(this).isUserLogged()) {
            // The panel is switched without animation because the view is new and has not been
            // measured yet; the stored name and email fill the labels.
            onUserAuthenticated(variables.getUsername(), variables.getEmail(), false);
            // check if the session is valid
            if (!RalroVioApplication.singleton().isSessionVerified()) {
                // The server check runs only once per application run: verifySession sets the
                // verified flag on success, so later resumes skip it.
                verifySession(variables);
            }
        } else {
            // With no logged-in user the login and register buttons are shown directly, again
            // without animation.
            onUserLoggedOut(false);
        }
        return menuView;
    }

    /**
     * Asks the server whether the stored user id and cookie still form a valid session, with a
     * progress dialog shown while it runs. On success the reply refreshes the stored user data and
     * photo; on an application error the error is shown and the user is logged out locally.
     */
    private void verifySession(final SessionVariables variables) {
        DataLoader.getInstance(this).verifySession(variables.getUserId(), variables.getCookie(), new
                RalrovioResponseHandler<LoginRegister>(MainActivity.this, LoginRegister.class, DialogProgressListener
                .newInstance(MainActivity.this)) {
                    @Override
                    public void onSuccess(LoginRegister response) {
                        // Marking the session verified stops createMenuView from repeating this
                        // request on every resume.
                        RalroVioApplication.singleton().setSessionVerified(true);
                        // The reply may bring a new cookie, name, email or thumbnail, and
                        // persistLoginData keeps the stored ones where the reply's values are
                        // empty.
                        persistLoginData(response);
                        loadProfileImage(response.getThumb_filename());
                    }

                    @Override
                    public boolean onConsumeApplicationError(LoginRegister response) {
                        // if the session is not valid, logout
                        DataLoader.showDefaultErrorMessage(MainActivity.this, response);
                        // An invalid session leaves the local login data unusable, so it is
                        // cleared and the menu switches to the login buttons with animation.
                        logout();
                        return true;
                    }
                }
        );
    }

    /**
     * Clears the local session and updates the UI; it sends nothing to the server, so callers that
     * need a server logout must send it themselves, as the logout button does.
     */
    private void logout() {
        // remove session data
        SessionVariables variables = SessionVariables.singleton(this);
        // The email is not removed, so openLoginDialog can still prefill it after logout.
        variables.removeCookie();
        variables.removeUserId();
        variables.removeUsername();
        variables.removeThumb_filename();
        // remove local favorites data
        databaseHelper.updateFavorites(null);
        // change the ui
        onUserLoggedOut(true);
    }

    private void onUserLoggedOut(boolean animate) {
        // With animate, the two panels cross over for 1000 ms: the welcome panel slides right by
        // its measured width and fades out while the login buttons slide in from the same offset
        // and fade in. The measured width is read when the animators are built.
        if (animate) {
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator loginButtonTranslationAnimator = ObjectAnimator.ofFloat(loginButtonsLayout, "translationX",
                    welcomeBackLayout.getMeasuredWidth(), 0);
            ObjectAnimator loginButtonVisibilityAnimator = ObjectAnimator.ofFloat(loginButtonsLayout, "alpha", 0F, 1F);

            ObjectAnimator backButtonTranslationAnimator = ObjectAnimator.ofFloat(welcomeBackLayout,
                    "translationX", 0, welcomeBackLayout.getMeasuredWidth()
            );
            ObjectAnimator backButtonVisibilityAnimator = ObjectAnimator.ofFloat(welcomeBackLayout, "alpha", 1F, 0F);
            set.playTogether(
                    backButtonTranslationAnimator,
                    backButtonVisibilityAnimator,
                    loginButtonTranslationAnimator,
                    loginButtonVisibilityAnimator
            );
            // The visibility changes are set at the animation's ends so both panels are visible
            // during the crossover and only the login buttons remain afterwards.
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    loginButtonsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The welcome panel is hidden once the crossover ends.
                    welcomeBackLayout.setVisibility(View.GONE);
                    welcomeBackLayout.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // The one duration set on the AnimatorSet applies to all four animators, so they start
            // and finish together.
            set.setDuration(1000).start();
        } else {
            // Without animation the panels are swapped at once, which createMenuView relies on
            // because the new view has no measured sizes yet.
            welcomeBackLayout.setVisibility(View.GONE);
            loginButtonsLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the registration dialog and sends the request only after the local checks pass; on
     * success the dialog closes, the returned session is stored and the menu switches to the
     * logged-in panel.
     */
    private void openRegisterDialog() {
        final LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton(R.string.cancel, null);
        // The positive button gets a null listener here because the real handler is attached to
        // the button after show; that handler closes the dialog only on success, so invalid input
        // keeps the dialog open.
        builder.setPositiveButton(R.string.register, null);

        // The custom view is set with zero padding on the built dialog instead of on the builder.
        final AlertDialog dialog = builder.create();
        View alertView = inflater.inflate(R.layout.dialog_register, null);
        dialog.setView(alertView, 0, 0, 0, 0);
        // show must come before getButton and dialog.findViewById, since the dialog's buttons and
        // content are only created when it is first shown.
        dialog.show();
        // read privacy policy button handling
        Button readPrivacyPolicyButton = (Button) dialog.findViewById(R.id.read_privacy_policy_button);
        // The privacy policy opens as a separate activity while the registration dialog stays open
        // behind it.
        readPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity.class));
            }
        });

        // override the button onclick behaviour to handle a dialog dismiss only when everything is checked
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Setting the listener on the Button itself replaces the dialog's own click handling, so
        // the click no longer closes the dialog.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get data fields
                EditText username = (EditText) dialog.findViewById(R.id.username);
                EditText newPassword = (EditText) dialog.findViewById(R.id.new_password_edittext);
                EditText confirmPassword = (EditText) dialog.findViewById(R.id.confirm_password_edittext);
                EditText email = (EditText) dialog.findViewById(R.id.email);

                // The checks run in a fixed order and stop at the first failure: empty fields,
                // then email format, then password match. For example, an empty username with a
                // bad email reports only the missing fields.
                if (username.getText().toString().equals("") ||
                        newPassword.getText().toString().equals("") ||
                        confirmPassword.getText().toString().equals("") ||
                        email.getText().toString().equals("")) {
                    PrettyToast.showError(getApplicationContext(), getString(R.string.missing_fields_message));
                    return;
                }
                // Patterns.EMAIL_ADDRESS is matched against the whole text; a value such as
                // "name@" fails and the request is not sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
                    PrettyToast.showError(getApplicationContext(), getString(R.string.Email_is_in_a_wrong_format));
                    return;
                }
                // check if the passwords match
                if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                    PrettyToast.showError(getApplicationContext(), getString(R.string.confirm_your_password_message));
                    return;
                }

                // make the registration request
                DataLoader.getInstance(MainActivity.this).register(username.getText().toString(),
                        email.getText().toString(),
                        newPassword.getText().toString(),
                        new RalrovioResponseHandler<LoginRegister>(MainActivity.this, LoginRegister.class,
                                DialogProgressListener.newInstance(MainActivity.this)) {
                            @Override
                            public void onSuccess(LoginRegister data) {
                                dialog.dismiss();
                                // The new account's session is stored before the panel switches,
                                // so a later resume shows it as logged in. Unlike login, this path
                                // does not load favorites or the profile image.
                                persistLoginData(data);
                                onUserAuthenticated(data.getUsername(), data.getEmail(), true);
                                PrettyToast.showSuccess(getApplicationContext(), getString(R.string.registration_completed));
                            }
                        }
                );
            }
        });
    }

    /**
     * Shows the login dialog, sends email and password, and on success stores the session,
     * switches the panel with animation, shows the thumbnail and loads favorites into the local
     * database.
     */
    private void openLoginDialog() {
        final LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.login, null);

        // The view is inflated before the dialog is built so the email can be prefilled, and its
        // fields are then read through the alertView references.
        final View alertView = inflater.inflate(R.layout.dialog_login, null);
        final EditText email = (EditText) alertView.findViewById(R.id.email);
        final EditText password = (EditText) alertView.findViewById(R.id.new_password_edittext);
        SessionVariables variables = SessionVariables.singleton(this);
        // After a logout the email is still stored, so it is filled in and the focus goes to the
        // password field; on a first login both fields are empty.
        if (variables.getEmail() != null) {
            email.setText(variables.getEmail());
            password.requestFocus();
        }

        final AlertDialog dialog = builder.create();
        dialog.setView(alertView, 0, 0, 0, 0);


        // show must come before getButton below, because the positive button does not exist until
        // the dialog has been shown.
        dialog.show();

        Button forgotButton = (Button) alertView.findViewById(R.id.forgot_password_button);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login dialog closes before the forgot-password dialog opens, so only one of
                // them is on screen at a time.
                dialog.dismiss();
                openForgotPasswordDialog();
            }
        });

        // override the button onclick behaviour to handle a dialog dismiss only when everything is checked
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // As in the register dialog, this listener replaces the default close behaviour; the
        // dialog stays open until the login succeeds.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; email format and credentials are left to the
                // server, whose error is handled by RalrovioResponseHandler.
                if (password.getText().toString().equals("") ||
                        email.getText().toString().equals("")) {
                    PrettyToast.showError(getApplicationContext(), getString(R.string.missing_fields_message));
                    return;
                }
                // make the login request
                DataLoader.getInstance(MainActivity.this).login(
                        email.getText().toString(),
                        password.getText().toString(),
                        new RalrovioResponseHandler<LoginRegister>(MainActivity.this, LoginRegister.class,
                                DialogProgressListener.newInstance(MainActivity.this)) {
                            @Override
                            public void onSuccess(LoginRegister data) {
                                dialog.dismiss();
                                // The order is store session, switch panel, then image, so a
                                // resume during the request finds a consistent state once the data
                                // is stored.
                                persistLoginData(data);
                                onUserAuthenticated(data.getUsername(), data.getEmail(), true);
                                // The thumbnail name comes from the reply directly, so the image
                                // shows even though persistLoginData has also stored it.
                                loadProfileImage(data.getThumb_filename());

                                //load favorites into local DB
                                RalroVioApplication.singleton().loadFavorites();

                                PrettyToast.showSuccess(getApplicationContext(), getString(R.string.logged_in));
                                Log.d("LOGIN", "Session cookie received");
                            }
                        }
                );
            }
        });

    }

    /**
     * Copies the login reply into SessionVariables field by field and keeps the stored value
     * wherever the reply is empty. For example, a reply with a cookie but no username keeps the
     * stored username and replaces the cookie.
     */
    private void persistLoginData(LoginRegister data) {
        SessionVariables variables = SessionVariables.singleton(this);
        if (!TextUtils.isEmpty(data.getUsername())) {
            variables.setUsername(data.getUsername());
        }
        if (!TextUtils.isEmpty(data.getEmail())) {
            variables.setEmail(data.getEmail());
        }
        // The user id is checked for null instead of emptiness, so any non-null id, including 0,
        // is stored.
        if (data.getUser_id() != null) {
            variables.setUserId(data.getUser_id());
        }
        if (!TextUtils.isEmpty(data.getSession_cookie())) {
            variables.setCookie(data.getSession_cookie());
        }
        // The thumbnail is the one field that is removed when missing, so a reply without one
        // clears an old photo, and loadProfileImage then shows the default icon.
        if (data.getThumb_filename() != null) {
            variables.setThumb_filename(data.getThumb_filename());
        } else {
            variables.removeThumb_filename();
        }

    }

    /**
     * Shows a dialog that asks for an email and sends a password reset request; the dialog closes
     * and a success toast appears only when the server accepts it.
     */
    private void openForgotPasswordDialog() {
        final LayoutInflater inflater = (LayoutInflater) MainActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.Send, null);

        final View alertView = inflater.inflate(R.layout.dialog_forgot_password, null);

        final AlertDialog dialog = builder.create();
        dialog.setView(alertView, 0, 0, 0, 0);


        // show must come first so that getButton returns the positive button, whose click handling
        // is replaced below.
        dialog.show();


        // override the button onclick behaviour to handle a dialog dismiss only when everything is checked
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Clicking the button no longer closes the dialog, so an empty email or a failed request
        // leaves it open for another try.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get data fields
                EditText email = (EditText) dialog.findViewById(R.id.email);

                // Only an empty email is rejected; unlike registration, the email format is not
                // checked here.
                if (email.getText().toString().equals("")) {
                    PrettyToast.showError(getApplicationContext(), getString(R.string.missing_fields_message));
                    return;
                }
                // make the forgot password request
                DataLoader.getInstance(MainActivity.this).forgotPassword(
                        email.getText().toString(),
                        new RalrovioResponseHandler<LoginRegister>(MainActivity.this, LoginRegister.class,
                        DialogProgressListener.newInstance(MainActivity.this)) {
                            @Override
                            public void onSuccess(LoginRegister data) {
                                // Nothing is stored and the login state is unchanged, so the user
                                // still has to log in afterwards.
                                dialog.dismiss();
                                PrettyToast.showSuccess(getApplicationContext(), getString(R.string.A_new_password_has_been_sent));
                            }
                        }
                );
            }
        });

    }

    /**
     * Sets the name and email labels and shows the welcome panel instead of the login buttons,
     * mirroring onUserLoggedOut; the labels are set even when animate is false.
     */
    private void onUserAuthenticated(String username, String email, boolean animate) {
        userNameText.setText(username);
        emailText.setText(email);
        // With animate, the welcome panel slides in from the right by the login panel's measured
        // width and fades in while the login buttons slide out and fade out, over 1000 ms.
        if (animate) {
            AnimatorSet set = new AnimatorSet();

            // Both translations use loginButtonsLayout's width, so the panels cover the same
            // distance; it is read when the animators are built.
            ObjectAnimator backButtonTranslationAnimator = ObjectAnimator.ofFloat(welcomeBackLayout,
                    "translationX", loginButtonsLayout.getMeasuredWidth(), 0
            );
            ObjectAnimator backButtonVisibilityAnimator = ObjectAnimator.ofFloat(welcomeBackLayout, "alpha", 0F, 1F);

            ObjectAnimator loginButtonTranslationAnimator = ObjectAnimator.ofFloat(loginButtonsLayout, "translationX",
                    0, loginButtonsLayout.getMeasuredWidth());
            ObjectAnimator loginButtonVisibilityAnimator = ObjectAnimator.ofFloat(loginButtonsLayout, "alpha", 1F, 0F);
            set.playTogether(

                    backButtonTranslationAnimator,
                    backButtonVisibilityAnimator,
                    loginButtonTranslationAnimator,
                    loginButtonVisibilityAnimator
            );
            // The welcome panel becomes visible as the animation starts so it can fade in, and the
            // login buttons are hidden only at the end.
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    welcomeBackLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loginButtonsLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            set.setDuration(1000).start();
        } else {
            // Without animation the panels are swapped at once, as used by createMenuView on a
            // fresh, unmeasured view.
            welcomeBackLayout.setVisibility(View.VISIBLE);
            loginButtonsLayout.setVisibility(View.GONE);
        }
    }
}
