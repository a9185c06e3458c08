package com.norsavio.aerovisionrentacar;

public class BookActivity extends AppActivity {
}
