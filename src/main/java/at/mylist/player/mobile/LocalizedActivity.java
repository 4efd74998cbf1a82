/*
 * Base activity whose base context is wrapped by LanguageManager, so its resources follow the
 * stored language.
 */
package at.mylist.player.mobile;

import android.app.Activity;
import android.content.Context;

abstract class LocalizedActivity extends Activity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.wrap(newBase));
    }
}
