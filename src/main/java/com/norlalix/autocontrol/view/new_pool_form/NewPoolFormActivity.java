/*
 * Starts a form screen, passing an optional date in milliseconds as an extra. On first creation it
 * adds NewPoolFormFragment for that date, or for no date, as the whole content.
 */
package com.norlalix.autocontrol.view.new_pool_form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

/**
 * Shows NewPoolFormFragment: a new form, or the saved form with the given date.
 */
public class NewPoolFormActivity extends AppCompatActivity {
    private static final String EXTRA_FORM_DATE = "iFormDate";

    public static void startActivity(Context context, @Nullable Date date) {
        Intent intent = new Intent(context, NewPoolFormActivity.class);
        if (date != null) {
            intent.putExtra(EXTRA_FORM_DATE, date.getTime());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment, so adding another here
        // would stack two.
        if (savedInstanceState == null) {
            // -1 marks a missing extra, so startActivity with a null date gives a fragment with a
            // null date.
            long iFormDate = getIntent().getLongExtra(EXTRA_FORM_DATE, -1);
            NewPoolFormFragment fragment = NewPoolFormFragment.getInstance(iFormDate != -1 ? new Date(iFormDate) : null);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
