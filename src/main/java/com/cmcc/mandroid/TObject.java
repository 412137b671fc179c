package com.cmcc.mandroid;

import android.app.Activity;

/**
 * 监测SDK对象基类
 */
public class TObject extends Activity {

}
