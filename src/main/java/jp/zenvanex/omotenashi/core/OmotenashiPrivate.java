/*
 * Gathers static hooks for internal testing and verification in one kept class; the private
 * constructor means it is reached only through its static methods.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.Keep;

/**
 * テスト用の内部向けクラス<br>
 * <br>
 * 動作確認・検証などのための関数はすべてここにまとめること
 */
@SuppressWarnings("WeakerAccess")
@Keep
public final class OmotenashiPrivate {
    private OmotenashiPrivate() {
        // private constructor
    }

    public static void clearDebugInfo() {
    }

    public static void setDebugRequestTimeoutMsec(@SuppressWarnings("unused") int requestTimeoutMsec) {
    }

    @SuppressWarnings("SameReturnValue")
    public static int getDebugRequestTimeoutMsec() {
        return 0;
    }
}
