/*
 * Callback interface that receives a task's typed result when the task completes.
 */
package com.velveza.aidata.phone.utility;

public interface AsyncTaskComplete<T> {
    void onTaskComplete(T result);
}
