package com.norsavio.aerovisionrentacar;

import android.os.Bundle;

import com.norsavio.aerovisionrentacar.db.UserDbHelper;
import com.norsavio.aerovisionrentacar.functions.CommonFunctions;

/**
 * Shows nothing: forgets the stored user and returns to the login screen in a new task.
 */
public class LogoutActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new UserDbHelper(this).deleteAll();
        CommonFunctions.startLoginActivity(this);
    }
}
