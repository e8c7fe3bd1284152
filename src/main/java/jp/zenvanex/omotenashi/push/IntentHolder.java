/*
 * Keeps one Intent in a process-wide singleton, created lazily by the nested holder class.
 * getIntent only reads it, while popIntent hands back a clone and clears the slot, so later calls
 * get null.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;

class IntentHolder {

    private Intent mIntent;
    private static class Holder {
        private static final IntentHolder sInstance = new IntentHolder();
    }

    public static IntentHolder getInstance(){
        return Holder.sInstance;
    }

    // 使用後先にnullに設定,二回目以隆はnullを返します
    public Intent popIntent() {
        if (null == mIntent) {
            return null;
        }
        Intent target = (Intent)mIntent.clone();
        mIntent = null;
        return target;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void holdIntent(Intent intent) {
        mIntent = intent;
    }
}
