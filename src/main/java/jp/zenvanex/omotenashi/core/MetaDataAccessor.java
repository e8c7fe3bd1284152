/*
 * Reads configuration values from the meta-data bundle attached to the MetaDataHolder service in
 * the app's package info. The constructor locates that bundle once. It throws
 * IllegalStateException when the package lists no services, or none named MetaDataHolder with
 * meta-data. After that the getters read the bundle directly.
 */
package jp.zenvanex.omotenashi.core;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.zenvanex.omotenashi.MetaDataHolder;

public class MetaDataAccessor {

    private final Bundle mMetaData;

    public MetaDataAccessor(@NonNull AppControllerAccessor appControllerAccessor) {
        mMetaData = getFirstMetadataBundleFromMetadataHolder(appControllerAccessor.getPackageInfo());
    }

    public boolean containsKey(@Nullable String key) {
        return mMetaData.containsKey(key);
    }

    public Object getObject(@Nullable String key) {
        return mMetaData.get(key);
    }

    /**
     * Bundle's typed getters return the default both when the key is absent and when the stored
     * value has another type.
     */
    public boolean getBoolean(@Nullable String key, boolean defaultValue) {
        return mMetaData.getBoolean(key, defaultValue);
    }

    public String getString(@Nullable String key, @Nullable String defaultValue) {
        return mMetaData.getString(key, defaultValue);
    }

    public int getInt(@Nullable String key, int defaultValue) {
        return mMetaData.getInt(key, defaultValue);
    }

    /**
     * MetaDataHolderServiceからmetadataを取得する
     * serviceなし or metadataがない場合はIllegalStateException
     *
     * @return MetaDataHolderServiceのmetadata
     */
    private @NonNull
    Bundle getFirstMetadataBundleFromMetadataHolder(PackageInfo packageInfo) {
        // PackageInfo.services is filled only when service info was requested, so a package info
        // fetched without it also ends here.
        if (packageInfo.services == null) {
            throw new IllegalStateException("There is no services");
        }
        String omoServiceName = MetaDataHolder.class.getName();
        for (ServiceInfo service : packageInfo.services) {
            // A matching service whose meta-data is null is passed over and the loop keeps
            // looking; if no later entry matches, the exception below is thrown.
            if (omoServiceName.equals(service.name)) {
                if (service.metaData != null) {
                    return service.metaData;
                }
            }
        }
        throw new IllegalStateException("Thre is no Omotenashi MetaDataHolder Service");
    }

}
