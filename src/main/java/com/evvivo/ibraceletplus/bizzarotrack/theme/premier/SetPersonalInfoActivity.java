/*
 * Asks BluetoothLeService to write settings to the paired bracelet, then shows progress until the
 * service broadcasts a result. init opens the shared database helper, registers the receiver and
 * sends either the idle command or the personal-info command, depending on the info_type extra.
 * The receiver updates tvState. On success it also asks the service for updateDeviceParams. A
 * connected state broadcast resends the same command. The close button stays hidden until a
 * success or error broadcast arrives, and onDestroy unregisters the receiver and closes the
 * helper.
 */
package com.evvivo.ibraceletplus.bizzarotrack.theme.premier;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.bizzarotrack.BleDeviceItem;
import com.evvivo.ibraceletplus.bizzarotrack.BluetoothLeService;
import com.evvivo.ibraceletplus.bizzarotrack.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.bizzarotrack.R;

public class SetPersonalInfoActivity extends Activity
{

    private static final String TAG = "SetPersonalInfoActivity";
    /**
     * Static, so every instance shares it. It is replaced on each initDb and closed in onDestroy.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private TextView tvState;
    private LinearLayout llClose;
    private int E_INFO_TYPE = 0; // 2: set alarm clock, 3: set idle, other: set personal params
    public static final int E_INFO_TYPE_ALARM = 2;
    public static final int E_INFO_TYPE_IDLE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpersonalinfo);
        // init reads info_type from the extras itself and sends the first command before the
        // assignment below runs.
        init();
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt returns 0 when the key is absent, which selects the
                // personal-params path.
                E_INFO_TYPE = bundle.getInt("info_type");
            }
        }
    }

    private void init()
    {
        initDb();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BizzaroTrack.BLESTATECHANGED_BROADCAST");
        filter.addAction("BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS");
        filter.addAction("BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR");
        filter.addAction("BizzaroTrack.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR");
        filter.addAction("BizzaroTrack.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT");

        // Registered before any command is sent, so a result broadcast that follows startService
        // quickly can still be received.
        registerReceiver(receiver, filter);

        tvState = findViewById(R.id.tvState);
        tvState.setText(getResources().getString(R.string.app_history_data_title));
        llClose = findViewById(R.id.llClose);
        // Hidden so the user stays on this screen while the command is pending. Each result branch
        // in the receiver makes it visible.
        llClose.setVisibility(View.INVISIBLE);
        llClose.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Only type 3 sends the idle command. Any other value, including alarm type 2, sends
        // setpersonalinfo; for type 2 only the success text differs.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            E_INFO_TYPE = bundle.getInt("info_type");
            if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {
                setPersonalInfoIdle();
            } else {
                setPersonalInfo();
            }
        } else {
            setPersonalInfo();
        }

    }
    /**
     * Identical to setPersonalInfo except for the command string the service receives.
     */
    private void setPersonalInfoIdle()
    {
        Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setPersonalInfoIdle");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(intent);
    }

    private void initDb()
    {
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(getApplicationContext(),
                "ibraceletplus.db", null, 14);
    }

    /**
     * Returns true only when a stored device address exists and a connect request was handed to
     * the service. With no address, it returns false without contacting the service.
     */
    private boolean connectDevice()
    {
        BleDeviceItem deviceinfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        if (deviceinfo.getBleDeviceAddress() != null) {
            Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "connect");
            bundle.putString("address", deviceinfo.getBleDeviceAddress());
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName result = this.startService(intent);
            // Logs the component name that startService returned.
            Log.d(TAG, "writeBleCmd result=" + result.toString());

            return true;
        }
        else {
            return false;
        }

    }

    private void setPersonalInfo()
    {
        Intent intent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("cmd", "setpersonalinfo");
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startService(intent);
    }

    BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals("BizzaroTrack.BLESTATECHANGED_BROADCAST")) {
                // A missing state extra defaults to 0, which onNotifyBleState ignores.
                int state = intent.getIntExtra("state", 0);
                onNotifyBleState(state);
            }
            else if (action.equals("BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS")) {
                // Success first triggers a device-parameter update in the service, then enables
                // closing. The message is picked by E_INFO_TYPE: 2 gives the alarm text, 3 the
                // idle text, and anything else the personal-info text.
                Intent updateIntent = new Intent(SetPersonalInfoActivity.this, BluetoothLeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "updateDeviceParams");
                updateIntent.putExtras(bundle);
                updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SetPersonalInfoActivity.this.startService(updateIntent);
                llClose.setVisibility(View.VISIBLE);
                if (E_INFO_TYPE == E_INFO_TYPE_ALARM) {
                    tvState.setText(getResources().getString(R.string.app_set_Alarm_info_suceess));
                } else if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {
                    tvState.setText(getResources().getString(R.string.app_set_ilde_info_suceess));
                } else {
                    tvState.setText(getResources().getString(R.string.app_set_personal_info_suceess));
                }
            }
            else if (action.equals("BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR")) {
                tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            }
            else if (action.equals("BizzaroTrack.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR")) {
                tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            }
            else if (action.equals("BizzaroTrack.ACTION_NOTIFY_BLE_SEND_CMD_TIMEOUT")) {
                tvState.setText(getResources().getString(R.string.app_set_personal_info_error));
                llClose.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Maps service state codes to status text. Codes 0 and 1, and any unknown code, change
     * nothing. Code 2 means connected and resends the pending command. Codes 3 to 5 only update
     * the text. The null checks skip updates if the view was never bound.
     */
    public void onNotifyBleState(int state)
    {
        Resources resource = this.getResources();
        switch (state) {
        case 0:
        case 1:
            break;

        case 2:
            if (tvState != null) {
                tvState.setText(resource.getString(R.string.state_connected));
                // Repeats the choice made in init, so that for example type 3 resends
                // setPersonalInfoIdle after a reconnect rather than the personal-info command.
                if (E_INFO_TYPE == E_INFO_TYPE_IDLE) {
                    setPersonalInfoIdle();
                } else {
                    setPersonalInfo();
                }
                // Overwrites the connected text set just above, so the user sees that the write is
                // under way.
                tvState.setText(resource.getString(R.string.app_set_personal_info_starting));
            }
            break;
        case 3:
            if (tvState != null) {
                tvState.setText(resource.getString(R.string.state_connected_completed));
            }
            break;
        case 4:
            if (tvState != null) {
                tvState.setText(resource.getString(R.string.state_connected_failed));
            }
            break;
        case 5:
            if (tvState != null) {
                tvState.setText(resource.getString(R.string.state_send_data_failed));
            }
            break;

        default:
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered before the helper is closed.
        unregisterReceiver(receiver);
        iBraceletplusHelper.close();
        super.onDestroy();
    }

}
