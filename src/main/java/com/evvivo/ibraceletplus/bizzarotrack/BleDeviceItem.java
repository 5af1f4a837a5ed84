/*
 * Holds one Bluetooth LE device address, which is null when no address was found in storage.
 */
package com.evvivo.ibraceletplus.bizzarotrack;

public class BleDeviceItem
{

    private final String bleDeviceAddress;

    public BleDeviceItem(String bleDeviceAddress)
    {
        this.bleDeviceAddress = bleDeviceAddress;
    }

    public String getBleDeviceAddress()
    {
        return bleDeviceAddress;
    }

}
