package com.norsavio.aerovisionrentacar;

public class LocationMapActivity extends AppActivity {
}
