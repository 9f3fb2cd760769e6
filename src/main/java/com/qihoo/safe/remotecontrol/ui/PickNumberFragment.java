/*
 * Screen where the user types a phone number and requests a call. Each text change rebuilds
 * contactProfile through searchContact, and updateContactView shows one of three states: empty or
 * invalid number, unknown contact, or named contact. The send button disables itself and calls
 * fetchStatus with contactProfile; onFinished re-enables it, and onProfileActive refuses the
 * user's own number, checks the blacklist and audio status, then starts InitialCallActivity. The
 * country comes from the user's own profile when the view is created, or from the country picker
 * result for request code 1.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.ui.CountryCodeSelectActivity;
import com.qihoo.safe.common.account.ui.PhoneNumberInput;
import com.qihoo.safe.common.account.ui.validation.ValidationGroup;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.activity.InitialCallActivity;
import com.qihoo.safe.remotecontrol.blacklist.BlacklistChecker;
import com.qihoo.safe.remotecontrol.region.RegionChecker;
import com.qihoo.safe.remotecontrol.contact.ContactsUtils;
import com.qihoo.safe.remotecontrol.history.CallLog.CallDirection2;
import com.qihoo.safe.remotecontrol.util.AudioStatus;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.FeedbackReporter;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

import java.util.HashMap;
import java.util.Locale;

public class PickNumberFragment extends BaseInviteFragment {

    private static final String TAG = PickNumberFragment.class.getSimpleName();



    @Bind(R.id.actionbar)
    Toolbar toolbar;

    @Bind(R.id.phoneNumber)
    PhoneNumberInput phoneNumberInput;

    @Bind(R.id.sendRequest)
    Button sendRequest;

    @Bind(R.id.contactName)
    TextView contactName;

    @Bind(R.id.contactAvatar)
    ImageView contactAvatar;

    @Bind(R.id.countryCode)
    View countryCode;

    @Bind(R.id.warningMessage)
    View warningMesasge;


    /**
     * Built in onCreateView, grouping the number input with the send button.
     */
    private ValidationGroup validator;

    /**
     * Current call target; replaced on every text change and passed to fetchStatus when the user
     * taps send.
     */
    private Profile contactProfile = new Profile();

    /**
     * autoRequest is stored in the field, while the number travels in the arguments Bundle under
     * "phone"; a null number leaves the input empty.
     */
    public static PickNumberFragment newInstance(boolean autoRequest, PhoneNumber phoneNumber) {
        PickNumberFragment fragment = new PickNumberFragment();
        fragment.autoInvite = autoRequest;

        Bundle args = new Bundle();
        args.putSerializable("phone", phoneNumber );
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_pick_number, container, false);

        // Must run before any bound field is used below.
        ButterKnife.bind(this, root);

        toolbar.setTitle(R.string.title_call_friend);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RemoteControlActivity) getActivity()).popFragment();
            }
        });


        validator = new ValidationGroup();

        validator.addValidatable(phoneNumberInput);
        validator.addView(sendRequest);

        // autoInvite picks the button label: request help when true, request to help otherwise.
        sendRequest.setText(autoInvite ? R.string.title_request_help : R.string.title_request_helpee);

        // Listeners are attached before the prefilled number is set, so any text change it causes
        // reaches the watcher.
        setupListeners();

        final PhoneNumber number = (PhoneNumber) getArguments().getSerializable("phone");
        if (number != null)
        {
            phoneNumberInput.setPhoneNumber(number);
        }

        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        initCountryFromProfile();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());
        // Reported under the page name "page1", paired with onPageEnd in onPause.
        StatAgent.onPageStart(getContext(), "page1");
    }

    @Override
    public void onPause() {
        super.onPause();

        StatAgent.onPause(getContext());
        StatAgent.onPageEnd(getContext(), "page1");
    }

    /**
     * Maps the user's own calling code to a region, e.g. 86 gives "CN", and sets it on the input;
     * any failure, including getProfile throwing, is logged and leaves the country unchanged.
     */
    private void initCountryFromProfile() {
        try {
            final Profile selfProfile = this.account.getProfile();
            final String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(selfProfile.countryCode);
            applyCountry(new Locale("", regionCode));
        }
        catch (Exception e) {
            LogUtil.logErrorWithThrowable( TAG, "getProfile failed", e );
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resize mode keeps the form visible above the keyboard while attached; onDetach sets it
        // back to unspecified.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDetach() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        super.onDetach();
    }

    @Override
    protected void onProfileActive(Profile profile) {
        try {

            // Comparing formatted numbers catches the user calling themselves; the deny dialog is
            // shown and nothing else happens.
            if ( this.account.getProfile().getFormattedPhoneNumber().equals(profile.getFormattedPhoneNumber()) ) {

                final DenyDialogFragment frag = new DenyDialogFragment();
                frag.show(getActivity().getFragmentManager(), "denydial");

                return;
            }
        } catch (AuthException2 e) {
            // If the own profile cannot be read, the self check is skipped and the flow continues
            // to the blacklist check.
            e.printStackTrace();
        }

        // Nothing happens here when the blacklist check refuses the profile.
        if (BlacklistChecker.checkAllowed(getActivity(), blacklistManager, profile)) {

            // Status 1 and status 2 each stop the call with their own toast; any other value lets
            // the call start.
            int status = AudioStatus.getStatus();
            if (status == 1) {
                Toast.makeText(getActivity(), R.string.no_voice_resource,Toast.LENGTH_SHORT).show();
                return;
            } else if (status == 2) {
                Toast.makeText(getActivity(),R.string.toast_audio_not_allow, Toast.LENGTH_SHORT).show();
                return;
            }

            // The call activity gets the requester flag (autoInvite) and the target profile.
            final Intent intent = new Intent(getContext(), InitialCallActivity.class);
            intent.putExtra("requester", autoInvite);
            intent.putExtra("profile", profile);
            startActivity(intent);

            // Logged only after the call activity was started.
            logCallFromNumber();
        }
    }

    private void logCallFromNumber() {
        HashMap<String,String> attributes = Maps.newHashMap();
        // autoInvite true is logged as PASSIVE, false as ACTIVE, with a count of 1.
        attributes.put("role", autoInvite ? CallDirection2.PASSIVE.name() : CallDirection2.ACTIVE.name());
        FeedbackReporter.onEvent(getContext(), "CALL_FROM_NUMBER", attributes, 1);
    }

    @Override
    protected void onFinished() {
        // Re-enables the button disabled by the send click, so another request can be made.
        sendRequest.setEnabled(true);
    }

    private void setupListeners() {

        phoneNumberInput.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit re-runs the contact search with the number now in the input.
                searchContact(phoneNumberInput.getPhoneNumber());
            }

        });



        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCountryCodeSelect();
            }
        });


        sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onFinished to stop duplicate requests from repeated taps.
                sendRequest.setEnabled(false);
                fetchStatus(contactProfile);
            }
        });

        // Renders the initial state from the blank profile before anything is typed.
        updateContactView(contactProfile, true);

    }

    private void openCountryCodeSelect() {

        Intent intent = new Intent(getContext(), CountryCodeSelectActivity.class);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Replaces contactProfile with a fresh one built from the number's getCountryCode() and getNationalNumber(). The nickname
     * is set to "".
     */
    private void searchContact(PhoneNumber phoneNumber) {

        LogUtil.logDebugf(TAG, "searchContact: %s", phoneNumber);

        // A fresh profile per search, so nothing from an earlier number carries over.
        contactProfile = new Profile();
        contactProfile.nickname = "";
        contactProfile.countryCode = phoneNumber.getCountryCode();
        contactProfile.nationalNumber = phoneNumber.getNationalNumber();

        // A number not found by ContactsUtils.isCached counts as unknown; with the empty nickname
        // set above, a valid number lands in the unknown-contact state.
        boolean unknown = !ContactsUtils.isCached(getContext(), contactProfile);
        updateContactView(contactProfile, unknown);

    }

    private void updateContactView(Profile profile, boolean unknown) {

        boolean isInSuitFormat;
        // Overseas, any nonzero national number counts as well formed, e.g. 0 shows the
        // empty-number message; elsewhere the input's own validation decides.
        if ( RegionChecker.isOverseas(getContext()) ) {
            isInSuitFormat = !(profile.nationalNumber == 0L);
        }
        else {
            isInSuitFormat = phoneNumberInput.isValid();
        }



        // Three exclusive states: not well formed, unknown or unnamed contact with a warning, or
        // named contact with avatar.
        if ( !isInSuitFormat ) {

            contactAvatar.setVisibility(View.GONE);
            contactName.setText(getString(R.string.message_find_number_empty));
            contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_subheader));
            contactName.setTextColor(getResources().getColor(R.color.colorTextPrimary));

            warningMesasge.setVisibility(View.INVISIBLE);

        }
        else if ( Strings.isNullOrEmpty(profile.nickname) || unknown ) {

            contactAvatar.setVisibility(View.VISIBLE);
            contactAvatar.setImageResource(R.drawable.icon_portrait_suspicious);

            contactName.setText(getString(R.string.message_unknown_contact));
            contactName.setTextColor(getResources().getColor(R.color.colorTextWarning));
            contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_subheader));

            warningMesasge.setVisibility(View.VISIBLE);

        }
        else {
            contactAvatar.setVisibility(View.VISIBLE);

            // Only this branch loads a real avatar, using the account for the lookup.
            ContactsUtils.loadAvatar(profile, contactAvatar, account);
            contactName.setText(profile.nickname);

            contactName.setTextColor(getResources().getColor(R.color.colorTextPrimary));
            contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_title));

            warningMesasge.setVisibility(View.GONE);

        }
    }

    private void applyCountry(Locale country) {
        phoneNumberInput.setCountry(country);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hides the keyboard when the fragment stops, but only if some view in the activity has
        // focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        final View view = getActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the country picker result with RESULT_OK changes the country; a cancelled pick
        // keeps the current one.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns a Locale under "country".
                applyCountry((Locale) data.getSerializableExtra("country"));
            }
        }
    }

    @SuppressLint("ValidFragment")
    public static class DenyDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            DialogHelper.StyledAlertDialogBuilder builder
                    = new DialogHelper.StyledAlertDialogBuilder(getActivity());

            builder.setTitle(getActivity().getResources().getString(R.string.deny_msg_title));
            builder.setMessage(getActivity().getResources().getString(R.string.deny_msg_title_msg));

            builder.setPositiveButton(getActivity().getResources().getString(R.string.deny_msg_title_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            return builder.create();
        }

    }


}
