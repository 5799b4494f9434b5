package app.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.c.i_2;
import b.b.c.j_2;

public abstract class SettingsActivity extends PreferenceActivity {
    public i_2 delegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.getDelegate().j();
        this.getDelegate().m(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().o(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.getDelegate().p();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.getDelegate().n();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getDelegate().s();
    }

    @Override
    public void setContentView(int layoutResID) {
        this.getDelegate().v(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().w(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().x(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().c(view, params);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        this.getDelegate().A(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().l(newConfig);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().h();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().k();
    }

    public final i_2 getDelegate() {
        if (this.delegate == null) {
            this.delegate = new j_2(this, null, null, this);
        }

        return this.delegate;
    }
}
