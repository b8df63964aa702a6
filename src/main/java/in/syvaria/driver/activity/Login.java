/*
 * Signs the driver in. After checking that both fields are filled, it posts a LOGIN_DRIVER action
 * to the auth URL with the credentials as a JSON payload. On a true status with non-null data, it
 * stores that data as the access-token preference, opens MainActivity and finishes itself. A false
 * status or null data shows a login-failed alert, and a network or parse error shows an
 * unreachable alert. Both listeners dismiss the progress dialog before anything else.
 */
package in.syvaria.driver.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.syvaria.driver.MainActivity;
import in.syvaria.driver.R;
import in.syvaria.driver.Util;
import in.syvaria.driver.data.Data;
import in.syvaria.driver.model.ServerRequest;
import in.syvaria.driver.model.ServerResponse;
import in.syvaria.driver.util.Constants;
import in.syvaria.driver.util.GsonRequest;
import in.syvaria.driver.util.TaxiNetwork;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the driver in: on success the access token is stored and MainActivity opened.
 */
public class Login extends AppCompatActivity {
    private EditText etEmail;
    private EditText etPassword;
    /**
     * Set by login() just before the request is sent and dismissed by whichever listener runs.
     * Each new attempt replaces it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etEmail = (EditText) findViewById(R.id.et_email);
        etPassword = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * The email is trimmed, but the password is sent exactly as typed.
     */
    private void login() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // An empty field shows an error on that field and returns before any dialog or request is
        // made, so there is nothing to dismiss.
        if (email.equals("")) {
            etEmail.setError("Enter your email");
            return;
        }
        if (password.equals("")) {
            etPassword.setError("Enter your password");
            return;
        }
        Util.hideSoftKeyboard(this);
        progressDialog = Util.showProgress("Signing in ..", this);
        ServerRequest serverRequest = new ServerRequest();
        serverRequest.setEmail(email);
        serverRequest.setPassword(password);
        Map<String, String> params = new HashMap<String, String>();
        params.put(Constants.Params.action, Constants.Action.LOGIN_DRIVER);
        // The access-token param carries the literal "0" here. The stored token is only written on
        // this request's success path.
        params.put(Constants.Params.accessToken, "0");
        // The payload is ServerRequest serialised by Gson with only email and password set. Gson
        // skips null fields by default, so the JSON holds just those two keys.
        params.put(Constants.Params.requestPayload, new Gson().toJson(serverRequest));
        // The anonymous TypeToken subclass keeps the generic ServerResponse<String> type so
        // GsonRequest can parse into it. Passing null headers makes GsonRequest fall back to
        // Volley's default headers.
        GsonRequest<ServerResponse<String>> request = new GsonRequest<ServerResponse<String>>(Request.Method.POST,
                Util.getAuthUrl(this), new TypeToken<ServerResponse<String>>() {
        }.getType(), null, params, new Response.Listener<ServerResponse<String>>() {
            @Override
            public void onResponse(ServerResponse<String> response) {
                progressDialog.dismiss();
                // A true status without data counts as a failure, so a null token is never stored.
                if (response.getStatus() && response.getData() != null) {
                    Data.setPreference(Constants.Preference.accessToken, response.getData(), Login.this);
                    startActivity(new Intent(Login.this, MainActivity.class));
                    // finish removes Login from the back stack, so pressing Back in MainActivity
                    // does not return here.
                    finish();
                } else {
                    Util.showAlertDialog("Login failed: wrong email or password", Login.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Util.showAlertDialog("Server Unreachable ", Login.this);
                error.printStackTrace();
            }
        });
        // Volley delivers both listeners on the main thread, which is why they can touch the
        // dialog and views directly.
        TaxiNetwork.getInstance(this).addToRequestQueue(request);
    }
}
