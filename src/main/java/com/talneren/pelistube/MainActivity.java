/*
 * Hosts one section screen at a time in the window's content area. It opens on the Movies list at
 * first launch, then shows whichever of Movies, TV series or live TV the options menu picks,
 * building a new fragment on every pick.
 */
package com.talneren.pelistube;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talneren.pelistube.fragments.LiveTvFragment;
import com.talneren.pelistube.fragments.MoviesFragment;
import com.talneren.pelistube.fragments.TvSeriesFragment;

/**
 * The launcher: opens on the Movies section; the options menu switches between the sections.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the fragment manager is restoring the section that was shown, and
        // adding Movies here would replace the user's section.
        if (savedInstanceState == null) {
            show(new MoviesFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.movie) {
            show(new MoviesFragment());
        } else if (id == R.id.tv_series) {
            show(new TvSeriesFragment());
        } else if (id == R.id.live_tv) {
            show(new LiveTvFragment());
        } else {
            // Items other than the three sections go to the default handling, which decides the
            // return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        // The transaction is not put on the back stack, so Back leaves the activity rather than
        // returning to the previous section.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
