/*
 * Supplies the names of Android settings screens, built once and cached in settingActions. The
 * first call to getSettingActions reflects over the public String constants of
 * android.provider.Settings, keeps those named ACTION_..._SETTINGS and stores their values without
 * the leading android.settings. text. If reading a field throws IllegalAccessException, the
 * partial list is dropped and a fixed list of names is stored instead. The static block also
 * fetches the UiDevice once, except in ATS mode, where device stays null.
 */
package scroll;

import android.provider.Settings;

import androidx.test.uiautomator.UiDevice;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.accessibility2.DeviceHelper;
import com.lornevan.uiautomator.bootstrap.SocketServer;

public abstract class SettingsActions {
    public static String lastMessage = "";
    /**
     * Null until the first getSettingActions call; after that it holds the cached list that every
     * later call returns.
     */
    public static ArrayList settingActions;
    public static final UiDevice device;

    static {
        // DeviceHelper.getInstance() runs before getUiDevice() is read, as in Action's static
        // block. ATS mode has no UiDevice; openAndroidSetting starts the activity itself there.
        DeviceHelper.getInstance();
        device = SocketServer.isATS() ? null : DeviceHelper.getUiDevice();
    }

    public static List getSettingActions() {
        // Later calls return the same list object, so a caller that changes the list changes the
        // cache.
        if (settingActions == null) {
            settingActions = new ArrayList();

            // getFields returns public fields only, including inherited ones.
            for (Field field: Settings.class.getFields()) {
                try {
                    // Only String-typed fields can hold action names; other fields are skipped
                    // without being read.
                    if (field.getType() == String.class) {
                        String key = field.getName();

                        // Example: ACTION_WIFI_SETTINGS passes the name test, and its value
                        // android.settings.WIFI_SETTINGS is stored as WIFI_SETTINGS.
                        if (key.startsWith("ACTION_") && key.endsWith("_SETTINGS")) {
                            // The null receiver reads the static field; a field whose value is
                            // null is skipped.
                            String value = (String) field.get(null);
                            if (value != null) {
                                settingActions.add(value.replaceFirst("^android.settings.", ""));
                            }
                        }
                    }
                } catch (IllegalAccessException badAccess) {
                    // The partial list is discarded so the fallback below is not mixed with
                    // reflected names, and the loop stops at the first failure.
                    settingActions = null;
                    break;
                }
            }

            if (settingActions == null) {
                // Fallback list when reflection fails
                settingActions = new ArrayList();
                // Entries are written without the android.settings. prefix, the same form the
                // reflection branch stores, so callers see one format either way.
                settingActions.add("ACCESSIBILITY_SETTINGS");
                settingActions.add("ACTION_CONDITION_PROVIDER_SETTINGS");
                settingActions.add("ACTION_NOTIFICATION_LISTENER_SETTINGS");
                settingActions.add("ACTION_PRINT_SETTINGS");
                settingActions.add("ADD_ACCOUNT_SETTINGS");
                settingActions.add("AIRPLANE_MODE_SETTINGS");
                settingActions.add("ALL_APPS_NOTIFICATION_SETTINGS");
                settingActions.add("APN_SETTINGS");
                settingActions.add("APP_LOCALE_SETTINGS");
                settingActions.add("APP_NOTIFICATION_BUBBLE_SETTINGS");
                settingActions.add("APP_NOTIFICATION_SETTINGS");
                settingActions.add("APP_OPEN_BY_DEFAULT_SETTINGS");
                settingActions.add("APP_SEARCH_SETTINGS");
                settingActions.add("APPLICATION_DETAILS_SETTINGS");
                settingActions.add("APPLICATION_DEVELOPMENT_SETTINGS");
                settingActions.add("APPLICATION_SETTINGS");
                settingActions.add("AUTO_ROTATE_SETTINGS");
                settingActions.add("BATTERY_SAVER_SETTINGS");
                settingActions.add("BLUETOOTH_SETTINGS");
                settingActions.add("CAPTIONING_SETTINGS");
                settingActions.add("CAST_SETTINGS");
                settingActions.add("CHANNEL_NOTIFICATION_SETTINGS");
                settingActions.add("DATA_ROAMING_SETTINGS");
                settingActions.add("DATA_USAGE_SETTINGS");
                settingActions.add("DATE_SETTINGS");
                settingActions.add("DEVICE_INFO_SETTINGS");
                settingActions.add("DISPLAY_SETTINGS");
                settingActions.add("DREAM_SETTINGS");
                settingActions.add("HARD_KEYBOARD_SETTINGS");
                settingActions.add("HOME_SETTINGS");
                settingActions.add("IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
                settingActions.add("IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
                settingActions.add("INPUT_METHOD_SETTINGS");
                settingActions.add("INPUT_METHOD_SUBTYPE_SETTINGS");
                settingActions.add("INTERNAL_STORAGE_SETTINGS");
                settingActions.add("LOCALE_SETTINGS");
                settingActions.add("LOCATION_SOURCE_SETTINGS");
                settingActions.add("MANAGE_ALL_APPLICATIONS_SETTINGS");
                settingActions.add("MANAGE_ALL_SIM_PROFILES_SETTINGS");
                settingActions.add("MANAGE_APPLICATIONS_SETTINGS");
                settingActions.add("MANAGE_DEFAULT_APPS_SETTINGS");
                settingActions.add("MEMORY_CARD_SETTINGS");
                settingActions.add("NETWORK_OPERATOR_SETTINGS");
                settingActions.add("NFC_PAYMENT_SETTINGS");
                settingActions.add("NFC_SETTINGS");
                settingActions.add("NFCSHARING_SETTINGS");
                settingActions.add("NIGHT_DISPLAY_SETTINGS");
                settingActions.add("NOTIFICATION_ASSISTANT_SETTINGS");
                settingActions.add("NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                settingActions.add("NOTIFICATION_POLICY_ACCESS_SETTINGS");
                settingActions.add("PRIVACY_SETTINGS");
                settingActions.add("QUICK_ACCESS_WALLET_SETTINGS");
                settingActions.add("QUICK_LAUNCH_SETTINGS");
                settingActions.add("SECURITY_SETTINGS");
                settingActions.add("SETTINGS");
                settingActions.add("SETTINGS_EMBED_DEEP_LINK_ACTIVITY");
                settingActions.add("SOUND_SETTINGS");
                settingActions.add("STORAGE_VOLUME_ACCESS_SETTINGS");
                settingActions.add("SYNC_SETTINGS");
                settingActions.add("USAGE_ACCESS_SETTINGS");
                settingActions.add("USER_DICTIONARY_SETTINGS");
                settingActions.add("VOICE_INPUT_SETTINGS");
                settingActions.add("VPN_SETTINGS");
                settingActions.add("VR_LISTENER_SETTINGS");
                settingActions.add("WEBVIEW_SETTINGS");
                settingActions.add("WIFI_IP_SETTINGS");
                settingActions.add("WIFI_SETTINGS");
                settingActions.add("WIRELESS_SETTINGS");
                settingActions.add("ZEN_MODE_PRIORITY_SETTINGS");
            }
        }
        return settingActions;
    }
}
