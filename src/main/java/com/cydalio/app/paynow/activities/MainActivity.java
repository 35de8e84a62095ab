/*
 * Shows the signed-in user's main screen. The transactions list fills R.id.FragmentContainer. The
 * settings button swaps settings into that container with a back-stack entry, so Back brings the
 * list back. The pay button starts PaymentActivity as a separate activity.
 */
package com.cydalio.app.paynow.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cydalio.app.paynow.R;
import com.cydalio.app.paynow.fragments.SettingsFragment;
import com.cydalio.app.paynow.fragments.TransactionsFragment;

/**
 * The main screen: shows the transactions in R.id.FragmentContainer and leads to settings and to
 * paying a phone number.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below; otherwise they return null
        // and setOnClickListener throws.
        setContentView(R.layout.activity_main);

        // Only a first creation adds the list. After recreation the fragment manager restores the
        // container's fragment itself, and adding again would stack a second list on it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.FragmentContainer, TransactionsFragment.newInstance()).commit();

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using replace with a back-stack entry lets Back undo the swap and show the
                // transactions list again.
                getFragmentManager().beginTransaction()
                        .replace(R.id.FragmentContainer, new SettingsFragment())
                        .addToBackStack("settings")
                        .commit();
            }
        });

        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PaymentActivity.class));
            }
        });
    }
}
