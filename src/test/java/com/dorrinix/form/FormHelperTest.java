/*
 * Checks that FormHelper.generatePassword takes its length and characters from the shared
 * AppSettings singleton, by setting its fields, generating, and restoring them afterwards.
 */
package com.dorrinix.form;

import static org.junit.Assert.assertTrue;

import com.dorrinix.model.AppSettings;

import org.junit.Test;

/**
 * Password generation follows the settings' characters, length and case.
 */
public class FormHelperTest {
    @Test
    public void generatedPasswordHasSettingsLengthCharactersAndBothCases() {
        AppSettings settings = AppSettings.getInstance();
        try {
            settings.randChars = "ab";
            settings.randLength = 200;
            settings.randBothCase = false;
            assertTrue(FormHelper.generatePassword().matches("[ab]{200}"));
            settings.randBothCase = true;
            String both = FormHelper.generatePassword();
            assertTrue(both.matches("[abAB]{200}"));
            // With both cases on, 200 characters must contain at least one upper-case and one
            // lower-case letter.
            assertTrue(both.matches(".*[AB].*") && both.matches(".*[ab].*"));
            settings.randChars = " ";
            settings.randBothCase = false;
            assertTrue(FormHelper.generatePassword().matches("[a-z0-9_+=<>?~^()-]{200}"));
        } finally {
            // The settings object is a shared singleton, so the finally block puts these values
            // back even when an assertion fails.
            settings.randChars = "abcdefghijklmnopqrstuvwxyz1234567890-_+=<>?~^()";
            settings.randLength = 12;
            settings.randBothCase = false;
        }
    }
}
