/*
 * Names for an intent value and for settings that hide three messages, plus two boolean switches,
 * both false.
 */
package com.belbeza.lucid.mobile;

public interface LucidConstants {

    String INTENT_ON_START = "on_start";

    String SETTINGS_HIDE_FIND_BEST_MESSAGE = "hide_find_best_message";
    String SETTINGS_HIDE_RESTART_KEY_MESSAGE = "hide_restart_key_message";
    String SETTINGS_HIDE_WELCOME_MESSAGE = "hide_welcome_message";

    Boolean USE_EXTERNAL_APK = false;
    Boolean FORCE_EULA = false;
}
