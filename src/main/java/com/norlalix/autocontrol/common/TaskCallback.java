package com.norlalix.autocontrol.common;

import android.support.annotation.NonNull;

/**
 * Result of an asynchronous task: success or error, then always completed.
 */
public interface TaskCallback<T> {
    void success(@NonNull T result);

    void error(@NonNull TaskError error);

    void completed();
}
