/*
 * Asks for a center name and, when it is non-empty, returns it to the calling activity under the
 * "center" key with RESULT_OK and then closes. An empty name only shows a toast and keeps the
 * screen open.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;

public class FixtureLocationActivity extends Activity 
{		
	private Titlebar titlebar;	
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_fixture_location);
        
        titlebar = new Titlebar(this, findViewById(R.id.createLocationTitlebar), "LOCATION", 5, 5);        
    }	
	
	public void selectLocationClicked(View view)
	{		
		EditText et = (EditText) this.findViewById(R.id.createLocationEditText);
		String centerName = et.getText().toString();
		
		if(centerName.length() == 0)
		{
			Toast.makeText(this, "Please enter center name", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putString("center", centerName);
		
			Intent data = new Intent();
			data.putExtras(bundle);
		
			// The result must be set before finish so the caller receives the name in
			// onActivityResult.
			this.setResult(Activity.RESULT_OK, data);
			this.finish();
		}
	}
}
