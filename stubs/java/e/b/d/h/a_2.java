package e.b.d.h;

/**
 * Stand-in for the Kakao SDK's logout callback.
 */
public abstract class a_2 {
    public abstract void k();
}
