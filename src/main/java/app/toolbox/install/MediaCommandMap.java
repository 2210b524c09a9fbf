/*
 * Maps each MediaCommand ordinal to a small case number: PREV 1, NEXT 2, PLAY 3, PAUSE 4, and
 * every other ordinal 0. Each NoSuchFieldError is swallowed, so a missing constant leaves its slot
 * at 0 instead of failing class loading.
 */
package app.toolbox.install;

import com.seldanex.core.protocol.MediaCommand;

public abstract class MediaCommandMap {
    public static final int[] $SwitchMap$com$i3651go$core$protocol$MediaCommand;

    static {
        int[] ordinals = new int[MediaCommand.values().length];
        try {
            ordinals[MediaCommand.PREV.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[MediaCommand.NEXT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[MediaCommand.PLAY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ordinals[MediaCommand.PAUSE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$i3651go$core$protocol$MediaCommand = ordinals;
    }
}
