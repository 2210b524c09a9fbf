/*
 * Stand-in for the app's backend: the license endpoints (see Backend.java).
 */
package stubs.backend;

final class LicenseRoutes {
    private LicenseRoutes() {
    }

    static void register(Backend backend) {
    }
}
