/*
 * Stand-in for the native transport library: the app loads it with
 * System.loadLibrary("wmstransport"), but the publish session itself is
 * implemented in Java (PushPublishSession), so this library holds nothing else.
 */

/** Returns the stand-in library's version; only here so the file is not empty. */
int wmstransport_stub_version(void) {
    return 1;
}
