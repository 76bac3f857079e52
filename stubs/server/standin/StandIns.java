// Starts the stand-in servers that replace the outside world on this machine (loopback only):
// the recorder (DeviceStandIn), the cloud websocket and object store (CloudStandIn) and the cloud's
// HTTPS account and data-card API (CloudHttpsStandIn). Run alone, it keeps them up until killed.
package standin;

public final class StandIns {

    private StandIns() {
    }

    /** Starts every stand-in that is not running yet. */
    public static synchronized void startAll() {
        CloudHttpsStandIn.start();
        CloudStandIn.start();
        DeviceStandIn.start();
    }

    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("stand-ins up");
        Thread.currentThread().join();
    }
}
