/*
 * Holds one lazily created, process-wide list of live activities, newest first. Callers push and
 * remove activities as they are created and destroyed, and can finish all of them at once.
 */
package com.melvaren.app.application;

import android.app.Activity;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Description：记录所有存活的Activity.
 */

public class ActivityStack {

    private static ActivityStack instance;

    private LinkedList<Activity> activities;

    private ActivityStack() {
        activities = new LinkedList<>();
    }

    /**
     * @return 获得使用惰性初始化模式的单例对象
     */
    public static synchronized ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 将欲加入集合的活动加入该活动栈
     */
    public void push(Activity activity) {
        // Adding at the front keeps the newest activity first, so finishAll finishes the newest
        // one first.
        activities.addFirst(activity);
    }

    /**
     * 从该活动栈中移出欲销毁的活动
     */
    public void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * @return 该活动栈是否为空
     */
    public boolean isEmpty() {
        return activities.isEmpty();
    }

    /**
     * 销毁管理栈中所有Activity
     */
    public void finishAll() {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            activity.finish();
            // Removing through the iterator empties the list while walking it. Calling
            // activities.remove inside this loop would throw ConcurrentModificationException.
            iterator.remove();
        }
    }
}
