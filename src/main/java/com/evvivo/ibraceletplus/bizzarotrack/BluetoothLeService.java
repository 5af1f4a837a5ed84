/*
 * Connects to a bracelet over Bluetooth LE and writes command strings to one characteristic,
 * reporting progress through broadcasts. onStartCommand either connects to a given address, writes
 * at once when the characteristic is ready, or stores the command and connects to the address
 * saved in the database. The GATT callback then discovers services, keeps the connection and
 * characteristic, and flushes the stored command. Write outcomes come back through
 * onCharacteristicWrite. The broadcast state is 1 when a connect starts, 2 when the link is up, 3
 * when the characteristic is found, 4 on disconnect and 5 on a refused write.
 */
package com.evvivo.ibraceletplus.bizzarotrack;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import com.evvivo.ibraceletplus.bizzarotrack.theme.premier.SetPersonalInfoActivity;

import java.util.UUID;

public class BluetoothLeService extends Service
{

    public static final UUID SERVICE_UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID CMD_UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    /**
     * Set true by connect and cleared only on disconnect, so while a connection is under way
     * onStartCommand queues commands instead of connecting again.
     */
    private boolean connecting;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    /**
     * Holds only one command, so a second command that arrives before the characteristic is ready
     * replaces the first.
     */
    private String pendingCmd;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String cmd = intent.getStringExtra("cmd");
        if ("connect".equals(cmd)) {
            connect(intent.getStringExtra("address"));
        } else if (command != null) {
            write(cmd);
        } else {
            pendingCmd = cmd;
            // While a connection is already in progress, the queued command waits for
            // onServicesDiscovered.
            if (!connecting) {
                // The address comes from the first bledevice row. With no row it is null, and
                // connect broadcasts the connect error instead.
                connect(IBraceletplusSQLiteHelper.getBleDeviceInfo(
                        SetPersonalInfoActivity.iBraceletplusHelper).getBleDeviceAddress());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private void connect(String address)
    {
        if (address == null) {
            sendBroadcast(new Intent("BizzaroTrack.ACTION_NOTIFY_BLE_CONNECT_FALSE_ERROR"));
            return;
        }
        connecting = true;
        notifyState(1);
        // autoConnect false makes a direct connection attempt, and every result arrives in
        // callback.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(this, false, callback);
    }

    private void write(String cmd)
    {
        // getBytes and the new String in onCharacteristicWrite both use the default charset, so
        // notifyResult gets back the command text that was sent.
        command.setValue(cmd.getBytes());
        // A false return means the write never started, so the failure is reported here rather
        // than in the callback.
        if (!gatt.writeCharacteristic(command)) {
            notifyState(5);
            notifyResult(cmd, false);
        }
    }

    private void notifyState(int state)
    {
        sendBroadcast(new Intent("BizzaroTrack.BLESTATECHANGED_BROADCAST").putExtra("state", state));
    }

    private void notifyResult(String cmd, boolean success)
    {
        // Writes of updateDeviceParams produce no result broadcast. Every other command gets
        // success or error.
        if (!cmd.equals("updateDeviceParams")) {
            sendBroadcast(new Intent(success ? "BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"
                    : "BizzaroTrack.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Every state other than connected, including disconnecting, tears the link down.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                notifyState(2);
                gatt.discoverServices();
            } else {
                connecting = false;
                // Clearing command makes the next onStartCommand queue its command and reconnect
                // instead of writing over a closed link.
                command = null;
                gatt.close();
                notifyState(4);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // When the service or the characteristic is missing, command stays null, no state 3 is
            // sent and any pending command stays queued.
            command = service == null ? null : service.getCharacteristic(CMD_UUID);
            if (command != null) {
                // The connection is kept only once the characteristic exists, so write always has
                // a matching gatt.
                BluetoothLeService.this.gatt = gatt;
                notifyState(3);
                if (pendingCmd != null) {
                    write(pendingCmd);
                    pendingCmd = null;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // A status of GATT_SUCCESS (0) counts as success. Any other status is reported as an
            // error.
            notifyResult(new String(characteristic.getValue()), status == BluetoothGatt.GATT_SUCCESS);
        }

    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service works only through startService intents.
        return null;
    }

}
