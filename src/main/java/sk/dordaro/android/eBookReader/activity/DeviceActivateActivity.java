/*
 * Shows the device activation layout on top of the base activity's storage and locale setup, and
 * registers itself as the click listener for the activate button.
 */
package sk.dordaro.android.eBookReader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import sk.dordaro.android.eBookReader.R;

public class DeviceActivateActivity extends AbstractActivity implements View.OnClickListener {

   public static final String LOGTAG = "eBookReader";
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.login_device_id);
      Button okbutton = (Button) findViewById(R.id.activate_btn);
      okbutton.setOnClickListener(this);
   }

   @Override
   public void onClick(View v) {
   }

}
