package app.toolbox.install;

/**
 * The main screen's colour scheme, as AppUtils.resolveTheme picks it.
 */
public enum ThemeMode {
    LIGHT,
    DARK
}
