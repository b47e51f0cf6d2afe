package global.cloudcoin.qmail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambda instances used by the mailbox screens. */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MailboxScreensKt` {

    /**
     * Each composableLambdaInstance call wraps one lambda object once, so every call site reading
     * a field reuses the same instance on every recomposition. The Int key passed first is how the
     * Compose runtime identifies the group for this lambda; changing it makes the runtime treat
     * the content as a new group and discard any state remembered inside it.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1681099995, false, MailboxScreensLambda1) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The lambda_N field numbers do not follow the MailboxScreensLambdaN suffixes; this field
     * wraps MailboxScreensLambda12, not MailboxScreensLambda2. Find the body for a field by the
     * object named in its own call, not by its number.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(407140616, false, MailboxScreensLambda12) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Function2 fields take no receiver scope, only the Composer and the Int flags. They fit slots
     * that expect a plain composable block, while the RowScope fields fit slots whose content runs
     * inside a Row.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1341459888, false, MailboxScreensLambda23) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-350043183, false, MailboxScreensLambda34) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-2032624376, false, MailboxScreensLambda45) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1461864873, false, MailboxScreensLambda56) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(-556954907, false, MailboxScreensLambda67) as Function2<Composer, Int, Unit>

    /**
     * MailboxScreensLambda77 and MailboxScreensLambda78 sit here in the middle of the list, while
     * lambda_78 at the end wraps MailboxScreensLambda76. Neither the field order nor the numbering
     * says anything about which body a field holds.
     */
    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2141459450, false, MailboxScreensLambda77) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1300551417, false, MailboxScreensLambda78) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-759991312, false, MailboxScreensLambda2) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(1756207101, false, MailboxScreensLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-245013043, false, MailboxScreensLambda4) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-972139445, false, MailboxScreensLambda5) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(636751045, false, MailboxScreensLambda6) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(1362823981, false, MailboxScreensLambda7) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(1318853156, false, MailboxScreensLambda8) as Function2<Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-1912925531, false, MailboxScreensLambda9) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-849736922, false, MailboxScreensLambda10) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(213451687, false, MailboxScreensLambda11) as Function2<Composer, Int, Unit>

    /**
     * This field is typed with LazyItemScope rather than RowScope, so it can be passed only where
     * a lazy list item expects its content. Its body may call item-scoped modifiers such as
     * fillParentMaxWidth.
     */
    internal val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1628301110, false, MailboxScreensLambda13) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_21: Function2<Composer, Int, Unit> = composableLambdaInstance(1061612904, false, MailboxScreensLambda14) as Function2<Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2049305975, false, MailboxScreensLambda15) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-216247404, false, MailboxScreensLambda16) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_24: Function2<Composer, Int, Unit> = composableLambdaInstance(258802439, false, MailboxScreensLambda17) as Function2<Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(122775142, false, MailboxScreensLambda18) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1612045656, false, MailboxScreensLambda19) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_27: Function2<Composer, Int, Unit> = composableLambdaInstance(-1111954306, false, MailboxScreensLambda20) as Function2<Composer, Int, Unit>

    internal val lambda_28: Function2<Composer, Int, Unit> = composableLambdaInstance(-1995610869, false, MailboxScreensLambda21) as Function2<Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(594323423, false, MailboxScreensLambda22) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(230821883, false, MailboxScreensLambda24) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1532100797, false, MailboxScreensLambda25) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Keys such as 2147410784 here and 2147420442 further down lie close to Int.MAX_VALUE but fit
     * the Int range. Negative keys elsewhere are equally valid, since only the equality of the
     * number matters to the runtime.
     */
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2147410784, false, MailboxScreensLambda26) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1279425915, false, MailboxScreensLambda27) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1963708735, false, MailboxScreensLambda28) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(-2088596836, false, MailboxScreensLambda29) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-889494866, false, MailboxScreensLambda30) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(327793498, false, MailboxScreensLambda31) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(329813695, false, MailboxScreensLambda32) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(439913014, false, MailboxScreensLambda33) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(184928327, false, MailboxScreensLambda35) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1142078488, false, MailboxScreensLambda36) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(69300543, false, MailboxScreensLambda37) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function2<Composer, Int, Unit> = composableLambdaInstance(-84472512, false, MailboxScreensLambda38) as Function2<Composer, Int, Unit>

    internal val lambda_44: Function2<Composer, Int, Unit> = composableLambdaInstance(1722414632, false, MailboxScreensLambda39) as Function2<Composer, Int, Unit>

    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(-233732281, false, MailboxScreensLambda40) as Function2<Composer, Int, Unit>

    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(598749758, false, MailboxScreensLambda41) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2147420442, false, MailboxScreensLambda42) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1498954084, false, MailboxScreensLambda43) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(1779264737, false, MailboxScreensLambda44) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(1885546600, false, MailboxScreensLambda46) as Function2<Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1085068553, false, MailboxScreensLambda47) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(347843034, false, MailboxScreensLambda48) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_53: Function2<Composer, Int, Unit> = composableLambdaInstance(-1322357563, false, MailboxScreensLambda49) as Function2<Composer, Int, Unit>

    internal val lambda_54: Function2<Composer, Int, Unit> = composableLambdaInstance(2113963928, false, MailboxScreensLambda50) as Function2<Composer, Int, Unit>

    internal val lambda_55: Function2<Composer, Int, Unit> = composableLambdaInstance(15764782, false, MailboxScreensLambda51) as Function2<Composer, Int, Unit>

    internal val lambda_56: Function2<Composer, Int, Unit> = composableLambdaInstance(872414925, false, MailboxScreensLambda52) as Function2<Composer, Int, Unit>

    internal val lambda_57: Function2<Composer, Int, Unit> = composableLambdaInstance(1729065068, false, MailboxScreensLambda53) as Function2<Composer, Int, Unit>

    internal val lambda_58: Function2<Composer, Int, Unit> = composableLambdaInstance(-1709252085, false, MailboxScreensLambda54) as Function2<Composer, Int, Unit>

    /**
     * This is the second field typed with LazyItemScope. Replacing its body with one written for a
     * RowScope compiles here because of the unchecked cast, and breaks only when the list item is
     * composed.
     */
    internal val lambda_59: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-79013670, false, MailboxScreensLambda55) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1448687003, false, MailboxScreensLambda57) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_61: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1816611695, false, MailboxScreensLambda58) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2046801423, false, MailboxScreensLambda59) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_63: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(822591888, false, MailboxScreensLambda60) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_64: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1366588286, false, MailboxScreensLambda61) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1735717018, false, MailboxScreensLambda62) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_66: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(599772572, false, MailboxScreensLambda63) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(312976033, false, MailboxScreensLambda64) as Function2<Composer, Int, Unit>

    internal val lambda_68: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-562033172, false, MailboxScreensLambda65) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_69: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(238977320, false, MailboxScreensLambda66) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(932698563, false, MailboxScreensLambda68) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function2<Composer, Int, Unit> = composableLambdaInstance(-1676368798, false, MailboxScreensLambda69) as Function2<Composer, Int, Unit>

    internal val lambda_72: Function2<Composer, Int, Unit> = composableLambdaInstance(1694738484, false, MailboxScreensLambda70) as Function2<Composer, Int, Unit>

    internal val lambda_73: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-403588523, false, MailboxScreensLambda71) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_74: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1648405539, false, MailboxScreensLambda72) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_75: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1295267175, false, MailboxScreensLambda73) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1068046185, false, MailboxScreensLambda74) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(1997093102, false, MailboxScreensLambda75) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1225337109, false, MailboxScreensLambda76) as Function3<RowScope, Composer, Int, Unit>
}
