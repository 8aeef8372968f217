package app.shared;

// The two values NotificationManager2 is set up with.
public final class Companion {
    public final int first;
    public final int second;

    public Companion(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
