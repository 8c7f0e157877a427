/*
 * Base for managers: it keeps the context and user data in static fields shared by every subclass
 * instance, reloads the user data whenever UserPreferences reports a change, and hands REST tasks
 * with their finish listeners to CommunicationService.
 */
package com.pelvonia.sdk.chat.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.task.RestServiceTask;

/**
 * Entry point for applications logic.
 *
 */
public abstract class BaseManager implements UserPreferences.OnDataChangedListener {
    protected static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    protected static Context mContext;
    protected static UserData userData;

    protected BaseManager(final Context context) {
        // Each new manager replaces this shared context for all instances.
        mContext = context;
        // User data is loaded before registering, so userData is set even if no change is ever
        // reported.
        userDataHasChanged();
        UserPreferences.setOnUserDataChangedListener(this);
    }

    @Override
    public void userDataHasChanged() {
        loadUserData();
    }

    private void loadUserData() {
        userData = UserPreferences.getUserData(mContext);
        // With no stored data an empty UserData is used, so userData is never null after loading.
        if (userData == null) {
            userData = new UserData();
        }
    }

    public static <T> boolean hasCallback(final T callback) {
        return callback != null;
    }

    protected void execute(final RestServiceTask task,
                           final CommunicationService.OnRequestFinishedListener requestFinished) {
        CommunicationService.addNewTask(task, requestFinished);
    }

    ///////////////////////////////
    // BASE INTERFACES
    ///////////////////////////////

    /**
     * General callback for manager errors.
     */
    public interface BaseManagerCallback {
        void onError(Exception exception);
    }
}
