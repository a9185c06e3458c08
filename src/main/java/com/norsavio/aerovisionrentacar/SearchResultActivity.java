package com.norsavio.aerovisionrentacar;

import java.util.Hashtable;

public class SearchResultActivity extends AppActivity {

    public interface onClickSearchResultInterface {
        void layoutClick(int position);

        void amountClick(Hashtable<String, String> carItem, Hashtable<String, String> childRate, String amount);
    }
}
