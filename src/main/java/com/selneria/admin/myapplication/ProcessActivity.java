package com.selneria.admin.myapplication;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.selneria.admin.myapplication.fragments.BillFragment;

/**
 * Shown once an order is placed: the bill of the stored cart.
 */
public class ProcessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        setDrawerState(true);

        noEntryLayout = (LinearLayout) findViewById(R.id.layout_no_entries);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new BillFragment())
                    .commit();
        }
    }
}
