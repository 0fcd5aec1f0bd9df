package dev.garvano.steptracker.core.history

/**
 * 目標達成状況。
 *
 * この列挙はドメインが返す **事実** で、表示ラベルは持たない。
 * 「あと何歩」のような文言は UI 層で組み立てる。
 *
 * 判定の基準:
 * - 過去の 1 日 / 期間: 達成 / 未達成 / データなし
 * - 現在の 1 日 / 期間: 達成中 / 未達成だが継続中（判定確定ではない）
 *
 * 1 日モード（24 時間表示）は判定せず中立にする。
 */
enum class GoalStatus {
    /** 過去の 1 日 / 期間で目標歩数に達した。 */
    ACHIEVED,

    /** 過去の 1 日 / 期間で下回った。 */
    NOT_ACHIEVED,

    /** 現在の 1 日 / 期間で、目標を既に超えている（達成中）。 */
    ACHIEVING_NOW,

    /** 現在の 1 日 / 期間で、まだ下回っているが継続中。 */
    BEHIND_NOW,

    /** 記録が無く判定不能。 */
    NO_RECORD,

    /** 判定しない（1 日モード、目標 0 以下、歩数データなし、未来の行）。 */
    NOT_JUDGED,
    /**
     * The semicolon ends the entry list so the properties below can follow. NOT_JUDGED and
     * NO_RECORD fall outside all three groups, so they never count in a ratio.
     */
    ;

    /** 判定が確定していないので「途中」を示してよい状態。 */
    val isInProgress: Boolean get() = this == ACHIEVING_NOW || this == BEHIND_NOW

    /** 達成系（確定 / 継続中を問わず）。 */
    val isReaching: Boolean get() = this == ACHIEVED || this == ACHIEVING_NOW

    /** 成功率の分母に数えるか。達成 + 未達成のみ。 */
    val countsInRatio: Boolean get() = this == ACHIEVED || this == NOT_ACHIEVED
}
