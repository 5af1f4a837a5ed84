/*
 * Stand-in for the phone and the bracelet, under Robolectric: runs the services that the screen
 * starts, and makes a BluetoothDevice answer as a bracelet.
 */
package com.evvivo.ibraceletplus.bizzarotrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.TextView;

import com.evvivo.ibraceletplus.bizzarotrack.theme.premier.SetPersonalInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Phone
{

    private static ServiceController<BluetoothLeService> service;

    public static void bindBracelet(String address, int writeResult)
    {
        SetPersonalInfoActivity.iBraceletplusHelper.getWritableDatabase()
                .execSQL("INSERT INTO bledevice (address) VALUES (?)", new Object[] {address});
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService bracelet = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            bracelet.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.CMD_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(bracelet);
            shadowOf(gatt).setWriteCharacteristicResult(writeResult);
            gatt.connect();
        });
    }

    public static void run()
    {
        Application application = RuntimeEnvironment.getApplication();
        if (service == null || service.get().getApplication() != application) {
            service = Robolectric.buildService(BluetoothLeService.class).create();
        }
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 0);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void start()
    {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        launch.putExtra("info_type", Integer.getInteger("info_type", 0));
        SetPersonalInfoActivity activity = Robolectric.buildActivity(SetPersonalInfoActivity.class, launch).setup().get();
        bindBracelet("00:11:22:33:44:55", 0);
        print(activity);
        run();
        print(activity);
    }

    private static void print(SetPersonalInfoActivity activity)
    {
        System.out.println(((TextView) activity.findViewById(R.id.tvState)).getText() + " | Close shows: "
                + activity.findViewById(R.id.llClose).isShown());
    }

}
