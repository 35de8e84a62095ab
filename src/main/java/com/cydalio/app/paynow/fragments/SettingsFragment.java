/*
 * Shows the settings screen, whose two buttons each swap the view in FragmentContainer for another
 * screen: one edits the profile and the other changes the password. Both swaps go on the back
 * stack under their own names, so pressing Back brings the settings screen back.
 */
package com.cydalio.app.paynow.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.login.LoginManager;
import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.activities.MainActivity;
import com.cydalio.app.paynow.utils.SharedPreferencesUtils;

import java.util.Arrays;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Both buttons are looked up in onCreateView and are only set once the view has been inflated.
     */
    private Button btn_editprofile, btn_changepassword;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        //Set up buttons
        btn_editprofile = (Button) v.findViewById(R.id.edit_profile);

        btn_editprofile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap builds a fresh EditProfileFragment. getFragmentManager() belongs to the
                // host activity, so the swap happens in the activity's container, not inside this
                // fragment.
                EditProfileFragment newFragment = new EditProfileFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

// Replace whatever is in the fragment_container view with this fragment,
// and add the transaction to the back stack
                transaction.replace(R.id.FragmentContainer, newFragment);
                // The entry is tagged edit_profile, which popBackStack can target by name; a plain
                // Back press pops it either way.
                transaction.addToBackStack("edit_profile");

// Commit the transaction
                transaction.commit();
            }
        });


        btn_changepassword = (Button) v.findViewById(R.id.change_password);
        // This follows the same flow as the edit-profile button, using ChangePasswordFragment and
        // the tag change_password.
        btn_changepassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChangePasswordFragment newFragment = new ChangePasswordFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

// Replace whatever is in the fragment_container view with this fragment,
// and add the transaction to the back stack
                transaction.replace(R.id.FragmentContainer, newFragment);
                transaction.addToBackStack("change_password");

// Commit the transaction
                transaction.commit();
            }
        });

        // inflate was told not to attach the view (false), so the framework adds the returned view
        // to container itself.
        return v;
    }

    private void gotoDisplayActivity() {


        String mobileNumber = (String) SharedPreferencesUtils.getParam(getActivity(), "com.provenlogic.PHONE_NUMBER", "");
        String mobileVerified = (String) SharedPreferencesUtils.getParam(getActivity(), "is_mobile_verified", "");

        if(mobileVerified.isEmpty() || mobileVerified.equalsIgnoreCase("0")) {
            mobileVerified = null;
        }

        if(mobileNumber == null || mobileNumber.length() == 0) {

            MobileNumberFragment newFragment = new MobileNumberFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.LoginContainer, newFragment);
            transaction.commit();

        } else if(mobileVerified == null) {

            OTPFragment newFragment = new OTPFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.LoginContainer, newFragment);
            transaction.commit();
        }
        else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }


    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.facebook_login:
                LoginManager.getInstance()
                        .logInWithReadPermissions(this,
                                Arrays.asList("public_profile", "email"));
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
