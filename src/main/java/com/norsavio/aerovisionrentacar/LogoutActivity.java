package com.norsavio.aerovisionrentacar;

public class LogoutActivity extends AppActivity {
}
