/*
 * Shows the user's avatar, nickname, gender and birthday, and lets each be edited through a
 * dialog, the image picker or a date picker. onCreateView registers with the injected AccountApi,
 * reads the profile once and fills the rows; onDetach removes the registration. Each edit changes
 * the shared profile field in place, then saveProfile or uploadAvatar sends it on a background
 * AsyncTask while progressDialog is shown. When AccountApi reports a change, refreshProfile
 * re-reads the profile off the main thread, redraws the rows and dismisses the progress dialog.
 * Row clicks pass through a static 500 ms debounce, and row touches only toggle a pressed
 * background.
 */
package com.qihoo.safe.remotecontrol.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.safe.common.account.AccountApi;
import com.qihoo.safe.common.account.Profile;
import com.qihoo.safe.common.account.error.ApiException;
import com.qihoo.safe.common.account.error.ApiException2;
import com.qihoo.safe.common.account.error.AuthException2;
import com.qihoo.safe.common.account.error.InvalidProfileException;
import com.qihoo.safe.common.text.TextDrawable;
import com.qihoo.safe.remotecontrol.R;
import com.qihoo.safe.remotecontrol.RemoteControlActivity;
import com.qihoo.safe.remotecontrol.RemoteControlApplication;
import com.qihoo.safe.remotecontrol.util.DialogHelper;
import com.qihoo.safe.remotecontrol.util.IconFontUtil;
import com.qihoo.safe.remotecontrol.util.ImagePicker;
import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.sdk.report.StatAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 个人资料界面
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        AccountApi.AccountListener, ImagePicker.ResultCallback {
    /**
     * Replaced for each choice in the photo dialog and kept, so onActivityResult can hand the
     * returned intent to the picker that started the request.
     */
    private ImagePicker imagePicker;
    /**
     * Static, so one debounce window is shared by every instance; it starts at class load, so a
     * click within 500 ms of that moment is also dropped.
     */
    private static long lastClickTime = System.currentTimeMillis();

    /**
     * Returns true when this click comes less than 500 ms after the last accepted one. A rejected
     * click does not move lastClickTime, so the window runs from the last accepted click: with one
     * accepted at 1000 ms, clicks at 1300 and 1450 are rejected, and one at 1600 is accepted and
     * becomes the new reference.
     */
    private static boolean isRapidClick() {
        long cur = System.currentTimeMillis();
        long delta = cur - lastClickTime;
        boolean rapid;
        // A delta of zero or less, as with two clicks in the same millisecond or a clock set back,
        // counts as not rapid and resets the reference.
        if (0 < delta && delta < 500) {
            rapid = true;
        } else {
            lastClickTime = cur;
            rapid = false;
        }
        return rapid;
    }

    public static UserProfileFragment newInstance() {
        return new UserProfileFragment();
    }

    // 各控件
    private RelativeLayout photoLayout = null;
    private RelativeLayout nicknameLayout = null;
    private RelativeLayout genderLayout = null;
    private RelativeLayout birthdayLayout = null;
    private CircleImageView avatarView = null;
    private TextView nicknameView = null;
    private TextView genderView = null;
    private TextView birthdayView = null;
    private ProgressDialog progressDialog = null;

    /**
     * Set by the inject call at the top of onCreateView, which has to run before the listener
     * registration and profile read that use it.
     */
    protected AccountApi accountManager = null;
    /**
     * The single profile copy that the edit handlers change in place and that saveProfile and
     * uploadAvatar send. It is null when the read failed for lack of a login, and then every edit
     * handler returns without saving.
     */
    private Profile profile = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Injection has to come first, because accountManager is used a few lines below.
        RemoteControlApplication.component(getContext()).inject(this);
        View rootView = inflater.inflate(R.layout.fragment_profile_userprofile, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.actionbar);
        toolbar.setTitle(R.string.subtitle_tab_profile_user);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RemoteControlActivity)getActivity()).popFragment();
            }
        });

        // Paired with removeListener in onDetach, so onProfileChanged arrives only while the
        // fragment is attached.
        accountManager.addListener(this);
        try {
            // A synchronous read on the main thread. On AuthException2 profile stays null, and the
            // rows keep their layout defaults, except the nickname row, which shows the
            // no-nickname text.
            profile = accountManager.getProfile();
        } catch (AuthException2 e) {
            LogUtil.logError("Profile.UserProfile", "get profile failed due to not login");
            e.printStackTrace();
        }

        this.bindArrowIcons(rootView);

        // Created once per view and shared: saveProfile and uploadAvatar show it, and
        // refreshProfile dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getText(R.string.profile_setting_userprofile_updating));

        photoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_userProfile_photo);
        // Each row gets both listeners. onTouch only paints the pressed background and returns
        // false, so the click still reaches onClick.
        photoLayout.setOnTouchListener(this);
        photoLayout.setOnClickListener(this);

        nicknameLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_userProfile_nickname);
        nicknameLayout.setOnTouchListener(this);
        nicknameLayout.setOnClickListener(this);

        genderLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_userProfile_gender);
        genderLayout.setOnTouchListener(this);
        genderLayout.setOnClickListener(this);

        birthdayLayout = (RelativeLayout) rootView.findViewById(R.id.rl_setting_userProfile_birthday);
        birthdayLayout.setOnTouchListener(this);
        birthdayLayout.setOnClickListener(this);

        avatarView = (CircleImageView) rootView.findViewById(R.id.civ_profile_photo);
        nicknameView = (TextView) rootView.findViewById(R.id.tv_profile_nickname);
        genderView = (TextView) rootView.findViewById(R.id.tv_profile_gender);
        birthdayView = (TextView) rootView.findViewById(R.id.tv_profile_birthday);

        if (profile != null && profile.avatar != null) {
            avatarView.setImageBitmap(profile.avatar);
        }

        if (profile != null && profile.hasNickname()) {
            nicknameView.setText(profile.getDisplayName());
        } else {
            nicknameView.setText(getString(R.string.profile_nonickname));
        }

        if (profile != null) {
            // birthday is a Unix time in seconds, with 0 meaning unset; formatBirthday handles
            // both cases.
            birthdayView.setText(formatBirthday(profile.birthday));
            genderView.setText(formatGender(profile.gender));
        }

        // 阻止触摸事件向下传递
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true claims every touch that no row consumed, so it stops here instead
                // of falling through.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onProfileChanged(AccountApi mgr) {
        // The reload this triggers is where the code dismisses the progress dialog after a
        // successful save or upload.
        refreshProfile(mgr);
    }

    /**
     * Login changes are ignored; the rows are redrawn only through onProfileChanged.
     */
    @Override
    public void onLoggedIn(AccountApi mgr) {
    }

    @Override
    public void onLoggedOut(AccountApi mgr) {
    }

    /**
     * Waits 300 ms, then re-reads the profile on a background thread and replaces the profile
     * field. The result is true only when the read succeeded; a missing login or an interrupt
     * leaves the old profile in place and returns false.
     */
    private void refreshProfile(final AccountApi mgr) {
        LogUtil.logDebug("Profile.UserProfile", "updateUI");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Thread.sleep(300);
                    profile = mgr.getProfile();
                    return true;
                } catch (AuthException2 e) {
                    LogUtil.logError("Profile.UserProfile", "get profile failed due to not login");
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onProfileLoaded(result);
            }

            protected void onProfileLoaded(Boolean result) {
                // Runs on the main thread and skips the redraw when the read failed or the
                // activity is gone, because getString needs an attached fragment.
                if (result && profile != null && getActivity() != null) {
                    if (profile.avatar != null) {
                        avatarView.setImageBitmap(profile.avatar);
                    }

                    if (profile.hasNickname()) {
                        nicknameView.setText(profile.getDisplayName());
                    } else {
                        nicknameView.setText(getString(R.string.profile_nonickname));
                    }

                    genderView.setText(formatGender(profile.gender));
                    birthdayView.setText(formatBirthday(profile.birthday));
                }

                // Dismissed whether or not the re-read succeeded, so the spinner opened by a save
                // or upload still closes when the read fails.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.logDebug("Profile.UserProfile", "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);

        // A picker result is handled only while a profile exists, because onResult writes the
        // bitmap into profile; a true return from the picker ends handling here.
        if (profile != null) {
            if (imagePicker != null) {
                if (imagePicker.onActivityResult(this, requestCode, resultCode, data, this)) {
                    return;
                }
            }
        } else {
            // Without a profile, a cancelled result (resultCode 0) shows the camera-permission
            // toast for request 2 and the file-cancel toast for request 1; all other results are
            // dropped.
            if (resultCode == 0 && requestCode == 2) {
                Toast.makeText(getContext(), getString(R.string.profile_setting_userprofile_camera_no_permission),
                    Toast.LENGTH_SHORT).show();
            } else if (resultCode == 0 && requestCode == 1) {
                Toast.makeText(getContext(), getString(R.string.profile_setting_userprofile_file_cancel),
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 将Unix时间戳格式化为日期字符串
    @SuppressLint("SimpleDateFormat")
    private String formatBirthday(long timestamp) {
        String dateStr;
        // The timestamp is in seconds, and 0 shows the no-birthday placeholder instead of a date.
        if (timestamp == 0) {
            dateStr = getString(R.string.profile_setting_userprofile_birthday_none);
        } else {
            // Seconds become milliseconds, and the date is formatted in UTC to match the UTC
            // midnight the date picker stores. 946684800 then reads as 2000-01-01 whatever the
            // device zone, not 1999-12-31 in a zone behind UTC.
            Date date = new Date(timestamp * 1000);
            SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.profile_setting_userprofile_date_format));
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateStr = formatter.format(date);
        }
        return dateStr;
    }

    // 将性别格式化为字符串
    private String formatGender(Profile.Gender gender) {
        String ret;
        // MAN and WOMAN get their own labels, and every other value falls to the others label.
        // These are the same three strings the gender dialog lists.
        switch (gender) {
            case MAN:
                ret = getString(R.string.profile_setting_userprofile_gender_man);
                break;
            case WOMAN:
                ret = getString(R.string.profile_setting_userprofile_gender_woman);
                break;
            default:
                ret = getString(R.string.profile_setting_userprofile_gender_others);
                break;
        }
        return ret;
    }

    /**
     * Shows the progress dialog and sends the whole profile, which the caller has already edited
     * in place, through updateProfile on a background thread; any of the four caught exceptions
     * yields false. On failure the dialog is dismissed and a network-error toast appears. On
     * success the dialog stays up until refreshProfile closes it.
     */
    private void saveProfile() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    accountManager.updateProfile(profile);
                    return true;
                } catch (AuthException2 e) {
                    LogUtil.logError("Profile.UserProfile", "not logged in");
                    e.printStackTrace();
                } catch (ApiException e) {
                    LogUtil.logError("Profile.UserProfile", "invalid token");
                    e.printStackTrace();
                } catch (ApiException2 e) {
                    LogUtil.logError("Profile.UserProfile", "network error");
                    e.printStackTrace();
                } catch (InvalidProfileException e) {
                    LogUtil.logError("Profile.UserProfile", "invalid profile error");
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveFinished(result);
            }

            protected void onSaveFinished(Boolean result) {
                // getText needs an attached fragment. If the task finishes after detach, the
                // IllegalStateException it throws is caught and only logged, so no toast appears.
                try {
                    if (!result) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getText(R.string.profile_setting_userprofile_network_error),
                            Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalStateException ise) {
                    LogUtil.logWarning("Profile.UserProfile", "the fragment was detached, ignoring to show toast");
                }

                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Works like saveProfile but sends only profile.avatar through updateAvatar, so onResult sets
     * the bitmap before calling this. On failure, the progress dialog is null-checked before
     * dismissal here.
     */
    private void uploadAvatar() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // profile is read on the background thread; it is the same field that
                    // refreshProfile may replace.
                    accountManager.updateAvatar(profile.avatar);
                    return true;
                } catch (AuthException2 e) {
                    LogUtil.logError("Profile.UserProfile", "not logged in");
                    e.printStackTrace();
                } catch (ApiException e) {
                    LogUtil.logError("Profile.UserProfile", "invalid token");
                    e.printStackTrace();
                } catch (ApiException2 e) {
                    LogUtil.logError("Profile.UserProfile", "network error");
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onUploadFinished(result);
            }

            protected void onUploadFinished(Boolean result) {
                try {
                    if (!result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(), getText(R.string.profile_setting_userprofile_network_error),
                            Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalStateException ise) {
                    LogUtil.logWarning("Profile.UserProfile", "the fragment was detached, ignoring to show toast");
                }

                super.onPostExecute(result);
            }
        }.execute();
    } // uploadAvatar

    private void bindArrowIcons(final View view) {
        // Builds one right-arrow drawable from the icon font, in the feedback text color, and sets
        // that same instance on all four row arrows.
        int arrowColor = ContextCompat.getColor(getActivity(), R.color.colorFeedback_text);

        TextDrawable arrow = IconFontUtil.createSmallIconDrawable(getContext(), R.string.ic_arrow_right, arrowColor);

        ImageView headArrow = (ImageView) view.findViewById(R.id.iv_userProfile_head_arrow);
        ImageView nicknameArrow = (ImageView) view.findViewById(R.id.iv_userProfile_nickname_arrow);
        ImageView genderArrow = (ImageView) view.findViewById(R.id.iv_userProfile_gender_arrow);
        ImageView birthdayArrow = (ImageView) view.findViewById(R.id.iv_userProfile_birthday_arrow);

        headArrow.setImageDrawable(arrow);
        nicknameArrow.setImageDrawable(arrow);
        genderArrow.setImageDrawable(arrow);
        birthdayArrow.setImageDrawable(arrow);
    }

    @Override
    public void onClick(View v) {
        // One debounce covers all four rows: a click on any row within 500 ms of the last accepted
        // click on any row is dropped.
        if (isRapidClick())
            return;

        switch (v.getId()) {
            case R.id.rl_setting_userProfile_photo: {
                final String takePhotoLabel = getResources().getString(R.string.action_take_photo);
                String addPhotoTitle = getResources().getString(R.string.add_photo);
                final String galleryLabel = getResources().getString(R.string.action_from_gallery);
                final String selectFileLabel = getResources().getString(R.string.action_select_file);

                // Only two entries are listed; selectFileLabel is passed to pickImage rather than
                // shown as an item.
                final CharSequence[] items = {takePhotoLabel, galleryLabel};

                final DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(getActivity());
                builder.setTitle(addPhotoTitle);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // A fresh picker for each choice, stored in the field so onActivityResult
                        // can route the result back to it.
                        imagePicker = new ImagePicker();
                        // Choices are matched by label text rather than index, so the two labels
                        // must differ.
                        if (items[item].equals(takePhotoLabel)) {
                            imagePicker.takePhoto(UserProfileFragment.this);
                        } else if (items[item].equals(galleryLabel)) {
                            imagePicker.pickImage(UserProfileFragment.this, selectFileLabel);
                        }
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.show();
                break;
            }
            case R.id.rl_setting_userProfile_nickname: {
                // 设置昵称
                    DialogHelper.StyledAlertDialogBuilder builder = new DialogHelper.StyledAlertDialogBuilder(getContext());
                builder.setTitle(R.string.profile_setting_userprofile_nickname_input);

                final EditText nicknameInput = new EditText(getContext());
                // Dialog padding of 24 dp horizontal and 16 dp vertical, converted to pixels and
                // rounded. At density 1.33, 24 × 1.33 = 31.92, plus 0.5 truncates to 32 px.
                int hp = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);
                int vp = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
                nicknameInput.setInputType(InputType.TYPE_CLASS_TEXT);
                // The filter also truncates text set programmatically to 24 characters, so the
                // cursor goes to the end but no further than 24, which keeps it inside the
                // shortened text.
                nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
                if (profile != null && profile.hasNickname()) {
                    nicknameInput.setText(profile.getDisplayName());
                    nicknameInput.setSelection(Math.min(profile.getDisplayName().length(), 24));
                }
                builder.setView(nicknameInput, hp, vp, hp, vp);

                builder.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no profile, the entered name is discarded.
                        if (profile == null)
                            return;
                        // Trimmed, so leading and trailing spaces are dropped, and an entry of
                        // only spaces saves an empty nickname.
                        profile.nickname = nicknameInput.getText().toString().trim();
                        saveProfile();
                    }
                });

                builder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                builder.show();
                break;
            }
            case R.id.rl_setting_userProfile_gender: {
                // 选择性别
                final String[] sex = {getString(R.string.profile_setting_userprofile_gender_man),
                        getString(R.string.profile_setting_userprofile_gender_woman),
                        getString(R.string.profile_setting_userprofile_gender_others)};
                final DialogHelper.StyledAlertDialogBuilder dialogBuilder = new DialogHelper.StyledAlertDialogBuilder(getContext());
                dialogBuilder.setTitle(R.string.profile_setting_userprofile_gender_input);
                dialogBuilder.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.setItems(sex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (profile == null)
                            return;
                        // which is the index into sex, so the cases must follow the array order: 0
                        // is MAN, 1 is WOMAN, 2 is OTHERS. Any other index returns without saving.
                        switch (which) {
                            case 0:
                                profile.gender = Profile.Gender.MAN;
                                break;
                            case 1:
                                profile.gender = Profile.Gender.WOMAN;
                                break;
                            case 2:
                                profile.gender = Profile.Gender.OTHERS;
                                break;
                            default:
                                return;
                        }

                        saveProfile();
                    }
                });

                dialogBuilder.show();
                break;
            }
            case R.id.rl_setting_userProfile_birthday: {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The current instant. It is both the picker's upper limit and the value a date at
                // or after now is clamped to.
                final long nowMillis = calendar.getTimeInMillis();

                // With a stored birthday, the picker opens on that day, read in UTC so it matches
                // what was saved; otherwise it opens on today.
                if (profile != null && profile.hasBirthday()) {
                    calendar.clear();
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(new Date(profile.birthday * 1000L));
                }

                CustomDatePickerDialog datePickerDialog =
                        new CustomDatePickerDialog(getActivity(),
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar updatedCalendar = Calendar.getInstance();
                                        // clear() empties the time fields that getInstance filled
                                        // from the current moment, so after set() the value is
                                        // exactly UTC midnight of the chosen day.
                                        updatedCalendar.clear();
                                        updatedCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        updatedCalendar.set(year, monthOfYear, dayOfMonth);
                                    // Converts to seconds, clamped to the present: picking
                                    // 2000-01-01 gives 946684800, while a day whose midnight is
                                    // not earlier than nowMillis stores nowMillis / 1000 instead.
                                    long birthdayTs = nowMillis > updatedCalendar.getTimeInMillis()
                                            ? updatedCalendar.getTimeInMillis() / 1000 : nowMillis / 1000;
                                    // Saves only when the value changed, so confirming the same
                                    // date sends nothing.
                                    if (profile != null && profile.birthday != birthdayTs) {
                                        profile.birthday = birthdayTs;
                                        // Save the profile for change
                                        saveProfile();
                                    }
                                }
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setTitle(getText(R.string.profile_setting_userprofile_birthday_input));
                // Dates after the current moment cannot be picked.
                datePickerDialog.getDatePicker().setMaxDate(nowMillis);
                datePickerDialog.show();
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        // Undoes the registration from onCreateView, so AccountApi stops calling back into a
        // detached fragment.
        this.accountManager.removeListener(this);
        super.onDetach();
    }


    @Override
    public void onResume() {
        super.onResume();
        StatAgent.onResume(getContext());

        // Paired with onPageEnd in onPause under the same page name, so the two must change
        // together.
        StatAgent.onPageStart(getContext(), "page1");
    }


    @Override
    public void onPause() {
        super.onPause();
        StatAgent.onPause(getContext());

        StatAgent.onPageEnd(getContext(), "page1");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Paints the pressed color on down and white on up or cancel. On move, it switches between
        // the two according to whether the pointer is still within 0..width and 0..height of the
        // row's own coordinates. Returning false leaves the event to the click listener.
        switch (v.getId()) {
            case R.id.rl_setting_userProfile_photo:
            case R.id.rl_setting_userProfile_nickname:
            case R.id.rl_setting_userProfile_gender:
            case R.id.rl_setting_userProfile_birthday:
                switch (event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                        float x=event.getX();
                        float y=event.getY();
                        int w = v.getWidth();
                        int h = v.getHeight();
                        if(x<0||x>w||y<0||y>h){
                            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                        }else{
                            v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorListItemPressed));
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorListItemPressed));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                        break;
                }
                break;
        }
        return false;
    }

    @Override
    public void onResult(Bitmap bitmap) {
        // Reached through onActivityResult, which forwards picker results only while profile is
        // non-null. The bitmap replaces the avatar before uploadAvatar sends it.
        profile.avatar = bitmap;
        LogUtil.logDebugf("Profile.UserProfile", "mProfile.avatar: %dx%d", profile.avatar.getWidth(), profile.avatar.getHeight());
        uploadAvatar();
    }
}
