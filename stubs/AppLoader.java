import javax.microedition.midlet.MIDlet;

// Stand-in for the distributor's loader hook, which is not part of this project and not available
// here. It only keeps the MIDlet it is attached to, so startApp and destroyApp run as on a phone.
public final class AppLoader {

    private static MIDlet attached;

    public static void attach(MIDlet midlet) {
        attached = midlet;
    }

    public static void shutdown() {
        attached = null;
    }
}
