package e.b.d.j.c;

/**
 * Stand-in for the Kakao SDK's account details: a() age range, b() birthday, c() gender, and
 * whether the email (d), age range (e), birthday (f) and gender (g) scopes are still needed.
 */
public class c_2 {
    public enum Gender {FEMALE, MALE, OTHER}

    public static class AgeRange {
        private final String value;

        public AgeRange(String value) {
            this.value = value;
        }

        public String b() {
            return value;
        }
    }

    private final AgeRange ageRange;
    private final String birthday;
    private final Gender gender;
    private final boolean[] needs;

    /**
     * needs: email, age range, birthday, gender.
     */
    public c_2(AgeRange ageRange, String birthday, Gender gender, boolean... needs) {
        this.ageRange = ageRange;
        this.birthday = birthday;
        this.gender = gender;
        this.needs = needs;
    }

    public AgeRange a() {
        return ageRange;
    }

    public String b() {
        return birthday;
    }

    public Gender c() {
        return gender;
    }

    public boolean d() {
        return needs[0];
    }

    public boolean e() {
        return needs[1];
    }

    public boolean f() {
        return needs[2];
    }

    public boolean g() {
        return needs[3];
    }
}
