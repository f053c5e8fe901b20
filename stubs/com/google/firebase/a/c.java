// Stands in for Firebase's Publisher (obfuscated `com.google.firebase.a.c`); the first commit calls none of its members.
package com.google.firebase.a;

public interface c {
}
