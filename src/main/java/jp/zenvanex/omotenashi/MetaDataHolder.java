/*
 * Declares an Android Service with a package-private no-argument constructor and no behaviour
 * besides rejecting every bind request.
 */
package jp.zenvanex.omotenashi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stub service; binding is not supported.
 */
public class MetaDataHolder extends Service {
    MetaDataHolder() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }
}
