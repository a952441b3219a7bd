package e.b.a;

/**
 * Stand-in for the Kakao SDK's scope-update callback: a(token) when granted, b(error) when not.
 */
public abstract class a_2 {
    public abstract void a(e.b.a.s.b.a_2 token);

    public abstract void b(e.b.c.c_2 exception);
}
