/*
 * Stand-in for ART's hidden-API exemption (stubs/): a Robolectric shadow of HiddenApiBypass. The
 * JVM has no hidden-API restriction, so every exemption already holds; the library's own static
 * setup, which needs ART, is skipped.
 */
package stubs;

import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HiddenApiBypass.class)
public class ShadowHiddenApiBypass {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean setHiddenApiExemptions(String... signaturePrefixes) {
        return true;
    }
}
