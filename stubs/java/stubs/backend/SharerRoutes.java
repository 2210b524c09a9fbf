/*
 * Stand-in for the app's backend: the sharer endpoints (see Backend.java).
 */
package stubs.backend;

final class SharerRoutes {
    private SharerRoutes() {
    }

    static void register(Backend backend) {
    }
}
