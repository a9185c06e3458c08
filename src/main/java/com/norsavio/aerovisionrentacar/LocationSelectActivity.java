package com.norsavio.aerovisionrentacar;

public class LocationSelectActivity extends AppActivity {
}
