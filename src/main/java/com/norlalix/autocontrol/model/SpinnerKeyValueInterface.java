/*
 * Declares the label and value pair that SpinnerKeyValue and Vaso both supply.
 */
package com.norlalix.autocontrol.model;

public interface SpinnerKeyValueInterface {
    String getLabel();
    String getValue();
}
