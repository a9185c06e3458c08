/*
 * Shows the activity_internet_not_avail layout and has no behavior of its own.
 */
package com.norsavio.aerovisionrentacar;

import android.os.Bundle;

public class InternetNotAvailActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_not_avail);

    }
}
