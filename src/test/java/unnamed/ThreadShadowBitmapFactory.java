package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * ShadowBitmapFactory that also notes, for each decodeByteArray, whether it ran on the main thread.
 * In Java: a Kotlin static cannot hide the inherited one of the same signature.
 */
@Implements(BitmapFactory.class)
public class ThreadShadowBitmapFactory extends ShadowBitmapFactory {
    public static final List<Boolean> onMain = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
        return ShadowBitmapFactory.decodeByteArray(data, offset, length);
    }
}
