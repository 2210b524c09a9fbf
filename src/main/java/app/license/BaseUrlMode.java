package app.license;

/**
 * Where BaseUrlConfig's address came from; stored by name under "base_url_src".
 * DEFAULT = none set, MANUAL = the toolbox's address setting, DISCOVERED = found on the LAN by mDNS.
 */
public enum BaseUrlMode {
    DEFAULT,
    MANUAL,
    DISCOVERED
}
