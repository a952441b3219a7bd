package e.b.d.j;

import e.b.d.j.c.c_2;

/**
 * Stand-in for the Kakao SDK's user: l() id, m() account details, n() nickname.
 */
public class a_2 {
    private final long id;
    private final String nickname;
    private final c_2 account;

    public a_2(long id, String nickname, c_2 account) {
        this.id = id;
        this.nickname = nickname;
        this.account = account;
    }

    public long l() {
        return id;
    }

    public c_2 m() {
        return account;
    }

    public String n() {
        return nickname;
    }
}
