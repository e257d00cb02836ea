package local.voicebridge;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/** The app's start: login guide, status line, remote-dialing switch, call panel and log upload. */
public final class MainActivity extends Activity {
    private static final String[] ROLES = {"phone", "audio", "operator"};
    private static final int[] ROLE_BUTTONS = {R.id.role_phone, R.id.role_audio, R.id.role_operator};
    private static final int ANSWER = 0xFF2E7D32;
    private static final int ON = 0xFF37474F;
    private static final int OFF = 0xFFC62828;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showStatus();
            main.postDelayed(this, 1000);
        }
    };
    private SharedPreferences prefs;
    private TextView status;
    private ImageButton mic;
    private ImageButton ear;
    private ImageButton speaker;
    private boolean loginBegun;
    private boolean dialerRequested;
    private boolean permissionRequested;
    private boolean settingsOpened;
    private boolean sendMuted;
    private boolean playMuted;
    private boolean speakerOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Diagnostics.initialize(new File(getFilesDir(), "diagnostics"));
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("voice", MODE_PRIVATE);
        EditText server = findViewById(R.id.server);
        EditText account = findViewById(R.id.account);
        RadioGroup role = findViewById(R.id.role);
        server.setText(prefs.getString("server", ""));
        account.setText(prefs.getString("account", ""));
        role.check(ROLE_BUTTONS[Arrays.asList(ROLES).indexOf(role())]);
        findViewById(R.id.login).setOnClickListener(v -> {
            int checked = 0;
            while (ROLE_BUTTONS[checked] != role.getCheckedRadioButtonId()) checked++;
            prefs.edit().putString("server", server.getText().toString().trim())
                    .putString("account", account.getText().toString().trim())
                    .putString("role", ROLES[checked]).apply();
            loginBegun = true;
            login();
        });
        Switch remote = findViewById(R.id.remote);
        remote.setChecked(prefs.getBoolean("remoteEnabled", false));
        remote.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean("remoteEnabled", on).apply());
        status = findViewById(R.id.status);
        ImageButton answer = findViewById(R.id.answer);
        answer.setImageDrawable(new DialpadIcon("handset", ANSWER, false));
        answer.setOnClickListener(v -> PhoneController.answerLocal());
        ImageButton end = findViewById(R.id.end);
        end.setImageDrawable(new DialpadIcon("handset", OFF, true));
        end.setOnClickListener(v -> PhoneController.endLocal());
        mic = findViewById(R.id.mic);
        mic.setOnClickListener(v -> {
            sendMuted = !sendMuted;
            RelayService.muteSend(sendMuted);
            showControls();
        });
        ear = findViewById(R.id.ear);
        ear.setOnClickListener(v -> {
            playMuted = !playMuted;
            RelayService.mutePlay(playMuted);
            showControls();
        });
        speaker = findViewById(R.id.speaker);
        speaker.setOnClickListener(v -> {
            speakerOn = RelayService.speaker(!speakerOn);
            showControls();
        });
        showControls();
        findViewById(R.id.upload).setOnClickListener(v -> RelayService.uploadDiagnostics());
    }

    private String role() {
        return prefs.getString("role", "phone");
    }

    // The phone end needs the dialer role and the call permission; the others the microphone.
    private String permission() {
        return "phone".equals(role()) ? Manifest.permission.CALL_PHONE : Manifest.permission.RECORD_AUDIO;
    }

    private boolean dialerMissing() {
        return "phone".equals(role()) && !PhoneController.isDefault(this);
    }

    private boolean permissionMissing() {
        return checkSelfPermission(permission()) != PackageManager.PERMISSION_GRANTED;
    }

    // Takes the login guide's next step; once nothing is missing, starts RelayService afresh.
    private void login() {
        boolean dialerMissing = dialerMissing();
        boolean permissionMissing = permissionMissing();
        switch (LoginPrerequisites.next(dialerMissing, dialerRequested,
                !dialerMissing && !permissionMissing, permissionMissing && permissionRequested,
                settingsOpened)) {
            case LoginPrerequisites.DEFAULT_PHONE:
                dialerRequested = true;
                startActivityForResult(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_DIALER)
                        : new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(
                                TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName()), 1);
                break;
            case LoginPrerequisites.REQUEST_PERMISSION:
                permissionRequested = true;
                requestPermissions(new String[] {permission()}, 2);
                break;
            case LoginPrerequisites.APP_SETTINGS:
                settingsOpened = true;
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                break;
            default:
                loginBegun = false;
                Intent service = new Intent(this, RelayService.class);
                stopService(service);
                startForegroundService(service);
        }
    }

    // Carries on a login the user began once nothing is missing.
    private void carryOn() {
        boolean phone = "phone".equals(role());
        if (loginBegun && LoginPrerequisites.autoCheck(dialerMissing(),
                phone && permissionMissing(), !phone && permissionMissing())) login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        main.post(refresh);
        carryOn();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        carryOn();
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(refresh);
        super.onPause();
    }

    private void showStatus() {
        String line = getString(RelayService.connected() ? R.string.connected : R.string.disconnected);
        if ("phone".equals(role())) line += "\n" + PhoneController.localStatus;
        else if ("audio".equals(role())) line += "\n" + AudioBridge.routeDescription(this);
        status.setText(line);
    }

    // Crossed while muted or, for the speaker, while off.
    private void showControls() {
        mic.setImageDrawable(new DialpadIcon("mic", sendMuted ? OFF : ON, sendMuted));
        ear.setImageDrawable(new DialpadIcon("ear", playMuted ? OFF : ON, playMuted));
        speaker.setImageDrawable(new DialpadIcon("speaker", speakerOn ? ON : OFF, !speakerOn));
    }
}
