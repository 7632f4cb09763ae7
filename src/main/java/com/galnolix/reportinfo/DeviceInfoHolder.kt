/*
 * What a host app creates once to collect: the DeviceInfoManager with its collectors ready, after
 * the hidden API exemption that the collectors' reflection needs.
 */
package com.galnolix.reportinfo

import android.content.Context
import galnolix.obf.DeviceInfoManager
import galnolix.obf.HiddenApiExemptor

class DeviceInfoHolder(context: Context) {
    val deviceInfoManager = DeviceInfoManager(context)

    init {
        deviceInfoManager.initCollectors()
        HiddenApiExemptor.exempt()
    }
}
