// Stands in for Firebase's Publisher; the first commit calls none of its members.
package com.google.firebase.events;

public interface Publisher {
}
