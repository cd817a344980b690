/*
 * Gives a plain Activity AppCompat behaviour by routing lifecycle, content, menu, title, theme and
 * action bar calls through an AppCompatDelegate. getDelegate creates the delegate lazily on first
 * use, which is already during attachBaseContext, and onDestroy releases it. When isNeedsDelegate
 * returns false, as it does for the splash screen subclass, getDelegate returns null. Every
 * override then falls back to the Activity behaviour, or returns null for getSupportActionBar.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;

abstract class ThemedActivity extends Activity implements AppCompatCallback {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // This is usually the first getDelegate call, so the delegate is created here and sees the
        // base context before anything else.
        if (getDelegate() != null) {
            getDelegate().attachBaseContext2(newBase);
        }
    }

    /**
     * Content set through the delegate lives in its own decor, so lookups must go through the
     * delegate too.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        if (getDelegate() != null) {
            return getDelegate().findViewById(id);
        }
        return super.findViewById(id);
    }

    /**
     * Null until the first getDelegate call, and set back to null by onDestroy.
     */
    AppCompatDelegate m_AppCompatDelegate = null;

    /**
     * The activity serves as both the host and the AppCompatCallback. Callers must null-check the
     * result because it stays null when no delegate is needed.
     */
    AppCompatDelegate getDelegate() {
        if ((m_AppCompatDelegate == null) && isNeedsDelegate()) {
            m_AppCompatDelegate = AppCompatDelegate.create(this, this);
        }
        return m_AppCompatDelegate;
    }

    @Override
    public MenuInflater getMenuInflater() {
        if (getDelegate() != null) {
            return getDelegate().getMenuInflater();
        }
        return super.getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        if (getDelegate() != null) {
            return getDelegate().getSupportActionBar();
        }

        return null;
    }

    @Override
    public void invalidateOptionsMenu() {
        if (getDelegate() != null) {
            getDelegate().invalidateOptionsMenu();
        } else {
            super.invalidateOptionsMenu();
        }
    }

    /**
     * Subclasses may override this. By default every activity except
     * MobileTogetherSplashScreenActivity gets a delegate.
     */
    protected boolean isNeedsDelegate() {
        return !(this instanceof MobileTogetherSplashScreenActivity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getDelegate() != null) {
            getDelegate().onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's onCreate runs before super.onCreate, so its setup is in place before the
        // activity's own creation continues.
        if (getDelegate() != null) {
            getDelegate().onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Action mode start and finish notifications are accepted and ignored.
     */
    @Override
    public void onSupportActionModeFinished(ActionMode mode) {

    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {

    }

    /**
     * Reads the field directly instead of calling getDelegate, so destroying an activity never
     * creates a new delegate just to destroy it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_AppCompatDelegate != null) {
            m_AppCompatDelegate.onDestroy();
        }
        m_AppCompatDelegate = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getDelegate() != null) {
            getDelegate().onPostCreate(savedInstanceState);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (getDelegate() != null) {
            getDelegate().onPostResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getDelegate() != null) {
            getDelegate().onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getDelegate() != null) {
            getDelegate().onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getDelegate() != null) {
            getDelegate().onStop();
        }
    }

    /**
     * Returning null lets the delegate start its own action mode.
     */
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (getDelegate() != null) {
            getDelegate().setTitle(title);
        }
    }

    /**
     * All three setContentView overloads go through the delegate so the delegate's decor hosts the
     * layout, matching findViewById.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (getDelegate() != null) {
            getDelegate().setContentView(layoutResID);
        } else {
            super.setContentView(layoutResID);
        }
    }

    public void setSupportActionBar(Toolbar toolbar) {
        if (getDelegate() != null) {
            getDelegate().setSupportActionBar(toolbar);
        }
    }

    /**
     * The theme is applied to both the Activity and the delegate so each uses the same resource.
     */
    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        if (getDelegate() != null) {
            getDelegate().setTheme(resid);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getDelegate() != null) {
            getDelegate().setTitle(title);
        }
    }

    /**
     * Without a delegate this falls back to the Activity's own requestWindowFeature.
     */
    public boolean supportRequestWindowFeature(int featureId) {
        if (getDelegate() != null) {
            return getDelegate().requestWindowFeature(featureId);
        }
        return super.requestWindowFeature(featureId);
    }

    @Override
    public void setContentView(View view) {
        if (getDelegate() != null) {
            getDelegate().setContentView(view);
        } else {
            super.setContentView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (getDelegate() != null) {
            getDelegate().setContentView(view, params);
        } else {
            super.setContentView(view, params);
        }
    }
}
