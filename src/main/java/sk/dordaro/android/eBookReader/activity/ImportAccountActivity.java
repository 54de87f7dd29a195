/*
 * Routes account import by login state. A signed-in user is sent to SharedAccountsManageActivity
 * with flags to run the import and to go to init on return, and this activity then finishes. An
 * anonymous user, whose id is -1, gets the import fragment shown in this activity's own layout
 * instead.
 */
package sk.dordaro.android.eBookReader.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sk.dordaro.android.eBookReader.R;
import sk.dordaro.android.eBookReader.ebook.Reader;

/**
 * Activity which shows Activities for
 * importing account and sharing account to other people
 *
 */
public class ImportAccountActivity extends AbstractActivity
{
    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState the last state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_account);
        try {
            Reader.getInstance();
            if (Reader.getInstance().getUserId() == -1) {
               // Any UnsupportedOperationException raised in this block, including one from the
               // calls above, also leads to the fragment.
               throw new UnsupportedOperationException("Anonymous user");   // This is handled by the following catch
            }
            Intent intent = new Intent(this, SharedAccountsManageActivity.class);
            
            Bundle bundle = new Bundle();
            bundle.putBoolean("run_import_account", true);
            bundle.putBoolean("on_return_goto_init", true);
            
            intent.putExtras(bundle);
            
            startActivity(intent);
            finish();
        } catch (UnsupportedOperationException e) {
            // After recreation the fragment manager restores the fragment itself, so adding it
            // only on first creation avoids a duplicate.
            if (savedInstanceState == null) {
               FragmentManager fm = getSupportFragmentManager();
               FragmentTransaction ft = fm.beginTransaction();
               Fragment fragment = ImportAccountFragment.createImportAccountFragment(true, null);
               ft.replace(R.id.import_account_fragmentholder, fragment);
               ft.commit();
            }
        }
    }
}
