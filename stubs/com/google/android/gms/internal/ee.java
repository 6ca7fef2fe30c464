// Stand-in for Firebase Analytics' name checks: a name is 1 to the limit's characters of
// letters, digits and underscores, starting with a letter, and not under a reserved prefix.
// A rejected name gives a nonzero code, which is recorded as an error.
package com.google.android.gms.internal;

public final class ee {
    private final dq service;

    ee(dq service) {
        this.service = service;
    }

    private static int check(String name, int limit) {
        if (name == null || name.isEmpty()) {
            return 2;
        }
        if (name.length() > limit) {
            return 3;
        }
        if (!name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            return 2;
        }
        if (name.startsWith("firebase_") || name.startsWith("google_") || name.startsWith("ga_")) {
            return 13;
        }
        return 0;
    }

    public int b(String eventName) {
        return check(eventName, cv.y());
    }

    public int d(String propertyName) {
        return check(propertyName, cv.z());
    }

    public void a(int error, String param, String name, int length) {
        service.errors.add(error + " " + param + " " + name + " " + length);
    }

    public static String a(String name, int limit, boolean ellipsis) {
        if (name == null || name.length() <= limit) {
            return name;
        }
        return ellipsis ? name.substring(0, limit) + "..." : null;
    }
}
