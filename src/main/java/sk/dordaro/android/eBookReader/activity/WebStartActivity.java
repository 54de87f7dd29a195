package sk.dordaro.android.eBookReader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import unnamed.TextHelper;

/**
 * Entry point for deep links. It passes only the "ott" query parameter on to InitActivity and
 * keeps no screen of its own.
 */
public class WebStartActivity extends Activity
{
    public static final String LOGTAG = "eBookReader";
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //get the intent that launched this activity, it contains the parameters
        //and deep-linked data
        Intent i=getIntent();
        //create final intent to be started at the end of this activity
        final Intent finalIntent=new Intent(this, InitActivity.class);

        Log.i(LOGTAG,"starting intent "+i);
        //get the URI from the intent
        if (i!=null)
        {
            //the query is left out of the log, it carries the one time token
            Log.i(LOGTAG,TextHelper.startBuilder("intent uri ").append(i.getData().buildUpon().clearQuery().build()).toString());
            //will contain our one time token
            String oneTimeToken=i.getData().getQueryParameter("ott");
            Log.i(LOGTAG,"ott= "+(oneTimeToken!=null? "<hidden>" : null));
            // The token goes under the key "OTT" in upper case, not "ott" as in the URI.
            // Nothing reads it yet (README, "Web links"). If the URI has no ott parameter, the
            // extra is stored as null.
            Bundle b=new Bundle();
            b.putString("OTT",oneTimeToken);
            finalIntent.putExtras(b);
        }
        //now immediately finish and start the init activity
        finish();
        startActivity(finalIntent);
    }
}
