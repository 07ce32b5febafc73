/*
 * Callback that receives a spinner's newly chosen value and its position.
 */
package com.norlalix.autocontrol.model;

public interface OnSpinnerValueChanged {
    void onValueChanged(String newValue, int position);

}
