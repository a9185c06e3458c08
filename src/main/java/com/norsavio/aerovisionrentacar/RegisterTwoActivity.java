package com.norsavio.aerovisionrentacar;

public class RegisterTwoActivity extends AppActivity {
}
