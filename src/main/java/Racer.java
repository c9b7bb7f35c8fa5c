final class Racer
{
    String name;
    int position, model, variant;
    float time;
    boolean disconnected, out;
    // distance, speed, top speed, acceleration, throttle, steer, side offset, tilt
    float params[] = new float[8];
}
