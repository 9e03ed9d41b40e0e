/*
 * Callback pair signalling that a task starts and that it stops.
 */
package com.ralvatia.tz001slide.callback;

public interface TaskCallback {
    /**
     * 开始执行任务
     */
    void start();
    /**
     * 停止执行任务
     */
    void stop();
}
