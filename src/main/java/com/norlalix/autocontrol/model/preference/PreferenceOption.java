/*
 * Pairs a stored option value with the description text shown for it in a select preference.
 */
package com.norlalix.autocontrol.model.preference;

public class PreferenceOption {

    String value;
    String description;

    public PreferenceOption(String value, String description){
        this.value = value;
        this.description = description;
    }
}
