package com.selneria.admin.myapplication;

/**
 * Implemented by the host of CheckinFragment and ScannerFragment.
 */
public interface MainInterface {
    void onDeliveryPointsSelection();
    void onQRCodeSelection();
}
