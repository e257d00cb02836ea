/*
 * Pure decision helpers for the login guide. autoCheck reports whether all three prerequisites are
 * already met, and next maps the current permission, role and settings state to one of the four
 * screen codes.
 */
package local.voicebridge;

// Chooses the next login guide screen.
public final class LoginPrerequisites {
    public static final int READY = 0;
    public static final int DEFAULT_PHONE = 1;
    public static final int REQUEST_PERMISSION = 2;
    public static final int APP_SETTINGS = 3;

    private LoginPrerequisites() {
    }

    public static boolean autoCheck(boolean firstPrerequisiteMissing,
            boolean connectPermissionMissing, boolean recordAudioMissing) {
        return !firstPrerequisiteMissing && !connectPermissionMissing
                && !recordAudioMissing;
    }

    /**
     * The checks run in order. For example, phone permission missing but already requested, not
     * the default phone, required permission missing and settings not opened falls past the first
     * two checks and returns APP_SETTINGS.
     */
    public static int next(boolean phonePermissionMissing, boolean phonePermissionRequested,
            boolean defaultPhone, boolean requiredPermissionMissing,
            boolean systemSettingsOpened) {
        if (phonePermissionMissing && !phonePermissionRequested) {
            return DEFAULT_PHONE;
        }
        if (defaultPhone) {
            return READY;
        }
        return requiredPermissionMissing && !systemSettingsOpened ? APP_SETTINGS
                : REQUEST_PERMISSION;
    }
}
