/*
 * Displays the activity_ent_select_phones layout and adds no behavior of its own.
 */
package com.bratanex.dialer.ent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bratanex.dialer.R;

public class EntSelectPhonesActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ent_select_phones);
    }

}
