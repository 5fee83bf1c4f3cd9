package app.biometric;

import android.content.Context;

import com.mtramin.rxfingerprint.RxFingerprint;

/** Whether fingerprint login can be offered on this device. */
public class BiometricUtils {

    public static boolean isAvailable(Context context) {
        return RxFingerprint.isAvailable(context);
    }
}
