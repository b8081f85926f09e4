/*
 * Checks which commands MixSupportor relays: those in an included section (command / 100), minus
 * excluded commands, and only while the switch is on.
 */
package com.server.validate;

import static org.junit.Assert.*;

import org.junit.Test;

public class MixSupportorTest {

    @Test
    public void mixesCommandsOfTheSectionsButTheExcludedWhileOpen() {
        // Sections are separated by ';', and surrounding spaces are ignored.
        MixSupportor.setIncludeSection(" 11;27 ");
        MixSupportor.setExcludeCmd("1106");
        // Setting an empty list afterwards leaves 1106 excluded.
        MixSupportor.setExcludeCmd("");
        assertTrue(MixSupportor.checkCmd(1101));
        assertTrue(MixSupportor.checkCmd(2799));
        assertFalse(MixSupportor.checkCmd(1106));
        assertFalse(MixSupportor.checkCmd(1201));

        // Turning the switch off stops all relaying; shiftSwitch toggles it back on.
        MixSupportor.setShiftSwitch(false);
        assertFalse(MixSupportor.checkCmd(1101));
        MixSupportor.shiftSwitch();
        assertTrue(MixSupportor.checkCmd(1101));
    }
}
