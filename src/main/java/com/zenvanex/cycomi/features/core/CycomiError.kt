package com.zenvanex.cycomi.features.core

/**
 * Only the numeric code reaches failure JSON as resultCode. Codes run 101 to 114, with 999 for
 * anything unknown, so keep existing values unchanged.
 */
enum class CycomiError(val code: Int) {

    /** コマンドこの値が必要 */
    EmptyRequest(101),

    /** コマンドパラメータ不正 */
    InvalidParameter(102),

    /** レスポンス不正 */
    InvalidResponse(103),

    /** コマンド対象機能が未対応 */
    NotSupported(104),

    /** ダミー */
    Dummy(105),

    /** 初期化中かそもそも初期化前 */
    InitializeNotFinished(106),

    /** 事前条件を満たしていない */
    PreConditionFailed(107),

    /** データを読み込めない */
    DataLoadFailed(108),

    /** データを保存できない */
    DataSaveFailed(109),

    /** サービスを取得できない */
    GetServiceFailed(110),

    /** サービスからのデータ取得に失敗した */
    RequestServiceFailed(111),

    /** 内部エラーが発生 */
    InternalError(112),

    /** UserManager/BillingManager は CyComiFeaturesUser が利用可能時のみ利用可能 */
    FeaturesNotAllowed(113),

    /** 古いAndroid などサービス非対応環境 */
    UnSupportedEnvironment(114),

    /** 未知 */
    UnExpected(999);
}
