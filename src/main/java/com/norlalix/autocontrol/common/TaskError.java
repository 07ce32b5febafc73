/*
 * Carries the error text that TaskCallback.error hands to its caller.
 */
package com.norlalix.autocontrol.common;

public class TaskError {
    private String m_sError;

    public TaskError(String sError) {
        m_sError = sError;
    }

    public String getError() {
        return m_sError;
    }
}
