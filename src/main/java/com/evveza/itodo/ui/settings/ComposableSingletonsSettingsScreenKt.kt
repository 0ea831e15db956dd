package com.evveza.itodo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the settings screen.
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * Each lambda is built once and shared, so every composition gets the same instance. The false
     * argument marks it untracked, so it must capture no changing state. The first argument is its
     * group key and should stay distinct.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1710328739, false, `ComposableSingletons$SettingsScreenKt$1`) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver lets this lambda fill slots that expect row content.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-934189662, false, `ComposableSingletons$SettingsScreenKt$2`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1222507817, false, `ComposableSingletons$SettingsScreenKt$3`) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-460670719, false, `ComposableSingletons$SettingsScreenKt$4`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1865862397, false, `ComposableSingletons$SettingsScreenKt$5`) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(1696026760, false, `ComposableSingletons$SettingsScreenKt$6`) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(993430921, false, `ComposableSingletons$SettingsScreenKt$7`) as Function2<Composer, Int, Unit>
}
