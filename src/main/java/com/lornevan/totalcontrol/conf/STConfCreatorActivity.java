package com.lornevan.totalcontrol.conf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.totalcontrol.MobileAgentActivity;
import com.lornevan.totalcontrol.R;
import com.lornevan.totalcontrol.root.RootSettings;
import com.lornevan.totalcontrol.util.ResourceReleaser;

import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration screen with three tabs: screen (frame buffer), touch and keys. onCreate loads a
 * ScreenConfig and a KeyConfig through their managers. The views are bound only by initViews,
 * which checkPasswordAndInit calls either at once or after the password dialog. Until then every
 * editor and button field below is null.
 */
public class STConfCreatorActivity extends Activity implements View.OnFocusChangeListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private KeyConfig keyConfig;
    private EditText homeKeyEditor, menuKeyEditor, volumeDownKeyEditor, volumeUpKeyEditor, powerKeyEditor;
    private EditText callKeyEditor, endCallKeyEditor, cameraKeyEditor, dpadCenterKeyEditor, dpadUpKeyEditor;
    private EditText dpadDownKeyEditor, dpadLeftKeyEditor, dpadRightKeyEditor, graveKeyEditor, key1Editor;
    private EditText key2Editor, key3Editor, key4Editor, key5Editor, key6Editor, key7Editor, key8Editor, key9Editor,
            key0Editor;
    private EditText keyQEditor, keyWEditor, keyEEditor, keyREditor, keyTEditor, keyYEditor, keyUEditor, keyIEditor,
            keyOEditor;
    private EditText keyPEditor, backslashKeyEditor, keyAEditor, keySEditor, keyDEditor, keyFEditor, keyGEditor,
            keyHEditor;
    private EditText keyJEditor, keyKEditor, keyLEditor, delKeyEditor, keyZEditor, keyXEditor, keyCEditor, keyVEditor,
            keyBEditor;
    private EditText keyNEditor, keyMEditor, softRightKeyEditor, searchKeyEditor, poundKeyEditor, starKeyEditor,
            leftBracketKeyEditor, rightBracketKeyEditor, semicolonKeyEditor, apostropheKeyEditor;
    private EditText commaKeyEditor, periodKeyEditor, slashKeyEditor, enterKeyEditor, altLeftKeyEditor,
            altRightKeyEditor, shiftLeftKeyEditor, shiftRightKeyEditor, tabKeyEditor, spaceKeyEditor;
    private EditText explorerKeyEditor, envelopeKeyEditor, minusKeyEditor, equalsKeyEditor, atKeyEditor,
            modeChangeKeyEditor, lockKeyEditor, browseKeyEditor, backKeyEditor;
    private Button sysKeyButton;
    private Bitmap triangleOneBitmap, triangleTwoBitmap;
    private static final int ACTIVITY_SYSTEM_KEY = 110;
    private static final int RESULT_GO_BACKWARDS = 120;
    private TextView keyConfTab, screenConfTab, touchConfTab;
    private RelativeLayout screenConfContainer, keyConfContainer;
    private LinearLayout touchConfContainer;
    ImageView floatingIcon;
    WindowManager windowManager;
    boolean touchDragPending;
    Button name1Button, name2Button, name3Button;
    String[] sourceNames;
    String[] noeButtonNames = null;
    private TableRow moreRow;
    private ImageView moreArrowImage;
    private TableLayout keyHideTable;
    private boolean touchModeChanged = false;
    private boolean ignoreFirstSpinnerEvent = true;
    int screenWidth, screenHeight;
    private LinearLayout keyFocusLayout;
    private boolean floatingIconRemoved = true;

    WindowManager.LayoutParams floatingLayoutParams = new WindowManager.LayoutParams();
    KeyConfigManager keyConfigLoader;
    Handler uiHandler = new ConfHandler(this, Looper.getMainLooper());
    ScreenConfigManager screenConfigLoader;
    private ScreenConfig screenConfig;
    private Spinner keyConfWaySpinner;
    private Button saveButton, resetButton, defaultButton, resetButton1, saveButton1, defaultButton1;
    Button touchDragButton;
    private EditText xoffsetEditor, yoffsetEditor, xreverseEditor, yreverseEditor, touchModeEditor, keyModeEditor;
    float floatX1;
    float floatY1;
    private EditText touchDevEditor, lineLengthEditor, xresVirtualEditor, yresVirtualEditor, xresEditor, yresEditor, sleepEditor, sxminEditor, sxmaxEditor, syminEditor, symaxEditor;
    int sourceIndex;
    int pixelModeIndex;
    int dragOffsetX = 0;
    int dragOffsetY = 0;
    private int keyConfWayPosition = 0;
    int stateCode;

    boolean keyCaptured = false;
    boolean passwordChecked = false;
    boolean handlerStarted = false;

    boolean dragMoved = false;
    boolean keyThreadRunning = false;
    private boolean waitingForKeyPress = false;
    EditText focusedEditor;
    String focusedKeyName;
    boolean skipNextKey;
    int bits;
    int sixteenBppIndex;
    String[] twoButtonSixteenNames = null;
    String[] twoButtonThirtyTwoNames = null;
    int thirtyTwoBppIndex;
    int bitsPerPixel;
    private int originalTouchMode;

    static void markHandlerStarted(STConfCreatorActivity activity) {
        activity.handlerStarted = true;
    }

    // Swallows the next key press; the thread clears the guard flag when done.
    static void skipNextKeyPress(STConfCreatorActivity activity) {
        // The skip flag is armed on every call. A new thread starts only when none is running, so
        // repeated calls never start a second thread. keyThreadRunning is set before start() so
        // that a call arriving right after cannot start another one; clearKeyThreadRunning resets
        // it.
        activity.skipNextKey = true;
        if (!activity.keyThreadRunning) {
            activity.keyThreadRunning = true;
            new SkipKeyThread(activity).start();
        }
    }

    static void clearKeyThreadRunning(STConfCreatorActivity activity) {
        activity.keyThreadRunning = false;
    }

    // Arms capture mode: the next key press is written into the focused editor.
    static void markKeyCaptured(STConfCreatorActivity activity) {
        activity.waitingForKeyPress = true;
    }

    /**
     * Confirmation dialog before an upload. Cancel only closes it. The positive button passes
     * configType unchanged to UploadConfirmListener.
     */
    static void showUploadPrompt(STConfCreatorActivity activity, int configType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.view_prompt);
        builder.setMessage(R.string.view_prompt_upload);
        builder.setPositiveButton(R.string.btn_sure, new UploadConfirmListener(activity, configType));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    // Asks for the configuration password when one is set, otherwise builds the views directly.
    static void checkPasswordAndInit(STConfCreatorActivity activity) {
        // A null or empty password skips the dialog. equalsIgnoreCase against "" is only an
        // emptiness test here. A password of spaces still counts as set.
        if (RootSettings.configPassword != null && !"".equalsIgnoreCase(RootSettings.configPassword)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setGravity(Gravity.CENTER);
            EditText passwordEditor = new EditText(activity);
            // The text class combined with the password variation masks the typed characters.
            passwordEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditor.setHint(R.string.view_chk_pwd_hint);
            passwordEditor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(passwordEditor);
            builder.setTitle(R.string.view_chk_pwd_title);
            builder.setView(layout);
            builder.setPositiveButton(R.string.btn_sure, new PasswordConfirmListener(activity, passwordEditor));
            builder.setNegativeButton(R.string.btn_cancel, new PasswordCancelListener(activity));
            // Not cancelable, so the back key cannot close the dialog; only the two buttons can.
            builder.setCancelable(false);
            builder.show();
        } else {
            Log.d("===STConf===", "Config password is null.");
            activity.initViews();
        }
    }

    static void markPasswordChecked(STConfCreatorActivity activity) {
        activity.passwordChecked = true;
    }

    static void clearTouchDragPending(STConfCreatorActivity activity) {
        activity.touchDragPending = false;
    }

    // Asks the local service to save a configuration: 1 = screen, 2 = keys.
    static void sendSaveCommand(STConfCreatorActivity activity, int configType) {
        // Plain TCP connection to port 11005 on the loopback address. The call blocks until it
        // connects or fails.
        try (Socket socket = new Socket("127.0.0.1", 11005)) {
            OutputStream outputStream = socket.getOutputStream();
            StringBuffer buffer = new StringBuffer();
            buffer.append("save:");
            // Any configType other than 1 or 2 sends the bare prefix "save:".
            if (configType == 1) {
                buffer.append(activity.screenConfigLoader.getSaveArgument());
            } else if (configType == 2) {
                buffer.append(activity.keyConfigLoader.getSaveArgument());
            }
            // getBytes() encodes with the platform default charset. No reply is read, so the
            // caller cannot tell whether the save was carried out.
            outputStream.write(buffer.toString().getBytes());
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("===STConf===", "Exception:" + e.getMessage());
        }
    }

    /**
     * Binds and fills the views. screenConfig must be non-null and must hold integer touch mode
     * text. keyConfig may be null; the key editors are then left unbound and unfilled.
     */
    public final void initViews() {
        keyFocusLayout = (LinearLayout) findViewById(R.id.ll_key_focus);
        keyConfTab = (TextView) findViewById(R.id.bt_key_conf);
        keyConfTab.setOnClickListener(this);
        sysKeyButton = (Button) findViewById(R.id.key_layout_sysbtn);
        sysKeyButton.setOnClickListener(this);
        screenConfTab = (TextView) findViewById(R.id.bt_screen_conf);
        screenConfTab.setOnClickListener(this);
        touchConfTab = (TextView) findViewById(R.id.bt_touch_conf);
        touchConfTab.setVisibility(View.VISIBLE);
        touchConfTab.setOnClickListener(this);

        screenConfContainer = (RelativeLayout) findViewById(R.id.screen_conf_container);
        touchConfContainer = (LinearLayout) findViewById(R.id.touch_conf_container);
        keyConfContainer = (RelativeLayout) findViewById(R.id.key_conf_container);

        // The screen tab starts selected. The selected tab gets the _02 background and the others
        // _01, the same scheme onClick uses when switching tabs.
        keyConfContainer.setVisibility(View.GONE);
        screenConfContainer.setVisibility(View.VISIBLE);
        touchConfContainer.setVisibility(View.GONE);
        screenConfTab.setBackgroundResource(R.drawable.btn_top_l_02);
        keyConfTab.setBackgroundResource(R.drawable.btn_top_r_01);
        touchConfTab.setBackgroundResource(R.drawable.btn_top_r_01);

        touchDragButton = (Button) findViewById(R.id.bt_touch_drag);
        touchDragButton.setOnClickListener(this);

        // The floating icon is a separate overlay window. It is added only while the touch tab is
        // shown; floatingIconRemoved tracks whether it is attached.
        floatingIcon = new ImageView(this);
        floatingIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon));

        floatingIcon.setOnTouchListener(new FloatingIconTouchListener(this));
        // Display size in pixels at the moment the views are built.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        if (screenHeight > 500) {
            floatingLayoutParams.width = 90;
            floatingLayoutParams.height = 90;
        } else {
            floatingLayoutParams.width = 60;
            floatingLayoutParams.height = 60;
        }

        floatingLayoutParams.y = 100;
        floatingLayoutParams.x = 100;

        floatingLayoutParams.width = -2;
        floatingLayoutParams.height = -2;

        floatingLayoutParams.type = 2002;
        floatingLayoutParams.format = 1;
        floatingLayoutParams.flags = 40;
        floatingLayoutParams.gravity = Gravity.CENTER;

        // Decoded once here and recycled in onDestroy.
        triangleOneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.triangle01);
        triangleTwoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.triangle02);

        moreRow = (TableRow) findViewById(R.id.more_row);
        moreArrowImage = (ImageView) findViewById(R.id.set_more_pic);
        keyHideTable = (TableLayout) findViewById(R.id.set_key_hide);
        moreRow.setOnClickListener(this);

        // The tag holds whether the extra key table is expanded. It must be a Boolean before the
        // first click on moreRow, because onClick casts it.
        moreArrowImage.setTag(Boolean.valueOf(false));
        moreArrowImage.setImageBitmap(triangleOneBitmap);
        keyHideTable.setVisibility(View.GONE);

        resetButton = (Button) findViewById(R.id.bt_set_reset);
        resetButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.bt_set_save);
        saveButton.setOnClickListener(this);
        defaultButton = (Button) findViewById(R.id.bt_set_default);
        defaultButton.setOnClickListener(this);

        resetButton1 = (Button) findViewById(R.id.bt_set_reset1);
        resetButton1.setOnClickListener(this);
        saveButton1 = (Button) findViewById(R.id.bt_set_save1);
        saveButton1.setOnClickListener(this);
        defaultButton1 = (Button) findViewById(R.id.bt_set_default1);
        defaultButton1.setOnClickListener(this);

        Log.i("Init wedget ", "start mothed getAndroidKey");
        // The key editors are looked up and filled only when a key config was loaded.
        KeyConfig currentKeyConfig = keyConfig;
        
        ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(this, R.array.sp_key_conf_way,
                android.R.layout.simple_spinner_item);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        keyConfWaySpinner = ((Spinner)findViewById(R.id.sp_key_conf_way));
        keyConfWaySpinner.setAdapter(spAdapter);
        // The first selection callback, caused by the adapter being set, is dropped in
        // onItemSelected.
        keyConfWaySpinner.setOnItemSelectedListener(this);

        if (currentKeyConfig != null) {
            homeKeyEditor = ((EditText) findViewById(R.id.home_key_editor));
            homeKeyEditor.setOnFocusChangeListener(this);
            menuKeyEditor = ((EditText) findViewById(R.id.menu_key_editor));
            menuKeyEditor.setOnFocusChangeListener(this);
            volumeDownKeyEditor = ((EditText) findViewById(R.id.volume_down_key_editor));
            volumeDownKeyEditor.setOnFocusChangeListener(this);
            volumeUpKeyEditor = ((EditText) findViewById(R.id.volume_up_key_editor));
            volumeUpKeyEditor.setOnFocusChangeListener(this);
            powerKeyEditor = ((EditText) findViewById(R.id.power_key_editor));
            powerKeyEditor.setOnFocusChangeListener(this);
            callKeyEditor = ((EditText) findViewById(R.id.call_key_editor));
            callKeyEditor.setOnFocusChangeListener(this);
            endCallKeyEditor = ((EditText) findViewById(R.id.endcall_key_editor));
            endCallKeyEditor.setOnFocusChangeListener(this);
            cameraKeyEditor = ((EditText) findViewById(R.id.camera_key_editor));
            cameraKeyEditor.setOnFocusChangeListener(this);
            dpadCenterKeyEditor = ((EditText) findViewById(R.id.dpad_center_key_editor));
            dpadCenterKeyEditor.setOnFocusChangeListener(this);
            dpadUpKeyEditor = ((EditText) findViewById(R.id.dpad_up_key_editor));
            dpadUpKeyEditor.setOnFocusChangeListener(this);
            dpadDownKeyEditor = ((EditText) findViewById(R.id.dpad_down_key_editor));
            dpadDownKeyEditor.setOnFocusChangeListener(this);
            dpadLeftKeyEditor = ((EditText) findViewById(R.id.dpad_left_key_editor));
            dpadLeftKeyEditor.setOnFocusChangeListener(this);
            dpadRightKeyEditor = ((EditText) findViewById(R.id.dpad_right_key_editor));
            dpadRightKeyEditor.setOnFocusChangeListener(this);
            graveKeyEditor = ((EditText) findViewById(R.id.grave_key_editor));
            graveKeyEditor.setOnFocusChangeListener(this);

            key1Editor = ((EditText) findViewById(R.id.key1_editor));
            key1Editor.setOnFocusChangeListener(this);
            key2Editor = ((EditText) findViewById(R.id.key2_editor));
            key2Editor.setOnFocusChangeListener(this);
            key3Editor = ((EditText) findViewById(R.id.key3_editor));
            key3Editor.setOnFocusChangeListener(this);
            key4Editor = ((EditText) findViewById(R.id.key4_editor));
            key4Editor.setOnFocusChangeListener(this);
            key5Editor = ((EditText) findViewById(R.id.key5_editor));
            key5Editor.setOnFocusChangeListener(this);
            key6Editor = ((EditText) findViewById(R.id.key6_editor));
            key6Editor.setOnFocusChangeListener(this);
            key7Editor = ((EditText) findViewById(R.id.key7_editor));
            key7Editor.setOnFocusChangeListener(this);
            key8Editor = ((EditText) findViewById(R.id.key8_editor));
            key8Editor.setOnFocusChangeListener(this);
            key9Editor = ((EditText) findViewById(R.id.key9_editor));
            key9Editor.setOnFocusChangeListener(this);
            key0Editor = ((EditText) findViewById(R.id.key0_editor));
            key0Editor.setOnFocusChangeListener(this);

            keyQEditor = ((EditText) findViewById(R.id.keyQ_editor));
            keyQEditor.setOnFocusChangeListener(this);
            keyWEditor = ((EditText) findViewById(R.id.keyW_editor));
            keyWEditor.setOnFocusChangeListener(this);
            keyEEditor = ((EditText) findViewById(R.id.keyE_editor));
            keyEEditor.setOnFocusChangeListener(this);
            keyREditor = ((EditText) findViewById(R.id.keyR_editor));
            keyREditor.setOnFocusChangeListener(this);
            keyTEditor = ((EditText) findViewById(R.id.keyT_editor));
            keyTEditor.setOnFocusChangeListener(this);
            keyYEditor = ((EditText) findViewById(R.id.keyY_editor));
            keyYEditor.setOnFocusChangeListener(this);
            keyUEditor = ((EditText) findViewById(R.id.keyU_editor));
            keyUEditor.setOnFocusChangeListener(this);
            keyIEditor = ((EditText) findViewById(R.id.keyI_editor));
            keyIEditor.setOnFocusChangeListener(this);
            keyOEditor = ((EditText) findViewById(R.id.keyO_editor));
            keyOEditor.setOnFocusChangeListener(this);
            keyPEditor = ((EditText) findViewById(R.id.keyP_editor));
            keyPEditor.setOnFocusChangeListener(this);

            backslashKeyEditor = ((EditText) findViewById(R.id.backslash_key_editor));
            backslashKeyEditor.setOnFocusChangeListener(this);

            keyAEditor = ((EditText) findViewById(R.id.keyA_editor));
            keyAEditor.setOnFocusChangeListener(this);
            keySEditor = ((EditText) findViewById(R.id.keyS_editor));
            keySEditor.setOnFocusChangeListener(this);
            keyDEditor = ((EditText) findViewById(R.id.keyD_editor));
            keyDEditor.setOnFocusChangeListener(this);
            keyFEditor = ((EditText) findViewById(R.id.keyF_editor));
            keyFEditor.setOnFocusChangeListener(this);
            keyGEditor = ((EditText) findViewById(R.id.keyG_editor));
            keyGEditor.setOnFocusChangeListener(this);
            keyHEditor = ((EditText) findViewById(R.id.keyH_editor));
            keyHEditor.setOnFocusChangeListener(this);
            keyJEditor = ((EditText) findViewById(R.id.keyJ_editor));
            keyJEditor.setOnFocusChangeListener(this);
            keyKEditor = ((EditText) findViewById(R.id.keyK_editor));
            keyKEditor.setOnFocusChangeListener(this);
            keyLEditor = ((EditText) findViewById(R.id.keyL_editor));
            keyLEditor.setOnFocusChangeListener(this);
            delKeyEditor = ((EditText) findViewById(R.id.del_key_editor));
            delKeyEditor.setOnFocusChangeListener(this);

            keyZEditor = ((EditText) findViewById(R.id.keyZ_editor));
            keyZEditor.setOnFocusChangeListener(this);
            keyXEditor = ((EditText) findViewById(R.id.keyX_editor));
            keyXEditor.setOnFocusChangeListener(this);
            keyCEditor = ((EditText) findViewById(R.id.keyC_editor));
            keyCEditor.setOnFocusChangeListener(this);
            keyVEditor = ((EditText) findViewById(R.id.keyV_editor));
            keyVEditor.setOnFocusChangeListener(this);
            keyBEditor = ((EditText) findViewById(R.id.keyB_editor));
            keyBEditor.setOnFocusChangeListener(this);
            keyNEditor = ((EditText) findViewById(R.id.keyN_editor));
            keyNEditor.setOnFocusChangeListener(this);
            keyMEditor = ((EditText) findViewById(R.id.keyM_editor));
            keyMEditor.setOnFocusChangeListener(this);

            softRightKeyEditor = ((EditText) findViewById(R.id.soft_right_key_editor));
            softRightKeyEditor.setOnFocusChangeListener(this);
            searchKeyEditor = ((EditText) findViewById(R.id.search_key_editor));
            searchKeyEditor.setOnFocusChangeListener(this);
            poundKeyEditor = ((EditText) findViewById(R.id.pound_key_editor));
            poundKeyEditor.setOnFocusChangeListener(this);
            starKeyEditor = ((EditText) findViewById(R.id.star_key_editor));
            starKeyEditor.setOnFocusChangeListener(this);
            leftBracketKeyEditor = ((EditText) findViewById(R.id.left_bracket_key_editor));
            leftBracketKeyEditor.setOnFocusChangeListener(this);
            rightBracketKeyEditor = ((EditText) findViewById(R.id.right_bracket_key_editor));
            rightBracketKeyEditor.setOnFocusChangeListener(this);
            semicolonKeyEditor = ((EditText) findViewById(R.id.semicolon_key_editor));
            semicolonKeyEditor.setOnFocusChangeListener(this);
            apostropheKeyEditor = ((EditText) findViewById(R.id.apostrophe_key_editor));
            apostropheKeyEditor.setOnFocusChangeListener(this);

            commaKeyEditor = ((EditText) findViewById(R.id.comma_key_editor));
            commaKeyEditor.setOnFocusChangeListener(this);
            periodKeyEditor = ((EditText) findViewById(R.id.period_key_editor));
            periodKeyEditor.setOnFocusChangeListener(this);
            slashKeyEditor = ((EditText) findViewById(R.id.slash_key_editor));
            slashKeyEditor.setOnFocusChangeListener(this);
            enterKeyEditor = ((EditText) findViewById(R.id.enter_key_editor));
            enterKeyEditor.setOnFocusChangeListener(this);
            altLeftKeyEditor = ((EditText) findViewById(R.id.alt_left_key_editor));
            altLeftKeyEditor.setOnFocusChangeListener(this);
            altRightKeyEditor = ((EditText) findViewById(R.id.alt_right_key_editor));
            altRightKeyEditor.setOnFocusChangeListener(this);
            shiftLeftKeyEditor = ((EditText) findViewById(R.id.shift_left_key_editor));
            shiftLeftKeyEditor.setOnFocusChangeListener(this);
            shiftRightKeyEditor = ((EditText) findViewById(R.id.shift_right_key_editor));
            shiftRightKeyEditor.setOnFocusChangeListener(this);
            tabKeyEditor = ((EditText) findViewById(R.id.tab_key_editor));
            tabKeyEditor.setOnFocusChangeListener(this);
            spaceKeyEditor = ((EditText) findViewById(R.id.space_key_editor));
            spaceKeyEditor.setOnFocusChangeListener(this);
            explorerKeyEditor = ((EditText) findViewById(R.id.explorer_key_editor));
            explorerKeyEditor.setOnFocusChangeListener(this);
            envelopeKeyEditor = ((EditText) findViewById(R.id.envelope_key_editor));
            envelopeKeyEditor.setOnFocusChangeListener(this);
            minusKeyEditor = ((EditText) findViewById(R.id.minus_key_editor));
            minusKeyEditor.setOnFocusChangeListener(this);
            equalsKeyEditor = ((EditText) findViewById(R.id.equals_key_editor));
            equalsKeyEditor.setOnFocusChangeListener(this);
            atKeyEditor = ((EditText) findViewById(R.id.at_key_editor));
            atKeyEditor.setOnFocusChangeListener(this);
            modeChangeKeyEditor = ((EditText) findViewById(R.id.modechange_key_editor));
            modeChangeKeyEditor.setOnFocusChangeListener(this);
            lockKeyEditor = ((EditText) findViewById(R.id.lock_key_editor));
            lockKeyEditor.setOnFocusChangeListener(this);
            browseKeyEditor = ((EditText) findViewById(R.id.browse_key_editor));
            browseKeyEditor.setOnFocusChangeListener(this);
            backKeyEditor = ((EditText) findViewById(R.id.back_key_editor));
            backKeyEditor.setOnFocusChangeListener(this);

            // Must run after every editor above is bound, because fillKeyFields writes into all of
            // them.
            fillKeyFields(currentKeyConfig);
        }

        Log.i("Init wedget ", "start mothed getFbInfo");
        ScreenConfig fbInfo = screenConfig;

        // fillScreenFields indexes these arrays. noeButtonNames needs at least 2 entries and
        // sourceNames at least 3.
        sourceNames = getResources().getStringArray(R.array.sp_screen_conf_srcs);
        noeButtonNames = getResources().getStringArray(R.array.name_noe_button);
        twoButtonSixteenNames = getResources().getStringArray(R.array.name_two_button_sixten);
        twoButtonThirtyTwoNames = getResources().getStringArray(R.array.name_two_button_thirty_two);
        name1Button = (Button) findViewById(R.id.name1_button);
        name2Button = (Button) findViewById(R.id.name2_button);
        name3Button = (Button) findViewById(R.id.name3_button);
        name1Button.setOnClickListener(new BitDepthButtonListener(this, (byte)0));
        name2Button.setOnClickListener(new PixelFormatButtonListener(this, (byte)0));
        name3Button.setOnClickListener(new SourceButtonListener(this, (byte)0));

        xresEditor = ((EditText) findViewById(R.id.XRES_key_editor));
        yresEditor = ((EditText) findViewById(R.id.YRES_key_editor));
        xresVirtualEditor = ((EditText) findViewById(R.id.XRES_VIRTUAL_key_editor));
        yresVirtualEditor = ((EditText) findViewById(R.id.YRES_VIRTUAL_key_editor));
        xoffsetEditor = ((EditText) findViewById(R.id.XOFFSET_key_editor));
        yoffsetEditor = ((EditText) findViewById(R.id.YOFFSET_key_editor));
        xreverseEditor = ((EditText) findViewById(R.id.XREVERSE_key_editor));
        yreverseEditor = ((EditText) findViewById(R.id.YREVERSE_key_editor));
        lineLengthEditor = ((EditText) findViewById(R.id.LINE_LENGTH_key_editor));
        touchModeEditor = ((EditText) findViewById(R.id.TOUCH_MODE_key_editor));
        keyModeEditor = ((EditText) findViewById(R.id.KEY_MODE_key_editor));
        sleepEditor = ((EditText) findViewById(R.id.SLEEP_key_editor));
        sxminEditor = ((EditText) findViewById(R.id.SXMIN_key_editor));
        sxmaxEditor = ((EditText) findViewById(R.id.SXMAX_key_editor));
        syminEditor = ((EditText) findViewById(R.id.SYMIN_key_editor));
        symaxEditor = ((EditText) findViewById(R.id.SYMAX_key_editor));
        touchDevEditor = ((EditText) findViewById(R.id.TOUCHDEV_key_editor));
        // Captured before the fields are filled. The save path compares against it to decide
        // whether to show the restart prompt. The value must be non-null and integer text after
        // trimming.
        originalTouchMode = Integer.valueOf(fbInfo.getTouchMode().trim()).intValue();
        fillScreenFields(fbInfo);

        // A tap on these fields goes through onClick, where the X/Y reverse and key mode fields
        // flip between 0 and 1.
        xreverseEditor.setOnClickListener(this);
        yreverseEditor.setOnClickListener(this);
        touchModeEditor.setOnClickListener(this);
        keyModeEditor.setOnClickListener(this);
        // This runs after the tab was made visible above, so the disabled state wins.
        if (ResourceReleaser.isTouchConfDisabled()) {
            touchConfTab.setVisibility(View.GONE);
        }
      
    }

    /**
     * Copies every key value into its editor and shows null as an empty field. All editors must
     * already be bound.
     */
    private void fillKeyFields(KeyConfig keyConfig) {
        homeKeyEditor.setText((keyConfig.getHomeKey() == null) ? "" : keyConfig.getHomeKey());
        menuKeyEditor.setText((keyConfig.getMenuKey() == null) ? "" : keyConfig.getMenuKey());
        volumeDownKeyEditor.setText((keyConfig.getVolumeDownKey() == null) ? "" : keyConfig.getVolumeDownKey());
        volumeUpKeyEditor.setText((keyConfig.getVolumeUpKey() == null) ? "" : keyConfig.getVolumeUpKey());
        powerKeyEditor.setText((keyConfig.getPowerKey() == null) ? "" : keyConfig.getPowerKey());
        callKeyEditor.setText((keyConfig.getCallKey() == null) ? "" : keyConfig.getCallKey());
        endCallKeyEditor.setText((keyConfig.getEndCallKey() == null) ? "" : keyConfig.getEndCallKey());
        cameraKeyEditor.setText((keyConfig.getCameraKey() == null) ? "" : keyConfig.getCameraKey());

        dpadCenterKeyEditor.setText((keyConfig.getDpadCenterKey() == null) ? "" : keyConfig.getDpadCenterKey());
        dpadUpKeyEditor.setText((keyConfig.getDpadUpKey() == null) ? "" : keyConfig.getDpadUpKey());
        dpadDownKeyEditor.setText((keyConfig.getDpadDownKey() == null) ? "" : keyConfig.getDpadDownKey());
        dpadLeftKeyEditor.setText((keyConfig.getDpadLeftKey() == null) ? "" : keyConfig.getDpadLeftKey());
        dpadRightKeyEditor.setText((keyConfig.getDpadRightKey() == null) ? "" : keyConfig.getDpadRightKey());
        graveKeyEditor.setText((keyConfig.getGraveKey() == null) ? "" : keyConfig.getGraveKey());
        key1Editor.setText((keyConfig.getKey1() == null) ? "" : keyConfig.getKey1());
        key2Editor.setText((keyConfig.getKey2() == null) ? "" : keyConfig.getKey2());
        key3Editor.setText((keyConfig.getKey3() == null) ? "" : keyConfig.getKey3());
        key4Editor.setText((keyConfig.getKey4() == null) ? "" : keyConfig.getKey4());
        key5Editor.setText((keyConfig.getKey5() == null) ? "" : keyConfig.getKey5());
        key6Editor.setText((keyConfig.getKey6() == null) ? "" : keyConfig.getKey6());
        key7Editor.setText((keyConfig.getKey7() == null) ? "" : keyConfig.getKey7());
        key8Editor.setText((keyConfig.getKey8() == null) ? "" : keyConfig.getKey8());
        key9Editor.setText((keyConfig.getKey9() == null) ? "" : keyConfig.getKey9());
        key0Editor.setText((keyConfig.getKey0() == null) ? "" : keyConfig.getKey0());
        keyQEditor.setText((keyConfig.getKeyQ() == null) ? "" : keyConfig.getKeyQ());
        keyWEditor.setText((keyConfig.getKeyW() == null) ? "" : keyConfig.getKeyW());
        keyEEditor.setText((keyConfig.getKeyE() == null) ? "" : keyConfig.getKeyE());
        keyREditor.setText((keyConfig.getKeyR() == null) ? "" : keyConfig.getKeyR());
        keyTEditor.setText((keyConfig.getKeyT() == null) ? "" : keyConfig.getKeyT());
        keyYEditor.setText((keyConfig.getKeyY() == null) ? "" : keyConfig.getKeyY());
        keyUEditor.setText((keyConfig.getKeyU() == null) ? "" : keyConfig.getKeyU());
        keyIEditor.setText((keyConfig.getKeyI() == null) ? "" : keyConfig.getKeyI());
        keyOEditor.setText((keyConfig.getKeyO() == null) ? "" : keyConfig.getKeyO());
        keyPEditor.setText((keyConfig.getKeyP() == null) ? "" : keyConfig.getKeyP());
        backslashKeyEditor.setText((keyConfig.getBackslashKey() == null) ? "" : keyConfig.getBackslashKey());
        keyAEditor.setText((keyConfig.getKeyA() == null) ? "" : keyConfig.getKeyA());
        keySEditor.setText((keyConfig.getKeyS() == null) ? "" : keyConfig.getKeyS());
        keyDEditor.setText((keyConfig.getKeyD() == null) ? "" : keyConfig.getKeyD());
        keyFEditor.setText((keyConfig.getKeyF() == null) ? "" : keyConfig.getKeyF());
        keyGEditor.setText((keyConfig.getKeyG() == null) ? "" : keyConfig.getKeyG());
        keyHEditor.setText((keyConfig.getKeyH() == null) ? "" : keyConfig.getKeyH());
        keyJEditor.setText((keyConfig.getKeyJ() == null) ? "" : keyConfig.getKeyJ());
        keyKEditor.setText((keyConfig.getKeyK() == null) ? "" : keyConfig.getKeyK());
        keyLEditor.setText((keyConfig.getKeyL() == null) ? "" : keyConfig.getKeyL());
        delKeyEditor.setText((keyConfig.getDelKey() == null) ? "" : keyConfig.getDelKey());

        keyZEditor.setText((keyConfig.getKeyZ() == null) ? "" : keyConfig.getKeyZ());
        keyXEditor.setText((keyConfig.getKeyX() == null) ? "" : keyConfig.getKeyX());
        keyCEditor.setText((keyConfig.getKeyC() == null) ? "" : keyConfig.getKeyC());
        keyVEditor.setText((keyConfig.getKeyV() == null) ? "" : keyConfig.getKeyV());
        keyBEditor.setText((keyConfig.getKeyB() == null) ? "" : keyConfig.getKeyB());
        keyNEditor.setText((keyConfig.getKeyN() == null) ? "" : keyConfig.getKeyN());
        keyMEditor.setText((keyConfig.getKeyM() == null) ? "" : keyConfig.getKeyM());

        softRightKeyEditor.setText((keyConfig.getSoftRightKey() == null) ? "" : keyConfig.getSoftRightKey());
        searchKeyEditor.setText((keyConfig.getSearchKey() == null) ? "" : keyConfig.getSearchKey());
        poundKeyEditor.setText((keyConfig.getPoundKey() == null) ? "" : keyConfig.getPoundKey());
        starKeyEditor.setText((keyConfig.getStarKey() == null) ? "" : keyConfig.getStarKey());
        leftBracketKeyEditor.setText((keyConfig.getLeftBracketKey() == null) ? "" : keyConfig.getLeftBracketKey());
        rightBracketKeyEditor.setText((keyConfig.getRightBracketKey() == null) ? "" : keyConfig.getRightBracketKey());
        semicolonKeyEditor.setText((keyConfig.getSemicolonKey() == null) ? "" : keyConfig.getSemicolonKey());
        apostropheKeyEditor.setText((keyConfig.getApostropheKey() == null) ? "" : keyConfig.getApostropheKey());

        commaKeyEditor.setText((keyConfig.getCommaKey() == null) ? "" : keyConfig.getCommaKey());
        periodKeyEditor.setText((keyConfig.getPeriodKey() == null) ? "" : keyConfig.getPeriodKey());
        slashKeyEditor.setText((keyConfig.getSlashKey() == null) ? "" : keyConfig.getSlashKey());
        enterKeyEditor.setText((keyConfig.getEnterKey() == null) ? "" : keyConfig.getEnterKey());
        altLeftKeyEditor.setText((keyConfig.getAltLeftKey() == null) ? "" : keyConfig.getAltLeftKey());
        altRightKeyEditor.setText((keyConfig.getAltRightKey() == null) ? "" : keyConfig.getAltRightKey());
        shiftLeftKeyEditor.setText((keyConfig.getShiftLeftKey() == null) ? "" : keyConfig.getShiftLeftKey());
        shiftRightKeyEditor.setText((keyConfig.getShiftRightKey() == null) ? "" : keyConfig.getShiftRightKey());
        tabKeyEditor.setText((keyConfig.getTabKey() == null) ? "" : keyConfig.getTabKey());
        spaceKeyEditor.setText((keyConfig.getSpaceKey() == null) ? "" : keyConfig.getSpaceKey());
        explorerKeyEditor.setText((keyConfig.getExplorerKey() == null) ? "" : keyConfig.getExplorerKey());
        envelopeKeyEditor.setText((keyConfig.getEnvelopeKey() == null) ? "" : keyConfig.getEnvelopeKey());
        minusKeyEditor.setText((keyConfig.getMinusKey() == null) ? "" : keyConfig.getMinusKey());
        equalsKeyEditor.setText((keyConfig.getEqualsKey() == null) ? "" : keyConfig.getEqualsKey());
        atKeyEditor.setText((keyConfig.getAtKey() == null) ? "" : keyConfig.getAtKey());
        modeChangeKeyEditor.setText((keyConfig.getModeChangeKey() == null) ? "" : keyConfig.getModeChangeKey());
        lockKeyEditor.setText((keyConfig.getLockKey() == null) ? "" : keyConfig.getLockKey());
        browseKeyEditor.setText((keyConfig.getBrowseKey() == null) ? "" : keyConfig.getBrowseKey());
        backKeyEditor.setText((keyConfig.getBackKey() == null) ? "" : keyConfig.getBackKey());
        
    }

    // Switches a 0/1 field: empty or "0" becomes "1", anything else becomes "0".
    private static void toggleFlag(EditText editor, String currentValue) {
        // The caller passes trimmed text. Any value other than "" or "0", for example "1", "2" or
        // "x", becomes "0".
        if (("0".equals(currentValue)) || ("".equals(currentValue))) {
            editor.setText("1");
        } else {
            editor.setText("0");
        }
    }

    /**
     * Turns the channel layout in the config into a pixel mode name and sets the three selector
     * buttons and all screen editors. Only the channel offsets pick the name; the channel lengths
     * are read but not compared, except the transparency length in 16 bit mode. Example: bpp 32,
     * transparency 24, red 16, green 8, blue 0 gives "ARGB8888". Any combination not listed leaves
     * the name empty.
     */
    private void fillScreenFields(ScreenConfig fbInfo) {
        String pixelmode = "";
        
        if (fbInfo.getBitsPerPixel() == 16) {
            name1Button.setText(noeButtonNames[0]);
        } else {
            name1Button.setText(noeButtonNames[1]);
        }

        int bpp = fbInfo.getBitsPerPixel();
        int transp_offset = fbInfo.getTranspOffset();
        int transp_label_length = fbInfo.getTranspLength();
        int red_offset = fbInfo.getRedOffset();
        int red_length = fbInfo.getRedLength();
        int green_offset = fbInfo.getGreenOffset();
        int green_length = fbInfo.getGreenLength();
        int blue_offset = fbInfo.getBlueOffset();
        int blue_length = fbInfo.getBlueLength();
        

        if (bpp == 32) {
            if (transp_offset == 24) {
                if ((red_offset == 16) && (green_offset == 8) && (blue_offset == 0)) {
                    pixelmode = "ARGB8888";
                } else if ((red_offset == 16) && (green_offset == 0) && (blue_offset == 8)) {
                    pixelmode = "ARBG8888";
                } else if ((red_offset == 8) && (green_offset == 16) && (blue_offset == 0)) {
                    pixelmode = "AGRB8888";
                } else if ((red_offset == 0) && (green_offset == 16) && (blue_offset == 8)) {
                    pixelmode = "AGBR8888";
                } else if ((red_offset == 8) && (green_offset == 0) && (blue_offset == 16)) {
                    pixelmode = "ABRG8888";
                } else if ((red_offset == 0) && (green_offset == 8) && (blue_offset == 16)) {
                    pixelmode = "ABGR8888";
                }
            } else if (transp_offset == 0) {
                if ((red_offset == 24) && (green_offset == 16) && (blue_offset == 8)) {
                    pixelmode = "RGBA8888";
                } else if ((red_offset == 24) && (green_offset == 8) && (blue_offset == 16)) {
                    pixelmode = "RBGA8888";
                } else if ((red_offset == 16) && (green_offset == 24) && (blue_offset == 8)) {
                    pixelmode = "GRBA8888";
                } else if ((red_offset == 8) && (green_offset == 24) && (blue_offset == 16)) {
                    pixelmode = "GBRA8888";
                } else if ((red_offset == 16) && (green_offset == 8) && (blue_offset == 24)) {
                    pixelmode = "BRGA8888";
                } else if ((red_offset == 8) && (green_offset == 16) && (blue_offset == 24)) {
                    pixelmode = "BGRA8888";
                }
            }
        } else if (bpp == 16) {
            // With a 1 bit transparency channel, the 1555 and 5551 layouts are told apart by where
            // that bit sits: bit 15 or bit 0. Any other transparency length is read as a 565
            // layout, and the transparency offset is then ignored.
            if (transp_label_length == 1) {
                if (transp_offset == 15) {
                    if ((red_offset == 10) && (green_offset == 5) && (blue_offset == 0)) {
                        pixelmode = "ARGB1555";
                    }
                    if ((red_offset == 0) && (green_offset == 5) && (blue_offset == 10)) {
                        pixelmode = "ABGR1555";
                    }
                } else if (transp_offset == 0) {
                    if ((red_offset == 1) && (green_offset == 6) && (blue_offset == 11)) {
                        pixelmode = "BGRA5551";
                    } else if ((red_offset == 11) && (green_offset == 6) && (blue_offset == 1)) {
                        pixelmode = "RGBA5551";
                    }
                }
            } else {
                if ((red_offset == 11) && (green_offset == 5) && (blue_offset == 0)) {
                    pixelmode = "RGB565";
                } else if ((red_offset == 0) && (green_offset == 5) && (blue_offset == 11)) {
                    pixelmode = "BGR565";
                }
            }
        }

        // Sum of the digits in the mode name gives the bits per pixel.
        int numbits = 0;

        Pattern p = Pattern.compile("[0-9]*");
        Matcher m = p.matcher(pixelmode);

        // The pattern "[0-9]*" can match zero characters, so find() succeeds even on an empty name
        // and the loop always runs. For an unrecognised mode the name is "", so numbits stays 0.
        if (m.find()) {
            // Worked sums: "ARGB8888" gives 8+8+8+8 = 32, "RGB565" gives 5+6+5 = 16, and
            // "ARGB1555" gives 1+5+5+5 = 16.
            for (int ii = 0; ii < pixelmode.length(); ii++) {
                if ((pixelmode.charAt(ii) >= '0') && (pixelmode.charAt(ii) <= '9')) {
                    numbits += Integer.parseInt(new StringBuilder(String.valueOf(pixelmode.charAt(ii))).toString());
                }
            }
        }

        // The 16 or 32 bit choice comes from the digit sum of the decoded name, not from
        // getBitsPerPixel(). A 0 sum from an unrecognised layout falls into the else branch and is
        // shown as 32 bit with blank name2Button text. If no name matches, the index fields keep
        // whatever value they held before.
        if (numbits == 16) {
            for (int i = 0; i < twoButtonSixteenNames.length; i++)
                if (pixelmode.equals(twoButtonSixteenNames[i])) {
                    sixteenBppIndex = i;
                    break;
                }

            name1Button.setText(noeButtonNames[0]);
            pixelModeIndex = 0;
            bitsPerPixel = 16;
            bits = 16;
            name2Button.setText(pixelmode);
        } else {
            for (int ii = 0; ii < twoButtonThirtyTwoNames.length; ii++)
                if (pixelmode.equals(twoButtonThirtyTwoNames[ii])) {
                    thirtyTwoBppIndex = ii;
                    break;
                }

            name1Button.setText(noeButtonNames[1]);
            pixelModeIndex = 1;
            bitsPerPixel = 32;
            bits = 32;
            name2Button.setText(pixelmode);
        }

        // A blank source counts as 0. Non-numeric text throws NumberFormatException. Values other
        // than 0, 1 or 2 leave sourceIndex at its previous value, which is 0 on the first call.
        int selectSource = 0;

        String sourcestring = fbInfo.getSource();
        if (TextUtils.isEmpty(sourcestring.trim())) {
            selectSource = 0;
        } else {
            selectSource = Integer.valueOf(sourcestring.trim()).intValue();
        }

        if (selectSource == 0) {
            sourceIndex = 0;
        } else if (selectSource == 1) {
            sourceIndex = 1;
        } else if (selectSource == 2) {
            sourceIndex = 2;
        }

        name3Button.setText(sourceNames[sourceIndex]);
        

        // Null config values show as empty fields.
        xresVirtualEditor.setText((fbInfo.getXresVirtual() == null) ? "" : fbInfo.getXresVirtual());
        xresEditor.setText((fbInfo.getXres() == null) ? "" : fbInfo.getXres());
        yresEditor.setText((fbInfo.getYres() == null) ? "" : fbInfo.getYres());
        yresVirtualEditor.setText((fbInfo.getYresVirtual() == null) ? "" : fbInfo.getYresVirtual());

        yreverseEditor.setText((fbInfo.getYreverse() == null) ? "" : fbInfo.getYreverse());
        xreverseEditor.setText((fbInfo.getXreverse() == null) ? "" : fbInfo.getXreverse());
        xoffsetEditor.setText((fbInfo.getXoffset() == null) ? "" : fbInfo.getXoffset());
        yoffsetEditor.setText((fbInfo.getYoffset() == null) ? "" : fbInfo.getYoffset());
        lineLengthEditor.setText((fbInfo.getLineLength() == null) ? "" : fbInfo.getLineLength());

        touchModeEditor.setText((fbInfo.getTouchMode() == null) ? "" : fbInfo.getTouchMode());
        keyModeEditor.setText((fbInfo.getKeyMode() == null) ? "" : fbInfo.getKeyMode());

        sleepEditor.setText((fbInfo.getSleep() == null) ? "" : fbInfo.getSleep());
        sxminEditor.setText((fbInfo.getSxmin() == null) ? "" : fbInfo.getSxmin());

        sxmaxEditor.setText((fbInfo.getSxmax() == null) ? "" : fbInfo.getSxmax());
        syminEditor.setText((fbInfo.getSymin() == null) ? "" : fbInfo.getSymin());

        symaxEditor.setText((fbInfo.getSymax() == null) ? "" : fbInfo.getSymax());
        touchDevEditor.setText((fbInfo.getTouchDev() == null) ? "" : fbInfo.getTouchDev());
    }

    /**
     * The message is a string resource id; the single button only dismisses the dialog.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_btn_ok, null);
        builder.show();
    }

    /**
     * Both configs are loaded here, but no view is bound. initViews does that once the password
     * check has passed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_main);

        this.screenConfigLoader = new ScreenConfigManager(uiHandler);
        this.screenConfig = screenConfigLoader.load();

        this.keyConfigLoader = new KeyConfigManager(uiHandler);
        this.keyConfig = keyConfigLoader.load();

        // "window" is the name of the window service, the same value as Context.WINDOW_SERVICE.
        windowManager = (WindowManager) getSystemService("window");
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        // Runs on every pause. It releases the shared resources and sets the static confPaused
        // flag on MobileAgentActivity.
        Log.d("===STConf===", "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~onPause()");
        ResourceReleaser.release();
        MobileAgentActivity.confPaused = true;
        super.onPause();
    }

    protected void onStop() {
        // The flag is set before removal so that onDestroy and the tab handlers do not remove the
        // same view again. Adds and removes stay paired.
        if (!floatingIconRemoved) {
            floatingIconRemoved = true;
            windowManager.removeView(floatingIcon);
        }

        super.onStop();
    }

    protected void onDestroy() {
        // Each bitmap is nulled after recycling, so a second pass skips it.
        if ((triangleOneBitmap != null) && (!triangleOneBitmap.isRecycled())) {
            triangleOneBitmap.recycle();
            triangleOneBitmap = null;
        }
        if ((triangleTwoBitmap != null) && (!triangleTwoBitmap.isRecycled())) {
            triangleTwoBitmap.recycle();
            triangleTwoBitmap = null;
        }

        if (!floatingIconRemoved) {
            windowManager.removeView(floatingIcon);
        }

        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_SYSTEM_KEY:
            if (resultCode == RESULT_GO_BACKWARDS) {
                break;
            } else {
                if (resultCode != ACTIVITY_SYSTEM_KEY)
                    break;
                Log.i("system load ", "ok");
            }
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In capture mode, only the first press (repeat count 0) is taken. Its numeric key code is
        // written as text into the focused editor and the event is consumed. Auto-repeats fall
        // through to super.
        if (waitingForKeyPress) {
            int repCount = event.getRepeatCount();

            if (repCount == 0) {
                waitingForKeyPress = false;

                focusedEditor.setText(new StringBuilder(String.valueOf(event.getKeyCode())).toString());
                return true;
            }

        } else {
            // Consumes exactly one key press, then clears the flag.
            if (this.skipNextKey) {
                this.skipNextKey = false;
                return true;
            }

            // The first MENU press is consumed; its repeats still reach super.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                int repCount = event.getRepeatCount();

                if (repCount == 0) {
                    return true;
                }
            }

            // HOME ends the activity, unless it is already finishing, and the event is still
            // passed on to super.
            if ((keyCode == KeyEvent.KEYCODE_HOME) && (!isFinishing())) {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onAttachedToWindow() {
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }

    public void onItemSelected(AdapterView<?> advices, View view, int position, long id) {
        // The first selection event comes from the initial layout, not from the user.
        if (ignoreFirstSpinnerEvent) {
            
            // The flag is cleared so that later user choices are stored. keyConfWayPosition keeps
            // its initial 0 from this first event.
            ignoreFirstSpinnerEvent = false;
        } else {
            // Only stored here; onFocusChange reads it, and position 1 starts key capture.
            keyConfWayPosition = position;
        }
    }

    /**
     * Maps the editor that gained focus to itself and to a display name for the prompt. Losing
     * focus does nothing. An id not listed keeps the previous editor and name.
     */
    public void onFocusChange(View focusedView, boolean focused) {
        
        if (focused) {
            switch (focusedView.getId()) {
            case R.id.home_key_editor:
                this.focusedEditor = this.homeKeyEditor;
                this.focusedKeyName = getString(R.string.view_key_home);
                break;
            case R.id.menu_key_editor:
                this.focusedEditor = this.menuKeyEditor;
                this.focusedKeyName = getString(R.string.view_key_menu);
                break;
            case R.id.volume_down_key_editor:
                this.focusedKeyName = getString(R.string.view_key_volume_down);
                this.focusedEditor = this.volumeDownKeyEditor;
                break;
            case R.id.volume_up_key_editor:
                this.focusedKeyName = getString(R.string.view_key_volume_up);
                this.focusedEditor = this.volumeUpKeyEditor;
                break;
            case R.id.power_key_editor:
                this.focusedKeyName = getString(R.string.view_key_power);
                this.focusedEditor = this.powerKeyEditor;
                break;
            case R.id.call_key_editor:
                this.focusedKeyName = getString(R.string.view_key_call);
                this.focusedEditor = this.callKeyEditor;
                break;
            case R.id.endcall_key_editor:
                this.focusedKeyName = getString(R.string.view_key_endcall);
                this.focusedEditor = this.endCallKeyEditor;
                break;
            case R.id.camera_key_editor:
                this.focusedKeyName = getString(R.string.view_key_camera);
                this.focusedEditor = this.cameraKeyEditor;
                break;
            case R.id.dpad_center_key_editor:
                this.focusedKeyName = getString(R.string.view_key_dpad_center);
                this.focusedEditor = this.dpadCenterKeyEditor;
                break;

            case R.id.dpad_up_key_editor:
                this.focusedKeyName = getString(R.string.view_key_dpad_up);
                this.focusedEditor = this.dpadUpKeyEditor;
                break;

            case R.id.dpad_down_key_editor:
                this.focusedKeyName = getString(R.string.view_key_dpad_down);
                this.focusedEditor = this.dpadDownKeyEditor;
                break;
            case R.id.dpad_left_key_editor:
                this.focusedKeyName = getString(R.string.view_key_dpad_left);
                this.focusedEditor = this.dpadLeftKeyEditor;
                break;

            case R.id.dpad_right_key_editor:
                this.focusedKeyName = getString(R.string.view_key_dpad_right);
                this.focusedEditor = this.dpadRightKeyEditor;
                break;

            case R.id.grave_key_editor:
                this.focusedKeyName = getString(R.string.view_key_grave);
                this.focusedEditor = this.graveKeyEditor;
                break;

            case R.id.key1_editor:
                this.focusedKeyName = getString(R.string.view_key_1);
                this.focusedEditor = this.key1Editor;
                break;

            case R.id.key2_editor:
                this.focusedKeyName = getString(R.string.view_key_2);
                this.focusedEditor = this.key2Editor;
                break;

            case R.id.key3_editor:
                this.focusedKeyName = getString(R.string.view_key_3);
                this.focusedEditor = this.key3Editor;
                break;

            case R.id.key4_editor:
                this.focusedKeyName = getString(R.string.view_key_4);
                this.focusedEditor = this.key4Editor;
                break;

            case R.id.key5_editor:
                this.focusedKeyName = getString(R.string.view_key_5);
                this.focusedEditor = this.key5Editor;
                break;

            case R.id.key6_editor:
                this.focusedKeyName = getString(R.string.view_key_6);
                this.focusedEditor = this.key6Editor;
                break;

            case R.id.key7_editor:
                this.focusedKeyName = getString(R.string.view_key_7);
                this.focusedEditor = this.key7Editor;
                break;

            case R.id.key8_editor:
                this.focusedKeyName = getString(R.string.view_key_8);
                this.focusedEditor = this.key8Editor;
                break;

            case R.id.key9_editor:
                this.focusedKeyName = getString(R.string.view_key_9);
                this.focusedEditor = this.key9Editor;
                break;

            case R.id.key0_editor:
                this.focusedKeyName = getString(R.string.view_key_0);
                this.focusedEditor = this.key0Editor;
                break;

            case R.id.keyQ_editor:
                this.focusedKeyName = getString(R.string.view_key_Q);
                this.focusedEditor = this.keyQEditor;
                break;

            case R.id.keyW_editor:
                this.focusedKeyName = getString(R.string.view_key_W);
                this.focusedEditor = this.keyWEditor;
                break;

            case R.id.keyE_editor:
                this.focusedKeyName = getString(R.string.view_key_E);
                this.focusedEditor = this.keyEEditor;
                break;

            case R.id.keyR_editor:
                this.focusedKeyName = getString(R.string.view_key_R);
                this.focusedEditor = this.keyREditor;
                break;

            case R.id.keyT_editor:
                this.focusedKeyName = getString(R.string.view_key_T);
                this.focusedEditor = this.keyTEditor;
                break;

            case R.id.keyY_editor:
                this.focusedKeyName = getString(R.string.view_key_Y);
                this.focusedEditor = this.keyYEditor;
                break;

            case R.id.keyU_editor:
                this.focusedKeyName = getString(R.string.view_key_U);
                this.focusedEditor = this.keyUEditor;
                break;

            case R.id.keyO_editor:
                this.focusedKeyName = getString(R.string.view_key_O);
                this.focusedEditor = this.keyOEditor;
                break;

            case R.id.keyI_editor:
                this.focusedKeyName = getString(R.string.view_key_I);
                this.focusedEditor = this.keyIEditor;
                break;

            case R.id.keyP_editor:
                this.focusedKeyName = getString(R.string.view_key_P);
                this.focusedEditor = this.keyPEditor;
                break;

            case R.id.backslash_key_editor:
                this.focusedKeyName = getString(R.string.view_key_BACKSLASH);
                this.focusedEditor = this.backslashKeyEditor;
                break;

            case R.id.keyA_editor:
                this.focusedKeyName = getString(R.string.view_key_A);
                this.focusedEditor = this.keyAEditor;
                break;

            case R.id.keyS_editor:
                this.focusedKeyName = getString(R.string.view_key_S);
                this.focusedEditor = this.keySEditor;
                break;

            case R.id.keyD_editor:
                this.focusedKeyName = getString(R.string.view_key_D);
                this.focusedEditor = this.keyDEditor;
                break;

            case R.id.keyF_editor:
                this.focusedKeyName = getString(R.string.view_key_F);
                this.focusedEditor = this.keyFEditor;
                break;

            case R.id.keyG_editor:
                this.focusedKeyName = getString(R.string.view_key_G);
                this.focusedEditor = this.keyGEditor;
                break;

            case R.id.keyH_editor:
                this.focusedKeyName = getString(R.string.view_key_H);
                this.focusedEditor = this.keyHEditor;
                break;

            case R.id.keyJ_editor:
                this.focusedKeyName = getString(R.string.view_key_J);
                this.focusedEditor = this.keyJEditor;
                break;

            case R.id.keyK_editor:
                this.focusedKeyName = getString(R.string.view_key_K);
                this.focusedEditor = this.keyKEditor;
                break;

            case R.id.keyL_editor:
                this.focusedKeyName = getString(R.string.view_key_L);
                this.focusedEditor = this.keyLEditor;
                break;

            case R.id.del_key_editor:
                this.focusedKeyName = getString(R.string.view_key_DEL);
                this.focusedEditor = this.delKeyEditor;
                break;

            case R.id.keyZ_editor:
                this.focusedKeyName = getString(R.string.view_key_Z);
                this.focusedEditor = this.keyZEditor;
                break;

            case R.id.keyX_editor:
                this.focusedKeyName = getString(R.string.view_key_X);
                this.focusedEditor = this.keyXEditor;
                break;

            case R.id.keyC_editor:
                this.focusedKeyName = getString(R.string.view_key_C);
                this.focusedEditor = this.keyCEditor;
                break;

            case R.id.keyV_editor:
                this.focusedKeyName = getString(R.string.view_key_V);
                this.focusedEditor = this.keyVEditor;
                break;

            case R.id.keyB_editor:
                this.focusedKeyName = getString(R.string.view_key_B);
                this.focusedEditor = this.keyBEditor;
                break;

            case R.id.keyN_editor:
                this.focusedKeyName = getString(R.string.view_key_N);
                this.focusedEditor = this.keyNEditor;
                break;

            case R.id.keyM_editor:
                this.focusedKeyName = getString(R.string.view_key_M);
                this.focusedEditor = this.keyMEditor;
                break;

            case R.id.soft_right_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SOFT_RIGHT);
                this.focusedEditor = this.softRightKeyEditor;
                break;

            case R.id.search_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SEARCH);
                this.focusedEditor = this.searchKeyEditor;
                break;

            case R.id.pound_key_editor:
                this.focusedKeyName = getString(R.string.view_key_POUND);
                this.focusedEditor = this.poundKeyEditor;
                break;

            case R.id.star_key_editor:
                this.focusedKeyName = getString(R.string.view_key_STAR);
                this.focusedEditor = this.starKeyEditor;
                break;

            case R.id.left_bracket_key_editor:
                this.focusedKeyName = getString(R.string.view_key_LEFT_BRACKET);
                this.focusedEditor = this.leftBracketKeyEditor;
                break;

            case R.id.right_bracket_key_editor:
                this.focusedKeyName = getString(R.string.view_key_RIGHT_BRACKET);
                this.focusedEditor = this.rightBracketKeyEditor;
                break;

            case R.id.semicolon_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SEMICOLON);
                this.focusedEditor = this.semicolonKeyEditor;
                break;

            case R.id.apostrophe_key_editor:
                this.focusedKeyName = getString(R.string.view_key_APOSTROPHE);
                this.focusedEditor = this.apostropheKeyEditor;
                break;

            case R.id.comma_key_editor:
                this.focusedKeyName = getString(R.string.view_key_COMMA);
                this.focusedEditor = this.commaKeyEditor;
                break;

            case R.id.period_key_editor:
                this.focusedKeyName = getString(R.string.view_key_PERIOD);
                this.focusedEditor = this.periodKeyEditor;
                break;

            case R.id.slash_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SLASH);
                this.focusedEditor = this.slashKeyEditor;
                break;

            case R.id.enter_key_editor:
                this.focusedKeyName = getString(R.string.view_key_ENTER);
                this.focusedEditor = this.enterKeyEditor;
                break;

            case R.id.alt_left_key_editor:
                this.focusedKeyName = getString(R.string.view_key_ALT_LEFT);
                this.focusedEditor = this.altLeftKeyEditor;
                break;

            case R.id.alt_right_key_editor:
                this.focusedKeyName = getString(R.string.view_key_ALT_RIGHT);
                this.focusedEditor = this.altRightKeyEditor;
                break;

            case R.id.shift_left_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SHIFT_LEFT);
                this.focusedEditor = this.shiftLeftKeyEditor;
                break;

            case R.id.shift_right_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SHIFT_RIGHT);
                this.focusedEditor = this.shiftRightKeyEditor;
                break;

            case R.id.tab_key_editor:
                this.focusedKeyName = getString(R.string.view_key_TAB);
                this.focusedEditor = this.tabKeyEditor;
                break;

            case R.id.space_key_editor:
                this.focusedKeyName = getString(R.string.view_key_SPACE);
                this.focusedEditor = this.spaceKeyEditor;
                break;

            case R.id.explorer_key_editor:
                this.focusedKeyName = getString(R.string.view_key_EXPLORER);
                this.focusedEditor = this.explorerKeyEditor;
                break;

            case R.id.envelope_key_editor:
                this.focusedKeyName = getString(R.string.view_key_ENVELOPE);
                this.focusedEditor = this.envelopeKeyEditor;
                break;

            case R.id.minus_key_editor:
                this.focusedKeyName = getString(R.string.view_key_MINUS);
                this.focusedEditor = this.minusKeyEditor;
                break;

            case R.id.equals_key_editor:
                this.focusedKeyName = getString(R.string.view_key_EQUALS);
                this.focusedEditor = this.equalsKeyEditor;
                break;

            case R.id.at_key_editor:
                this.focusedKeyName = getString(R.string.view_key_AT);
                this.focusedEditor = this.atKeyEditor;
                break;

            case R.id.modechange_key_editor:
                this.focusedKeyName = getString(R.string.view_key_MODE_CHANGE);
                this.focusedEditor = this.modeChangeKeyEditor;
                break;

            case R.id.lock_key_editor:
                this.focusedKeyName = getString(R.string.view_key_LOCK);
                this.focusedEditor = this.lockKeyEditor;
                break;

            case R.id.browse_key_editor:
                this.focusedKeyName = getString(R.string.view_key_BROWSE);
                this.focusedEditor = this.browseKeyEditor;
                break;

            case R.id.back_key_editor:
                this.focusedKeyName = getString(R.string.view_key_BACK);
                this.focusedEditor = this.backKeyEditor;
                break;

            default:
                break;
            }

            // With capture mode selected, KeyCaptureRunnable is posted to run 1000 ms after focus
            // arrives. The toast names the key to press; the 1 is Toast.LENGTH_LONG.
            if (keyConfWayPosition == 1) {
                uiHandler.postDelayed(new KeyCaptureRunnable(this), 1000L);

                Toast.makeText(this, getString(R.string.view_prompt_press, new Object[] { this.focusedKeyName }), 1)
                        .show();
            }
        }
    }

    public void onNothingSelected(AdapterView<?> advices) {
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    public void onClick(View button) {
        switch (button.getId()) {
        case R.id.key_layout_sysbtn:
            {
                Intent i = new Intent(this, SystemKeyMapActivity.class);
                startActivity(i);
            }
            break;
        case R.id.bt_screen_conf:
            screenConfContainer.setVisibility(View.VISIBLE);
            touchConfContainer.setVisibility(View.GONE);
            keyConfContainer.setVisibility(View.GONE);

            screenConfTab.setBackgroundResource(R.drawable.btn_top_l_02);
            touchConfTab.setBackgroundResource(R.drawable.btn_top_r_01);
            keyConfTab.setBackgroundResource(R.drawable.btn_top_r_01);
            // The floating icon exists only while the touch tab is shown. Leaving it removes the
            // icon once and sets the flag.
            if (!floatingIconRemoved) {
                floatingIconRemoved = true;
                windowManager.removeView(floatingIcon);
            }
            break;
        case R.id.bt_touch_conf:
            screenConfContainer.setVisibility(View.GONE);
            touchConfContainer.setVisibility(View.VISIBLE);
            keyConfContainer.setVisibility(View.GONE);

            screenConfTab.setBackgroundResource(R.drawable.btn_top_l_01);
            touchConfTab.setBackgroundResource(R.drawable.btn_top_r_02);
            keyConfTab.setBackgroundResource(R.drawable.btn_top_r_01);

            // Added only when detached. It is re-centred on every opening: with CENTER gravity, x
            // and y of 0 place it at the middle of the screen.
            if (floatingIconRemoved) {
                floatingIconRemoved = false;
                floatingLayoutParams.gravity = Gravity.CENTER;
                floatingLayoutParams.x = 0;
                floatingLayoutParams.y = 0;
                windowManager.addView(floatingIcon, floatingLayoutParams);
            }
            break;
        case R.id.bt_key_conf:
        	// Focus moves to a neutral layout first, so that no key editor holds focus and no
        	// capture prompt fires when the tab appears.
        	keyFocusLayout.requestFocus();
             
            screenConfContainer.setVisibility(View.GONE);
            touchConfContainer.setVisibility(View.GONE);
            keyConfContainer.setVisibility(View.VISIBLE);

            screenConfTab.setBackgroundResource(R.drawable.btn_top_r_01);
            keyConfTab.setBackgroundResource(R.drawable.btn_top_r_02);
            touchConfTab.setBackgroundResource(R.drawable.btn_top_r_01);
            if (!floatingIconRemoved) {
                floatingIconRemoved = true;
                windowManager.removeView(floatingIcon);
            }
            break;
        case R.id.bt_touch_drag:
            // The button is disabled before the thread starts, so further taps cannot start
            // another thread until something enables it again.
            touchDragButton.setEnabled(false);
            new TouchDragThread(this).start();
            touchDragPending = true;
            break;
        case R.id.more_row:
            // A true tag means the table is expanded; this click collapses it, and the else branch
            // expands it.
            if (((Boolean) moreArrowImage.getTag()).booleanValue()) {
                keyHideTable.setVisibility(View.GONE);

                moreArrowImage.setImageBitmap(triangleTwoBitmap);
                moreArrowImage.setTag(Boolean.valueOf(false));
            } else {
                keyHideTable.setVisibility(View.VISIBLE);

                moreArrowImage.setImageBitmap(triangleOneBitmap);
                moreArrowImage.setTag(Boolean.valueOf(true));
            }
            break;
        case R.id.XREVERSE_key_editor:
            toggleFlag(xreverseEditor, xreverseEditor.getText().toString().trim());
            break;
        case R.id.YREVERSE_key_editor:
            toggleFlag(yreverseEditor, yreverseEditor.getText().toString().trim());
            break;
        case R.id.KEY_MODE_key_editor:
            toggleFlag(keyModeEditor, keyModeEditor.getText().toString().trim());
            break;
        case R.id.bt_set_save1:
            // The checks run in a fixed order and stop at the first failure, so only one error
            // dialog ever shows. While fillInRight is false, nothing is written to screenConfig or
            // saved. parseInt throws NumberFormatException on text that is not numeric, and
            // nothing in this method catches it.
            boolean fillInRight = true;

            String xresString = xresEditor.getText().toString().trim();
            if ("".equals(xresString)) {
                fillInRight = false;
                showErrorDialog(R.string.error_xres_null);
            } else {
                int xres = Integer.parseInt(xresString);

                String xresVirtualString = xresVirtualEditor.getText().toString().trim();
                if ("".equals(xresVirtualString)) {
                    fillInRight = false;
                    showErrorDialog(R.string.error_xres_virtual_null);
                } else {
                    int xresVirtual = Integer.parseInt(xresVirtualString);

                    // Equal values pass; only a visible width larger than the virtual width is
                    // refused.
                    if (xres > xresVirtual) {
                        fillInRight = false;
                        showErrorDialog(R.string.error_xres_larger);
                    } else {
                        String yresString = yresEditor.getText().toString().trim();
                        if ("".equals(yresString)) {
                            fillInRight = false;
                            showErrorDialog(R.string.error_yres_null);
                        } else {
                            int yres = Integer.parseInt(yresString);

                            String yresVirtualString = yresVirtualEditor.getText().toString().trim();
                            if ("".equals(yresVirtualString)) {
                                fillInRight = false;
                                showErrorDialog(R.string.error_yres_virtual_null);
                            } else {
                                int yresVirutal = Integer.parseInt(yresVirtualString);

                                if (yres > yresVirutal) {
                                    fillInRight = false;
                                    showErrorDialog(R.string.error_yres_larger);
                                } else {
                                    String lineString = lineLengthEditor.getText().toString().trim();
                                    if ("".equals(lineString)) {
                                        fillInRight = false;
                                        showErrorDialog(R.string.error_line_null);
                                    } else {
                                        int line = Integer.parseInt(lineLengthEditor.getText().toString().trim());
                                        // Bytes per pixel: 2 for 16 bit modes, 4 for 32 bit modes.
                                        int div = 0;
                                        // pixelModeIndex is 0 or 1 once fillScreenFields has run,
                                        // so div is 2 or 4 here.
                                        if (pixelModeIndex == 0) {
                                            div = 2;
                                        } else if (pixelModeIndex == 1) {
                                            div = 4;
                                        }

                                        // A 16 bit mode needs 2 bytes per pixel and a 32 bit mode
                                        // needs 4. The error fires only when the line length is
                                        // shorter than both xres * div and xresVirtual * div.
                                        // Because xres <= xresVirtual is already checked, the rule
                                        // in effect is line >= xres * div. Example: a 32 bit mode
                                        // with xres 480 needs a line length of at least 1920. A
                                        // value of 1922 then fails the next check, because it is
                                        // not a multiple of 4.
                                        if ((line < xres * div) && (line < xresVirtual * div)) {
                                            fillInRight = false;
                                            showErrorDialog(R.string.error_line_larger);
                                        } else if (line % div != 0) {
                                            fillInRight = false;
                                            showErrorDialog(R.string.error_line_error);
                                        } else {
                                            // The offset and reverse fields are only tested for
                                            // emptiness here; their contents are not parsed.
                                            String xoffsetString = xoffsetEditor.getText().toString().trim();
                                            if ("".equals(xoffsetString)) {
                                                fillInRight = false;
                                                showErrorDialog(R.string.error_xoffset_null);
                                            } else {
                                                String yoffsetString = yoffsetEditor.getText().toString().trim();
                                                if ("".equals(yoffsetString)) {
                                                    fillInRight = false;
                                                    showErrorDialog(R.string.error_yoffset_null);
                                                } else {
                                                    String xreverseString = xreverseEditor.getText().toString().trim();
                                                    if ("".equals(xreverseString)) {
                                                        fillInRight = false;
                                                        showErrorDialog(R.string.error_xreverse_null);
                                                    } else {
                                                        String yreverseString = yreverseEditor.getText().toString()
                                                                .trim();
                                                        if ("".equals(yreverseString)) {
                                                            fillInRight = false;
                                                            showErrorDialog(R.string.error_yreverse_null);
                                                        } else {

                                                            // The touch mode text must parse as an integer, and
                                                            // an empty field throws here. The value is compared
                                                            // with the one captured in initViews, which is not
                                                            // updated after a save. So every later save in the
                                                            // same session prompts again, for as long as the
                                                            // field differs from the starting value.
                                                            int newTouchMode = Integer.valueOf(
                                                                    this.touchModeEditor.getText().toString().trim())
                                                                    .intValue();
                                                            if (originalTouchMode != newTouchMode) {
                                                                this.touchModeChanged = true;
                                                            } else {
                                                                this.touchModeChanged = false;
                                                            }

                                                            // Sleep is optional. When it is given, it must lie
                                                            // in 0..100 inclusive.
                                                            String sleepEdit = sleepEditor.getText().toString().trim();
                                                            if (!"".equals(sleepEdit)) {
                                                                int sleepNumber = Integer.valueOf(sleepEdit).intValue();
                                                                if ((sleepNumber < 0) || (sleepNumber > 100)) {
                                                                    fillInRight = false;
                                                                    showErrorDialog(R.string.error_sleep_value);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Channel offsets and lengths are rebuilt from the mode name on name2Button, compared
            // case-insensitively. They are not taken from the old config. These blocks must stay
            // in step with the decode table in fillScreenFields; otherwise a saved layout reloads
            // under a different name or under none. If the text matches no name, the old channel
            // fields are kept unchanged.
            if (fillInRight) {
                String currentnamestring2 = name2Button.getText().toString().trim();
                // The 32 bit modes use a transparency length of 8, the 1555 and 5551 modes use 1,
                // and the 565 modes use 0.
                if ("ARGB8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(16);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(8);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(0);
                    screenConfig.setBlueLength(8);
                } else if ("ARBG8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(16);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(0);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(8);
                    screenConfig.setBlueLength(8);
                } else if ("AGRB8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(8);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(16);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(0);
                    screenConfig.setBlueLength(8);
                } else if ("AGBR8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(0);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(16);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(8);
                    screenConfig.setBlueLength(8);
                } else if ("ABRG8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(8);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(0);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(16);
                    screenConfig.setBlueLength(8);
                } else if ("ABGR8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(24);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(0);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(8);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(16);
                    screenConfig.setBlueLength(8);
                } else if ("RGBA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(24);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(16);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(8);
                    screenConfig.setBlueLength(8);
                } else if ("RBGA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(24);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(8);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(16);
                    screenConfig.setBlueLength(8);
                } else if ("GRBA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(16);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(24);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(8);
                    screenConfig.setBlueLength(8);
                } else if ("GBRA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(8);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(24);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(16);
                    screenConfig.setBlueLength(8);
                } else if ("BRGA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(16);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(8);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(24);
                    screenConfig.setBlueLength(8);
                } else if ("BGRA8888".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(32);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(8);
                    screenConfig.setRedOffset(8);
                    screenConfig.setRedLength(8);
                    screenConfig.setGreenOffset(16);
                    screenConfig.setGreenLength(8);
                    screenConfig.setBlueOffset(24);
                    screenConfig.setBlueLength(8);
                } else if ("ARGB1555".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(15);
                    screenConfig.setTranspLength(1);
                    screenConfig.setRedOffset(10);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(5);
                    screenConfig.setGreenLength(5);
                    screenConfig.setBlueOffset(0);
                    screenConfig.setBlueLength(5);
                } else if ("ABGR1555".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(15);
                    screenConfig.setTranspLength(1);
                    screenConfig.setRedOffset(0);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(5);
                    screenConfig.setGreenLength(5);
                    screenConfig.setBlueOffset(10);
                    screenConfig.setBlueLength(5);
                } else if ("BGRA5551".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(1);
                    screenConfig.setRedOffset(1);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(6);
                    screenConfig.setGreenLength(5);
                    screenConfig.setBlueOffset(11);
                    screenConfig.setBlueLength(5);
                } else if ("RGBA5551".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(1);
                    screenConfig.setRedOffset(11);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(6);
                    screenConfig.setGreenLength(5);
                    screenConfig.setBlueOffset(1);
                    screenConfig.setBlueLength(5);
                } else if ("RGB565".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(0);
                    screenConfig.setRedOffset(11);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(5);
                    screenConfig.setGreenLength(6);
                    screenConfig.setBlueOffset(0);
                    screenConfig.setBlueLength(5);
                } else if ("BGR565".equalsIgnoreCase(currentnamestring2)) {
                    screenConfig.setBitsPerPixel(16);
                    screenConfig.setTranspOffset(0);
                    screenConfig.setTranspLength(0);
                    screenConfig.setRedOffset(0);
                    screenConfig.setRedLength(5);
                    screenConfig.setGreenOffset(5);
                    screenConfig.setGreenLength(6);
                    screenConfig.setBlueOffset(11);
                    screenConfig.setBlueLength(5);
                } 
                // All text fields are stored trimmed. The optional ones (sleep,
                // SXMIN/SXMAX/SYMIN/SYMAX, touch device) can be stored as empty strings.
                screenConfig.setXres(xresEditor.getText().toString().trim());
                screenConfig.setYres(yresEditor.getText().toString().trim());
                screenConfig.setXresVirtual(xresVirtualEditor.getText().toString().trim());
                screenConfig.setYresVirtual(yresVirtualEditor.getText().toString().trim());
                screenConfig.setXoffset(xoffsetEditor.getText().toString().trim());
                screenConfig.setYoffset(yoffsetEditor.getText().toString().trim());
                screenConfig.setXreverse(xreverseEditor.getText().toString().trim());
                screenConfig.setYreverse(yreverseEditor.getText().toString().trim());
                screenConfig.setLineLength(lineLengthEditor.getText().toString().trim());
                screenConfig.setTouchMode(touchModeEditor.getText().toString().trim());
                screenConfig.setKeyMode(keyModeEditor.getText().toString().trim());
                screenConfig.setSleep(sleepEditor.getText().toString().trim());
                screenConfig.setSxmin(sxminEditor.getText().toString().trim());
                screenConfig.setSxmax(sxmaxEditor.getText().toString().trim());
                screenConfig.setSymin(syminEditor.getText().toString().trim());
                screenConfig.setSymax(symaxEditor.getText().toString().trim());
                screenConfig.setTouchDev(touchDevEditor.getText().toString().trim());
                // The source is stored as its index text, "0", "1" or "2", which fillScreenFields
                // parses back.
                screenConfig.setSource(String.valueOf(sourceIndex));

                // The config is saved before the restart prompt, so the prompt only informs and
                // cannot cancel the save.
                screenConfigLoader.save(screenConfig);

                // Shown only when the saved touch mode differs from the value read at startup.
                if (this.touchModeChanged) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("您修改了TOUCH_MODE, 请重启手机使设置生效.");
                    builder.setPositiveButton("确定", null);
                    builder.show();
                }
            }
            break;
        case R.id.bt_set_reset1:
            // Reset copies from the in-memory screenConfig. After a save, that object holds the
            // saved values, so reset returns to the last save rather than to the values loaded at
            // start.
            fillScreenFields(this.screenConfig);
            Toast.makeText(this, R.string.resetscreen_ok, Toast.LENGTH_LONG).show();
            break;
        case R.id.bt_set_default1:
            // The defaults are restored first and then reloaded, so both the fields and the
            // in-memory copy show them.
            screenConfigLoader.restoreDefaults();
            screenConfig = screenConfigLoader.load();
            fillScreenFields(this.screenConfig);
            Toast.makeText(this, R.string.load_default_screen_ok, Toast.LENGTH_LONG).show();
            break;
        case R.id.bt_set_save:
            // Key values are stored as typed, without trimming or validation, unlike the screen
            // fields. Every editor must be bound, which holds only if keyConfig was non-null when
            // initViews ran.
            keyConfig.setHomeKey(homeKeyEditor.getText().toString());
            keyConfig.setMenuKey(menuKeyEditor.getText().toString());
            keyConfig.setVolumeDownKey(volumeDownKeyEditor.getText().toString());
            keyConfig.setVolumeUpKey(volumeUpKeyEditor.getText().toString());
            keyConfig.setPowerKey(powerKeyEditor.getText().toString());
            keyConfig.setCallKey(callKeyEditor.getText().toString());
            keyConfig.setEndCallKey(endCallKeyEditor.getText().toString());
            keyConfig.setCameraKey(cameraKeyEditor.getText().toString());

            keyConfig.setDpadCenterKey(dpadCenterKeyEditor.getText().toString());
            keyConfig.setDpadUpKey(dpadUpKeyEditor.getText().toString());
            keyConfig.setDpadDownKey(dpadDownKeyEditor.getText().toString());
            keyConfig.setDpadLeftKey(dpadLeftKeyEditor.getText().toString());
            keyConfig.setDpadRightKey(dpadRightKeyEditor.getText().toString());
            keyConfig.setGraveKey(graveKeyEditor.getText().toString());
            keyConfig.setKey1(key1Editor.getText().toString());
            keyConfig.setKey2(key2Editor.getText().toString());
            keyConfig.setKey3(key3Editor.getText().toString());
            keyConfig.setKey4(key4Editor.getText().toString());
            keyConfig.setKey5(key5Editor.getText().toString());
            keyConfig.setKey6(key6Editor.getText().toString());
            keyConfig.setKey7(key7Editor.getText().toString());
            keyConfig.setKey8(key8Editor.getText().toString());
            keyConfig.setKey9(key9Editor.getText().toString());
            keyConfig.setKey0(key0Editor.getText().toString());
            keyConfig.setKeyQ(keyQEditor.getText().toString());
            keyConfig.setKeyW(keyWEditor.getText().toString());
            keyConfig.setKeyE(keyEEditor.getText().toString());
            keyConfig.setKeyR(keyREditor.getText().toString());
            keyConfig.setKeyT(keyTEditor.getText().toString());
            keyConfig.setKeyY(keyYEditor.getText().toString());
            keyConfig.setKeyU(keyUEditor.getText().toString());
            keyConfig.setKeyI(keyIEditor.getText().toString());
            keyConfig.setKeyO(keyOEditor.getText().toString());
            keyConfig.setKeyP(keyPEditor.getText().toString());
            keyConfig.setKeyA(keyAEditor.getText().toString());
            keyConfig.setKeyS(keySEditor.getText().toString());
            keyConfig.setKeyD(keyDEditor.getText().toString());
            keyConfig.setKeyF(keyFEditor.getText().toString());
            keyConfig.setKeyG(keyGEditor.getText().toString());
            keyConfig.setKeyH(keyHEditor.getText().toString());
            keyConfig.setKeyJ(keyJEditor.getText().toString());
            keyConfig.setKeyK(keyKEditor.getText().toString());
            keyConfig.setKeyL(keyLEditor.getText().toString());
            keyConfig.setKeyZ(keyZEditor.getText().toString());
            keyConfig.setKeyX(keyXEditor.getText().toString());
            keyConfig.setKeyC(keyCEditor.getText().toString());
            keyConfig.setKeyV(keyVEditor.getText().toString());
            keyConfig.setKeyB(keyBEditor.getText().toString());
            keyConfig.setKeyN(keyNEditor.getText().toString());
            keyConfig.setKeyM(keyMEditor.getText().toString());
            keyConfig.setBackslashKey(backslashKeyEditor.getText().toString());
            keyConfig.setDelKey(delKeyEditor.getText().toString());
            keyConfig.setSoftRightKey(softRightKeyEditor.getText().toString());
            keyConfig.setSearchKey(searchKeyEditor.getText().toString());
            keyConfig.setPoundKey(poundKeyEditor.getText().toString());
            keyConfig.setStarKey(starKeyEditor.getText().toString());
            keyConfig.setLeftBracketKey(leftBracketKeyEditor.getText().toString());
            keyConfig.setRightBracketKey(rightBracketKeyEditor.getText().toString());
            keyConfig.setSemicolonKey(semicolonKeyEditor.getText().toString());
            keyConfig.setApostropheKey(apostropheKeyEditor.getText().toString());
            keyConfig.setCommaKey(commaKeyEditor.getText().toString());
            keyConfig.setPeriodKey(periodKeyEditor.getText().toString());
            keyConfig.setSlashKey(slashKeyEditor.getText().toString());
            keyConfig.setEnterKey(enterKeyEditor.getText().toString());
            keyConfig.setAltLeftKey(altLeftKeyEditor.getText().toString());
            keyConfig.setAltRightKey(altRightKeyEditor.getText().toString());
            keyConfig.setShiftLeftKey(shiftLeftKeyEditor.getText().toString());
            keyConfig.setShiftRightKey(shiftRightKeyEditor.getText().toString());
            keyConfig.setTabKey(tabKeyEditor.getText().toString());
            keyConfig.setSpaceKey(spaceKeyEditor.getText().toString());
            keyConfig.setExplorerKey(explorerKeyEditor.getText().toString());
            keyConfig.setEnvelopeKey(envelopeKeyEditor.getText().toString());
            keyConfig.setMinusKey(minusKeyEditor.getText().toString());
            keyConfig.setEqualsKey(equalsKeyEditor.getText().toString());
            keyConfig.setAtKey(atKeyEditor.getText().toString());
            keyConfig.setModeChangeKey(modeChangeKeyEditor.getText().toString());
            keyConfig.setLockKey(lockKeyEditor.getText().toString());
            keyConfig.setBrowseKey(browseKeyEditor.getText().toString());
            keyConfig.setBackKey(backKeyEditor.getText().toString());
            keyConfigLoader.save(this.keyConfig);

            break;
        case R.id.bt_set_reset:
            // Refilled from the in-memory keyConfig, which holds the last saved values.
            fillKeyFields(keyConfig);
            Toast.makeText(this, R.string.resetkey_ok, Toast.LENGTH_LONG).show();
            break;
        case R.id.bt_set_default:
            // Same order as the screen defaults: restore, reload, then refill the editors.
            keyConfigLoader.restoreDefaults();
            keyConfig = keyConfigLoader.load();
            fillKeyFields(keyConfig);
            Toast.makeText(this, R.string.load_default_key_ok, Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }

}
