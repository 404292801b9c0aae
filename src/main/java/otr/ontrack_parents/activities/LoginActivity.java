/*
 * Shows a login screen whose logo slides up and then reveals the email and password fields, the
 * login button and the forgot-password link. A login click checks that both fields are non-blank
 * and that a connection exists, saves the email, builds a device JSON and starts LoginTask. The
 * task gets an argument array made of the endpoint path followed by name/value pairs. The
 * forgot-password link sends the email to ForgotPasswordTask the same way. On creation the screen
 * asks for phone-state and fine-location permissions, and if no push registration id is stored it
 * registers with Google Cloud Messaging on a background thread.
 */
package otr.ontrack_parents.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.tasks.ForgotPasswordTask;
import otr.ontrack_parents.tasks.LoginTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.UpdateReceiver;

public class LoginActivity extends ActionBarActivity implements Animation.AnimationListener{

    /**
     * Created lazily on the background thread in registerInBackground and reused if it is already
     * set.
     */
    private GoogleCloudMessaging gcm;
    private String gcmregistrationId;
    private Animation moveUp;
    private ImageView login_image;
	private EditText etEmail;
	private EditText etPassword;
    private Button bLogin;
    private TextView tvForgotPassword;

	/**
	 * Package-private, so other classes in this package that hold the activity can close the login
	 * screen.
	 */
	void killMe(){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_login);

        // Request code 0. Nothing waits for the answer: the login click checks this permission
        // again before reading the device id.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    0);
        }

        // Request code 1, kept distinct from the phone-state request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }

		etEmail = (EditText)findViewById(R.id.etEmail);
		etEmail.setTextColor(Color.parseColor("#666666"));
        // Pre-fills the email saved by a previous login click, so returning users only type the
        // password.
        if (OnTrackAppData.getInstance().containsPreference("USER_LOGIN")) {
            etEmail.setText(OnTrackAppData.getInstance().getStringPreference("USER_LOGIN"));
        }

        etPassword = (EditText)findViewById(R.id.etPassword);
        etPassword.setTextColor(Color.parseColor("#666666"));

        bLogin = (Button)findViewById(R.id.buttonLogin);
        bLogin.setTextColor(Color.parseColor("#FFFFFF"));

        bLogin.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	            // Trimming makes whitespace-only input count as empty, but the untrimmed text is
	            // what gets saved and sent later.
	            if (etEmail.getText().toString().trim().equals("")){
                    AlertDialog l = new AlertDialog.Builder(LoginActivity.this).create();
                    l.setTitle(LoginActivity.this.getResources().getString(R.string.dialog_title_error));
                    l.setMessage(LoginActivity.this.getResources().getString(R.string.login_email_empty));
                    // The handler is empty because an AlertDialog button dismisses the dialog by
                    // itself.
                    l.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    l.show();
                }
                else if (etPassword.getText().toString().trim().equals("")){
                    AlertDialog l = new AlertDialog.Builder(LoginActivity.this).create();
                    l.setTitle(LoginActivity.this.getResources().getString(R.string.dialog_title_error));
                    l.setMessage(LoginActivity.this.getResources().getString(R.string.login_password_empty));
                    l.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    l.show();
                }
	            else {
                    // Checked before anything is stored, so an offline attempt leaves the saved
                    // email untouched.
                    if(UpdateReceiver.hasActiveInternetConnection(v.getContext())){
                    // Saved before the task runs, so the email is pre-filled next time even if
                    // authentication fails.
                    OnTrackAppData.getInstance().setStringPreference("USER_LOGIN", etEmail.getText().toString());

                    OnTrackUserData.getInstance().setEmail(etEmail.getText().toString());

                    LoginTask lTask = new LoginTask(LoginActivity.this);
                    // BRAND is always the constant "0". The manufacturer goes into MODEL instead,
                    // e.g. manufacturer "Acme" and model "X1" give "Acme X1".
                    String brand = "0";
                    String model = Build.MANUFACTURER + " " + Build.MODEL;
                    TelephonyManager telephonyManager = ((TelephonyManager) LoginActivity.this.getSystemService(Context.TELEPHONY_SERVICE));
                    // Without the phone permission (refused, or not answered yet) there is no device id.
                    String imeiCode = ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED ? telephonyManager.getDeviceId() : null;

                    // No device id available: use a random 15-character identifier instead
                    if (imeiCode == null) {
                        // 62 symbols, and SecureRandom.nextInt(62) picks each one uniformly. A new
                        // id is drawn on every click, so two logins without the permission report
                        // different DEVICE_IDs.
                        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
                        SecureRandom rnd = new SecureRandom();

                        StringBuilder sb = new StringBuilder(15);
                        for (int i = 0; i < 15; i++)
                            sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));

                        imeiCode = sb.toString();
                    }
                    // Serialized with toString and passed as a single string value, so the device
                    // data travels as JSON nested inside the DEVICE parameter.
                    JSONObject deviceObject = new JSONObject();
                    try {
                        deviceObject.put("BRAND", brand);
                        deviceObject.put("MODEL", model);
                        deviceObject.put("DEVICE_ID", imeiCode);
                        // Read when the button is clicked, so a registration still running in the
                        // background is not waited for.
                        deviceObject.put("DEVICE_TOKEN", OnTrackAppData.getInstance().getStringPreference("GCM_REGISTRATION_ID"));
                        // Order matters: the endpoint comes first, then ID_USER, PASSWORD, TYPE
                        // fixed at "1", and DEVICE. The password is sent untrimmed.
                        lTask.execute(new String[]{"ApiAuthentication/authenticate", "ID_USER", etEmail.getText().toString(), "PASSWORD", etPassword.getText().toString(), "TYPE", "1", "DEVICE", deviceObject.toString()});
                    } catch (JSONException e) {
                        // Only put can throw here, and if it does the task is never executed, so
                        // the user sees just the toast.
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.json_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Uses the clicked view's context, which is this activity.
                    AlertDialog.Builder confirm=new AlertDialog.Builder(v.getContext());
                    confirm.setIcon(android.R.drawable.ic_dialog_alert);
                    confirm.setTitle(R.string.no_internet_connection_title);
                    confirm.setMessage(R.string.no_internet_connection);
                    confirm.setPositiveButton(R.string.confirm_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirm.show();
                }
	        }

        }});

        tvForgotPassword = (TextView)findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same blank-email rule as the login button, and no connectivity check before the
                // request.
                if (etEmail.getText().toString().trim().equals("")){
                    AlertDialog l = new AlertDialog.Builder(LoginActivity.this).create();
                    l.setTitle(LoginActivity.this.getResources().getString(R.string.dialog_title_error));
                    l.setMessage(LoginActivity.this.getResources().getString(R.string.login_email_empty));
                    l.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    l.show();
                }
                else {
                    // A new task is built on every click, because an AsyncTask instance can only
                    // be executed once.
                    ForgotPasswordTask fpTask = new ForgotPasswordTask(LoginActivity.this);
                    try {
                        fpTask.execute(new String[]{"ApiAuthentication/forgotPassword", "ID", etEmail.getText().toString()});
                    } catch (Exception e) {
                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.json_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // This activity is the animation listener. Until the slide finishes, the inputs keep the
        // visibility the layout gives them.
        moveUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.login_move);
        moveUp.setAnimationListener(this);
        login_image = (ImageView) findViewById(R.id.login_image);
        login_image.startAnimation(moveUp);

        // Registration runs only while no id is stored. Once setGCMRegistrationId has saved one,
        // later launches skip it.
        if(!OnTrackAppData.getInstance().containsPreference("GCM_REGISTRATION_ID")) {

            registerInBackground();
        }


        // The font is loaded from assets on every onCreate and applied to all four controls.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        etEmail.setTypeface(tf);
        etPassword.setTypeface(tf);
        bLogin.setTypeface(tf);
        tvForgotPassword.setTypeface(tf);
	}

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Reveals the inputs only after the logo has moved, so the user cannot start typing while
        // the logo is still sliding.
        etEmail.setVisibility(View.VISIBLE);
        etPassword.setVisibility(View.VISIBLE);
        bLogin.setVisibility(View.VISIBLE);
        tvForgotPassword.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * doInBackground creates the GCM client if needed, registers, and stores the id through
     * OnTrackAppData. On IOException only the message is kept, and onPostExecute ignores the
     * result, so a failure is silent and nothing is stored by this path.
     */
    private void registerInBackground(){
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
                    }
                    gcmregistrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "dispositivo registrado";
                    // Runs on the worker thread, and only after register returned without
                    // throwing.
                    OnTrackAppData.getInstance().setGCMRegistrationId(gcmregistrationId);
                } catch (IOException ex) {
                    msg = ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }
}
