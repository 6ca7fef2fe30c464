// Stand-in for Firebase App Indexing's Indexable: an entry that can be put in the app's index.
package com.google.firebase.appindexing;

public interface e {
    /** The metadata of an entry; a is the default. */
    class a {
        public static final a a = new a();
    }
}
