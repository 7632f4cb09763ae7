/*
 * Stand-in for the device's DRM service (stubs/): a Robolectric shadow of MediaDrm whose
 * "deviceUniqueId" is a random 32-byte id made once, as a device keeps one; Robolectric's own
 * MediaDrm answers every property with null.
 */
package stubs;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.SecureRandom;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final byte[] DEVICE_UNIQUE_ID = new byte[32];

    static {
        new SecureRandom().nextBytes(DEVICE_UNIQUE_ID);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        return "deviceUniqueId".equals(propertyName) ? DEVICE_UNIQUE_ID.clone() : null;
    }
}
