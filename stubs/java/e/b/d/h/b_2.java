package e.b.d.h;

/**
 * Stand-in for the Kakao SDK's user request callback: e on failure, j when the session is closed,
 * g with the user.
 */
public abstract class b_2 {
    public abstract void e(e.b.c.c_2 exception);

    public abstract void j(e.b.c.c_2 exception);

    public abstract void g(e.b.d.j.a_2 result);
}
