/*
 * Adds the form fragment to the content view only on first creation; after recreation the fragment
 * manager restores the existing one, so none is added twice.
 */
package net.zalsarix.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity: it hosts FrgForm.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FrgForm())
                    .commit();
        }
    }
}
