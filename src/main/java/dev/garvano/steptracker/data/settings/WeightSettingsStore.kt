/*
 * Keeps the user's body metrics, stride, weight goal, Health Connect write opt-in and hint flags
 * in the "weight_settings" Preferences DataStore. load reads one snapshot and checks each stored
 * number again, so an invalid or missing value becomes a default. bodyMetricsEntered is never
 * stored; it is true only when a valid height or weight key is present. Each setter edits its own
 * key in a separate transaction after checking the input. setWriteToHealthConnect is the one
 * setter that changes two keys at once.
 */
package dev.garvano.steptracker.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.garvano.steptracker.core.weight.EnergyWeightSource
import kotlinx.coroutines.flow.first

/** Local Preferences DataStore for the weight & energy preferences. */
private val Context.weightSettingsPreferences by preferencesDataStore(name = "weight_settings")

/**
 * 体重まわりの設定（身長・体重・歩幅・目標体重・ヘルスコネクト連携の可否など）を
 * DataStore に保存するストア。
 */
class WeightSettingsStore(context: Context) {

    // The application context makes every instance share the single DataStore behind the top-level
    // delegate.
    private val dataStore: DataStore<Preferences> =
        context.applicationContext.weightSettingsPreferences

    suspend fun load(): WeightSettings {
        // A single snapshot, so all fields come from one consistent state.
        val snapshot = dataStore.data.first()
        // 非有限値・0 以下の身長／体重は保存されていないものとして扱う。
        val heightCm = snapshot[Keys.HEIGHT_CM]?.takeIf { it.isFinite() && it > 0.0 }
        val weightKg = snapshot[Keys.WEIGHT_KG]?.takeIf { it.isFinite() && it > 0.0 }
        // Fallbacks are 165.0 cm, 60.0 kg, a 0.7 m stride and a 0.0 kg goal. The energy source is
        // matched by enum name, so a stored name that matches no entry falls back to
        // LATEST_RECORD.
        return WeightSettings(
            writeToHealthConnect = snapshot[Keys.WRITE_TO_HEALTH_CONNECT] ?: true,
            showsForecast = snapshot[Keys.SHOWS_FORECAST] ?: true,
            heightCm = heightCm ?: DEFAULT_HEIGHT_CM,
            weightKg = weightKg ?: 60.0,
            energyWeightSource = snapshot[Keys.ENERGY_WEIGHT_SOURCE]?.let { stored ->
                EnergyWeightSource.entries.firstOrNull { it.name == stored }
            } ?: EnergyWeightSource.LATEST_RECORD,
            // どちらか片方でも保存されていれば「手入力済み」とみなす。
            bodyMetricsEntered = heightCm != null || weightKg != null,
            strideMeters = snapshot[Keys.STRIDE_METERS]
                ?.takeIf { it.isFinite() && it > 0.0 } ?: 0.7,
            weightGoalKg = snapshot[Keys.WEIGHT_GOAL_KG]
                ?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0,
            promptDismissed = snapshot[Keys.PROMPT_DISMISSED] ?: false,
            forecastHintDismissed = snapshot[Keys.FORECAST_HINT_DISMISSED] ?: false,
            // 既定は false。
            writePermissionDeclined = snapshot[Keys.WRITE_PERMISSION_DECLINED] ?: false,
        )
    }

    /** オンにしたときは権限拒否フラグも false に戻す。 */
    suspend fun setWriteToHealthConnect(enabled: Boolean) {
        // Both keys change in one transaction. Turning the option off leaves the declined flag as
        // it was.
        dataStore.edit { prefs ->
            prefs[Keys.WRITE_TO_HEALTH_CONNECT] = enabled
            if (enabled) prefs[Keys.WRITE_PERMISSION_DECLINED] = false
        }
    }

    suspend fun setPromptDismissed(dismissed: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.PROMPT_DISMISSED] = dismissed }
    }

    /** 予測ヒントを閉じた状態として記録する（戻す手段はない）。 */
    suspend fun setForecastHintDismissed() {
        // Only ever writes true. Nothing here clears it, so the hint stays hidden once it has been
        // dismissed.
        dataStore.edit { prefs -> prefs[Keys.FORECAST_HINT_DISMISSED] = true }
    }

    suspend fun setWritePermissionDeclined(declined: Boolean) {
        // This is the only setter that can set the declined flag to true.
        // setWriteToHealthConnect(true) clears it.
        dataStore.edit { prefs -> prefs[Keys.WRITE_PERMISSION_DECLINED] = declined }
    }

    suspend fun setShowsForecast(enabled: Boolean) {
        dataStore.edit { prefs -> prefs[Keys.SHOWS_FORECAST] = enabled }
    }

    /** 非有限値は無視し、0 以下はキーを削除して読み込み時に既定値を使わせる。 */
    suspend fun setHeightCm(value: Double) {
        // For example, setHeightCm(0.0) removes the key, and load then returns 165.0. If no weight
        // is stored either, bodyMetricsEntered becomes false.
        if (!value.isFinite()) return
        dataStore.edit { prefs ->
            if (value > 0.0) prefs[Keys.HEIGHT_CM] = value else prefs.remove(Keys.HEIGHT_CM)
        }
    }

    /** [setHeightCm] と同じ扱い。 */
    suspend fun setWeightKg(value: Double) {
        if (!value.isFinite()) return
        dataStore.edit { prefs ->
            if (value > 0.0) prefs[Keys.WEIGHT_KG] = value else prefs.remove(Keys.WEIGHT_KG)
        }
    }

    suspend fun setEnergyWeightSource(source: EnergyWeightSource) {
        // Stored as the enum constant's name, and load looks it up by that name.
        dataStore.edit { prefs -> prefs[Keys.ENERGY_WEIGHT_SOURCE] = source.name }
    }

    /** 歩幅は非有限値・0 以下を保存しない。 */
    suspend fun setStrideMeters(value: Double) {
        // Unlike height and weight, a non-positive stride is ignored instead of removing the key,
        // so this setter cannot reset the stride to the 0.7 default.
        if (!value.isFinite() || value <= 0.0) return
        dataStore.edit { prefs -> prefs[Keys.STRIDE_METERS] = value }
    }

    /** 目標体重は 0 を許し、負値・非有限値は保存しない。 */
    suspend fun setWeightGoalKg(value: Double) {
        // The lower bound here (0 is allowed) matches the check in load, so any value that gets
        // stored also passes on read.
        if (!value.isFinite() || value < 0.0) return
        dataStore.edit { prefs -> prefs[Keys.WEIGHT_GOAL_KG] = value }
    }

    // These names are the on-disk keys. Renaming one loses the value stored under the old name.
    private object Keys {
        val WRITE_TO_HEALTH_CONNECT = booleanPreferencesKey("write_to_health_connect")
        val SHOWS_FORECAST = booleanPreferencesKey("shows_forecast")
        val HEIGHT_CM = doublePreferencesKey("height_cm")
        val WEIGHT_KG = doublePreferencesKey("weight_kg")
        val ENERGY_WEIGHT_SOURCE = stringPreferencesKey("energy_weight_source")
        val STRIDE_METERS = doublePreferencesKey("stride_meters")
        val WEIGHT_GOAL_KG = doublePreferencesKey("weight_goal_kg")
        val PROMPT_DISMISSED = booleanPreferencesKey("prompt_dismissed")
        val FORECAST_HINT_DISMISSED = booleanPreferencesKey("forecast_hint_dismissed")
        val WRITE_PERMISSION_DECLINED =
            booleanPreferencesKey("write_permission_declined")
    }

    // Also used by load as the fallback height.
    companion object {
        /** 身長が未保存のときの既定値。 */
        const val DEFAULT_HEIGHT_CM: Double = 165.0
    }
}
