package com.norsavio.aerovisionrentacar;

public class LoginActivity extends AppActivity {
}
