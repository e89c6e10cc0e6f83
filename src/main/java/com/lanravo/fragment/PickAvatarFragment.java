/*
 * Lets the user pick a new avatar from device storage and edit their username, then either hand
 * control back or start a first match. onAttach loads the stored user, preferences and API
 * clients, and onCreateView inflates the layout named in the arguments and wires the listeners.
 * Picking a picture runs through onActivityResult: determineOrientation records the EXIF
 * orientation, then Picasso loads the image into mAvatarTarget, which rotates it and keeps it in
 * mBitmap. The Next button uploads mBitmap if present, and the upload callback chains into the
 * username update when the name changed. Each path ends in completeFlow or, when
 * mStartGameOnFinish is set, in beginFTUEMatch, which fetches tournament categories and launches
 * HomeActivity with the cheapest "Z" tournament.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.RequiresApi;
import android.media.ExifInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoUserPreferences;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontEditText;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.SkillzError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PickAvatarFragment extends OverlayDialogFragment
{
    /**
     * Bundle keys written only by newInstance and read back in onCreateView, setupBackgroundView
     * and onActivityCreated.
     */
    private static final String ARG_LAYOUT_ID = ".layoutID";
    private static final String ARG_BG_ID = ".backgroundID";
    private static final String ARG_FULLSCREEN = ".fullscreen";
    /**
     * Request code sent with the chooser intent; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int SELECT_PICTURE = 1;
    private String requestTransactionId = UUID.randomUUID().toString();
    /**
     * When true, the Next flow ends in beginFTUEMatch instead of completeFlow, and
     * setupBackgroundView hides the background and locks scrolling. It is a plain field rather
     * than an argument, so it must be set through setStartGameOnFinish before onCreateView runs to
     * affect the background.
     */
    private boolean mStartGameOnFinish = false;

    /**
     * the avatar image of the user
     */
    private ImageView mAvatar;

    /**
     * Filled by the tournament-category callback with the lowest-fee tournament of type "Z", then
     * serialized to JSON by joinMatch.
     */
    private Tournament minCostTournament;

    /**
     * the editText that displays the user's name
     */
    private FontEditText mUsername;

    /**
     * the current User
     */
    private User mUser;

    /**
     * the API used to make PATCH requests for the user (i.e. avatar, usernames, etc)
     */
    private UserApi mUserApi;

    /**
     * reference to the user's preferences
     */
    private LanravoUserPreferences mPrefs;

    /**
     * listener for when all profile editing is complete
     */
    private PickAvatarListener mListener;

    /**
     * Bitmap instance of the user's newly selected avatar from their local storage
     */
    private Bitmap mBitmap;

    /**
     * the orientation metadata of the photo selected by the user
     */
    private int mOrientation;

    /**
     * Used only by beginFTUEMatch to request the tournament categories.
     */
    private LanravoApi lanravoApi;

    /**
     * Told the old and new username after a successful rename so it can update its own records.
     */
    private AccountAuthController mAuthController;

    /**
     * Looked up from the root view when the username field is tapped or changes focus; until then
     * it is null, so the back-key and Done handlers do nothing.
     */
    private View mFooter;

    /**
     * Only the background setup in onCreateView reads this at creation time; the finish branches
     * read it when the request callbacks run.
     */
    public void setStartGameOnFinish(boolean startGame) {
        mStartGameOnFinish = startGame;
    }

    /**
     * callback for when it is time to interact with the avatar of the user
     */
    private Target mAvatarTarget = new Target()
    {
        // Picasso calls onPrepareLoad first, which shows the progress modal, so both the loaded
        // and failed paths dismiss it. Picasso holds targets weakly, so keeping this one in a
        // field keeps it alive until the load ends.
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from)
        {
            ProgressModalDialog.dismiss(getFragmentManager());
            // Rotation uses the mOrientation that determineOrientation stored before the load
            // started; setting mBitmap is what makes the Next button upload.
            mBitmap = rotate(bitmap);
            mAvatar.setImageBitmap(mBitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            ProgressModalDialog.dismiss(getFragmentManager());
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
            ProgressModalDialog.show(getFragmentManager());
        }
    };

    /**
     * Stores the layout, background drawable and fullscreen flag as arguments, so they come back
     * when the system recreates the fragment.
     */
    public static PickAvatarFragment newInstance(@LayoutRes int layoutId,
            @DrawableRes int backgroundId, boolean fullscreen)
    {
        PickAvatarFragment frag = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putInt(ARG_BG_ID, backgroundId);
        args.putBoolean(ARG_FULLSCREEN, fullscreen);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Resize mode makes the window shrink for the keyboard so the username field stays
        // visible; onDestroy switches back to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAuthController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // onAttach runs before onCreateView, so mUser, mPrefs and the API clients are ready when
        // the views are filled in.
        assignLanravoUserFields(context);
    }

    /**
     * helper to load the preferences, user writer, and the listener to interact with the parent
     * flow.
     *
     * @param context context
     */
    private void assignLanravoUserFields(Context context)
    {
        mPrefs = LanravoUserPreferences.instance(context);
        mUser = mPrefs.getUser();
        mUserApi = ApiClient.getInstance(context).user();
        lanravoApi = ApiClient.getInstance(context).api();

        // The listener is set only when the target fragment implements PickAvatarListener; without
        // one, completeFlow can still dismiss a fullscreen dialog but notifies no one.
        if (getTargetFragment() instanceof PickAvatarListener)
        {
            mListener = (PickAvatarListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The same class serves several layouts; only R.layout.fragment_pick_avatar also gets the
        // theme colours and fonts below.
        int layoutId = getArguments().getInt(ARG_LAYOUT_ID);

        View view = inflater.inflate(layoutId, container, false);

        setupBackgroundView(view);

        setupViewContent(view);

        // Must follow setupViewContent, which assigns the mUsername field these listeners are
        // attached to.
        setUsernameKeyboardListeners();

        setOnClickListeners(view);

        if (layoutId == R.layout.fragment_pick_avatar)
        {
            setupPickAvatarTheme(view);
        }

        return view;
    }

    private void setupBackgroundView(View view) {
        ImageView backgroundView = byId(view, R.id.skz_pick_avatar_bg);
        // In the normal flow the background drawable from the arguments is loaded. When a game
        // starts on finish, the scroll container loses its background, its scroll bar and all
        // touch input, and the background image is hidden.
        if (!mStartGameOnFinish) {
            int backgroundId = getArguments().getInt(ARG_BG_ID);
            Picasso.with(getActivity()).load(backgroundId).fit().into(backgroundView);
        } else {
            ScrollView contentsContainer = byId(view, R.id.contents_container);
            contentsContainer.setBackground(null);
            contentsContainer.setVerticalScrollBarEnabled(false);
            contentsContainer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch event, so the ScrollView never scrolls.
                    return true;
                }
            });
            backgroundView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupViewContent(View view) {
        mAvatar = byId(view, R.id.skz_avatar);
        mUsername = byId(view, R.id.skz_username);

        // Shows the avatar already on the server; mBitmap stays null until the user picks a
        // picture, so Next skips the upload if they never do.
        Picasso.with(mAvatar.getContext()).load(mUser.getAvatarUrl()).into(mAvatar);
        mUsername.setText(mUser.getUsername());
    }

    private void setUsernameKeyboardListeners() {
        mUsername.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Hiding the footer while typing leaves room for the keyboard; the focus, back-key
                // and Done handlers below bring it back.
                mFooter = v.getRootView().findViewById(R.id.skz_fragment_ftue_intro_footer);
                if(null != mFooter) mFooter.setVisibility(View.GONE);
            }
        });

        mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus){
                mFooter = v.getRootView().findViewById(R.id.skz_fragment_ftue_intro_footer);
                if(hasFocus){
                    if(null != mFooter) mFooter.setVisibility(View.GONE);
                } else {
                    if(null != mFooter) mFooter.setVisibility(View.VISIBLE);
                }
            }
        });

        // The back key can close the keyboard while the field keeps focus, so the footer is
        // restored here rather than relying on focus loss.
        mUsername.setKeyImeChangeListener(new FontEditText.KeyImeChange(){
            @Override
            public void onKeyIme(int keyCode,KeyEvent event){
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    if(null != mFooter) mFooter.setVisibility(View.VISIBLE);
                }
            }
        });

        mUsername.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (null != mFooter) mFooter.setVisibility(View.VISIBLE);
                        }

                        // Returning false leaves the Done action to its default handling, such as
                        // closing the keyboard.
                        return false;
                    }
                }
        );

        // A user who may not rename gets no edit icon and a disabled field, so the text cannot
        // change and hasUpdatedUsername stays false.
        if (!mUser.getCanUpdateUsername())
        {
            mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUsername.setEnabled(false);
        }
    }

    private void setOnClickListeners(View view) {
        byIdWithClick(view, R.id.skz_avatar_choose, new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
            }
        });

        byIdWithClick(view, R.id.skz_btn_next, new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // if a new avatar bitmap is present, upload to the server
                if (mBitmap != null)
                {
                    // The avatar upload goes first; its success callback then decides whether the
                    // username also needs sending.
                    uploadAvatar();
                }
                else
                {
                    // if the username has changed, send a request to update the username
                    if (hasUpdatedUsername())
                    {
                        // Accepted lengths are 2 to 26 characters inclusive: "ab" passes, a single
                        // letter gets the too-short alert, and 27 characters get the exceed-limit
                        // alert.
                        if (mUsername.getText().toString().length() > 26) {
                            GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit, false, true).show(getFragmentManager());
                        } else if (mUsername.getText().toString().length() < 2) {
                            GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short, false, true).show(getFragmentManager());
                        } else {
                            updateUsername();
                        }
                    }
                    else
                    {
                        // Nothing changed, so the flow ends at once, without any request.
                        if (mStartGameOnFinish) {
                            beginFTUEMatch();
                        } else {
                            completeFlow();
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes colours and fonts from ThemeStyleManager, so the default layout follows the current
     * theme instead of fixed XML styles.
     */
    private void setupPickAvatarTheme(View view) {
        FontTextView youCanAlwaysChange = byId(view, R.id.you_can_always_change);
        FontTextView nameAndAvatar = byId(view, R.id.skz_pick_name_and_avatar);
        Button button = byId(view, R.id.skz_btn_next);
        LinearLayout modalBg = byId(view, R.id.skz_ftue_modal_bg);
        FrameLayout flContainer = byId(view, R.id.container);

        flContainer.setBackgroundColor(Color.TRANSPARENT);
        modalBg.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor(getContext()));

        nameAndAvatar.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        mUsername.setTextColor(ThemeStyleManager.getTextColorSecondary(getContext()));
        button.setTextColor(ThemeStyleManager.getTextColorPrimary(getContext()));

        mUsername.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        button.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));

        youCanAlwaysChange.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        nameAndAvatar.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));

        ImageView imgFtueArrow = view.findViewById(R.id.arrow_ftue);

        // Starts the bounce animation on the arrow as soon as the view is built.
        imgFtueArrow.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
    }

    private boolean hasUpdatedUsername()
    {
        // Any difference between the stored name and the field text counts as a change, including
        // added spaces or a change of case.
        return !mUser.getUsername().equals(mUsername.getText().toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fullscreen mode is handed to the base class; otherwise the fragment sits inside the
        // activity and sets its title.
        if (getArguments().getBoolean(ARG_FULLSCREEN))
        {
            setFullscreen(true);
        }
        else
        {
            getActivity().setTitle(R.string.skz_profile_edit_title);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", getActivity().getTitle()));
        }
    }

    /**
     * Marked for API 24 because determineOrientation uses the InputStream constructor of
     * android.media.ExifInterface, which first appeared in that release.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == SELECT_PICTURE)
            {
                // A result with no data leaves the current avatar and mBitmap unchanged.
                if (data == null) return;

                Uri selectedImageUri = data.getData();

                // loads user's selected image, then performs the following:
                //      1. rotates/re-orients the bitmap based on the EXIF orientation
                //      2. updates the UI with the new image
                determineOrientation(selectedImageUri);
                Picasso.with(getActivity()).load(selectedImageUri).into(mAvatarTarget);
            }
        }
    }

    /**
     * Uploads the newly edited avatar to the server and, if changed, the username.
     */
    private void uploadAvatar()
    {
        try
        {
            // The bitmap is written to a JPEG file first, because the request sends a file typed
            // as image/jpeg.
            TypedFile typedFile = new TypedFile("image/jpeg", writeBitmapToFile(mBitmap));
            // The modal stays up across the whole chain; the failure callback, getUserCallback or
            // the username update callback dismisses it.
            ProgressModalDialog.show(getFragmentManager());
            mUserApi.setAvatar(mUser.getId(), typedFile, getAvatarCallback());
        }
        catch (IOException e)
        {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to upload avatar!");
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true)
                    .show(getFragmentManager());
        }
    }

    /**
     * A helper method that gets the orientation of the photo the user selected. The orientation
     * is used to properly rotate/re-orient the photo for display.
     *
     * @param photoUri the Uri of the local photo on the device
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void determineOrientation(Uri photoUri)
    {
        // Errors are logged and shown as the avatar-update alert; the picture still loads
        // afterwards, with whatever orientation was last stored.
        try
        {
            InputStream in = getContext().getContentResolver().openInputStream(photoUri);
            if (in != null)
            {
                ExifInterface exifInterface = new ExifInterface(in);
                in.close();
                // Defaults to ORIENTATION_NORMAL when the tag is missing, and rotate leaves such
                // images unchanged. If the stream is null, mOrientation keeps its previous value.
                mOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        }
        catch (IOException e)
        {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to get photo orientation!");
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true)
                    .show(getFragmentManager());
        }
    }

    /**
     * Re-orients the bitmap depending on the EXIF orientation of the image on the local storage.
     *
     * @param bitmap the bitmap representing the avatar
     * @return the newly re-oriented bitmap
     */
    private Bitmap rotate(Bitmap bitmap)
    {
        // Only the 90, 180 and 270 degree values rotate; normal, mirrored and any other values
        // return the bitmap unchanged.
        switch (mOrientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
        }

        return bitmap;
    }

    /**
     * Helper to rotate the bitmap
     *
     * @param source the source bitmap
     * @param angle the angle to rotate by
     * @return the rotated bitmap
     */
    private Bitmap rotateImage(Bitmap source, float angle)
    {
        // createBitmap applies the matrix and works out the new bounds, so at 90 degrees a 400x300
        // source becomes 300x400; the true flag filters the result for smoother edges.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Writes to a fixed avatar.jpg in the app's external Pictures folder, so each upload replaces
     * the file from the previous one.
     */
    private File writeBitmapToFile(Bitmap bitmap) throws IOException
    {
        // create file
        File bitmapFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "avatar.jpg");
        // mkdirs creates any missing parent folders, and the leaf as an empty folder; delete then
        // removes the leaf, whether that folder or an older file, so the stream creates a fresh
        // file.
        bitmapFile.mkdirs();
        bitmapFile.delete();

        // write file to stream, then flush and close
        FileOutputStream outputStream = new FileOutputStream(bitmapFile);
        // Quality 75 of 100 keeps the upload small at some cost in detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
        outputStream.flush();
        outputStream.close();

        return bitmapFile;
    }

    private Callback<User> getAvatarCallback()
    {
        // LanravoCallback's success takes only the User, and it is built with the activity for its
        // own use.
        return new LanravoCallback<User>(getActivity())
        {
            @Override
            public void success(User user)
            {
                // When the name also changed, the chain continues into updateUsername, whose
                // callbacks take over the modal and the finish.
                if (hasUpdatedUsername())
                {
                    updateUsername(); // updateUsername() will dismiss the modal
                }
                else
                {
                    if (mStartGameOnFinish) {
                        beginFTUEMatch();
                    } else {
                        // The refresh runs in the background: completeFlow is called without
                        // waiting, and getUserCallback later stores the fresh user and dismisses
                        // the modal.
                        mUserApi.getUser(mUser.getId(), getUserCallback()); // getUser() will dismiss the modal
                        completeFlow();
                        LanravoModule.updateUser();
                    }
                }
            }

            @Override
            public void failure(SkillzError error)
            {
                // The progress modal shown in uploadAvatar() is dismissed here.
                ProgressModalDialog.dismiss(getFragmentManager());
                // The user stays on this screen with mBitmap kept, so pressing Next again retries
                // the upload.
                GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).show(getFragmentManager());
            }
        };
    }

    /**
     * Updates the user's local preferences with service response of the new, patched user
     * information.
     *
     * @return the instance of the user writer callback
     */
    private Callback<User> getUserCallback()
    {
        return new Callback<User>()
        {
            @Override
            public void success(User user, retrofit.client.Response response)
            {
                // Replaces both the in-memory user and the stored copy, so later screens see the
                // new avatar URL.
                mUser = user;
                mPrefs.updateUser(user);
                ProgressModalDialog.dismiss(getFragmentManager());
            }

            @Override
            public void failure(RetrofitError error)
            {
                GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information, false, true)
                        .show(getFragmentManager());
                // The modal is dismissed on failure too, since this callback ends the avatar chain
                // either way.
                ContraUtils.log(getClass().getSimpleName(), "e", "Failed to update user information after changing avatar");
                ProgressModalDialog.dismiss(getFragmentManager());
            }
        };
    }

    private void updateUsername()
    {
        // A user who may not rename sees the once-only alert, and no request is sent.
        if (mUser.getCanUpdateUsername())
        {
            UserApi.UserPatch patch = new UserApi.UserPatch();
            patch.username = mUsername.getText().toString();
            mUserApi.updateUser(mUser.getId(), patch, getUpdateUserCallback());
            // Dismissed by getUpdateUserCallback on failure and in the non-game branch of success.
            ProgressModalDialog.show(getFragmentManager());
        }
        else
        {
            GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true).show(getFragmentManager());
        }
    }

    private Callback<User> getUpdateUserCallback()
    {
        // The activity and fragment manager are captured now, so the callbacks can still use them
        // if the fragment has detached by the time the response arrives.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        // Captured before success replaces mUser, so the auth controller gets the name that was in
        // effect when the request started.
        final String oldUsername = mUser.getUsername();
        return new Callback<User>()
        {
            @Override
            public void success(User user, retrofit.client.Response response)
            {
                // The old name goes first and the new one second, as the server confirmed it.
                mAuthController.updateUserName(oldUsername, user.getUsername());
                mUser = user;
                mPrefs.updateUser(user);

                // With a game to start, the modal stays up, since beginFTUEMatch shows it again
                // and its own callbacks dismiss it.
                if (mStartGameOnFinish) {
                    beginFTUEMatch();
                } else {
                    // Chat is disconnected before the user is refreshed, then the flow finishes.
                    LanravoModule.disconnectChat();
                    ProgressModalDialog.dismiss(fragmentManager);
                    LanravoModule.updateUser();
                    completeFlow();
                }
            }

            @Override
            public void failure(RetrofitError error)
            {
                // Every failure is shown as "username already exists"; the field keeps the typed
                // text so the user can edit and retry.
                GeneralAlertDialog modal = GeneralAlertDialog.newInstance(activity.getString(R.string.skz_username_already_exists));
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                modal.show(activity.getSupportFragmentManager());
                ProgressModalDialog.dismiss(fragmentManager);
            }
        };
    }

    /**
     * interaction off of completion of profile editing
     */
    private void completeFlow()
    {
        // The dialog is dismissed only in fullscreen mode; the listener always receives the latest
        // mUser, including any changes the server returned.
        if (isFullscreen()) dismiss();
        if (mListener != null) mListener.onPickComplete(mUser);
    }

    /**
     * Listener for confirming when the user has completed their initial profile creation.
     */
    interface PickAvatarListener
    {
        /**
         * Called with the user as it stands at the end of the flow.
         */
        void onPickComplete(User user);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the soft-input mode that onCreate changed to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * The modal shown here is dismissed by joinMatch or by the category callback's error paths.
     */
    private void beginFTUEMatch() {
        ProgressModalDialog.show(getFragmentManager());
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        // Captured up front so the callbacks and the retry dialog still work if getActivity or
        // getFragmentManager later return null.
        final FragmentActivity activity = getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void success(final TournamentCategory[] tournamentCategories, retrofit.client.Response response) {
                // Within a "Z" category the strict less-than keeps the first of equal fees: with
                // fees 5, 0, 3 the fee-0 tournament is chosen, and with fees 2, 2 the first one
                // is.
                for (TournamentCategory category : tournamentCategories) {
                    if (category.getType().equalsIgnoreCase("Z")) {
                        int lowestZFee = Integer.MAX_VALUE;
                        for (Tournament tournament : category.getTournaments()) {
                            if (tournament.getZFee() < lowestZFee) {
                                lowestZFee = tournament.getZFee();
                                minCostTournament = tournament;
                            }
                        }
                    }
                }

                // With no matching tournament the flow ends normally instead of starting a match.
                if (minCostTournament != null) {
                    joinMatch();
                } else {
                    ProgressModalDialog.dismiss(fragmentManager);
                    ContraUtils.log(getClass().getSimpleName(), "e", "Can't get Practice tournament!!!");
                    completeFlow();
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                ProgressModalDialog.dismiss(fragmentManager);
                GeneralAlertDialog.NoticeDialogListener errorDialogListener = new GeneralAlertDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        // Retry sends the request again with a fresh callback, so a later success
                        // follows the same path as the first attempt.
                        ApiClient.getInstance(activity).api()
                                .getTournamentCategories(getTournamentCategoryCallback());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        // Declining the retry finishes the flow without starting a match.
                        completeFlow();
                    }
                };
                ContraUtils.log(getClass().getSimpleName(), "e", error.getMessage() + " " + error.getMessage());

                // Shows the server's error message together with the retry/cancel listener.
                GeneralAlertDialog modal = GeneralAlertDialog.newInstance(error.getMessage());
                GeneralAlertDialog.setListener(errorDialogListener);
                modal.show(activity.getSupportFragmentManager());
            }
        };
    }

    private void joinMatch() {
        // The response may arrive after the fragment detaches; with no activity there is nothing
        // to launch from.
        if (getActivity() == null) {
            return;
        }

        ProgressModalDialog.dismiss(getFragmentManager());

        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.putExtra("BEGIN_FTUE_MATCH", true);
        // HomeActivity gets a flag to start the first match and the chosen tournament as a GSON
        // JSON string.
        intent.putExtra("FTUE_TOURNAMENT", Lanravo.GSON.toJson(minCostTournament));
        startActivity(intent);
        // The welcome activity is finished so Back does not return to it; any other host stays on
        // the stack.
        if (getActivity() instanceof WelcomeActivity) {
            getActivity().finish();
        }
        // Must come right after startActivity or finish to replace the default transition with the
        // slide animation.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
