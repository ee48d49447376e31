package org.ixdavia;

import android.content.res.AssetManager;
import java.io.FileNotFoundException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** Test host: an install whose assets lack the model file; every other asset opens as usual. */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class NoModelAssets extends ShadowArscAssetManager14 {
    @Implementation(minSdk = 34)
    protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
        if (name.equals("yolo26n.onnx")) throw new FileNotFoundException(name);
        return ShadowArscAssetManager10.nativeOpenAsset(ptr, name, mode);
    }
}
