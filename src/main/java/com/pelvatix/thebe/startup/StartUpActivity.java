/*
 * Launch screen that either routes at once or shows an animated splash while the startup task
 * runs. Intents using the app_internal scheme skip the splash and call goToTarget immediately;
 * others register taskStatusListener and request TASK_APP_STARTUP, and on success targetHandler
 * waits one second before calling goToTarget. goToTarget hands off to another installed app if
 * present, otherwise to RequestManager.route, and the activity finishes either way; a canceled or
 * failed task just finishes. onDestroy unregisters the listener and removes the pending message so
 * goToTarget can't fire after the activity is gone.
 */
package com.pelvatix.thebe.startup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.thebe.startup.RequestManager.MappingNotFoundException;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.util.PackageUtil;

public class StartUpActivity extends Activity {

    private AnimationDrawable mAnimation;
    private ImageView circle_first_imageView, circle_second_imageView, circle_third_imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (RequestManager.isInternal(getIntent()))
            goToTarget();
        else {
            setContentView(R.layout.splash);
            circle_first_imageView = (ImageView) findViewById(R.id.circle_first_imageView);
            setAnimation(circle_first_imageView);

            circle_second_imageView = (ImageView) findViewById(R.id.circle_second_imageView);
            setAnimation(circle_second_imageView);

            circle_third_imageView = (ImageView) findViewById(R.id.circle_third_imageView);
            setAnimation(circle_third_imageView);
            // The listener is registered before execution is requested, so it is in place before
            // the task can report back.
            TaskManager.registerListener(AppTaskContract.TASK_APP_STARTUP, taskStatusListener);
            TaskManager.requestTaskExecution(this, AppTaskContract.TASK_APP_STARTUP);
        }

    }

    private void setAnimation(ImageView circle_imageView) {
        // The image's drawable must be an AnimationDrawable or this cast throws
        // ClassCastException; mAnimation ends up holding only the last of the three.
        mAnimation = (AnimationDrawable) circle_imageView.getDrawable();
        mAnimation.start();
    }

    @Override
    protected void onDestroy() {
        TaskManager.unregisterListener(taskStatusListener);
        targetHandler.removeMessages(0);
        super.onDestroy();
    }

    protected TaskStatusListener taskStatusListener = new TaskStatusListener() {
        @Override
        public void onSuccess(Bundle data) {
            super.onSuccess(data);
            // Message what 0 is the same one onDestroy removes, so a success arriving just before
            // destroy does not route later.
            targetHandler.sendEmptyMessageDelayed(0, 1000);
        }

        @Override
        public void onFinished(Bundle data) {
            super.onFinished(data);
        }

        @Override
        public void onCanceled(Bundle data) {
            super.onCanceled(data);
            finish();
        }

        @Override
        public void onError(Bundle data, Exception ex) {
            super.onError(data, ex);
            finish();
        }
    };

    private Handler targetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            goToTarget();
        }
    };

    private void goToTarget() {
        try {
            if (PackageUtil.isInstalled(this, "com.pelvatix.myfios")) {
                Toast.makeText(this, "Redirecting to new MyFios app...", Toast.LENGTH_SHORT).show();

                PackageManager manager = getPackageManager();
                Intent i = manager.getLaunchIntentForPackage("com.pelvatix.myfios");
                startActivity(i);
            } else
            RequestManager.route(StartUpActivity.this, getIntent());
        } catch (MappingNotFoundException e) {
            // The message is the unresolved namespace from RequestManager, so for an Intent
            // without data the toast starts with "null".
            Toast.makeText(StartUpActivity.this, e.getMessage() + " " + getResources().getString(R.string.app_mapping_not_found), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // Finish
        finish();
    }

}
