/*
 * Stand-in for the app's backend: the update endpoints (see Backend.java).
 */
package stubs.backend;

final class UpdateRoutes {
    private UpdateRoutes() {
    }

    static void register(Backend backend) {
    }
}
