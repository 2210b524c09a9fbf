/*
 * Stand-in for the app's backend: the toolbox endpoints (see Backend.java).
 */
package stubs.backend;

final class ToolboxRoutes {
    private ToolboxRoutes() {
    }

    static void register(Backend backend) {
    }
}
