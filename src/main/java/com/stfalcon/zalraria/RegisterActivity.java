/*
 * Registration screen that checks the typed password, its confirmation and the required fields,
 * then sends username, name, email and password to DataService.registerUser on a background task.
 * The returned string is shown as a toast. When it equals the confirm_registration text, the
 * screen opens LoginActivity with the email and password filled in and finishes itself. Social
 * sign-in buttons are wired through the parent's configGPlusAuth and configFacebookAuth.
 */
package com.stfalcon.zalraria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

/**
 * The class which represents Registration screen.
 */

public class RegisterActivity extends SocialLoginActivity {

	/**
	 * Static reference set in each onCreate and never cleared in this class, so it points to the
	 * most recently created registration screen.
	 */
	public static Activity activity;
	Context context;
	Button btnRegistration;
 
    EditText etEmail;
    EditText etPass;  
    EditText etPassConfirm;
    EditText etName;
    EditText etUsername;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        
    	
        context = this;
        activity = this;
        
        // Must run before the click listener below is attached, because btnRegistration is only
        // assigned inside initViews.
        initViews();
    	
        // These are inherited fields, assigned here before the two parent config calls that
        // follow.
        btnFacebookAuth = findViewById(R.id.btn_facebook_auth);
		btnGplusAuth = findViewById(R.id.btn_gplus_auth);
		
		configGPlusAuth();
		configFacebookAuth(savedInstanceState);
		
        btnRegistration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (checkData()) {
					sendRegistrationRequest();
				}
			}
		});
        
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);       
        NavigationUtils.setNavigationSettings(false, this);
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.empty_actionbar, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	           	break; 
	        default:
	            returnValue = super.onOptionsItemSelected(item);
	    }
	    
		return returnValue;
	}
    
    /**
     * Checks run in order and stop at the first failure, each showing a short centred toast. The
     * order is a password under 6 characters, then a mismatch with the confirmation, then any
     * empty field. An empty password therefore gets the length message, not the fill-in message. A
     * 5-character password fails the first check even if other fields are also empty.
     */
    private Boolean checkData(){
    	if(etPass.getText().toString().length() < 6){
    		Toast mtoast = Toast.makeText(ZalraRiaApp.context, getString(R.string.password_longer), Toast.LENGTH_SHORT);
        	mtoast.setGravity(Gravity.CENTER, 0, 0);
        	mtoast.show();
        	return false;
    	}
    	if (!etPass.getText().toString().equals(etPassConfirm.getText().toString())){
    		Toast mtoast = Toast.makeText(ZalraRiaApp.context, getString(R.string.passwords_not_eqvals), Toast.LENGTH_SHORT);
        	mtoast.setGravity(Gravity.CENTER, 0, 0);
        	mtoast.show();
        	return false;
    	}
    	// Only email, username and name can still be empty here, since the two password fields
    	// already passed the length and equality checks.
    	if(etEmail.getText().toString().length() == 0 || etUsername.getText().toString().length() == 0 || etName.getText().toString().length() == 0 || etPass.getText().toString().length() == 0 || etPassConfirm.getText().toString().length() == 0 ) {
    		Toast mtoast = Toast.makeText(ZalraRiaApp.context, getString(R.string.register_need_to_fill), Toast.LENGTH_SHORT);
        	mtoast.setGravity(Gravity.CENTER, 0, 0);
        	mtoast.show();
        	return false;
    	} else {	    		
        return true;
    	}
    }   
    
    private void initViews(){
    	btnRegistration = (Button) findViewById(R.id.btn_registration);     

    	etEmail = (EditText)findViewById(R.id.et_reg_email);
    	etPass = (EditText)findViewById(R.id.et_reg_password);
    	etPassConfirm = (EditText)findViewById(R.id.et_reg_confirm_password);
    	etName = (EditText)findViewById(R.id.et_reg_name);
    	etUsername = (EditText)findViewById(R.id.et_reg_username);
    }
    
    /**
     * The argument order must match the indexes doInBackground reads: username, name, email,
     * password.
     */
    private void sendRegistrationRequest() {
		ZalraRiaApp.executeAsyncTask(new TaskRegister(), 
				etUsername.getText().toString(), 
				etName.getText().toString(), 
				etEmail.getText().toString(), 
				etPass.getText().toString());
	}

	/**
	 * doInBackground returns the raw string from registerUser. onPostExecute runs on the UI thread
	 * and uses that string both as the message text and as the success signal.
	 */
	public class TaskRegister extends AsyncTask<String, Integer,  String > {   	

		@Override
		protected String doInBackground(String...param) {			
			return DataService.getInstance().registerUser(param[0], param[1], param[2], param[3]);
		}
		
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);			
		}
	
		protected void onPostExecute(String result) {		
			// A null result or the literal text "null" shows nothing and keeps the screen open.
			if(result != null && !result.equals("null")) {
		    	Toast mtoast = Toast.makeText(ZalraRiaApp.context, result, Toast.LENGTH_LONG);
		    	mtoast.setGravity(Gravity.CENTER, 0, 0);	    	
		    	mtoast.show();
		    	
		    	// Success is detected only by exact equality with the localised
		    	// confirm_registration string. Any other text is shown but leaves the user on this
		    	// screen.
		    	if(result.equals(getString(R.string.confirm_registration))){
		    		final Intent intent = new Intent(context, LoginActivity.class);		    		
		    		// A true new_thread extra from the caller is forwarded to LoginActivity.
		    		// Otherwise FLAG_ACTIVITY_CLEAR_TOP is set, so an existing LoginActivity in
		    		// the task is brought forward with the activities above it cleared.
		    		if (getIntent().hasExtra("new_thread") && getIntent().getExtras().getBoolean("new_thread")) {
		    			intent.putExtra("new_thread", true);		    			
		    		}else{
		    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		}
		    		// The login screen receives the password under "pass" and the email under
		    		// "login".
		    		intent.putExtra("pass", etPass.getText().toString());
		    		intent.putExtra("login", etEmail.getText().toString());
		    		
	    			startActivity(intent);
	    			finish();
	    		}
			}
		}
	}
	
}
