package bos.consoar.imagestitch.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import bos.consoar.fi.R;

/**
 * Sets the subclass's layout, which holds a Toolbar with id toolbar, and makes that Toolbar the
 * action bar with the subclass's title. A title id of 0 leaves the title to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Setting it here, even to null, keeps the window title from replacing it later.
        getSupportActionBar().setTitle(getTitleResource() == 0 ? null : getString(getTitleResource()));
    }

    protected abstract int getLayoutResource();

    protected abstract int getTitleResource();

    public Toolbar getToolbar() {
        return toolbar;
    }
}
