package com.stfalcon.zalraria;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.zalraria.R;
import com.stfalcon.zalraria.services.DataService;
import com.stfalcon.zalraria.utils.NavigationUtils;

/**
 * The login screen: e-mail or username and password, the way to registration, and the social
 * buttons of the base class. RegisterActivity opens it after a registration with "login" (the
 * e-mail) and "pass" filled in, and passes "new_thread" on.
 */
public class LoginActivity extends SocialLoginActivity {

    private EditText etLogin;
    private EditText etPass;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etLogin = (EditText) findViewById(R.id.et_login);
        etPass = (EditText) findViewById(R.id.et_login_password);
        btnLogin = (Button) findViewById(R.id.btn_login);

        if (getIntent().hasExtra("login")) {
            etLogin.setText(getIntent().getStringExtra("login"));
        }
        if (getIntent().hasExtra("pass")) {
            etPass.setText(getIntent().getStringExtra("pass"));
        }

        btnFacebookAuth = findViewById(R.id.btn_facebook_auth);
        btnGplusAuth = findViewById(R.id.btn_gplus_auth);

        configGPlusAuth();
        configFacebookAuth(savedInstanceState);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkData()) {
                    btnLogin.setEnabled(false);
                    ZalraRiaApp.executeAsyncTask(new TaskLogin(),
                            etLogin.getText().toString().trim(),
                            etPass.getText().toString());
                }
            }
        });

        findViewById(R.id.btn_go_registration).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                boolean newThread = getIntent().getBooleanExtra("new_thread", false);
                if (newThread) {
                    // RegisterActivity opens a new login screen for this flow after the
                    // registration, so this one steps aside.
                    intent.putExtra("new_thread", true);
                    finish();
                }
                startActivity(intent);
            }
        });

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.login_title);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        NavigationUtils.setNavigationSettings(false, this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields must be filled; a wrong password is answered by the server, and HttpService
     * shows its message.
     */
    private boolean checkData() {
        if (etLogin.getText().toString().trim().length() == 0 || etPass.getText().toString().length() == 0) {
            Toast mtoast = Toast.makeText(ZalraRiaApp.context, getString(R.string.register_need_to_fill), Toast.LENGTH_SHORT);
            mtoast.setGravity(Gravity.CENTER, 0, 0);
            mtoast.show();
            return false;
        }
        return true;
    }

    /**
     * param[0] is the login, param[1] the password.
     */
    private class TaskLogin extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            return DataService.getInstance().loginUser(param[0], param[1]);
        }

        protected void onPostExecute(Boolean result) {
            btnLogin.setEnabled(true);
            if (result != null && result) {
                onLoginSuccess();
            }
        }
    }
}
