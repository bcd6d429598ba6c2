package com.selneria.admin.myapplication;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selneria.admin.myapplication.fragments.CheckinFragment;
import com.selneria.admin.myapplication.fragments.DeliveryPointsFragment;
import com.selneria.admin.myapplication.fragments.ScannerFragment;

/**
 * Check-in: a delivery point from the list or by QR code, each shown in the same container.
 */
public class MainActivity extends BaseActivity implements MainInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setDrawerState(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, CheckinFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onDeliveryPointsSelection() {
        showFragment(new DeliveryPointsFragment());
    }

    @Override
    public void onQRCodeSelection() {
        showFragment(ScannerFragment.newInstance());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
