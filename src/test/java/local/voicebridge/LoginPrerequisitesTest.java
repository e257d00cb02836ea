/*
 * Checks LoginPrerequisites.next, which picks the next step of the login guide from five flags,
 * and autoCheck, which allows an automatic check from three flags.
 */
package local.voicebridge;

import static local.voicebridge.LoginPrerequisites.APP_SETTINGS;
import static local.voicebridge.LoginPrerequisites.DEFAULT_PHONE;
import static local.voicebridge.LoginPrerequisites.READY;
import static local.voicebridge.LoginPrerequisites.REQUEST_PERMISSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginPrerequisitesTest {
    @Test
    public void nextStepFollowsTheGuideOrder() {
        // With the first flag set, the second decides: clear gives DEFAULT_PHONE, set gives READY
        // whatever the fifth flag says.
        assertEquals(DEFAULT_PHONE, LoginPrerequisites.next(true, false, true, true, true));
        assertEquals(READY, LoginPrerequisites.next(true, true, true, true, false));
        // With the first three clear, the result is REQUEST_PERMISSION unless the fourth is set
        // and the fifth clear, which sends the user to APP_SETTINGS.
        assertEquals(APP_SETTINGS, LoginPrerequisites.next(false, false, false, true, false));
        assertEquals(REQUEST_PERMISSION, LoginPrerequisites.next(false, false, false, true, true));
        assertEquals(REQUEST_PERMISSION, LoginPrerequisites.next(false, false, false, false, false));
    }

    @Test
    public void autoCheckOnlyWhenNothingIsMissing() {
        // Only all three flags clear allows the automatic check.
        assertTrue(LoginPrerequisites.autoCheck(false, false, false));
        assertFalse(LoginPrerequisites.autoCheck(false, false, true));
        assertFalse(LoginPrerequisites.autoCheck(false, true, false));
        assertFalse(LoginPrerequisites.autoCheck(true, false, false));
    }
}
