// Stands in for SQLCipher's net.sqlcipher.Cursor: the android.database.Cursor interface under SQLCipher's name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
