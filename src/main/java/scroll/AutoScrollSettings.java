package scroll;

/** The speed (time per step, ms) and the step count the reader's auto-scroll runs with. */
public final class AutoScrollSettings {
    private static int speed = 0;
    private static int step = 0;

    private AutoScrollSettings() {
    }

    public static void setSpeed(int value) {
        speed = value;
    }

    public static void setStep(int value) {
        step = value;
    }

    public static int getSpeed() {
        return speed;
    }

    public static int getStep() {
        return step;
    }
}
