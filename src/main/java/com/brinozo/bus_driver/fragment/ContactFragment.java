/*
 * Shows the contact number, email and address read from stored settings. onCreateView inflates the
 * layout and keeps the three text views. onViewCreated, which runs after it, fills them from
 * Helper.getSettings. When no settings are returned, the views keep whatever text the layout gives
 * them.
 */
package com.brinozo.bus_driver.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinozo.bus_driver.R;
import com.brinozo.bus_driver.helper.Helper;
import com.brinozo.bus_driver.helper.SharedPreferenceUtil;
import com.brinozo.bus_driver.model.SettingResponse;

/**
 * Contact Fragment
 */
public class ContactFragment extends Fragment{

    private TextView contact,mail,address;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contactus, container, false);
        contact = view.findViewById(R.id.contact2);
        mail = view.findViewById(R.id.mail);
        address = view.findViewById(R.id.address);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings are read each time the view is created, so a fragment shown again picks up
        // newly stored values.
        SettingResponse settingResponse = Helper.getSettings(new SharedPreferenceUtil(getContext()));
        if (settingResponse != null) {
            contact.setText(settingResponse.getMobile_number());
            mail.setText(settingResponse.getEmail());
            address.setText(settingResponse.getAddress());
        }
    }
}
