package e.b.d.h;

/**
 * Stand-in for the Kakao SDK's unlink callback: e on failure, i when not signed up, j when the
 * session is closed, g with the unlinked user's id.
 */
public abstract class c_2 {
    public abstract void e(e.b.c.c_2 errorResult);

    public abstract void i();

    public abstract void j(e.b.c.c_2 errorResult);

    public abstract void g(Long result);
}
