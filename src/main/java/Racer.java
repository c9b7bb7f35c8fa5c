final class Racer
{
    String name;
    int position, model, variant;
    float time;
    boolean disconnected, out;
    // distance, speed, top speed, acceleration, throttle, steer, side offset, pace (a preview's tilt)
    float params[] = new float[8];
}
