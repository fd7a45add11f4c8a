/*
 * Draws a top navigation bar whose back button, banner placement and overflow menu follow a
 * serialized BaseActivitySettings read in onCreate from saved state or from the fragment
 * arguments. onViewCreated applies those flags to the views, wires both buttons to onClick and
 * registers an Intercom unread-count listener that keeps a red badge in step; onDestroyView
 * removes that listener. The overflow button builds a popup menu on each click and keeps its
 * contact entry's title current through a second listener that lives until the popup is dismissed.
 * Each menu item leads to an activity, a confirmation dialog or the Intercom messenger. When no
 * settings were supplied, the fragment wires nothing and ignores clicks.
 */
package com.sytatec.android.sierrasecureenforce.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.activity.AboutActivity;
import com.sytatec.android.sierrasecureenforce.activity.LoginActivity;
import com.sytatec.android.sierrasecureenforce.activity.SecureParkLPRActivity;
import com.sytatec.android.sierrasecureenforce.activity.SettingsActivity;
import com.sytatec.android.sierrasecureenforce.activity.SignatureActivity;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.Utils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;

public class NavigationBarFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which the settings object travels, both in the arguments given by the
     * creator and in the saved instance state.
     */
    static public String SETTINGS_KEY = "NAVIGATIONSETTINGS";
    /**
     * Display flags for this bar. It stays null if neither bundle carried them, and then view
     * setup and click handling are skipped.
     */
    private BaseActivitySettings Settings;
    /**
     * Held so that the same instance can be removed from the Intercom client in onDestroyView.
     */
    private UnreadConversationCountListener countListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a recreated fragment keeps the settings it had; the
        // arguments are read only on a first creation.
        if (savedInstanceState != null) {
            Settings = (BaseActivitySettings) savedInstanceState.getSerializable(SETTINGS_KEY);
        } else {
            if (getArguments() != null) {
                Settings = (BaseActivitySettings) getArguments().getSerializable(SETTINGS_KEY);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.navigation_bar_fragment, container, false);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Settings != null) {
            // A back button moves the banner to its centred variant; without one the normal banner
            // shows and the back button is gone. Exactly one banner is visible either way.
            if (Settings.ShowBackButton) {
                view.findViewById(R.id.navigation_bar_banner_center).setVisibility(View.VISIBLE);
                view.findViewById(R.id.navigation_bar_banner).setVisibility(View.GONE);
                view.findViewById(R.id.back_button).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.navigation_bar_banner).setVisibility(View.VISIBLE);
                view.findViewById(R.id.navigation_bar_banner_center).setVisibility(View.GONE);
                view.findViewById(R.id.back_button).setVisibility(View.GONE);
            }
            if (Settings.ShowMenuOptions) {
                view.findViewById(R.id.overflow_button).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.overflow_button).setVisibility(View.GONE);
            }
            // Both buttons share this fragment as listener, and onClick tells them apart by view
            // id.
            view.findViewById(R.id.back_button).setOnClickListener(this);
            view.findViewById(R.id.overflow_button).setOnClickListener(this);

            // Sets the badge from the current count before any update arrives from the listener
            // below.
            updateBadge(view);

            // The listener ignores the count it receives and re-reads it through getCount inside
            // updateBadge. It is removed with the view, in onDestroyView.
            Intercom.client().addUnreadConversationCountListener(countListener = new UnreadConversationCountListener() {
                @Override
                public void onCountUpdate(int i) {
                    updateBadge(view);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The guard keeps a view created without settings, or a repeated call, from removing a
        // listener that was never added or is already gone.
        if (countListener != null) {
            Intercom.client().removeUnreadConversationCountListener(countListener);
            countListener = null;
        }
    }

    /**
     * The badge shows only when the overflow button itself is shown and there is at least one
     * unread conversation. With a count of 3 the circle appears with the text "3"; with 0 it is
     * hidden and its text cleared.
     */
    private void updateBadge(View view) {
        FrameLayout circularBadge = view.findViewById(R.id.view_alert_red_circle);
        TextView badgeTextView = view.findViewById(R.id.view_alert_count_textview);
        if (Settings.ShowMenuOptions && getCount() > 0) {
            circularBadge.setVisibility(View.VISIBLE);
             badgeTextView.setText(String.valueOf(getCount()));
        } else {
            circularBadge.setVisibility(View.GONE);
            badgeTextView.setText("");
        }
    }

    /**
     * Asks the Intercom client on every call rather than caching, so each caller sees the client's
     * count at that moment.
     */
    private int getCount() {
        return Intercom.client().getUnreadConversationCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Settings is written back under the same key that onCreate reads first.
        if (outState != null && Settings != null) {
            outState.putSerializable(SETTINGS_KEY, Settings);
        }
    }

    @Override
    public void onClick(View v) {
        if (Settings != null) {
            // The back action also requires ShowBackButton, so a back click is ignored when that
            // flag is off.
            if (v.getId() == R.id.back_button && Settings.ShowBackButton) {
                getActivity().onBackPressed();
            } else if (v.getId() == R.id.overflow_button){
                // A new popup and menu are built on each click, so no menu state is kept between
                // clicks.
                PopupMenu popup = new PopupMenu(getActivity(), v);
                popup.getMenuInflater().inflate(R.menu.items, popup.getMenu());
                final Menu menu = popup.getMenu();
                menu.findItem(R.id.about_item).setVisible(Settings.ShowAboutButton);
                menu.findItem(R.id.lpr_item).setVisible(Settings.ShowLPRButton);
                menu.findItem(R.id.settings_item).setVisible(Settings.ShowSettingsButton);
                updateMenuItem(menu);
                // This listener is tied to the open popup: it rewrites the contact item's title
                // while the menu is shown, and the dismiss listener removes it so it does not
                // outlive the popup.
                final UnreadConversationCountListener menuListener = new UnreadConversationCountListener() {
                    @Override
                    public void onCountUpdate(int i) {
                        updateMenuItem(menu);
                    }
                };
                Intercom.client().addUnreadConversationCountListener(menuListener);
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu popupMenu) {
                        Intercom.client().removeUnreadConversationCountListener(menuListener);
                    }
                });
                // The contact item is hidden unless the application reports Intercom as enabled.
                menu.findItem(R.id.contact_us_item).setVisible(((SecureParkApplication)getActivity().getApplication()).IsIntercomEnabled());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each branch opens a screen or a dialog. Returning true below marks every
                        // click as handled, including ids with no case.
                        switch (item.getItemId()) {
                            case R.id.user_signature:
                                getActivity().startActivity(new Intent(getActivity(), SignatureActivity.class));
                                break;
                            case R.id.about_item:
                                getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
                                break;
                            case R.id.lpr_item:
                                Intent lprIntent = new Intent(getActivity(), SecureParkLPRActivity.class);
                                getActivity().startActivity(lprIntent);
                                break;
                            case R.id.logout_item:
                                logout();
                                break;
                            case R.id.help_item:
                                help();
                                break;
                            case R.id.settings_item:
                                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                getActivity().startActivity(intent);
                                break;
                            case R.id.contact_us_item:
                                Utils.log("Contact us selected", Utils.nowTicks(), "", null, null, null);
                                // With unread conversations the full messenger opens so they can
                                // be read; otherwise the composer opens for a new message.
                                if (getCount()>0)
                                {
                                    Intercom.client().displayMessenger();
                                }else
                                {
                                    Intercom.client().displayMessageComposer();
                                }

                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        }
    }

    /**
     * Rewrites the contact item's title with the current count. For 2 unread it becomes "Contact
     * Us (2)" in red; for 0 it is plain "Contact Us" in black. The span covers the whole text,
     * from 0 to its length.
     */
    private void updateMenuItem(Menu menu) {
        if (getCount() > 0) {
            MenuItem item = menu.findItem(R.id.contact_us_item);
            SpannableString ss = new SpannableString("Contact Us (" + getCount() + ")");
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
            item.setTitle(ss);
        } else {
            MenuItem item = menu.findItem(R.id.contact_us_item);
            SpannableString ss = new SpannableString("Contact Us");
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
            item.setTitle(ss);
        }
    }

    /**
     * Asks for confirmation before leaving the app for the help link; only a yes opens it.
     */
    private void help() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.external_link_dialog_title)
                .setMessage(R.string.external_link_dialog_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.log("Help selected", Utils.nowTicks(), "", null, null, null);
                        Uri helpUrl = Uri.parse(getString(R.string.help_link));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, helpUrl);
                        // The view intent is started only if some installed app can handle the
                        // link, since startActivity throws when none can.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * After confirmation, signs the user out of Intercom and the application, deletes the stored
     * API key and patroller id, and returns to the login screen.
     */
    private void logout() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.log("Logout selected", Utils.nowTicks(), "", null, null, null);
                        ((SecureParkApplication)getActivity().getApplication()).registerIntercomLogout();
                        SecureParkApplication.clearLoginItem();
                        // Each removal is its own edit, applied asynchronously. Both keys are
                        // resource strings naming the preference entries.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        sp.edit().remove(getActivity().getApplicationContext().
                                getString(R.string.encrypted_api_key)).apply();
                        sp.edit().remove(getActivity().getApplicationContext().
                                getString(R.string.patroller_id)).apply();
                        final Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK starts the login screen in an emptied
                        // task, so back cannot return to screens of the logged-out session.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();

    }
}
