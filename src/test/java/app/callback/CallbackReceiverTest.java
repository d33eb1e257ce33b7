/*
 * Checks that a CallbackReceiver written to a Parcel and read back through CREATOR still delivers
 * to the original instance. Calling onResult on the copy's binder adds the result code and the
 * "otp" string to the list that the original's deliverResult records into.
 */
package app.callback;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackReceiverTest {
    @Test
    public void parcelledCopyDeliversToOriginal() throws Exception {
        final List<Object> delivered = new ArrayList<>();
        CallbackReceiver original = new CallbackReceiver(Parcel.obtain()) {
            @Override
            protected void deliverResult(int resultCode, Bundle resultData) {
                delivered.add(resultCode);
                delivered.add(resultData.getString("otp"));
            }
        };
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing left the position at the end of the data, so it is rewound to 0 before the copy
        // is read.
        parcel.setDataPosition(0);
        CallbackReceiver copy = CallbackReceiver.CREATOR.createFromParcel(parcel);

        Bundle result = new Bundle();
        result.putString("otp", "123456");
        copy.binder.onResult(7, result);
        assertEquals(Arrays.asList(7, "123456"), delivered);
    }
}
