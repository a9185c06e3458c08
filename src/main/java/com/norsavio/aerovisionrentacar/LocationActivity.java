package com.norsavio.aerovisionrentacar;

public class LocationActivity extends AppActivity {
}
