package com.valletro.mwinner;

import com.valletro.android.dm.BaseActivity;

public class MainActivity extends BaseActivity {
}
