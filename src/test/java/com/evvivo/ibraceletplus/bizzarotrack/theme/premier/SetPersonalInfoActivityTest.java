/*
 * Robolectric tests for the personal-info screen. Each test builds the activity, may store a
 * bracelet address and make it answer through Phone, then runs the started services and checks the
 * status text and close button. The order open, bindBracelet, run matters, because Phone.run
 * delivers the queued service intents and the service looks up the stored address only when it
 * handles them.
 */
package com.evvivo.ibraceletplus.bizzarotrack.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evvivo.ibraceletplus.bizzarotrack.Phone;
import com.evvivo.ibraceletplus.bizzarotrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetPersonalInfoActivityTest
{

    /**
     * The same address is stored in the database and used to find the simulated device's GATT
     * objects.
     */
    private static final String BRACELET = "00:11:22:33:44:55";
    private SetPersonalInfoActivity activity;

    private void open(Intent intent)
    {
        activity = Robolectric.buildActivity(SetPersonalInfoActivity.class, intent).setup().get();
    }

    /**
     * A writeResult of 0 makes the bracelet accept the write. The refused-write test passes 1 to
     * make it fail.
     */
    private void runWithBracelet(Intent intent, int writeResult)
    {
        open(intent);
        Phone.bindBracelet(BRACELET, writeResult);
        Phone.run();
    }

    /**
     * Compares the tvState text with the given string resource and the llClose visibility with the
     * given View constant.
     */
    private void assertScreen(int text, int closeVisibility)
    {
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.tvState)).getText().toString());
        assertEquals(closeVisibility, activity.findViewById(R.id.llClose).getVisibility());
    }

    @Test
    public void withoutBraceletShowsError()
    {
        open(new Intent());
        // Before any service runs, the screen shows its starting text and hides the close button.
        assertScreen(R.string.app_history_data_title, View.INVISIBLE);
        // No bracelet is stored, so the service gets a null address and broadcasts the connect
        // error.
        Phone.run();
        assertScreen(R.string.app_set_personal_info_error, View.VISIBLE);
    }

    @Test
    public void setsPersonalInfo()
    {
        runWithBracelet(new Intent(), 0);
        assertScreen(R.string.app_set_personal_info_suceess, View.VISIBLE);
        // Reads the bytes last written on the first GATT opened for the device, to check that the
        // default info type sends updateDeviceParams.
        assertEquals("updateDeviceParams", new String(shadowOf(shadowOf(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(BRACELET)).getBluetoothGatts().get(0)).getLatestWrittenBytes()));
    }

    @Test
    public void setsAlarm()
    {
        runWithBracelet(new Intent().putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_ALARM), 0);
        assertScreen(R.string.app_set_Alarm_info_suceess, View.VISIBLE);
    }

    @Test
    public void setsIdle()
    {
        open(new Intent().putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_IDLE));
        // Feeds state 2 straight to the screen before any bracelet exists, then checks that every
        // started service intent carries the idle command.
        activity.onNotifyBleState(2);
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            assertEquals("setPersonalInfoIdle", started.getStringExtra("cmd"));
        }
        Phone.bindBracelet(BRACELET, 0);
        Phone.run();
        assertScreen(R.string.app_set_ilde_info_suceess, View.VISIBLE);
    }

    @Test
    public void refusedWriteShowsError()
    {
        runWithBracelet(new Intent(), 1);
        assertScreen(R.string.app_set_personal_info_error, View.VISIBLE);
    }

    @Test
    public void lostLinkShowsFailure()
    {
        runWithBracelet(new Intent(), 0);
        // Drops the link after a successful write. The service broadcasts state 4, and the next
        // run delivers it to the screen as a connection failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BRACELET))
                .simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        Phone.run();
        assertScreen(R.string.state_connected_failed, View.VISIBLE);
    }

    @Test
    public void closeFinishes()
    {
        open(new Intent());
        // Clicking the close row must finish the activity.
        activity.findViewById(R.id.llClose).performClick();
        assertTrue(activity.isFinishing());
    }

}
