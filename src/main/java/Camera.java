/**
 * Holds one constant field, maxDistance, fixed at 40 for every instance.
 */
final class Camera
{
    final float maxDistance = 40F;
}
