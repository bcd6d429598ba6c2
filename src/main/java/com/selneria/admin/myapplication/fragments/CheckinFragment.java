/*
 * Offers two check-in choices, delivery points or a QR code, as two buttons that only forward the
 * tap to the host through MainInterface. onAttach requires the host to implement MainInterface,
 * and onDetach drops the reference again.
 */
package com.selneria.admin.myapplication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selneria.admin.myapplication.MainInterface;
import com.selneria.admin.myapplication.R;

public class CheckinFragment extends Fragment {

    private MainInterface mainInterface;

    /**
     * Takes no arguments, so the fragment carries no state of its own.
     */
    public static CheckinFragment newInstance() {
        return new CheckinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_checkin, container, false);

        Button deliveryPoints = (Button)view.findViewById(R.id.button_delivery_points);
        deliveryPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // What happens next is up to the host; this fragment keeps no record of the
                // choice.
                mainInterface.onDeliveryPointsSelection();
            }
        });

        Button qrCode = (Button)view.findViewById(R.id.button_qr_code);
        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainInterface.onQRCodeSelection();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

}
